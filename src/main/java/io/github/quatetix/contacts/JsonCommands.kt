/*
 * JSON helpers for building commands and reading replies.
 */
package io.github.quatetix.contacts

import org.json.JSONArray
import org.json.JSONObject

/**
 * Null values become JSONObject.NULL so the key stays present, e.g. ("book" to null) gives
 * "book":null.
 */
fun command(
    op: String,
    vararg fields: Pair<String, Any?>,
): JSONObject = JSONObject().put("op", op).apply {
    fields.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) }
}

/**
 * Missing, JSON null and empty values all give null.
 */
fun JSONObject.optional(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }

fun JSONArray.objects(): List<JSONObject> =
    List(length(), ::getJSONObject)
