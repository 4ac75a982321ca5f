/*
 * Synchronises contact accounts by sending JSON commands to a ContactsRepository, with connect,
 * configure and synchronise serialised behind one mutex that every caller of get shares for a
 * given files directory. Each remote request goes through network, which registers a fresh
 * operation id, publishes progress, runs cancellation and progress watchers beside the request,
 * and sends sync_end once the request settles. Every sync outcome is saved as a per-account
 * receipt in an atomically written JSON file and mirrored into the SyncState flow that observers
 * read. synchronise makes up to three passes when triggers arrive while it holds the lock, and it
 * refreshes an optional device-contacts bridge around each pass.
 */
package io.github.quatetix.contacts

import android.app.Application
import android.util.AtomicFile
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class SyncEngine(
    private val application: Application,
    internal val trust: () -> ByteArray = AndroidTrust::roots,
    internal val repository: ContactsRepository = ContactsRepository(application),
    private val directory: File = File(application.filesDir, "contacts"),
    // Device-contact mirroring only applies to the app's own store.
    private val deviceBridge: DeviceContactsBridge? = if (directory == File(application.filesDir, "contacts")) {
        /**
         * The bridge shares this engine's repository, so device mirroring and sync read the same
         * store.
         */
        DeviceContactsBridge(application, repository)
    } else null,
) {

    companion object {
        /**
         * Keyed by the absolute files path; entries are never removed here, so each engine lasts
         * as long as the process.
         */
        private val engines = linkedMapOf<String, SyncEngine>()

        // One engine per files directory, so every caller shares the same mutex.
        @Synchronized
        fun get(application: Application): SyncEngine = engines.getOrPut(application.filesDir.absolutePath) {
            SyncEngine(application)
        }
    }

    // Id of the operation currently registered with the backend, or null. It is volatile because
    // cancel and configure read it without holding the mutex.
    @Volatile
    private var operation: String? = null

    // The account the running operation syncs; null while a new account is probed.
    @Volatile
    private var operationAccount: String? = null

    // Passwords are stored under the engine's directory and looked up by each account's credential
    // id.
    private val credentials = Credentials(File(directory, "credentials"))
    private val mutex = Mutex()

    // AtomicFile keeps the previous copy intact until finishWrite, so a reader sees either the old
    // receipts or the new ones.
    private val receiptFile = AtomicFile(File(directory, "sync-receipts.json"))

    // Any read or parse failure, including a missing file on first start, yields an empty object,
    // so the engine starts with no receipts.
    private fun loadReceipts(): JSONObject = try {
        receiptFile.openRead().use { JSONObject(it.bufferedReader().readText()) }
    } catch (e: Exception) {
        JSONObject()
    }

    // Receipts are read from disk once, at construction; after that only receipt changes them,
    // keeping memory and file in step.
    private val mutable = MutableStateFlow(SyncState(receipts = loadReceipts()))

    val state: StateFlow<SyncState> = mutable

    // Applies the change to the current value and publishes the result; callers use copy, so
    // unrelated fields are kept.
    internal fun update(change: (SyncState) -> SyncState) {
        mutable.value = change(mutable.value)
    }

    suspend fun reloadAccounts() {
        val accounts = withContext(Dispatchers.IO) {
            // Runs on IO because the repository call blocks; each JSON object in the "accounts"
            // array becomes one SyncAccount.
            repository.execute(command("accounts")).getJSONArray("accounts").objects().map(::SyncAccount)
        }
        // A "Local only…" message becomes "Ready to sync" once at least one account exists; any
        // other message is left as it is.
        update { current ->
            current.copy(
                accounts = accounts,
                message = if (accounts.isNotEmpty() && current.message.startsWith("Local only")) {
                    "Ready to sync"
                } else {
                    current.message
                },
            )
        }
    }

    /**
     * Asks the backend to abort the running operation, if there is one;
     * failures are ignored.
     */
    suspend fun cancel() {
        // With no registered operation the method returns at once and the backend is not
        // contacted.
        val op = operation ?: return
        withContext(Dispatchers.IO) { runCatching { repository.execute(command("sync_cancel", "operation" to op)) } }
    }

    // Records the outcome of an attempt: a success stamps the time and clears
    // the error; a failure keeps the previous success time and records what
    // went wrong.
    private fun receipt(account: SyncAccount, result: JSONObject?, failure: Exception?) {
        // The receipts are deep-copied through a string round-trip, so the object already
        // published in state is never changed in place.
        val updated = JSONObject(mutable.value.receipts.toString())
        val existing = updated.optJSONObject(account.id)
        // Example: a plain IOException from credential lookup is recorded with kind "credentials"
        // and the previous success time; pending and conflicts fall back to the last receipt's
        // values, then to 0.
        val receipt = JSONObject()
            .put("attempt", System.currentTimeMillis())
            .put("success", if (failure == null) System.currentTimeMillis() else (existing?.optLong("success") ?: 0L))
            .put("error", failure?.message.orEmpty())
            .put("kind", (failure as? ContactsFailure)?.kind ?: if (failure == null) "" else "credentials")
            .put("pending", result?.optInt("pending") ?: existing?.optInt("pending") ?: 0)
            .put("conflicts", result?.optInt("conflicts") ?: existing?.optInt("conflicts") ?: 0)
        updated.put(account.id, receipt)
        // The directory may not exist yet on first use, and the write would fail without it.
        directory.mkdirs()
        val output = receiptFile.startWrite()
        try {
            output.write(updated.toString().toByteArray())
            receiptFile.finishWrite(output)
        } catch (e: Exception) {
            // failWrite discards the partial file; the throw that follows also skips the state
            // update below, so memory never shows receipts that are not on disk.
            receiptFile.failWrite(output)
            error("Sync finished but its status could not be saved")
        }
        // Bumping changed signals observers even when the receipts compare equal.
        update { it.copy(changed = it.changed + 1, receipts = updated) }
    }

    private suspend fun network(
        account: SyncAccount?,
        request: (String) -> JSONObject,
        password: ByteArray,
    ): JSONObject {
        // The same id ties together sync begin, both watchers, the request, cancellation and
        // sync_end.
        val operation = UUID.randomUUID().toString()
        // Begin runs before the id is published, so cancel cannot target an operation the backend
        // has not registered yet; if begin throws, no watcher or state change has started.
        withContext(Dispatchers.IO) { SyncBeginCall(this@SyncEngine, operation, account)() }
        this.operation = operation
        operationAccount = account?.id
        update {
            it.copy(
                active = true,
                account = account?.name ?: "Connecting account",
                message = "Connecting…",
                completed = 0,
                total = null,
            )
        }
        return coroutineScope {
            // Both watchers are children of this scope, and coroutineScope waits for its children,
            // so finish must cancel them or the call would never return.
            val watchCancellation = launch(Dispatchers.Default) { CancelWatcher(this@SyncEngine, operation)() }

            // Progress is watched while the request runs; both watchers are
            // cancelled once the request settles.
            val watchProgressJob = launch { with(ProgressPoller(this@SyncEngine, operation)) { invoke() } }

            // sync_end runs even when the caller has been cancelled.
            suspend fun finish(cancelled: Boolean) {
                watchProgressJob.cancel()
                watchCancellation.cancel()
                this@SyncEngine.operation = null
                // NonCancellable lets sync_end reach the backend even while the caller is being
                // cancelled.
                withContext(NonCancellable + Dispatchers.IO) { repository.execute(command("sync_end", "operation" to operation)) }
                update {
                    it.copy(
                        active = false,
                        message = if (cancelled) "Sync paused · Cached contacts kept" else it.message,
                        changed = it.changed + 1,
                    )
                }
            }
            val result = try {
                withContext(Dispatchers.IO) { NetworkCall(this@SyncEngine, request, operation, password)() }
            } catch (failure: Throwable) {
                // CancellationException included.
                finish(cancelled = !isActive)
                throw failure
            }
            finish(cancelled = !isActive)
            result
        }
    }

    // Probes with no account, then prepares the account using the endpoint the probe returned
    // rather than the one entered, stores the password, and enables the account while keeping its
    // current background flag.
    suspend fun connect(name: String, email: String, endpoint: String, username: String, password: ByteArray) {
        mutex.withLock {
            try {
                val probe = network(
                    account = null,
                    request = { op -> command("probe", "operation" to op, "endpoint" to endpoint, "username" to username) },
                    password = password,
                )
                val account = withContext(Dispatchers.IO) {
                    repository.execute(
                        command(
                            "prepare_account",
                            "name" to name,
                            "email" to email,
                            "endpoint" to probe.getString("endpoint"),
                            "username" to username,
                        ),
                    )
                }
                withContext(Dispatchers.IO) {
                    credentials.store(account.getString("credential_id"), password)
                }
                withContext(Dispatchers.IO) {
                    val existing = repository.execute(command("accounts")).getJSONArray("accounts").objects()
                        .first { it.getString("id") == account.getString("id") }
                    repository.execute(
                        command(
                            "configure_account",
                            "account" to account.getString("id"),
                            "revision" to account.getLong("revision"),
                            "enabled" to true,
                            "background" to existing.getBoolean("background"),
                        ),
                    )
                }
                reloadAccounts()
                update { it.copy(message = "Account connected · Ready to sync") }
            } finally {
                // The caller's password array is zeroed whatever the outcome, so it cannot be
                // reused after this call.
                password.fill(0)
            }
        }
    }

    suspend fun configure(account: SyncAccount, enabled: Boolean, automatic: Boolean) {
        // Cancelling before taking the lock lets a disabled account stop its own sync that
        // currently holds the mutex, instead of waiting for it.
        if (!enabled && operationAccount == account.id) cancel()
        mutex.withLock {
            withContext(Dispatchers.IO) {
                repository.execute(
                    command(
                        "configure_account",
                        "account" to account.id,
                        "revision" to account.revision,
                        "enabled" to enabled,
                        "background" to automatic,
                    ),
                )
            }
            // Refreshes state so the new enabled and automatic flags are visible.
            reloadAccounts()
        }
    }

    // Set by triggers that could not take the lock; cleared at the start of each pass.
    @Volatile
    private var rerun = false

    /**
     * Returns true when an account hit a network, offline, database or storage
     * failure, or when sync was unavailable altogether; false when another run
     * already held the lock, the sync was cancelled, or nothing failed that way.
     */
    suspend fun synchronise(reason: SyncReason): Boolean {
        // tryLock never waits, so an overlapping trigger returns at once instead of queuing.
        if (!mutex.tryLock()) {
            // A run is already in progress; user-initiated and change-driven
            // triggers ask it to go round again.
            if (reason == SyncReason.Manual || reason == SyncReason.Change) rerun = true
            return false
        }
        // The lock is released on every exit from the loop below.
        return try {
            // stopped builds up across every account and every pass; one transient failure makes
            // the whole run return true.
            var stopped = false
            var attempt = 0
            // attempt counts finished passes. With rerun set each time, passes run at attempt 0, 1
            // and 2, and the loop then ends with attempt 3 even if rerun is set again.
            do {
                rerun = false
                // Pick up account changes made since the last pass.
                reloadAccounts()
                // An empty warning clears any earlier device banner.
                val bridgeWarning = deviceWarning(reason)
                update { it.copy(deviceError = bridgeWarning) }

                // Manual runs include every enabled account; other runs only
                // those set to sync automatically.
                val candidates = mutable.value.accounts.filter {
                    it.enabled && (reason == SyncReason.Manual || it.automatic)
                }
                for (account in candidates) {
                    // Unattended runs skip accounts whose last failure was an
                    // authentication or credentials problem.
                    val lastError = mutable.value.receipts
                        .optJSONObject(account.id)
                        ?.optString("kind")
                        .orEmpty()
                    if (
                        reason != SyncReason.Manual &&
                        lastError in listOf("authentication", "credentials")
                    ) {
                        continue
                    }
                    var password: ByteArray? = null
                    try {
                        // A lookup failure is handled like a sync failure, and unless it is a
                        // ContactsFailure it is recorded with kind "credentials".
                        password = withContext(Dispatchers.IO) { credentials.lookup(account.credential) }
                        val result = network(
                            account = account,
                            request = { operation ->
                                command(
                                    "sync",
                                    "operation" to operation,
                                    "account" to account.id,
                                    // Only manual and foreground runs request a full sync.
                                    "full" to (reason == SyncReason.Manual || reason == SyncReason.Foreground),
                                )
                            },
                            password = password,
                        )
                        // receipt writes a file, so it runs on IO.
                        withContext(Dispatchers.IO) { receipt(account, result, null) }
                        val warning = deviceWarning(reason)
                        update { it.copy(deviceError = warning) }
                        // Conflicts take precedence over pending changes, and the books count is
                        // shown only when both are zero.
                        update { current ->
                            current.copy(
                                account = account.name,
                                message = if (result.getInt("conflicts") > 0) {
                                    "Synced · ${result.getInt("conflicts")} conflicts need review"
                                } else if (result.getInt("pending") > 0) {
                                    "${result.getInt("pending")} changes still pending"
                                } else {
                                    "Synced ${result.getInt("books")} address books"
                                },
                            )
                        }
                    } catch (cancelled: CancellationException) {
                        // Cancellation does not replace the account's last
                        // success or failure.
                        throw cancelled
                    } catch (failure: Exception) {
                        // If saving this receipt fails, the exception leaves the loop and reaches
                        // the outer handler below.
                        withContext(Dispatchers.IO) { receipt(account, null, failure) }
                        val kind = (failure as? ContactsFailure)?.kind
                        update { current ->
                            current.copy(
                                account = account.name,
                                message = if (kind == "cancelled") {
                                    "Sync cancelled · Cached contacts kept"
                                } else {
                                    "Sync failed · ${failure.message}"
                                },
                            )
                        }
                        // A backend-reported cancellation ends the whole run and drops any
                        // requested rerun; the outer finally still releases the lock.
                        if (kind == "cancelled") {
                            rerun = false
                            return false
                        }
                        // Transient failures are reported in the result.
                        stopped = stopped || kind in listOf("network", "offline", "database", "storage_busy")
                    } finally {
                        // Zeroed after each account, whether or not the sync succeeded.
                        password?.fill(0)
                    }
                }
                attempt++
            } while (rerun && attempt < 3)
            stopped
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            // Failures outside the per-account handling, such as loading accounts or saving a
            // failure receipt, end the run here and count as unavailable.
            update {
                it.copy(
                    changed = it.changed + 1,
                    message = "Sync unavailable · ${failure.message ?: "Check account storage"}",
                )
            }
            true
        } finally {
            // Runs on every exit, including cancellation and the early return above.
            mutex.unlock()
        }
    }

    // Returns an empty string when the refresh succeeds or there is no bridge, and a banner
    // message otherwise; cancellation is rethrown.
    private suspend fun deviceWarning(reason: SyncReason): String = try {
        // Only manual runs refresh interactively; a failure becomes a banner
        // message instead of stopping the run.
        withContext(Dispatchers.IO) { deviceBridge?.refresh(force = reason == SyncReason.Manual) }
        ""
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        "Android Contacts changes pending · ${failure.message}"
    }
}
