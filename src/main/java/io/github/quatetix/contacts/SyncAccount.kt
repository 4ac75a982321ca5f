/*
 * Reads every field when the object is built, so a missing required key throws at construction;
 * endpoint becomes an empty string when optional returns null.
 */
package io.github.quatetix.contacts

import org.json.JSONObject

data class SyncAccount(val json: JSONObject) {
    val id = json.getString("id")
    val credential = json.getString("credential_id")
    val name = json.getString("name")
    val email = json.getString("email")
    val endpoint = json.optional("endpoint").orEmpty()
    val username = json.getString("username")
    val revision = json.getLong("revision")
    val enabled = json.getBoolean("enabled")
    val automatic = json.getBoolean("background")
}
