/*
 * Shows a full-screen Compose form that creates or edits one contact and sends only the changed
 * values to ContactsModel. The editable text is kept in saveable state keyed by the contact's
 * uuid. It is compared on every recomposition against the values that initial rebuilds from the
 * contact, which decides whether the form is dirty. Save builds a JSON patch, wraps it in a create
 * or edit command and passes it to model.mutate. The mutate callback calls model.saved, clears
 * focus, hides the keyboard and closes. Cancel and system back ask for confirmation only when
 * something has changed.
 */
package io.github.quatetix.contacts

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import io.github.quatetix.shared.settings.AuroraTextAction
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null item means a new contact: the title reads "New contact", the book picker appears and Save
 * sends a create command.
 */
@Composable
fun ContactEditor(item: ContactItem?, model: ContactsModel, close: () -> Unit) {
    // keys drives the saved state, the dirty check and the patch, so each key needs a matching
    // branch in initial. Without one, the key always starts as "" in the form. active is
    // re-snapshotted only when the uuid changes.
    val keyboard = LocalSoftwareKeyboardController.current; val focus = LocalFocusManager.current; val active = remember(item?.uuid) { item }; val keys = listOf("name", "company", "title", "emails", "phones", "websites", "birthday", "nickname", "notes")
    // Holds seven address slots (0..6) from the first ADR entry, with "" for any slot that is
    // missing. Slot 0 is never shown in the form but stays in the list that Save sends back.
    val address = remember(item?.uuid) { val components = active?.fields("ADR")?.firstOrNull()?.optJSONArray("components"); (0..6).map { i -> components?.optString(i) ?: "" } }
    // Keying on uuid discards edits when a different contact is opened, while rememberSaveable
    // keeps them across configuration changes. The account falls back from the contact's book to
    // model.book, then to "local". The menu and dialog flags are not saved.
    var values by rememberSaveable(item?.uuid) { mutableStateOf(keys.associateWith { initial(active, it) }) }; var streets by rememberSaveable(item?.uuid) { mutableStateOf(address) }; var account by rememberSaveable(item?.uuid) { mutableStateOf(active?.book ?: model.book ?: "local") }; var books by remember { mutableStateOf(false) }; var discard by remember { mutableStateOf(false) }
    // Typing a change and then undoing it makes the values equal again, so back closes without a
    // dialog.
    val dirty = keys.any { values[it] != initial(active, it) } || streets != address; BackHandler { if (dirty) discard = true else close() }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Only changed keys go into the patch. Emails, phones and websites are split into lines,
        // trimmed and stripped of blanks, so "a@x\n  \n b@y " becomes ["a@x","b@y"]. If any slot
        // changed, the address is sent as the whole seven-slot array. A create carries the book
        // and name, while an edit carries the uuid and revision.
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { AuroraTextAction(onClick = { if (dirty) discard = true else close() }, enabled = !model.busy) { Text("Cancel") }; Text(if (active == null) "New contact" else "Edit contact", Modifier.padding(top = 10.dp), style = MaterialTheme.typography.titleLarge); AuroraTextAction(onClick = { val patch = JSONObject(); keys.filter { values[it] != initial(active, it) }.forEach { key -> patch.put(key, if (key == "emails" || key == "phones" || key == "websites") JSONArray(values[key].orEmpty().lines().map(String::trim).filter(String::isNotEmpty)) else values[key].orEmpty()) }; if (streets != address) patch.put("address", JSONArray(streets)); val command = if (active == null) command("create", "book" to account, "name" to values["name"], "patch" to patch) else command("edit", "uuid" to active.uuid, "revision" to active.revision, "patch" to patch); model.mutate(command) { model.saved(it); focus.clearFocus(); keyboard?.hide(); close() } }, modifier = Modifier.testTag("save-contact"), enabled = !model.busy && values["name"].orEmpty().isNotBlank()) { Text("Save") } }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
            // When the account id matches no book, as with the default "local", the button shows
            // "Personal" and the caption says "On this device".
            if (active == null) Box { OutlinedButton(onClick = { books = true }) { Text(model.books.firstOrNull { it.id == account }?.name ?: "Personal") }; DropdownMenu(expanded = books, onDismissRequest = { books = false }) { model.books.forEach { book -> DropdownMenuItem(text = { Text(book.name + " · " + book.accountName) }, onClick = { account = book.id; books = false }) } }; Text(if (model.books.firstOrNull { it.id == account }?.account == null) "On this device" else "Syncs with CardDAV", Modifier.padding(top = 58.dp), style = MaterialTheme.typography.labelSmall) }
            // Each keystroke replaces the whole map instead of changing it in place, so the state
            // setter runs and triggers recomposition.
            listOf("name" to "Full name", "company" to "Company", "title" to "Job title", "emails" to "Email addresses", "phones" to "Phone numbers", "websites" to "Websites", "birthday" to "Birthday", "nickname" to "Nickname", "notes" to "Notes").forEach { (key, label) -> val multiline = key in listOf("emails", "phones", "websites", "notes"); OutlinedTextField(values[key].orEmpty(), { values = values + (key to it) }, Modifier.fillMaxWidth().testTag("field:$key"), enabled = !model.busy, singleLine = !multiline, minLines = if (key == "notes") 3 else 1, supportingText = if (key == "emails" || key == "phones" || key == "websites" || key == "birthday") { { Text(if (key == "birthday") "YYYY-MM-DD or --MM-DD without a year" else "One per line; existing labels are retained") } } else null, label = { Text(label) }) }
            // The form shows slots 1 to 6. The list is copied before the assignment, so the state
            // receives a new instance.
            Text("Address", style = MaterialTheme.typography.titleMedium); listOf(1 to "Apartment / suite", 2 to "Street", 3 to "City", 4 to "Region", 5 to "Postal code", 6 to "Country").forEach { (index, label) -> OutlinedTextField(streets[index], { value -> streets = streets.toMutableList().also { it[index] = value } }, Modifier.fillMaxWidth(), enabled = !model.busy, singleLine = true, label = { Text(label) }) }
            Text("Unshown vCard fields, photos and provider metadata are retained.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall); model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    } }
    // Discard also clears the model's error, so the next editor opens without a stale message.
    if (discard) { AlertDialog(onDismissRequest = { discard = false }, confirmButton = { TextButton(onClick = { discard = false; model.dismissError(); close() }) { Text("Discard") } }, dismissButton = { TextButton(onClick = { discard = false }) { Text("Keep editing") } }, title = { Text("Discard changes?") }) }
}

/**
 * The list fields join each entry's "text" with newlines, so an untouched field gives exactly the
 * same string and does not count as dirty. Company comes from the first component of the first ORG
 * entry. Unknown keys give "".
 */
private fun initial(item: ContactItem?, key: String): String = when (key) { "emails" -> item?.fields("EMAIL")?.joinToString("\n") { it.getString("text") }.orEmpty(); "phones" -> item?.fields("TEL")?.joinToString("\n") { it.getString("text") }.orEmpty(); "websites" -> item?.fields("URL")?.joinToString("\n") { it.getString("text") }.orEmpty(); "name" -> item?.name.orEmpty(); "nickname" -> item?.field("NICKNAME").orEmpty(); "notes" -> item?.field("NOTE").orEmpty(); "title" -> item?.field("TITLE").orEmpty(); "company" -> item?.fields("ORG")?.firstOrNull()?.optJSONArray("components")?.optString(0).orEmpty(); "birthday" -> item?.field("BDAY").orEmpty(); else -> "" }
