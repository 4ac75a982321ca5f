/*
 * Turns a URI from Android Contacts into what the contact screen opens. The contact id is read
 * first. If one of the contact's raw contacts belongs to the bridge's account type, the app
 * contact is loaded through the repository; otherwise the provider's data rows are gathered into a
 * read-only DeviceContact.
 */
package io.github.quatetix.contacts

import android.app.Application
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts

/**
 * Resolves a contact URI from Android Contacts (a contact, lookup or raw contact URI): a contact
 * whose raw contact is one of Aurora's opens the Aurora contact; any other is read as a
 * DeviceContact.
 */
class ContactViewResolver(private val app: Application, private val repository: ContactsRepository) {
    fun resolve(uri: Uri): ContactViewTarget {
        val resolver = app.contentResolver
        // A raw contact URI yields its CONTACT_ID, and contact and lookup URIs yield _ID; no row
        // or a null cursor throws.
        val contact = if (uri.pathSegments.firstOrNull() == "raw_contacts") {
            resolver.query(uri, arrayOf(RawContacts.CONTACT_ID), null, null, null)
        } else {
            resolver.query(uri, arrayOf(ContactsContract.Contacts._ID), null, null, null)
        }?.use { if (it.moveToFirst()) it.getLong(0) else null } ?: error("This contact no longer exists")
        val uuid = resolver.query(
            RawContacts.CONTENT_URI,
            arrayOf(RawContacts.SOURCE_ID),
            "${RawContacts.CONTACT_ID}=? AND ${RawContacts.ACCOUNT_TYPE}=? AND ${RawContacts.DELETED}=0",
            arrayOf(contact.toString(), DeviceContactsBridge.TYPE),
            RawContacts._ID,
        )?.use { cursor -> generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.firstOrNull { it.isNotEmpty() } }
        if (uuid != null) return ContactViewTarget(ContactItem(repository.execute(command("detail", "uuid" to uuid))), null)
        var name = ""
        val phones = mutableListOf<String>()
        val emails = mutableListOf<String>()
        resolver.query(
            Data.CONTENT_URI,
            arrayOf(Data.MIMETYPE, Data.DATA1, Data.DISPLAY_NAME),
            "${Data.CONTACT_ID}=?",
            arrayOf(contact.toString()),
            Data._ID,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // The name comes from the first data row that carries a non-empty display name.
                if (name.isEmpty()) name = cursor.getString(2).orEmpty()
                val value = cursor.getString(1).orEmpty()
                when (cursor.getString(0)) {
                    Phone.CONTENT_ITEM_TYPE -> phones += value
                    Email.CONTENT_ITEM_TYPE -> emails += value
                }
            }
        } ?: error("Android Contacts is unavailable")
        // The name falls back to the first phone, then the first email. For example, no name with
        // phones ["555 0100"] gives "555 0100".
        return ContactViewTarget(null, DeviceContact(name.ifEmpty { phones.firstOrNull() ?: emails.firstOrNull() ?: "Unnamed contact" }, phones, emails))
    }
}
