/*
 * Shows the user's CardDAV accounts with their sync status, and lets the user add an account or
 * replace an existing account's password. The screen reads the sync engine's state flow for the
 * progress message, the active flag, the account list and the per-account receipts. It reads the
 * model's busy flag and error for the account form. One editing flag switches the body between the
 * form and the account list. The rotating flag marks a password update, where every field except
 * the password is prefilled and locked. Whenever the form is left, the code clears the typed
 * password.
 */
package io.github.quatetix.contacts

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import io.github.quatetix.shared.settings.SettingsHeader
import io.github.quatetix.shared.settings.AuroraTextAction
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

@Composable
fun AccountsScreen(model: ContactsModel, close: () -> Unit) {
    // Collected as Compose state, so any change to the engine's state recomposes the screen: the
    // active flag, the message, the accounts and the receipts.
    val sync by model.engine.state.collectAsState()
    // True shows the account form and false shows the account list; the back action and the header
    // action also check it to decide whether to leave the form or the whole screen.
    var editing by rememberSaveable { mutableStateOf(false) }
    // Set only by "Update password" and cleared by "Add account"; while it is true, the name,
    // address, username and email fields are read-only.
    var rotating by rememberSaveable { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var endpoint by rememberSaveable { mutableStateOf("") }
    var username by rememberSaveable { mutableStateOf("") }
    // Uses remember instead of rememberSaveable, so the password is not written into saved
    // instance state, while the other fields are. After the activity is recreated, the other
    // fields come back but the password field is empty.
    var password by remember { mutableStateOf("") }
    // Drops the typed password and any pending connection, then leaves the editor or the screen.
    fun reset(exit: Boolean) {
        password = ""
        // Cancels any connection attempt still running, so leaving the form does not let a check
        // finish in the background.
        model.cancelConnect()
        model.clearError()
        // With exit true, the whole screen closes. With false, only the form closes; the other
        // fields keep their values, but the password is already cleared.
        if (exit) close() else editing = false
    }
    // In the list, editing is false, so reset(true) closes the screen. In the form, reset(false)
    // returns to the list. The header's back action at the top uses the same rule.
    BackHandler { reset(!editing) }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .imePadding(),
        ) {
            SettingsHeader("Accounts & sync", "Contacts", { reset(!editing) }) {
                // Appears only in the list view. It clears every field and the rotating flag, so
                // the form opens blank even after an earlier "Update password". It is disabled
                // while a sync is running.
                if (!editing) AuroraTextAction(
                    {
                        rotating = false
                        name = ""
                        email = ""
                        endpoint = ""
                        username = ""
                        password = ""
                        model.clearError()
                        editing = true
                    },
                    enabled = !sync.active,
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface)
                ) { Text("Add account") }
            }
            // Depends only on the model's busy flag, so the bar also shows above the account list
            // if the model is busy there.
            if (model.accountBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // weight(1f) gives this column the height left below the header and progress bar, so
            // the content scrolls inside it and the header stays in place.
            Column(Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                if (editing) {
                    Text(
                        if (rotating) "Update account password" else "Connect a CardDAV account",
                        style = MaterialTheme.typography.headlineSmall
                    )
                    Text("Use the CardDAV address and password provided by your service. If it requires an app password, enter that here.")
                    // Like the address, username and email fields below, this field is locked
                    // while the model is busy or a password is being updated.
                    OutlinedTextField(
                        name,
                        { name = it },
                        Modifier
                            .fillMaxWidth()
                            .testTag("account-name"),
                        label = { Text("Account name") },
                        singleLine = true,
                        enabled = !model.accountBusy && !rotating
                    )
                    OutlinedTextField(
                        endpoint,
                        { endpoint = it },
                        Modifier
                            .fillMaxWidth()
                            .testTag("account-endpoint"),
                        label = { Text("CardDAV address") },
                        placeholder = { Text("https://contacts.example/dav/") },
                        singleLine = true,
                        enabled = !model.accountBusy && !rotating
                    )
                    OutlinedTextField(
                        username,
                        { username = it },
                        Modifier
                            .fillMaxWidth()
                            .testTag("account-username"),
                        label = { Text("Username") },
                        supportingText = { Text("Usually your sign-in name or email address.") },
                        singleLine = true,
                        enabled = !model.accountBusy && !rotating
                    )
                    OutlinedTextField(
                        email,
                        { email = it },
                        Modifier
                            .fillMaxWidth()
                            .testTag("account-email"),
                        label = { Text("Email (optional)") },
                        singleLine = true,
                        enabled = !model.accountBusy && !rotating
                    )
                    // Stays enabled during a password update, because it is the only editable
                    // field then. The text is masked and autocorrect is off, so the keyboard does
                    // not suggest or learn the typed characters.
                    OutlinedTextField(
                        password,
                        { password = it },
                        Modifier
                            .fillMaxWidth()
                            .testTag("account-password"),
                        label = { Text("Password or app password") },
                        singleLine = true,
                        enabled = !model.accountBusy,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password)
                    )
                    Text(
                        "Your password is encrypted with Android Keystore. Account setup checks the connection before saving it.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // While the account check runs, the engine's message serves as the progress
                    // text under the fields.
                    if (model.accountBusy) Text(sync.message)
                    model.error?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                    // The button is enabled only when the model is not busy, no sync is running,
                    // and name, address, username and password are all non-blank; email is
                    // optional. For example, name "Work" with a blank address keeps the button
                    // disabled. When the model calls the trailing lambda, it clears the password,
                    // returns to the list and clears the error.
                    Button({
                        model.connectAccount(
                            name,
                            email,
                            endpoint,
                            username,
                            password
                        ) {
                            password = ""
                            editing = false
                            model.clearError()
                        }
                    }, Modifier
                        .fillMaxWidth()
                        .testTag("connect-account"), enabled = !model.accountBusy && !sync.active && listOf(
                        name,
                        endpoint,
                        username,
                        password
                    ).all { it.isNotBlank() }) { Text("Check and save") }
                    // Unlike back, this Cancel only clears the password and stops the connection
                    // attempt; the user stays in the form with the other fields intact.
                    if (model.accountBusy) AuroraTextAction({
                        password = ""
                        model.cancelConnect()
                    }) { Text("Cancel") }
                } else {
                    // Outside the form, the engine's message is the general sync status line above
                    // the controls.
                    Text(sync.message, style = MaterialTheme.typography.bodyMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Enabled only when no sync is running and at least one account is
                        // enabled. With an empty account list, any() is false, so the button stays
                        // disabled.
                        Button(
                            onClick = { model.syncNow() },
                            enabled = !sync.active && sync.accounts.any { it.enabled }) { Text("Sync now") }
                        // Stops a running sync through cancelConnect, the same model call the form
                        // uses to stop an account check.
                        if (sync.active) AuroraTextAction(model::cancelConnect) { Text("Cancel") }
                    }
                    sync.accounts.forEach { account ->
                        OutlinedCard(Modifier.fillMaxWidth()) {
                            Column(
                                Modifier.padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Text(
                                    account.name,
                                    style = MaterialTheme.typography.titleMedium
                                )
                                Text(
                                    account.endpoint,
                                    style = MaterialTheme.typography.bodySmall
                                )
                                // Receipts are a JSON object keyed by account id. optJSONObject
                                // returns null for an account with no entry, and then every
                                // receipt line below is skipped.
                                val receipt = sync.receipts.optJSONObject(account.id)
                                // optLong falls back to 0, and only positive values are shown. The
                                // value is read as epoch milliseconds and formatted in the device
                                // time zone with the short localized style. A missing or zero
                                // success time adds no line.
                                receipt?.optLong("success", 0)
                                    ?.takeIf { it > 0 }?.let { success ->
                                        Text(
                                            "Last synced ${
                                                DateTimeFormatter.ofLocalizedDateTime(
                                                    FormatStyle.SHORT
                                                ).format(
                                                    Instant.ofEpochMilli(success)
                                                        .atZone(ZoneId.systemDefault())
                                                )
                                            }", style = MaterialTheme.typography.bodySmall
                                        )
                                    }
                                // Only a non-empty error string is shown, in the error colour,
                                // under the last-synced line.
                                receipt?.optString("error")?.takeIf { it.isNotEmpty() }
                                    ?.let { error ->
                                        Text(
                                            error,
                                            color = MaterialTheme.colorScheme.error
                                        )
                                    }
                                // A missing receipt or conflicts value counts as 0, so the review
                                // hint appears only when the receipt reports at least one
                                // conflict.
                                if ((receipt?.optInt("conflicts") ?: 0) > 0) Text("Open conflicted contacts to review both versions.")
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween
                                ) {
                                    Text("Account enabled", Modifier.padding(top = 12.dp))
                                    // Passes the new enabled value together with the account's
                                    // current automatic setting, so this toggle does not change
                                    // automatic sync.
                                    Switch(
                                        account.enabled,
                                        { model.configureAccount(account, it, account.automatic) },
                                        enabled = !model.accountBusy
                                    )
                                }
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween
                                ) {
                                    Text("Automatic sync", Modifier.padding(top = 12.dp))
                                    // Can be toggled only while the account is enabled and the
                                    // model is not busy. It passes the current enabled value with
                                    // the new automatic value.
                                    Switch(
                                        account.automatic,
                                        { model.configureAccount(account, account.enabled, it) },
                                        enabled = !model.accountBusy && account.enabled
                                    )
                                }
                                // Prefills the form from the stored account and clears the
                                // password. It then sets rotating before showing the form, so the
                                // prefilled fields open locked. It is disabled while a sync is
                                // running.
                                AuroraTextAction(
                                    {
                                        name = account.name
                                        email = account.email
                                        endpoint = account.endpoint
                                        username = account.username
                                        password = ""
                                        rotating = true
                                        editing = true
                                        model.clearError()
                                    },
                                    enabled = !sync.active
                                ) { Text("Update password") }
                            }
                        }
                    }
                    // Shown only when the engine reports no accounts; the cards above then render
                    // nothing.
                    if (sync.accounts.isEmpty()) Text("Add your CardDAV account to find and sync its address books.")
                    Text(
                        "Changes sync shortly after saving, when you reopen Contacts and about once a minute while it is open. Background checks run roughly every 15 minutes when Android allows them and a network is available.",
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        "Choose a server address book when creating contacts you want to sync. Personal and newly created local address books stay on this device. Existing phone contacts are not uploaded automatically.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Model errors also appear in the list view, for example after an account
                    // toggle. Reset and the success callback clear them, so an error from the form
                    // does not follow the user back to the list.
                    model.error?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                }
            }
        }
    }
}
