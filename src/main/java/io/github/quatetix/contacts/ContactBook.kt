/*
 * Reads a contact book's fields from JSON at construction; a missing required key throws.
 */
package io.github.quatetix.contacts

import org.json.JSONObject

data class ContactBook(val json: JSONObject) {
    val id = json.getString("id")
    val name = json.getString("name")
    val account = json.optional("account")
    val accountName = json.getString("account_name")
}
