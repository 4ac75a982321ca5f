/*
 * Launches MainActivity with an ACTION_VIEW intent for a Contacts content URI, the way a dialer
 * opens a contact, and waits for the expected text. One test opens a contact the app itself
 * mirrored, then a raw contact inserted under an unrelated account. The other test runs without
 * the contacts permissions and expects a prompt for them.
 */
package io.github.quatetix.contacts

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.WRITE_CONTACTS
import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Opening a contact from the dialer: MainActivity's VIEW intent. */
@RunWith(RobolectricTestRunner::class)
class DialerTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Builds the VIEW intent for the given id and sends it explicitly to MainActivity.
     */
    private fun view(contact: Long) = ActivityScenario.launch<MainActivity>(
        Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact)).setClass(app, MainActivity::class.java),
    )

    /**
     * Waits up to 10 seconds for any node containing the given text.
     */
    private fun shows(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun mirroredContactOpensInAuroraAndAnotherAccountsReadOnly() {
        shadowOf(app).grantPermissions(READ_CONTACTS, WRITE_CONTACTS)
        val ann = ContactsRepository(app).execute(command("create", "book" to "local", "name" to "Ann Lee",
            "patch" to JSONObject().put("title", "Chef"))).getString("uuid")
        // enable mirrors Ann into the provider, so she has a raw contact.
        DeviceContactsBridge(app).enable()
        // Reads the CONTACT_ID of the raw row whose SOURCE_ID is Ann's uuid; this is the id a
        // Contacts URI carries.
        val mirrored = app.contentResolver.query(RawContacts.CONTENT_URI, arrayOf(RawContacts.CONTACT_ID), "${RawContacts.SOURCE_ID}=?", arrayOf(ann), null)!!
            .use { it.moveToFirst(); it.getLong(0) }
        // The title Chef exists only in the repository's record, so seeing it shows the screen
        // opened that record.
        view(mirrored).use { shows("Chef") }

        // A raw contact under another account type, written straight to the provider and not
        // through the app.
        val raw = ContentUris.parseId(app.contentResolver.insert(RawContacts.CONTENT_URI, ContentValues().apply {
            put(RawContacts.ACCOUNT_NAME, "bob@example.org"); put(RawContacts.ACCOUNT_TYPE, "org.example")
        })!!)
        // Adds a name row and a phone row; DATA1 holds the display name and the number.
        listOf(StructuredName.CONTENT_ITEM_TYPE to "Bob Stone", Phone.CONTENT_ITEM_TYPE to "+1 555 0200").forEach { (mime, value) ->
            app.contentResolver.insert(Data.CONTENT_URI, ContentValues().apply { put(Data.RAW_CONTACT_ID, raw); put(Data.MIMETYPE, mime); put(Data.DATA1, value) })
        }
        // The screen shows the other account's name and phone, read from the provider rows.
        view(raw).use { shows("Bob Stone"); shows("+1 555 0200") }
    }

    @Test
    fun withoutThePermissionTheDialerContactAsksForIt() {
        // Permissions are never granted here, so opening any contact id ends at the permission
        // prompt.
        view(1).use { shows("Allow Contacts permission to open this contact from the dialer") }
    }
}
