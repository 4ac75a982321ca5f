/*
 * Builds the contacts screens in Compose over a ContactsModel. ContactsApp chooses among the
 * editor, the accounts screen, a spinner, a person's detail, a read-only device contact and the
 * list, from local flags and the model's selection. It then overlays the Lists sheet, the
 * book-naming, Android-change and error dialogs. The list, detail and device screens read the
 * model and act through it, using action objects remembered per model. Helpers render a person's
 * JSON fields, describe a pending Android change and share a contact's vCard through a
 * FileProvider.
 */
package io.github.quatetix.contacts

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.FileProvider
import androidx.lifecycle.viewModelScope
import io.github.quatetix.contacts.ComposableSingletonsContactsUiKt as Texts
import io.github.quatetix.shared.ContactLabels
import io.github.quatetix.shared.settings.AuroraTextAction
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** The main screen: the list, the Lists sheet, a person's detail, and the editor and accounts screens it opens. */
@Composable
fun ContactsApp(model: ContactsModel) {
    // Navigation is plain state: the editor (with its item, null for a new contact), the accounts
    // screen and the Lists sheet; the detail shows while the model holds a person.
    var editing by remember { mutableStateOf(false) }
    var editItem by remember { mutableStateOf<ContactItem?>(null) }
    var accounts by remember { mutableStateOf(false) }
    var lists by remember { mutableStateOf(false) }
    var naming by remember { mutableStateOf(false) }
    // Each action object is remembered per model, so recompositions reuse one instance until the
    // model changes.
    val dismissError = remember(model) { DismissErrorAction(model) }
    val dismissError2 = remember(model) { DismissErrorAction2(model) }
    val dismissAndroid = remember(model) { DismissAndroidChangeAction(model) }
    when {
        // The editor wins over everything, then the accounts screen; each hides the rest until its
        // close lambda resets its flag.
        editing -> ContactEditor(editItem, model) { editing = false }
        accounts -> AccountsScreen(model) { accounts = false }
        else -> Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            val person = model.selected
            val device = model.deviceContact
            when {
                // While a contact is opening, a spinner replaces the screen. After that a selected
                // person wins over a device contact, and the list shows when neither is set.
                model.contactOpening -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                // Editing from the detail passes the person; the list's add button passes null, so
                // the editor starts empty.
                person != null -> PersonDetail(model, person) { editItem = it; editing = true }
                device != null -> DeviceDetail(model, device)
                else -> ContactList(model, { lists = true }) { editItem = null; editing = true }
            }
        }
    }
    if (lists) Dialog(onDismissRequest = { lists = false }) {
        Surface(shape = MaterialTheme.shapes.extraLarge, color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
                // Closes the sheet before switching; a null id means all contacts, and favorite
                // selects the favorites filter instead.
                fun choose(id: String?, favorite: Boolean = false) { lists = false; model.chooseBook(id, favorite) }
                AuroraTextAction({ choose(null) }, content = Texts.allContactsButton)
                AuroraTextAction({ choose(null, true) }, content = Texts.favoritesButton)
                // A book is labelled by its name and account name with blanks skipped, e.g.
                // "Family · work", or just "Family".
                model.books.forEach { book ->
                    AuroraTextAction({ choose(book.id) }) { Text(listOf(book.name, book.accountName).filter(String::isNotBlank).joinToString(" · ")) }
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outline)
                AuroraTextAction({ lists = false; naming = true }, content = Texts.newLocalAddressBookButton)
                AuroraTextAction({ lists = false; accounts = true }, content = Texts.connectAccountButton)
            }
        }
    }
    if (naming) {
        // Remembered inside the naming branch, so the text is forgotten when the dialog closes and
        // starts empty next time.
        var name by remember { mutableStateOf("") }
        // Create stays disabled for a blank name and sends the trimmed name as a create_book
        // command.
        AlertDialog(
            onDismissRequest = { naming = false },
            confirmButton = {
                TextButton({ naming = false; model.mutate(command("create_book", "name" to name.trim())) }, enabled = name.isNotBlank(), content = Texts.createButton)
            },
            dismissButton = { TextButton({ naming = false }, content = Texts.cancelButton) },
            text = { OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth().testTag("book-name"), label = Texts.nameText, singleLine = true) },
        )
    }
    // resolveAndroidChange(true) backs the keep-Android button and false the other; both are
    // disabled while the model is busy.
    model.deviceConflict?.let { pending ->
        AlertDialog(
            onDismissRequest = dismissAndroid,
            confirmButton = { TextButton({ model.resolveAndroidChange(true) }, enabled = !model.busy, content = Texts.keepAndroidChangeAction) },
            dismissButton = { TextButton({ model.resolveAndroidChange(false) }, enabled = !model.busy, content = Texts.useAuroraVersionAction) },
            title = Texts.reviewAndroidChangeText,
            text = { Text(describeChange(pending)) },
        )
    }
    // Errors stay hidden while the editor or accounts screen is up, and appear once the main
    // screens return.
    if (!editing && !accounts) model.error?.let {
        AlertDialog(onDismissRequest = dismissError2, confirmButton = { TextButton(dismissError, content = Texts.okButton) }, text = { Text(it) })
    }
}

@Composable
private fun ContactList(model: ContactsModel, openLists: () -> Unit, newContact: () -> Unit) {
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Sync progress is collected as state, so the progress row appears and updates with the
    // engine.
    val sync by model.engine.state.collectAsState()
    val search = remember(model) { SearchAction(model) }
    val cancelSync = remember(model) { CancelSyncAction(model) }
    val review = remember(model) { ReviewAndroidChangeAction(model) }
    val people = model.people
    // Row content, keys and content types are remembered per people list, so they are rebuilt only
    // when the list or their inputs change.
    val row = remember(people, focus, keyboard, model) { ContactItemContent(people, focus, keyboard, model) }
    // Items are keyed by uuid, which keeps scroll position and row state across list updates.
    val keys = remember(people) { ContactItemKeyLookup({ it.uuid }, people) }
    val types = remember(people) { ContactItemTypeLookup(ContactItemNullType, people) }
    // Connecting the Android address books asks for the Contacts permission first; enabling the
    // bridge touches the provider, so it runs off the main thread.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.isNotEmpty() && granted.values.all { it }) model.viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { DeviceContactsBridge(model.getApplication<Application>()).enable() }
                // publish runs after withContext returns, back on viewModelScope's dispatcher.
                model.publish()
            } catch (e: CancellationException) {
                // Coroutine cancellation is rethrown so the scope can finish cancelling; any other
                // failure becomes the model's error.
                throw e
            } catch (e: Exception) {
                model.fail(e.message ?: "Android Contacts could not be connected")
            }
        }
    }
    Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding().padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                ProvideTextStyle(MaterialTheme.typography.labelMedium) { Texts.appTitleText() }
                ProvideTextStyle(MaterialTheme.typography.headlineSmall) {
                    // The header shows Favorites when that filter is on, else the chosen book's
                    // name, else the default title.
                    val book = model.books.firstOrNull { it.id == model.book }
                    when {
                        model.favorites -> Row(content = Texts.favoritesButton)
                        book != null -> Text(book.name)
                        else -> Texts.contactsTitle()
                    }
                }
            }
            AuroraTextAction(openLists, content = Texts.listsAction)
            IconButton(newContact, enabled = !model.busy, content = Texts.addIcon)
        }
        OutlinedTextField(
            model.query, search, Modifier.fillMaxWidth().testTag("search"),
            placeholder = Texts.searchContactsText, leadingIcon = Texts.searchIcon, singleLine = true,
        )
        LazyColumn(Modifier.weight(1f).testTag("contacts")) {
            items(people.size, key = keys, contentType = types) { row(this, it) }
        }
        // The sync row with its cancel button appears only while the engine reports an active
        // sync.
        if (sync.active) Row(verticalAlignment = Alignment.CenterVertically) {
            Text(sync.message, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            AuroraTextAction(cancelSync, content = Texts.cancelButton)
        }
        if (model.deviceStatus.isNotEmpty()) Text(model.deviceStatus, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row {
            // Both contact permissions are requested together; the launcher above enables the
            // bridge only once both are granted.
            AuroraTextAction({ permissions.launch(arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)) }, content = Texts.reconnectAddressBooksAction)
            AuroraTextAction(review, content = Texts.reviewPendingChangeAction)
        }
    }
}

@Composable
private fun PersonDetail(model: ContactsModel, person: ContactItem, edit: (ContactItem) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val close = remember(model) { ClosePersonAction(model) }
    val back = remember(model) { ClosePersonAction2(model) }
    // Keyed by uuid, so opening another person closes any delete or review dialog left open.
    var deleting by remember(person.uuid) { mutableStateOf(false) }
    var reviewing by remember(person.uuid) { mutableStateOf(false) }
    // System back and the on-screen back button use separate action objects.
    BackHandler(onBack = back)
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            AuroraTextAction(close, Modifier.testTag("detail-back")) { Texts.backIcon(); Texts.backAction(this) }
            Box(Modifier.weight(1f))
            AuroraTextAction({ edit(person) }, enabled = !model.busy, content = Texts.editAction)
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Initials(person.name, 72.dp)
            Text(person.name, style = MaterialTheme.typography.headlineSmall)
            PersonFields(person.json)
            Row {
                // Sharing runs in the composition's scope, so it is cancelled if the detail leaves
                // the screen.
                AuroraTextAction({ scope.launch { share(context, model, person) } }, content = Texts.shareButton)
                if (person.conflict) AuroraTextAction({ reviewing = true }, content = Texts.reviewVersionsButton)
            }
            AuroraTextAction({ deleting = true }, enabled = !model.busy, content = Texts.deleteContactButton)
        }
    }
    if (deleting) AlertDialog(
        onDismissRequest = { deleting = false },
        confirmButton = {
            TextButton({
                deleting = false
                // The delete command carries the revision the detail shows; the lambda given to
                // mutate closes the detail.
                model.mutate(command("delete", "uuid" to person.uuid, "revision" to person.revision)) { close() }
            }, content = Texts.deleteButton)
        },
        dismissButton = { TextButton({ deleting = false }, content = Texts.cancelDeleteButton) },
        text = Texts.deleteWarningText,
    )
    if (reviewing) AlertDialog(
        onDismissRequest = { reviewing = false },
        confirmButton = { TextButton({ reviewing = false }, content = Texts.okConflictButton) },
        title = Texts.reviewConflictButton,
        text = {
            // Both versions side by side: what this device holds and what the server sent.
            Row(Modifier.verticalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The server side is the person's server object; when absent, a dash is shown.
                listOf<Pair<String, JSONObject?>>("This device" to person.json, "Server" to person.json.optJSONObject("server")).forEach { (title, version) ->
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(title, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
                        if (version == null) Text("—") else { Text(version.optString("name")); PersonFields(version) }
                    }
                }
            }
        },
    )
}

/** A contact of another Android account, opened from the dialer: shown read-only. */
@Composable
private fun DeviceDetail(model: ContactsModel, contact: DeviceContact) {
    val close = remember(model) { ClosePersonAction(model) }
    BackHandler(onBack = remember(model) { ClosePersonAction2(model) })
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 8.dp, vertical = 4.dp)) {
        IconButton(close, content = Texts.backNavIcon)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Initials(contact.name, 72.dp)
            Text(contact.name, style = MaterialTheme.typography.headlineSmall)
            contact.phones.forEach { Field("Phone", it) }
            contact.emails.forEach { Field("Email", it) }
        }
    }
}

/**
 * Returns the array entries under key as JSON objects, empty when the key is missing or not an
 * array.
 */
private fun JSONObject.entries(key: String) = optJSONArray(key)?.objects().orEmpty()

/** A person's fields, as the detail and both sides of the conflict review show them. */
@Composable
private fun PersonFields(json: JSONObject) {
    // Joins organization and the first TITLE's text with blanks dropped, e.g. "Library ·
    // Archivist"; nothing shows when both are blank.
    val work = listOf(json.optString("organization"), json.entries("TITLE").firstOrNull()?.optString("text").orEmpty()).filter(String::isNotBlank)
    if (work.isNotEmpty()) Text(work.joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant)
    listOf("TEL" to "Phone", "EMAIL" to "Email", "URL" to "Website", "ADR" to "Address").forEach { (key, fallback) ->
        json.entries(key).forEach {
            // An address shows its non-empty components (po box … country), else its text.
            val parts = it.optJSONArray("components")?.let { c -> List(c.length(), c::optString) }.orEmpty().filter(String::isNotBlank)
            // Components keep their order and drop blanks, e.g. ["", "A", "", "B"] gives "A, B";
            // when no component is non-blank, the text is used.
            val text = if (key == "ADR" && parts.isNotEmpty()) parts.joinToString(", ") else it.optString("text")
            // The label comes from ContactLabels.display with the entry's label, a per-property
            // fallback such as Phone, and its preferred flag.
            Field(ContactLabels.display(it.optString("label"), fallback, it.optBoolean("preferred")), text)
        }
    }
    listOf("BDAY" to "Birthday", "NICKNAME" to "Nickname", "NOTE" to "Notes").forEach { (key, label) ->
        json.entries(key).forEach { Field(label, it.optString("text")) }
    }
}

@Composable
private fun Field(label: String, value: String) {
    // A blank value renders nothing, its label included.
    if (value.isBlank()) return
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value)
    }
}

/** What a pending Android change holds: deleted, or the fields its patch changes. */
private fun describeChange(pending: JSONObject): String {
    // Without a command object, the raw pending JSON is shown.
    val command = pending.optJSONObject("command") ?: return pending.toString()
    if (command.optBoolean("deleted")) return "Deleted in Android Contacts"
    val patch = command.optJSONObject("patch") ?: JSONObject()
    // Each patch key gives one line; an empty patch gives the generic message.
    return patch.keys().asSequence().map { key ->
        val value = patch.opt(key)
        // An array shows each element's text, or the element itself when it is no object, joined
        // by commas. Other values use toString. For example, {"TEL":[{"text":"555 0100"}]} gives
        // "TEL: 555 0100".
        val shown = (value as? JSONArray)?.let { a -> List(a.length()) { a.optJSONObject(it)?.optString("text") ?: a.optString(it) }.filter(String::isNotBlank).joinToString(", ") } ?: value.toString()
        "$key: $shown"
    }.joinToString("\n").ifEmpty { "Changed in Android Contacts" }
}

/** Shares the person's vCard (from the store's `detail` reply) through the FileProvider in a chooser. */
private suspend fun share(context: Context, model: ContactsModel, person: ContactItem) {
    try {
        // The store read and the file write run on the IO dispatcher; the chooser starts back on
        // the caller's dispatcher.
        val uri = withContext(Dispatchers.IO) {
            val vcard = model.repository.execute(command("detail", "uuid" to person.uuid)).getString("vcard")
            val dir = File(context.cacheDir, "shared").apply { mkdirs() }
            // Characters other than letters, digits, space, dot, underscore and hyphen become _,
            // e.g. "Ann/Bob" gives "Ann_Bob.vcf". A blank result becomes contact.vcf, and contacts
            // with the same name reuse one file.
            val file = File(dir, person.name.replace(Regex("""[^\p{L}\p{N} ._-]"""), "_").trim().ifEmpty { "contact" } + ".vcf")
            file.writeText(vcard)
            // The authority must match the FileProvider declared for the app, with the shared
            // cache directory among its paths.
            FileProvider.getUriForFile(context, "io.github.quatetix.contacts.files", file)
        }
        // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the content URI.
        val send = Intent(Intent.ACTION_SEND).setType("text/vcard").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, null))
    } catch (e: CancellationException) {
        // Cancellation propagates; any other failure becomes the model's error, with a fallback
        // message when it has none.
        throw e
    } catch (e: Exception) {
        model.fail(e.message ?: "This contact could not be shared")
    }
}
