/*
 * Converts contact details between three shapes: a person object keyed by vCard-style properties
 * such as N, TEL and ADR, a flat data object whose keys and fixed-length arrays empty() lays out,
 * and rows of the Android contacts provider's Data table. fromPerson maps a person into the data
 * shape, rows turns data into (MIME type, column map) pairs for writing, and read queries one raw
 * contact's Data rows back into the same shape. delta compares two data objects and keeps only the
 * changed keys. The positional arrays structured_name, phonetic_name and address are read by index
 * everywhere, so all methods must agree on their order.
 */
package io.github.quatetix.contacts

import android.content.ContentResolver
import android.database.Cursor
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.BaseTypes
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.CommonDataKinds.Website
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object ProviderContactData {
    /**
     * The ten Data MIME types that read and rows match on.
     */
    val mimes = listOf(
        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
        ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
        ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
        ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
        ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)

    /**
     * Template with every key set: strings empty, lists empty, and the positional arrays
     * pre-filled to their fixed lengths (5 name parts, 3 phonetic parts, 7 address parts), so
     * later index reads find every slot.
     */
    fun empty() = JSONObject().put("name", "").put("structured_name", JSONArray(List(5) { "" }))
        .put("phonetic_name", JSONArray(List(3) { "" })).put("emails", JSONArray())
        .put("phones", JSONArray()).put("websites", JSONArray()).put("company", "")
        .put("department", "").put("title", "").put("address", JSONArray(List(7) { "" }))
        .put("notes", "").put("nickname", "").put("birthday", "").put("photo", "")
        .put("favorite", false)

    /**
     * Returns the first object in the person's array under key, or null when the key is absent or
     * the array is empty.
     */
    private fun first(person: JSONObject, key: String) = person.optJSONArray(key)?.objects()?.firstOrNull()
    /**
     * Builds exactly count strings from the first entry's components; a missing entry or a short
     * array yields empty strings, e.g. count 7 against a 3-part ADR gives 3 values then 4 blanks.
     */
    private fun components(person: JSONObject, key: String, count: Int) = JSONArray((0 until count)
        .map { first(person, key)?.optJSONArray("components")?.optString(it).orEmpty() })

    /**
     * Starts from empty() so properties the person lacks keep their blank defaults; name and
     * favorite use throwing getters, so a person without them raises JSONException.
     */
    fun fromPerson(person: JSONObject): JSONObject {
        val data = empty().put("name", person.getString("name"))
            .put("structured_name", components(person, "N", 5))
            .put("phonetic_name", person.optJSONArray("phonetic_name") ?: JSONArray(List(3) { "" }))
        // Each entry must carry text, label and preferred, since all three are read with throwing
        // getters.
        listOf("emails" to "EMAIL", "phones" to "TEL", "websites" to "URL").forEach { (key, property) ->
            data.put(key, JSONArray((person.optJSONArray(property)?.objects() ?: emptyList()).map {
                // Only phones keep the stripped value, so tel:+123 becomes +123 while email and
                // URL text is copied unchanged.
                val text = it.getString("text").removePrefix("tel:")
                JSONObject().put("text", if (key == "phones") text else it.getString("text"))
                    .put("label", it.getString("label")).put("preferred", it.getBoolean("preferred"))
            }))
        }
        // ORG components give company at index 0 and department at index 1; an absent
        // android_photo becomes an empty string, which rows treats as no photo.
        data.put("company", first(person, "ORG")?.optJSONArray("components")?.optString(0).orEmpty())
            .put("department", first(person, "ORG")?.optJSONArray("components")?.optString(1).orEmpty())
            .put("title", first(person, "TITLE")?.optString("text").orEmpty())
            .put("address", components(person, "ADR", 7))
            .put("notes", first(person, "NOTE")?.optString("text").orEmpty())
            .put("nickname", first(person, "NICKNAME")?.optString("text").orEmpty())
            .put("birthday", first(person, "BDAY")?.optString("text").orEmpty())
            .put("photo", person.optString("android_photo"))
            .put("favorite", person.getBoolean("favorite"))
        return data
    }

    /**
     * Builds the Data rows for one contact in a fixed order: name, one row per email, phone and
     * website, then organization, address, birthday, notes, nickname and photo. The name row is
     * always added; the others only when their fields have content.
     */
    fun rows(data: JSONObject): List<Pair<String, Map<String, Any?>>> {
        val rows = mutableListOf<Pair<String, Map<String, Any?>>>()
        // Local helper that appends one (MIME type, column map) pair.
        fun add(mime: String, vararg values: Pair<String, Any?>) { rows += mime to mapOf(*values) }
        // structured_name holds family, given, middle, prefix, suffix
        val name = data.getJSONArray("structured_name")
        // phonetic_name holds given, middle, family, the order read builds it in.
        val phonetic = data.getJSONArray("phonetic_name")
        add(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
            StructuredName.DISPLAY_NAME to data.getString("name"),
            StructuredName.GIVEN_NAME to name.getString(1),
            StructuredName.FAMILY_NAME to name.getString(0),
            StructuredName.PREFIX to name.getString(3),
            StructuredName.MIDDLE_NAME to name.getString(2),
            StructuredName.SUFFIX to name.getString(4),
            StructuredName.PHONETIC_GIVEN_NAME to phonetic.getString(0),
            StructuredName.PHONETIC_MIDDLE_NAME to phonetic.getString(1),
            StructuredName.PHONETIC_FAMILY_NAME to phonetic.getString(2))
        // Every entry is written as a custom type, so its label string, such as WORK, goes to
        // data3 verbatim; is_primary is 1 only for preferred entries.
        listOf("emails" to ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "phones" to ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "websites" to ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE).forEach { (key, mime) ->
            data.getJSONArray(key).objects().forEach { add(mime, "data1" to it.getString("text"), "data2" to BaseTypes.TYPE_CUSTOM, "data3" to it.getString("label"), "is_primary" to if (it.getBoolean("preferred")) 1 else 0) }
        }
        // One work-typed Organization row is written when any of company, department or title is
        // set.
        if (data.getString("company").isNotEmpty() || data.getString("department").isNotEmpty() || data.getString("title").isNotEmpty())
            add(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, Organization.COMPANY to data.getString("company"), Organization.TITLE to data.getString("title"), Organization.DEPARTMENT to data.getString("department"), Organization.TYPE to Organization.TYPE_WORK)
        // address holds po box, extended, street, city, region, postcode, country
        val address = data.getJSONArray("address")
        // Written when any of the seven parts is non-empty; the extended part at index 1 goes to
        // NEIGHBORHOOD.
        if ((0..6).any { address.getString(it).isNotEmpty() })
            add(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.TYPE to BaseTypes.TYPE_CUSTOM,
                StructuredPostal.STREET to address.getString(2), StructuredPostal.POBOX to address.getString(0),
                StructuredPostal.NEIGHBORHOOD to address.getString(1), StructuredPostal.CITY to address.getString(3),
                StructuredPostal.REGION to address.getString(4), StructuredPostal.POSTCODE to address.getString(5),
                StructuredPostal.COUNTRY to address.getString(6))
        // The birthday string is stored unchanged as the event start date.
        if (data.getString("birthday").isNotEmpty())
            add(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Event.START_DATE to data.getString("birthday"), ContactsContract.CommonDataKinds.Event.TYPE to ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
        if (data.getString("notes").isNotEmpty()) add(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE, "data1" to data.getString("notes"))
        if (data.getString("nickname").isNotEmpty()) add(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, "data1" to data.getString("nickname"))
        // The photo string is decoded from Base64 into the bytes stored in the PHOTO column.
        if (data.getString("photo").isNotEmpty()) add(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Photo.PHOTO to Base64.decode(data.getString("photo"), Base64.DEFAULT))
        return rows
    }

    /**
     * Custom types return their own label, or an empty string when it is null; other codes become
     * vCard-style names, e.g. Phone.TYPE_FAX_WORK gives WORK,FAX and an unlisted code gives OTHER.
     * Any MIME type other than email or phone uses the website table.
     */
    private fun label(mime: String, type: Int, custom: String?): String = if (type == BaseTypes.TYPE_CUSTOM) custom.orEmpty() else when (mime) {
        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE -> when (type) { Email.TYPE_HOME -> "HOME"; Email.TYPE_WORK -> "WORK"; Email.TYPE_MOBILE -> "CELL"; else -> "OTHER" }
        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> when (type) { Phone.TYPE_HOME -> "HOME"; Phone.TYPE_MOBILE -> "CELL"; Phone.TYPE_WORK -> "WORK"; Phone.TYPE_FAX_WORK -> "WORK,FAX"; Phone.TYPE_FAX_HOME -> "HOME,FAX"; Phone.TYPE_PAGER -> "PAGER"; Phone.TYPE_MAIN -> "MAIN"; else -> "OTHER" }
        else -> when (type) { Website.TYPE_HOME -> "HOME"; Website.TYPE_WORK -> "WORK"; Website.TYPE_FTP -> "FTP"; else -> "OTHER" }
    }

    /**
     * Loads every Data row of one raw contact, ordered by _ID, into the empty() shape with
     * favorite taken from the caller. List kinds append one entry per row while single-value kinds
     * overwrite, so the last such row wins; a null cursor throws.
     */
    fun read(resolver: ContentResolver, raw: Long, favorite: Boolean): JSONObject {
        val data = empty().put("favorite", favorite)
        // The cursor indices below depend on this projection order: 0 is the MIME type, 1 to 10
        // are data1 to data10, 11 is data15 and 12 is is_primary.
        resolver.query(ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.Data.MIMETYPE, "data1", "data2", "data3", "data4",
                "data5", "data6", "data7", "data8", "data9", "data10", "data15", "is_primary"),
            "raw_contact_id=?", arrayOf(raw.toString()), ContactsContract.Data._ID)?.use { cursor ->
            while (cursor.moveToNext()) when (cursor.getString(0)) {
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> {
                    // data1 is the display name; when blank it is rebuilt from prefix, given,
                    // middle, family and suffix, skipping blanks, so given Ada and family Lovelace
                    // give Ada Lovelace.
                    val display = cursor.text(1).ifBlank {
                        listOf(cursor.text(4), cursor.text(2), cursor.text(5), cursor.text(3), cursor.text(6)).filter { it.isNotBlank() }.joinToString(" ")
                    }
                    // Reordered into the family, given, middle, prefix, suffix layout that rows
                    // reads by index.
                    data.put("name", display).put("structured_name", JSONArray(listOf(cursor.text(3), cursor.text(2), cursor.text(5), cursor.text(4), cursor.text(6))))
                        .put("phonetic_name", JSONArray(listOf(cursor.text(7), cursor.text(8), cursor.text(9))))
                }
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE -> {
                    val mime = cursor.getString(0)
                    val key = when (mime) {
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE -> "emails"
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> "phones"
                        else -> "websites"
                    }
                    // data1 is the value, data2 the type code and data3 the custom label;
                    // preferred follows is_primary.
                    data.getJSONArray(key).put(JSONObject().put("text", cursor.text(1)).put("label", label(mime, cursor.getInt(2), cursor.text(3))).put("preferred", cursor.getInt(12) != 0))
                }
                // data1 is the company, data4 the title and data5 the department.
                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE -> data
                    .put("company", cursor.text(1)).put("department", cursor.text(5)).put("title", cursor.text(4))
                // data5 to data10 give po box, neighborhood, city, region, postcode and country;
                // street is data4, or the formatted address in data1 when street is blank.
                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE -> data.put("address", JSONArray(listOf(cursor.text(5), cursor.text(6), cursor.text(4).ifBlank { cursor.text(1) }, cursor.text(7), cursor.text(8), cursor.text(9), cursor.text(10))))
                ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE -> data.put("notes", cursor.text(1))
                ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE -> data.put("nickname", cursor.text(1))
                // Only birthday events are kept; other event types are skipped.
                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE -> if (cursor.getInt(2) == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) data.put("birthday", cursor.text(1))
                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE -> {
                    // A null data15 becomes an empty array, which encodes to an empty string and
                    // so reads as no photo.
                    val bytes = cursor.getBlob(11) ?: byteArrayOf()
                    // Photos over 512 * 1024 = 524288 bytes abort the whole read.
                    if (bytes.size > 512 * 1024) throw IllegalStateException("Contact photo is too large; edit it in Aurora")
                    data.put("photo", Base64.encodeToString(bytes, Base64.NO_WRAP))
                }
            }
        } ?: throw IllegalStateException("Android contacts are unavailable")
        return data
    }

    /**
     * Reads a column as a string, turning SQL null into an empty string.
     */
    private fun Cursor.text(index: Int) = getString(index).orEmpty()
    /**
     * Returns the keys of current, favorite excluded, whose JSON text differs from base; a key
     * absent from base counts as changed, and keys only in base are not reported. Arrays compare
     * as whole strings, so one changed phone sends the full phones list.
     */
    fun delta(base: JSONObject, current: JSONObject): JSONObject {
        val out = JSONObject()
        current.keys().asSequence().filter { it != "favorite" }.forEach {
            if (base.opt(it)?.toString() != current.get(it).toString()) out.put(it, current.get(it))
        }
        // A name changed to empty falls back to the first email, else the first phone, else New
        // contact; e.g. no emails and phone +123 gives +123.
        if (out.optString("name") == "" && out.has("name")) out.put("name", current.getJSONArray("emails").objects().firstOrNull()?.optString("text")
            ?: current.getJSONArray("phones").objects().firstOrNull()?.optString("text") ?: "New contact")
        return out
    }
}
