// Stand-in for Android's Contacts provider (authority com.android.contacts) under Robolectric,
// which has none: raw_contacts, data, settings and contacts over an in-memory SQLite database,
// with the provider's bookkeeping the app relies on (user edits mark DIRTY/DELETED, sync-adapter
// writes set exactly what they give and delete outright, VERSION rises on every change).
// Only the tables, columns and URIs that the app's code uses are here.
package io.github.quatetix.contacts.host

import android.Manifest
import android.content.ContentProvider
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.StructuredName

class ContactsProviderStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    private companion object {
        const val RAW = 1; const val RAW_ID = 2; const val DATA = 3; const val DATA_ID = 4
        const val SETTINGS = 5; const val CONTACTS = 6; const val CONTACT_ID = 7
        const val LOOKUP = 8; const val LOOKUP_ID = 9
        val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            val a = ContactsContract.AUTHORITY
            addURI(a, "raw_contacts", RAW); addURI(a, "raw_contacts/#", RAW_ID)
            addURI(a, "data", DATA); addURI(a, "data/#", DATA_ID)
            addURI(a, "settings", SETTINGS)
            addURI(a, "contacts", CONTACTS); addURI(a, "contacts/#", CONTACT_ID)
            addURI(a, "contacts/lookup/*", LOOKUP); addURI(a, "contacts/lookup/*/#", LOOKUP_ID)
        }
        // The display name of a contact is the data1 of its first StructuredName row.
        const val NAME = "(SELECT n.data1 FROM data n WHERE n.raw_contact_id = r._id AND " +
            "n.mimetype = '${StructuredName.CONTENT_ITEM_TYPE}' ORDER BY n._id LIMIT 1)"
    }

    override fun onCreate(): Boolean {
        // The database lives only in memory, so its rows are gone when the provider is created
        // again; Android's provider keeps contacts in a database file.
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, " +
                "account_name TEXT, account_type TEXT, sourceid TEXT, sync1 TEXT, sync2 TEXT, sync3 TEXT, " +
                "sync4 TEXT, version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0, " +
                "deleted INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0, " +
                "raw_contact_is_read_only INTEGER NOT NULL DEFAULT 0)",
        )
        // Untyped data columns keep what is given: text, numbers, and the photo blob in data15.
        db.execSQL(
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "raw_contact_id INTEGER NOT NULL REFERENCES raw_contacts(_id), mimetype TEXT NOT NULL, " +
                (1..15).joinToString("") { "data$it, " } +
                "is_primary INTEGER NOT NULL DEFAULT 0, is_read_only INTEGER NOT NULL DEFAULT 0)",
        )
        db.execSQL(
            "CREATE TABLE settings (account_name TEXT NOT NULL, account_type TEXT NOT NULL, " +
                "ungrouped_visible INTEGER NOT NULL DEFAULT 0, should_sync INTEGER NOT NULL DEFAULT 1, " +
                "PRIMARY KEY (account_name, account_type))",
        )
        db.execSQL(
            "CREATE VIEW data_view AS SELECT d.*, r.contact_id AS contact_id, $NAME AS display_name " +
                "FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id",
        )
        // One contact per raw contact; a raw contact marked deleted no longer makes a contact.
        db.execSQL(
            "CREATE VIEW contacts AS SELECT r.contact_id AS _id, $NAME AS display_name, " +
                "CAST(r._id AS TEXT) AS lookup, r.starred AS starred FROM raw_contacts r WHERE r.deleted = 0",
        )
        return true
    }

    /**
     * Gives null for every URI, while Android's provider returns the MIME type of its tables and
     * rows.
     */
    override fun getType(uri: Uri): String? = null

    private fun syncAdapter(uri: Uri) = uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false)

    /** Android's provider refuses callers without the Contacts permissions. */
    private fun allow(permission: String) {
        if (context!!.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Permission Denial: requires $permission")
        }
    }

    private fun match(uri: Uri) = matcher.match(uri).also { require(it != UriMatcher.NO_MATCH) { "Unknown URI $uri" } }

    /** The table or view a URI reads, and the selection its path adds (by parameter) to the caller's. */
    private fun scope(uri: Uri, selection: String?, args: Array<out String>?): Triple<String, String?, Array<String>?> {
        val code = match(uri)
        val table = when (code) {
            RAW, RAW_ID -> "raw_contacts"
            DATA, DATA_ID -> "data_view"
            SETTINGS -> "settings"
            else -> "contacts"
        }
        val (extra, value) = when (code) {
            RAW_ID, DATA_ID, CONTACT_ID, LOOKUP_ID -> "_id=?" to uri.lastPathSegment!!
            LOOKUP -> "lookup=?" to uri.lastPathSegment!!
            else -> return Triple(table, selection, args?.map { it }?.toTypedArray())
        }
        val where = if (selection.isNullOrBlank()) extra else "$extra AND ($selection)"
        return Triple(table, where, arrayOf(value) + (args ?: emptyArray()))
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        allow(Manifest.permission.READ_CONTACTS)
        val (table, where, args) = scope(uri, selection, selectionArgs)
        return db.query(table, projection?.map { it }?.toTypedArray(), where, args, null, null, sortOrder)
    }

    /** Ids of the rows a write with this URI and selection touches, read before the write. */
    private fun ids(uri: Uri, selection: String?, args: Array<out String>?): List<Long> {
        val (table, where, a) = scope(uri, selection, args)
        return db.query(table, arrayOf("_id"), where, a, null, null, null).use { c ->
            buildList { while (c.moveToNext()) add(c.getLong(0)) }
        }
    }

    private fun rawIdsOfData(dataIds: List<Long>) = dataIds.mapNotNull { id ->
        db.rawQuery("SELECT raw_contact_id FROM data WHERE _id=?", arrayOf(id.toString())).use {
            if (it.moveToFirst()) it.getLong(0) else null
        }
    }.distinct()

    /** Every change to a raw contact or its data raises VERSION; a user's change also marks it dirty. */
    private fun touch(rawId: Long, user: Boolean) = db.execSQL(
        "UPDATE raw_contacts SET version = version + 1" + (if (user) ", dirty = 1" else "") + " WHERE _id=?",
        arrayOf(rawId),
    )

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val v = ContentValues(values ?: ContentValues())
        allow(Manifest.permission.WRITE_CONTACTS)
        val user = !syncAdapter(uri)
        return when (match(uri)) {
            RAW -> {
                v.remove(ContactsContract.RawContacts._ID)
                v.put(ContactsContract.RawContacts.VERSION, 1)
                if (user || !v.containsKey(ContactsContract.RawContacts.DIRTY)) {
                    v.put(ContactsContract.RawContacts.DIRTY, if (user) 1 else 0)
                }
                val id = db.insertOrThrow("raw_contacts", null, v)
                // Each raw contact here is its own contact, with contact_id set to its own _id.
                // Android's provider instead joins raw contacts into contacts by aggregation, so
                // one contact can hold several raw contacts.
                db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id=?", arrayOf(id))
                ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id)
            }
            DATA -> {
                val raw = requireNotNull(v.getAsLong(ContactsContract.Data.RAW_CONTACT_ID)) { "raw_contact_id is required" }
                v.remove(ContactsContract.Data._ID)
                val id = db.insertOrThrow("data", null, v)
                touch(raw, user)
                ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id)
            }
            SETTINGS -> {
                db.insertWithOnConflict("settings", null, v, SQLiteDatabase.CONFLICT_REPLACE)
                ContactsContract.Settings.CONTENT_URI
            }
            else -> throw UnsupportedOperationException("Insert into $uri")
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val v = ContentValues(values ?: ContentValues())
        allow(Manifest.permission.WRITE_CONTACTS)
        val user = !syncAdapter(uri)
        val code = match(uri)
        if (code == SETTINGS) return db.update("settings", v, selection, selectionArgs?.map { it }?.toTypedArray())
        // An update through a contacts URI throws here, though Android's provider accepts it, for
        // example to change starred.
        val table = when (code) {
            RAW, RAW_ID -> "raw_contacts"
            DATA, DATA_ID -> "data"
            else -> throw UnsupportedOperationException("Update of $uri")
        }
        v.remove("_id")
        val ids = ids(uri, selection, selectionArgs)
        for (id in ids) if (v.size() > 0) db.update(table, v, "_id=?", arrayOf(id.toString()))
        (if (table == "data") rawIdsOfData(ids) else ids).forEach { touch(it, user) }
        return ids.size
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        allow(Manifest.permission.WRITE_CONTACTS)
        val user = !syncAdapter(uri)
        val code = match(uri)
        if (code == SETTINGS) return db.delete("settings", selection, selectionArgs?.map { it }?.toTypedArray())
        val ids = ids(uri, selection, selectionArgs)
        when (code) {
            RAW, RAW_ID -> for (id in ids) {
                if (user) {
                    db.execSQL(
                        "UPDATE raw_contacts SET deleted = 1, dirty = 1, version = version + 1 WHERE _id=?",
                        arrayOf(id),
                    )
                } else {
                    db.delete("data", "raw_contact_id=?", arrayOf(id.toString()))
                    db.delete("raw_contacts", "_id=?", arrayOf(id.toString()))
                }
            }
            DATA, DATA_ID -> {
                val raws = rawIdsOfData(ids)
                for (id in ids) db.delete("data", "_id=?", arrayOf(id.toString()))
                raws.forEach { touch(it, user) }
            }
            else -> throw UnsupportedOperationException("Delete of $uri")
        }
        return ids.size
    }

    /** ContentProvider's own batch (back references, assert queries), in one transaction. */
    override fun applyBatch(operations: ArrayList<ContentProviderOperation>): Array<ContentProviderResult> {
        db.beginTransaction()
        try {
            return super.applyBatch(operations).also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }
}
