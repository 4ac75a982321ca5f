/*
 * Mirrors the address books of ContactsRepository into native Android Contacts accounts of one
 * account type, and turns edits made in those native rows back into repository commands. refresh
 * is the main path: it ingests dirty or deleted native rows, then asks the repository for a
 * complete snapshot, registers one account per book and rewrites only rows whose revision,
 * baseline or refresh marker is stale. Each imported edit is first written to a one-entry
 * AtomicFile journal and then replayed, so it survives process death; resolvePending settles an
 * entry that replay rejected. Book-to-account bindings and the enabled, removing, format and
 * removed-books flags live in SharedPreferences. On every row SYNC1 holds the repository revision,
 * SYNC2 the JSON baseline used for diffs, SYNC3 the book id and SYNC4 a refresh marker.
 */
package io.github.quatetix.contacts

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Application
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.RawContacts
import android.util.AtomicFile
import java.io.File
import java.util.UUID
import org.json.JSONObject

/**
 * Publishes the complete provider snapshot as isolated native Contacts accounts and imports only
 * explicitly changed native rows. Reconciliation is incremental and stable-identity based.
 */
class DeviceContactsBridge(
    private val app: Application,
    private val repo: ContactsRepository = ContactsRepository(app),
    private val accountName: String? = null,
    private val preferenceName: String = "android-contacts",
    private val afterLocalSave: (() -> Unit)? = null,
) {
    companion object {
        const val TYPE = "io.github.quatetix.contacts"
        /**
         * Lives in the companion, so every bridge instance in the process shares it; the
         * synchronized public methods run one at a time even across different preference names,
         * and nested calls such as refresh from resolvePending re-enter the same monitor.
         */
        private val lock = Any()
    }

    private val prefs: SharedPreferences = app.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
    private val manager = app.getSystemService(AccountManager::class.java)
    private val resolver = app.contentResolver
    /**
     * Holds at most one pending entry. Characters outside letters, digits and '-' become '_', so
     * the preference name "my.prefs" gives contacts/android-my_prefs.json.
     */
    private val journal = AtomicFile(
        File(
            app.filesDir,
            "contacts/android-${preferenceName.replace(Regex("[^a-zA-Z0-9-]"), "_")}.json",
        ),
    )
    /**
     * Every native query, update and delete goes through this selection with args(), which limits
     * it to the one account name and this bridge's account type.
     */
    private val scope = "${ContactsContract.RawContacts.ACCOUNT_NAME}=? AND " +
        "${ContactsContract.RawContacts.ACCOUNT_TYPE}=?"

    /**
     * Stays true while a disable is still removing accounts, so callers keep treating the accounts
     * as bridged until the removal is done.
     */
    val enabled get() = prefs.getBoolean("enabled", false) || prefs.getBoolean("removing", false)

    fun allowed() = listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        .all { app.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /**
     * With CALLER_IS_SYNCADAPTER set, the provider does not mark rows dirty for these writes and
     * deletes rows outright instead of flagging them DELETED, so the bridge's own writes never
     * come back as native edits.
     */
    private fun uri(base: Uri, account: Account) = base.buildUpon()
        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, TYPE)
        .build()
    private fun args(account: Account) = arrayOf(account.name, TYPE)

    /**
     * Maps each book id (a "slot") to the name of its Android account; an absent preference reads
     * as an empty map.
     */
    private fun bindings() = JSONObject(prefs.getString("books", "{}")!!)
    /**
     * commit() writes synchronously, so a failed save throws here instead of leaving bindings and
     * registered accounts out of step.
     */
    private fun saveBindings(bindings: JSONObject) {
        if (!prefs.edit().putString("books", bindings.toString()).commit()) {
            error("Cannot save Android account identities")
        }
    }

    /**
     * An account is owned only when it has this type and some binding maps to its exact name; an
     * account that is registered but unbound is not owned.
     */
    private fun owns(account: Account) =
        account.type == TYPE && bindings().keys().asSequence().any { bindings().getString(it) == account.name }

    /** True when the account is one of this bridge's bound and registered accounts. */
    fun contains(account: Account) = synchronized(lock) {
        // All three must hold: the bridge is enabled or removing, a binding names the account, and
        // AccountManager still lists it.
        enabled && owns(account) &&
            manager.getAccountsByType(TYPE).contains(account)
    }

    /** The journaled Android edit that still waits for replay, if any. */
    fun pending(): JSONObject? = synchronized(lock) {
        // Reads and parses the file on every call; no base file means no pending edit.
        if (journal.baseFile.exists()) {
            journal.openRead().use { JSONObject(it.bufferedReader().readText()) }
        } else {
            null
        }
    }

    /**
     * keepAndroid true rebases the native edit on the repository's current revision and applies
     * it; false marks the entry so replay reloads the repository copy over the native row.
     * expectedUuid rejects the call when a different edit has replaced the one the user reviewed.
     */
    fun resolvePending(keepAndroid: Boolean, expectedUuid: String? = null) = synchronized(lock) {
        if (!allowed()) error("Allow Contacts permission to review the pending Android contact")
        val entry = pending() ?: return@synchronized
        if (expectedUuid != null && expectedUuid != entry.getJSONObject("command").getString("uuid")) {
            error("Pending contact changed; review it again")
        }
        // The account is rebuilt from the journaled name and must still be both bound and
        // registered before anything is written.
        val account = Account(entry.getString("account"), TYPE)
        if (!owns(account) || !manager.getAccountsByType(TYPE).contains(account)) {
            error("Android account was disconnected")
        }
        // Filtering by id returns at most one row; a missing row means the native contact is gone
        // and nothing can be resolved.
        val row = raws(account, entry.getLong("raw")).firstOrNull() ?: error("Android contact was removed")
        val pendingCommand = entry.getJSONObject("command")
        if (keepAndroid) {
            // Rebase the Android edit on Aurora's current revision.
            val person = repo.execute(command("detail", "uuid" to pendingCommand.getString("uuid")))
            if (person.optBoolean("conflict")) error("Resolve the CardDAV conflict in Aurora first")
            // Taking the current revision lets the command apply on top of whatever the repository
            // now holds instead of failing against the stale base.
            pendingCommand.put("revision", person.getLong("revision"))
            pendingCommand.put("deleted", row.deleted)
            if (!row.deleted) {
                // The patch is rebuilt as the full difference between the repository's person and
                // the current native data, and that native reading also becomes the baseline
                // replay writes to SYNC2.
                val current = ProviderContactData.read(resolver, row.id, row.favorite)
                pendingCommand.put(
                    "patch",
                    ProviderContactData.delta(ProviderContactData.fromPerson(person), current),
                )
                pendingCommand.put("favorite", row.favorite)
                entry.put("baseline", current)
            }
            // Recording the row version seen now lets replay keep DIRTY set only if the row
            // changes again after this review.
            entry.put("version", row.version)
            saveJournal(entry)
            replay()
        } else {
            // The "aurora" resolution makes replay fetch the repository copy instead of running
            // the journaled command.
            entry.put("resolution", "aurora").put("version", row.version)
            if (!row.deleted) {
                entry.put("baseline", ProviderContactData.read(resolver, row.id, row.favorite))
            }
            saveJournal(entry)
            replay()
        }
        // Republishes so the resolved row and any other stale rows are rewritten from a fresh
        // snapshot.
        refresh()
    }

    fun enable() = synchronized(lock) {
        // Permission is checked before any preference changes so a refused call leaves the bridge
        // as it was.
        if (!allowed()) error("Allow Contacts permission to connect Aurora address books to Android Contacts")
        // Drop bindings whose Android account no longer exists.
        val current = manager.getAccountsByType(TYPE).map { it.name }.toSet()
        val accountNames = bindings()
        // Keys are copied into a list first because removing from the JSONObject while iterating
        // its keys() would disturb the iteration.
        accountNames.keys().asSequence().toList().filterNot { current.contains(accountNames.getString(it)) }.forEach(accountNames::remove)
        saveBindings(accountNames)
        // Clearing removed-books lets books whose account the user deleted be published again.
        if (!prefs.edit().putBoolean("enabled", true).putInt("format", 2).remove("removed-books").commit()) {
            error("Cannot save Android Contacts preference")
        }
        refresh()
    }

    fun disable() = synchronized(lock) {
        if (!allowed()) error("Allow Contacts permission to disconnect Aurora from Android Contacts")
        // A first disable imports every pending native edit, even for accounts with automatic sync
        // off; a resumed disable skips this because the earlier run already ingested.
        if (!prefs.getBoolean("removing", false)) ingest(true)
        // removing is saved before any account is touched, so an interrupted disable is finished
        // by the next refresh.
        if (!prefs.edit().putBoolean("enabled", false).putBoolean("removing", true).commit()) {
            error("Cannot save Android Contacts preference")
        }
        // Besides every bound name, the single-account name used before bindings existed is
        // included so its account is removed too.
        val owned = bindings().keys().asSequence().map(bindings()::getString).toSet() +
            (accountName ?: "Aurora Contacts")
        manager.getAccountsByType(TYPE).filter { owned.contains(it.name) }.forEach { account ->
            resolver.delete(uri(RawContacts.CONTENT_URI, account), scope, args(account))
            if (!manager.removeAccountExplicitly(account)) {
                error("Cannot remove the Android account")
            }
        }
        journal.delete()
        // Clearing the bindings last means a failure above leaves enough state to retry the whole
        // removal.
        if (!prefs.edit().putBoolean("removing", false).remove("books").commit()) {
            error("Accounts disconnected; preference cleanup pending")
        }
    }

    /**
     * One native raw contact as read by raws(); baseline is the SYNC2 JSON and needsRefresh is
     * true only when SYNC4 equals "refresh".
     */
    private data class Raw(
        val id: Long,
        val source: String,
        val revision: String,
        val baseline: String,
        val version: Long,
        val dirty: Boolean,
        val deleted: Boolean,
        val favorite: Boolean,
        val needsRefresh: Boolean,
    )

    /**
     * With id null every row of the account is returned in _ID order; with an id the selection
     * gains one more argument and returns at most that row. Null SOURCE_ID, SYNC1 or SYNC2 read as
     * empty strings.
     */
    private fun raws(account: Account, id: Long? = null) = buildList {
        val cursor = resolver.query(
            uri(RawContacts.CONTENT_URI, account),
            arrayOf(
                RawContacts._ID,
                RawContacts.SOURCE_ID,
                RawContacts.SYNC1,
                RawContacts.SYNC2,
                RawContacts.VERSION,
                RawContacts.DIRTY,
                RawContacts.DELETED,
                RawContacts.STARRED,
                RawContacts.SYNC4,
            ),
            scope + (if (id != null) " AND ${RawContacts._ID}=?" else ""),
            args(account) + listOfNotNull(id?.toString()),
            RawContacts._ID,
        ) ?: error("Android Contacts is unavailable")
        cursor.use {
            while (cursor.moveToNext()) {
                add(
                    Raw(
                        cursor.getLong(0),
                        cursor.getString(1).orEmpty(),
                        cursor.getString(2).orEmpty(),
                        cursor.getString(3).orEmpty(),
                        cursor.getLong(4),
                        cursor.getInt(5) != 0,
                        cursor.getInt(6) != 0,
                        cursor.getInt(7) != 0,
                        cursor.getString(8) == "refresh",
                    ),
                )
            }
        }
    }

    private fun saveJournal(value: JSONObject) {
        // Creates the contacts directory on first use, since AtomicFile does not create parent
        // directories.
        journal.baseFile.parentFile?.mkdirs()
        // On any write failure failWrite discards the partial data and keeps the previous entry,
        // and the exception is rethrown to the caller.
        val out = journal.startWrite()
        try {
            out.write(value.toString().toByteArray())
            journal.finishWrite(out)
        } catch (e: Exception) {
            journal.failWrite(out)
            throw e
        }
    }
    /**
     * Applies the single journaled entry to the repository, then writes the result back to the
     * native row in one guarded batch and deletes the journal only after that batch succeeds; any
     * exception leaves the entry for a later replay or resolvePending.
     */
    private fun replay() {
        if (!journal.baseFile.exists()) return
        val entry = journal.openRead().use { JSONObject(it.bufferedReader().readText()) }
        val account = Account(entry.getString("account"), TYPE)
        // Drop the journal once its account is no longer bound or registered.
        if (!owns(account) ||
            !manager.getAccountsByType(TYPE).contains(account)
        ) {
            // An entry for an account that is unbound or unregistered can never be applied, so it
            // is dropped.
            journal.delete()
            return
        }
        // resolved is true only after resolvePending chose the repository version.
        val resolved = entry.optString("resolution") == "aurora"

        // When the review chose Aurora's version, reload it; a validation failure on lookup is
        // treated as a deleted card.
        val response = if (resolved) {
            runCatching {
                repo.execute(command("detail", "uuid" to entry.getJSONObject("command").getString("uuid")))
            }.getOrElse {
                if (it is ContactsFailure && it.kind == "validation") JSONObject().put("deleted", true) else throw it
            }
        } else {
            // Runs the journaled command as stored, which either came from ingest or was rebased
            // by resolvePending.
            repo.execute(entry.getJSONObject("command"))
        }
        // Called right after the repository write succeeds and before the native row is updated.
        afterLocalSave?.invoke()
        // The row is read again now, so its version may be newer than the one journaled.
        val row = raws(account, entry.getLong("raw")).firstOrNull()
        // The native row is gone; nothing is left to update locally.
        if (row == null) { journal.delete(); return }
        // A row that already carries a different SOURCE_ID is refused and the journal kept; an
        // empty SOURCE_ID belongs to a new native contact and is filled below.
        if (row.source.isNotEmpty() && row.source != entry.getJSONObject("command").getString("uuid")) {
            error("Android contact identity changed; edit kept")
        }
        val ops = ArrayList<ContentProviderOperation>()
        // Every operation is limited to the exact id and the version just read, and the assert
        // with expected count 1 makes the whole batch fail if the row changes before applyBatch.
        val guard = scope + " AND ${RawContacts._ID}=? AND ${RawContacts.VERSION}=?"
        val guardArgs = args(account) + row.id.toString() + row.version.toString()

        ops.add(
            ContentProviderOperation.newAssertQuery(uri(RawContacts.CONTENT_URI, account))
                .withSelection(guard, guardArgs).withExpectedCount(1).build(),
        )

        // A repository answer marked deleted removes the native row; after a review the row must
        // not have changed since, and without a review the native row must itself still be
        // deleted.
        if (response.optBoolean("deleted")) {
            if (resolved && row.version != entry.getLong("version")) {
                error("Android contact changed during review; review it again")
            }
            if (!row.deleted && !resolved) error("Android deletion changed; review in Aurora")
            ops.add(ContentProviderOperation.newDelete(uri(RawContacts.CONTENT_URI, account)).withSelection(guard, guardArgs).build())
        } else {
            // Example: journal version 5 with the row now at version 7 means a native edit arrived
            // meanwhile, so DIRTY stays 1 and the next ingest picks it up; SYNC4 "refresh" makes
            // the next refresh rewrite the row even though SYNC1 already matches.
            ops.add(
                ContentProviderOperation.newUpdate(uri(RawContacts.CONTENT_URI, account)).withSelection(guard, guardArgs)
                    .withValue(RawContacts.SOURCE_ID, response.getString("uuid"))
                    .withValue(RawContacts.SYNC1, response.getLong("revision").toString())
                    .withValue(RawContacts.SYNC2, entry.getJSONObject("baseline").toString())
                    // A local edit made since the journal was written stays dirty for the next ingest.
                    .withValue(RawContacts.DIRTY, if (row.version == entry.getLong("version")) 0 else 1)
                    .withValue(RawContacts.DELETED, if (resolved || !row.deleted) 0 else 1)
                    .withValue(RawContacts.SYNC4, "refresh").build(),
            )
        }
        resolver.applyBatch(ContactsContract.AUTHORITY, ops)
        // Removed only after the batch has succeeded; if applyBatch throws, the entry stays and is
        // replayed next time.
        journal.delete()
    }

    /** Converts dirty or deleted native rows into Aurora commands. Stable sourceid/revision supplies the base. */
    private fun ingest(includeDirty: Boolean = false) {
        // Any older journaled entry is finished first; if that replay throws, no new row is
        // journaled.
        replay()
        val accountNames = bindings()
        accountNames.keys().forEach { slot ->
            val account = Account(accountNames.getString(slot), TYPE)
            // Bound accounts that are no longer registered are skipped.
            if (!manager.getAccountsByType(TYPE).contains(account)) return@forEach
            // Unless includeDirty is set, accounts with automatic sync turned off are left
            // untouched.
            if (!includeDirty && !ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY)) return@forEach
            raws(account).filter { it.dirty || it.deleted }.forEach { row ->
                val baseline = if (row.baseline.isEmpty()) ProviderContactData.empty() else JSONObject(row.baseline)
                // A deleted row is not read again; its baseline stands in for the current data.
                val current = if (row.deleted) baseline else ProviderContactData.read(resolver, row.id, row.favorite)
                // A row without SOURCE_ID gets a new random uuid; a SYNC1 that is not a number
                // becomes a null revision; favorite is sent only when it differs from the baseline
                // or the row is new.
                val command = command(
                    "android_apply",
                    "book" to slot,
                    "uuid" to row.source.ifEmpty { UUID.randomUUID().toString() },
                    "revision" to row.revision.toLongOrNull(),
                    "deleted" to row.deleted,
                    "patch" to ProviderContactData.delta(baseline, current),
                    "favorite" to if (
                        baseline.optBoolean("favorite") == row.favorite &&
                        row.source.isNotEmpty()
                    ) null else row.favorite,
                )
                // Journal the command and baseline first so the edit can be replayed after
                // process death.
                saveJournal(
                    JSONObject().put("account", account.name).put("raw", row.id)
                        .put("version", row.version).put("command", command).put("baseline", current),
                )
                // Replaying immediately keeps the one-entry journal free for the next row; a throw
                // here stops the ingest with this row still journaled.
                replay()
            }
        }
    }

    fun refresh(force: Boolean = false) = synchronized(lock) {
        // A disable that was interrupted is resumed instead of publishing.
        if (prefs.getBoolean("removing", false)) return@synchronized disable()
        if (!prefs.getBoolean("enabled", false)) return@synchronized
        // Revoked permissions throw before any native or repository data is touched.
        if (!allowed()) error("Android Contacts permission was revoked; cached contacts and edits are retained")
        // A legacy installation without bindings whose single account is gone is switched off.
        if (prefs.getInt("format", 0) < 2 && bindings().length() == 0 &&
            !manager.getAccountsByType(TYPE).contains(
                Account(accountName ?: "Aurora Contacts", TYPE),
            )
        ) {
            // Switching off is saved before returning, so later refreshes stop at the enabled
            // check.
            if (!prefs.edit().putBoolean("enabled", false).commit()) {
                error("Cannot save disconnected Android account")
            }
            return@synchronized
        }
        // Import local edits first, then update every native account from one complete snapshot.
        ingest(force)
        // The snapshot must cover every book; an incomplete one throws before any native row is
        // rewritten or removed.
        val response = repo.execute(command("publish_snapshot"))
        if (!response.getBoolean("complete")) error("Incomplete address books; Android contacts kept")
        val accountNames = bindings()
        // Copied to a mutable set so slots discovered below can be added and saved.
        val removed = prefs.getStringSet("removed-books", emptySet())!!.toMutableSet()
        val people = response.getJSONArray("people").objects()
        response.getJSONArray("books").objects().forEach { book ->
            val slot = book.getString("id")
            // Books whose Android account was removed are skipped; enabling the bridge again
            // clears this list.
            if (removed.contains(slot)) return@forEach
            val bound = accountNames.has(slot)
            // Without an explicit account name the base is the book's account name and book name
            // joined by " · " and cut to 180 characters.
            val base = accountName ?: "${book.getString("account_name")} · ${book.getString("name")}".take(180)
            var name = if (bound) accountNames.getString(slot) else base
            if (!bound) {
                var suffix = 2
                // Example: with "Work · Home" already bound, an unbound book with the same base
                // becomes "Work · Home (2)", then "(3)" if that is taken too.
                while (accountNames.keys().asSequence().any { accountNames.getString(it) == name }) name = "$base ($suffix)".also { suffix++ }
            }
            val account = Account(name, TYPE)
            // A bound account removed from Android stays removed until the bridge is enabled again.
            if (bound && manager.getAccountsByType(TYPE).contains(account).not()) {
                // The slot is remembered as removed so the bridge does not register the account
                // again on every refresh.
                removed.add(slot)
                if (!prefs.edit().putStringSet("removed-books", removed).commit()) {
                    error("Cannot save disconnected address book")
                }
                return@forEach
            }
            // The account is added only when absent; a failed add throws before any binding is
            // saved.
            if (
                !manager.getAccountsByType(TYPE).contains(account) &&
                !manager.addAccountExplicitly(account, null, null)
            ) {
                error("Cannot register Android Contacts account")
            }
            // The binding is saved only after the account exists, so a binding never names an
            // account that was never registered.
            if (!bound) { accountNames.put(slot, name); saveBindings(accountNames) }
            // The Settings row makes the account's ungrouped contacts visible and marks it for
            // sync.
            resolver.insert(uri(ContactsContract.Settings.CONTENT_URI, account), ContentValues().apply {
                put(ContactsContract.Settings.ACCOUNT_NAME, account.name)
                put(ContactsContract.Settings.ACCOUNT_TYPE, TYPE)
                put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1)
                put(ContactsContract.Settings.SHOULD_SYNC, 1)
            })
            ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1)
            // Turn on automatic sync only for a new binding; otherwise keep the user's choice.
            if (!bound) ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true)
            // Without automatic sync and without force, native rows stay unchanged.
            if (!force && !ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY)) {
                return@forEach
            }
            // Rows are keyed by SOURCE_ID and removed as the snapshot matches them; what remains
            // afterwards is candidate for deletion.
            val existing = raws(account).associateBy { it.source }.toMutableMap()
            people.filter { it.getString("book") == slot }.forEach { person ->
                val uuid = person.getString("uuid")
                val row = existing.remove(uuid)
                // Preserve the local working/conflict copy. sync2 is also the dirty diff baseline,
                // so overwriting it on every foreground publication makes a native edit
                // unrecoverable.
                if (row != null && (row.dirty || row.deleted)) return@forEach
                val incomingData = ProviderContactData.fromPerson(person)
                val revision = person.getLong("revision").toString()
                // A row is skipped only when its revision matches, it has a baseline and it
                // carries no refresh marker.
                if (
                    row != null &&
                    row.revision == revision &&
                    row.baseline.isNotEmpty() &&
                    !row.needsRefresh
                ) {
                    return@forEach
                }
                val ops = ArrayList<ContentProviderOperation>()
                val rawId = row?.id
                // Unlike replay's guard, this one also requires the row to be clean and not
                // deleted, so a native edit made after raws() was read makes the assert fail and
                // the batch abort.
                val guard = scope + " AND ${ContactsContract.RawContacts._ID}=? AND " +
                    "${ContactsContract.RawContacts.VERSION}=? AND " +
                    "${ContactsContract.RawContacts.DIRTY}=0 AND " +
                    "${ContactsContract.RawContacts.DELETED}=0"
                // For an insert, rawId is null and these args are never used, because no assert
                // or guarded update is added.
                val guardArgs = args(account) + rawId.toString() + (row?.version ?: 0L).toString()
                // The assert is added only for updates, so for an insert the raw-contact insert
                // stays operation 0.
                if (rawId != null) {
                    ops += ContentProviderOperation
                        .newAssertQuery(uri(ContactsContract.RawContacts.CONTENT_URI, account))
                        .withSelection(guard, guardArgs)
                        .withExpectedCount(1)
                        .build()
                }
                val builder = if (rawId == null) {
                    ContentProviderOperation.newInsert(uri(ContactsContract.RawContacts.CONTENT_URI, account))
                } else {
                    ContentProviderOperation.newUpdate(uri(ContactsContract.RawContacts.CONTENT_URI, account))
                        .withSelection(guard, guardArgs)
                }
                // SYNC3 records the book, SYNC4 clears any refresh marker and DIRTY is written as
                // 0 for both inserts and updates.
                ops += builder
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, TYPE)
                    .withValue(ContactsContract.RawContacts.SOURCE_ID, uuid)
                    .withValue(ContactsContract.RawContacts.SYNC1, revision).withValue(ContactsContract.RawContacts.SYNC2, incomingData.toString())
                    .withValue(ContactsContract.RawContacts.SYNC3, slot).withValue(ContactsContract.RawContacts.SYNC4, "")
                    .withValue(ContactsContract.RawContacts.RAW_CONTACT_IS_READ_ONLY, 0)
                    .withValue(ContactsContract.RawContacts.DIRTY, 0)
                    .withValue(ContactsContract.RawContacts.STARRED, if (person.getBoolean("favorite")) 1 else 0)
                    .build()
                // An updated contact gets its managed data rows replaced.
                if (rawId != null) {
                    // Only data rows of the mime types ProviderContactData manages are deleted;
                    // rows of other types stay on the contact.
                    ops += ContentProviderOperation
                        .newDelete(uri(ContactsContract.Data.CONTENT_URI, account))
                        .withSelection(
                            "${ContactsContract.Data.RAW_CONTACT_ID}=? AND " +
                                "${ContactsContract.Data.MIMETYPE} IN (" +
                                ProviderContactData.mimes.joinToString(",") { "?" } + ")",
                            arrayOf(rawId.toString()) + ProviderContactData.mimes,
                        )
                        .build()
                }
                // Each data row is rebuilt from the incoming data and attached to the raw contact,
                // either by its id or by back-reference to the insert.
                for ((mime, rowValues) in ProviderContactData.rows(incomingData)) {
                    val insert = ContentProviderOperation.newInsert(uri(ContactsContract.Data.CONTENT_URI, account))
                    insert.withValue(ContactsContract.Data.MIMETYPE, mime).withValue(ContactsContract.Data.IS_READ_ONLY, 0)
                    if (rawId == null) {
                        // The new raw contact is operation 0.
                        insert.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    } else {
                        insert.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                    }
                    for ((column, value) in rowValues) insert.withValue(column, value)
                    ops += insert.build()
                }
                val providerResults =
                    resolver.applyBatch(ContactsContract.AUTHORITY, ops)
                // For an insert the new id comes from the first result's URI, which is the
                // raw-contact insert.
                val savedId = rawId ?: ContentUris.parseId(providerResults[0].uri!!)
                // Store the provider's own reading of the row as the baseline for the next ingest.
                val saved = raws(account, savedId).single()
                // SYNC2 is replaced with the provider's own reading of the saved rows, so the next
                // ingest diffs against exactly what the provider returns rather than the incoming
                // JSON.
                if (!saved.dirty && !saved.deleted) {
                    val savedData = ProviderContactData.read(resolver, savedId, saved.favorite).toString()
                    resolver.update(
                        uri(ContactsContract.RawContacts.CONTENT_URI, account),
                        ContentValues().apply { put(ContactsContract.RawContacts.SYNC2, savedData) },
                        "$scope AND ${ContactsContract.RawContacts._ID}=? AND " +
                            "${ContactsContract.RawContacts.VERSION}=? AND " +
                            "${ContactsContract.RawContacts.DIRTY}=0",
                        // A native edit can win between the applyBatch above and this canonical
                        // baseline write. Never overwrite a newer version's sync2 and create a false
                        // "no local change" base for the next ingest.
                        args(account) + savedId.toString() + saved.version.toString(),
                    )
                }
            }
            // Unmatched clean rows with a source id are removed; rows without one are left alone.
            existing.values.filter {
                // Rows without SOURCE_ID are never removed here, and the delete's version and
                // DIRTY guard leaves a row alone if it was edited since it was read.
                it.source.isNotEmpty() && !it.dirty && !it.deleted
            }.forEach { stale ->
                resolver.delete(
                    uri(ContactsContract.RawContacts.CONTENT_URI, account),
                    scope + " AND ${ContactsContract.RawContacts._ID}=? AND " +
                        ContactsContract.RawContacts.VERSION + "=? AND " +
                        "${ContactsContract.RawContacts.DIRTY}=0",
                    args(account) + stale.id.toString() + stale.version.toString(),
                )
            }
        }
        // The single account from before per-book bindings uses the explicit name or "Aurora
        // Contacts".
        val legacy = Account(accountName ?: "Aurora Contacts", TYPE)
        // Remove the legacy single account unless a binding still uses its name.
        if (accountNames.keys().asSequence().none { accountNames.getString(it) == legacy.name }) {
            // Its rows are deleted before the account, and a failed removal throws before format
            // is set to 2.
            if (manager.getAccountsByType(TYPE).contains(legacy)) {
                resolver.delete(uri(ContactsContract.RawContacts.CONTENT_URI, legacy), scope, args(legacy))
                if (!manager.removeAccountExplicitly(legacy)) {
                    error("Cannot finish Android Contacts account upgrade")
                }
            }
        }
        // Format 2 marks this installation as using per-book bindings, which turns off the
        // single-account check at the start of refresh.
        if (!prefs.edit().putInt("format", 2).commit()) {
            error("Cannot finish Android Contacts account upgrade")
        }
    }
}
