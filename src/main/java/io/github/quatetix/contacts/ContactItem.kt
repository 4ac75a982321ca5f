/*
 * Views one contact's JSON record, reading its scalar fields at construction. Any missing key
 * except deleted throws; deleted defaults to false. field and fields read array-valued keys.
 */
package io.github.quatetix.contacts

import org.json.JSONObject

data class ContactItem(val json: JSONObject) {
    val uuid = json.getString("uuid")
    val revision = json.getLong("revision")
    val name = json.getString("name")
    val book = json.getString("book")
    val organization = json.getString("organization")
    val email = json.getString("email")
    val phone = json.getString("phone")
    val deleted = json.optBoolean("deleted")
    val favorite = json.getBoolean("favorite")
    val conflict = json.getBoolean("conflict")
    val dirty = json.getBoolean("dirty")

    /**
     * An absent key, or a first entry without text, gives an empty string.
     */
    fun field(key: String): String = json.optJSONArray(key)?.objects()?.firstOrNull()?.optString("text").orEmpty()
    fun fields(key: String): List<JSONObject> = json.optJSONArray(key)?.objects().orEmpty()
}
