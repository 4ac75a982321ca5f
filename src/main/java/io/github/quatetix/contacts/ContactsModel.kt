/*
 * Holds the contacts screen state as Compose snapshot state and drives every load, edit and sync
 * behind it. Reads go through refresh, which sends the current book, query and favorites filter
 * and swaps in people and books. Edits go through mutate, and both take the same mutex, so they
 * run one at a time. The sync engine's state flow feeds deviceStatus and accountBusy and reloads
 * the list after a pass that changed records. With automatic false, sync returns at once and no
 * network callback or state collector is set up.
 */
package io.github.quatetix.contacts

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.json.JSONObject

class ContactsModel @JvmOverloads constructor(
    app: Application,
    val repository: ContactsRepository = ContactsRepository(app),
    private val automatic: Boolean = true,
    suppliedEngine: SyncEngine? = null,
) : AndroidViewModel(app) {
    /**
     * Replaced wholesale by each successful refresh; on failure the previous list stays.
     */
    var people by mutableStateOf(emptyList<ContactItem>()); private set
    var books by mutableStateOf(emptyList<ContactBook>()); private set
    /**
     * Contact shown in detail: set by open, openContactUri and saved, re-read on each refresh,
     * cleared by closePerson and failContactView.
     */
    var selected by mutableStateOf<ContactItem?>(null); private set
    var deviceContact by mutableStateOf<DeviceContact?>(null); private set
    /**
     * True only while openContactUri is resolving a URI for the current route.
     */
    var contactOpening by mutableStateOf(false); private set
    /**
     * Generation counter bumped by prepareContactView and closePerson; loads capture it and write
     * only if it is unchanged. E.g. a refresh starts at route 4 and the user closes the contact
     * (route 5), so the late detail is dropped because 4 != 5.
     */
    var contactRoute by mutableStateOf(0); private set
    var book by mutableStateOf<String?>(null); private set
    var favorites by mutableStateOf(false); private set
    var query by mutableStateOf(""); private set
    /**
     * Starts true and turns false after the first refresh ends, whether it succeeded or failed.
     */
    var loading by mutableStateOf(true); private set
    var error by mutableStateOf<String?>(null); private set
    var busy by mutableStateOf(false); private set
    /**
     * An empty string means there is no status to show.
     */
    var deviceStatus by mutableStateOf(""); private set
    var deviceConflict by mutableStateOf<JSONObject?>(null); private set
    var accountBusy by mutableStateOf(false); private set

    val engine = suppliedEngine ?: SyncEngine.get(app)
    // Serialises refresh and mutation work.
    private val mutex = Mutex()
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Any newly available default network starts a foreground sync.
        override fun onAvailable(network: Network) { if (automatic) sync(SyncReason.Foreground) }
    }
    /**
     * Repeating foreground sync loop; onActive cancels it before starting another, so at most one
     * runs.
     */
    private var timer: Job? = null
    /**
     * Kept so that cancelConnect can stop an in-flight connectAccount.
     */
    private var connectJob: Job? = null
    /**
     * Current detail or URI load, cancelled by the next open, close or failure.
     */
    private var openJob: Job? = null
    /**
     * Pending debounced reload from search.
     */
    private var searchJob: Job? = null

    init {
        // Runs before the automatic check, so the list also loads when background sync is off.
        refresh()
        if (automatic) {
            connectivity.registerDefaultNetworkCallback(networkCallback)
            // Runs for the view model's lifetime; each emission rewrites accountBusy and
            // deviceStatus.
            viewModelScope.launch { engine.state.collect {
                accountBusy = it.active
                deviceStatus = when {
                    it.active -> "Syncing contacts"
                    // With no error, the previous status is kept, so a message from publish or
                    // reviewAndroidChange survives idle state updates; the syncing status ends.
                    it.deviceError.isEmpty() -> if (deviceStatus == "Syncing contacts") "" else deviceStatus
                    else -> "Address-book sync paused"
                }
                // Only a finished pass that changed at least one record reloads the list.
                if (!it.active && it.changed > 0) refresh()
            } }
            sync(SyncReason.Foreground)
        }
    }

    /**
     * Holds the mutex around the IO work, so it never overlaps mutate or another refresh. After
     * the snapshot it re-reads any open contact and writes the result back only if neither the
     * route nor the selected uuid changed meanwhile. A null detail, which CurrentDetailLoader
     * returns on ContactsFailure, clears selected. Any exception only sets error.
     */
    fun refresh() {
        viewModelScope.launch {
            mutex.withLock {
                try {
                    withContext(Dispatchers.IO) { SnapshotLoader(this@ContactsModel).load() }.also {
                        people = it.getJSONArray("people").objects().map(::ContactItem)
                        books = it.getJSONArray("books").objects().map(::ContactBook)
                    }
                    selected?.let {
                        val generation = contactRoute
                        val detail = withContext(Dispatchers.IO) { CurrentDetailLoader(this@ContactsModel, it).load() }
                        if (generation == contactRoute && selected?.uuid == it.uuid) selected = detail
                    }
                } catch (e: Exception) {
                    error = e.message
                } finally {
                    loading = false
                }
            }
        }
    }

    /**
     * Closes any open contact first so its detail does not stay over the new list; a null id is
     * sent in the snapshot command as JSON null.
     */
    fun chooseBook(id: String?, favorite: Boolean = false) {
        closePerson()
        book = id; favorites = favorite; refresh()
    }

    /**
     * Debounces typing: query updates at once, but each call cancels the pending job, so only the
     * refresh 180 ms after the last call runs.
     */
    fun search(text: String) {
        query = text
        searchJob?.cancel()
        searchJob = viewModelScope.launch { delay(180); refresh() }
    }

    /**
     * closePerson cancels the previous load and bumps the route first. Cancellation is rethrown so
     * a superseded load ends quietly; other failures set error and leave selected null.
     */
    fun open(person: ContactItem) {
        closePerson()
        openJob = viewModelScope.launch {
            try {
                selected = withContext(Dispatchers.IO) { PersonDetailLoader(this@ContactsModel, person).load() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message
            }
        }
    }

    /**
     * Same reset as closePerson, but it also clears error and marks a URI open as in progress.
     */
    fun prepareContactView() {
        openJob?.cancel()
        contactRoute++
        selected = null
        deviceContact = null
        contactOpening = true
        error = null
    }

    /**
     * Clears the list filter, resolves the URI off the main thread into the target's aurora and
     * device parts, then refreshes so the list matches the cleared filter. A SecurityException
     * becomes a permission message; other errors show their message or a default.
     */
    fun openContactUri(
        uri: Uri,
        resolver: ContactViewResolver = ContactViewResolver(getApplication(), repository),
    ) {
        prepareContactView()
        book = null; favorites = false; query = ""; searchJob?.cancel()
        val generation = contactRoute
        openJob = viewModelScope.launch {
            try {
                val target = withContext(Dispatchers.IO) { resolver.resolve(uri) }
                selected = target.aurora
                deviceContact = target.device
                refresh()
            } catch (error: CancellationException) {
                throw error
            } catch (_: SecurityException) {
                failContactView("Allow Contacts permission to open this contact from the dialer")
            } catch (error: Exception) {
                failContactView(error.message ?: "This contact could not be opened")
            } finally {
                // Only the latest open may clear the flag, so an older job's finally cannot hide a
                // newer open's progress.
                if (generation == contactRoute) contactOpening = false
            }
        }
    }

    /**
     * Does not bump contactRoute, unlike closePerson.
     */
    fun failContactView(message: String) {
        openJob?.cancel()
        selected = null
        deviceContact = null
        contactOpening = false
        error = message
    }

    fun closePerson() {
        // Bumping the route makes late results of earlier loads be ignored.
        openJob?.cancel()
        contactRoute++
        selected = null
        deviceContact = null
        contactOpening = false
    }

    fun dismissError() { error = null }

    fun fail(message: String) { error = message }

    /**
     * Runs one request under the mutex with busy set; done gets the raw result first. An error
     * skips the follow-up steps. With automatic, a change sync and publish start as separate
     * coroutines. refresh launches its own coroutine that waits for this lock, so it reloads only
     * after busy is cleared.
     */
    fun mutate(request: JSONObject, done: (JSONObject) -> Unit = {}) {
        viewModelScope.launch {
            mutex.withLock {
                busy = true
                try {
                    withContext(Dispatchers.IO) { ExecuteRequest(this@ContactsModel, request).load() }.also(done)
                    if (automatic) { sync(SyncReason.Change); publish() }
                    refresh()
                } catch (e: Exception) {
                    error = e.message
                } finally {
                    busy = false
                }
            }
        }
    }

    /**
     * Replaces the detail with returned JSON without reloading or checking the route.
     */
    fun saved(data: JSONObject) { selected = ContactItem(data) }

    /**
     * Runs a sync pass, reloads accounts, reconciles scheduled work with the new account list,
     * then reloads contacts. It does not take the mutex, and each call launches its own coroutine.
     */
    fun sync(reason: SyncReason = SyncReason.Manual) {
        if (!automatic) return
        viewModelScope.launch {
            engine.synchronise(reason)
            engine.reloadAccounts()
            SyncScheduler.reconcile(getApplication(), engine.state.value.accounts)
            refresh()
        }
    }

    fun clearError() { error = null }
    fun cancelSync() { viewModelScope.launch { engine.cancel() } }
    fun syncNow() = sync()
    /**
     * Stops both the engine's current operation and the connect coroutine.
     */
    fun cancelConnect() { viewModelScope.launch { engine.cancel() }; connectJob?.cancel() }

    /**
     * The password reaches the engine as bytes. done runs only after connect and scheduler
     * reconcile succeed, before the first manual sync. The state collector also writes
     * accountBusy.
     */
    fun connectAccount(
        name: String,
        email: String,
        endpoint: String,
        username: String,
        password: String,
        done: () -> Unit,
    ) {
        connectJob = viewModelScope.launch {
            accountBusy = true
            try {
                engine.connect(name, email, endpoint, username, password.toByteArray())
                SyncScheduler.reconcile(getApplication(), engine.state.value.accounts)
                done()
                sync()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message
            } finally {
                accountBusy = false
            }
        }
    }

    /**
     * Inside this method the parameter automatic shadows the model's own flag; it is passed to the
     * engine for this one account.
     */
    fun configureAccount(account: SyncAccount, enabled: Boolean, automatic: Boolean) {
        viewModelScope.launch {
            accountBusy = true
            try {
                engine.configure(account, enabled, automatic)
                SyncScheduler.reconcile(getApplication(), engine.state.value.accounts)
            } catch (e: Exception) {
                error = e.message
            } finally {
                accountBusy = false
            }
        }
    }

    /** Runs a one-minute foreground sync timer while active. */
    fun onActive(active: Boolean) {
        // Cancelling first keeps repeated onActive(true) calls to one timer; onActive(false) only
        // stops it.
        timer?.cancel()
        if (active && automatic) {
            foreground()
            timer = viewModelScope.launch {
                // foreground() has already synced, so the first tick comes 60 s later.
                while (isActive) { delay(60_000); sync(SyncReason.Foreground) }
            }
        }
    }

    fun foreground() { if (automatic) sync(SyncReason.Foreground) }

    /**
     * The outcome shows only in deviceStatus, never in error; the state collector keeps this text
     * while the engine is idle without an error.
     */
    fun publish() {
        viewModelScope.launch {
            deviceStatus = try {
                withContext(Dispatchers.IO) { PublishContacts(this@ContactsModel).run() }
                "Android address book updated"
            } catch (e: Exception) {
                "Android Contacts changes pending · ${e.message}"
            }
        }
    }

    /**
     * A null result means nothing is pending and shows a status; an object becomes the conflict
     * that resolveAndroidChange settles.
     */
    fun reviewAndroidChange() {
        viewModelScope.launch {
            try {
                deviceConflict = withContext(Dispatchers.IO) { ReviewAndroidChange(this@ContactsModel).load() }
                if (deviceConflict == null) deviceStatus = "No pending Android contact change"
            } catch (e: Exception) {
                error = e.message
            }
        }
    }

    fun dismissAndroidChange() { deviceConflict = null }

    fun resolveAndroidChange(keepAndroid: Boolean) {
        // Without a conflict carrying a command object, the method does nothing.
        val expected = deviceConflict?.optJSONObject("command")?.optString("uuid") ?: return
        viewModelScope.launch {
            busy = true
            try {
                withContext(Dispatchers.IO) { ResolveAndroidChange(this@ContactsModel, keepAndroid, expected).run() }
                deviceConflict = null
                // publish, sync and refresh each launch independently once the resolution
                // succeeds.
                publish()
                sync(SyncReason.Change)
                refresh()
            } catch (e: Exception) {
                error = e.message
            } finally {
                busy = false
            }
        }
    }

    override fun onCleared() {
        // runCatching ignores a failed unregister; the viewModelScope jobs, including the timer
        // and the collector, are cancelled when the view model is cleared.
        if (automatic) runCatching { connectivity.unregisterNetworkCallback(networkCallback) }
        super.onCleared()
    }
}
