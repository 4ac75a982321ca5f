/*
 * Turns a comma-separated vCard TYPE string into a display label: tokens are normalized, mapped
 * through a fixed table, merged into location-plus-capability phrases and joined with middle dots,
 * with a Preferred suffix added when asked for or tagged.
 */
package io.github.quatetix.shared

import java.util.Locale

/**
 * Converts vCard TYPE tokens into English labels. When any token is unknown,
 * the trimmed raw text is shown instead; a blank result uses the fallback.
 */
object ContactLabels {
    private val names = mapOf(
        "HOME" to "Home",
        "WORK" to "Work",
        "CELL" to "Mobile",
        "MOBILE" to "Mobile",
        "MAIN" to "Main",
        "OTHER" to "Other",
        "FAX" to "Fax",
        "TEXT" to "Text messages",
        "TEXTPHONE" to "Text phone",
        "VIDEO" to "Video calls",
        "PAGER" to "Pager",
        "INTERNET" to "Email",
        "DOM" to "Domestic",
        "INTL" to "International",
    )

    fun display(
        raw: String,
        fallback: String = "Phone",
        preferred: Boolean = false,
    ): String {
        // Quotes are stripped, tokens uppercased, and empty or repeated tokens dropped, so "cell,
        // CELL," yields one token.
        val parameters = raw.trim().split(',').map { it.trim().trim('"').uppercase() }.filter { it.isNotEmpty() }.distinct()
        // An empty token list counts as all known, so blank input reaches the fallback.
        val onlyKnownTags = parameters.all {
            names.containsKey(it) || it == "PREF" || it == "VOICE"
        }
        val labelled = if (onlyKnownTags) {
            parameters.filter { it != "PREF" && it != "VOICE" }
                .mapNotNull(names::get)
                .distinct()
                .toMutableList()
        } else {
            mutableListOf()
        }
        // Merge a single location with a single capability, e.g. "Work mobile".
        val location = labelled.filter { it == "Home" || it == "Work" }.singleOrNull()
        // With both CELL and FAX there is no single capability, so no merge happens; "WORK,CELL"
        // becomes "Work mobile".
        val capability = labelled.filter { it == "Fax" || it == "Mobile" }.singleOrNull()
        if (location != null && capability != null) {
            labelled.remove(location)
            labelled.remove(capability)
            labelled.add(0, "$location ${capability.lowercase()}")
        }
        // "INTERNET,HOME" shows "Home", while "INTERNET" alone still shows "Email".
        if (labelled.size > 1) labelled.remove("Email")
        val display = (if (onlyKnownTags) labelled.joinToString(" · ") else raw.trim()).ifBlank { fallback }
        // A PREF token counts only when every token is known.
        return if (preferred || (onlyKnownTags && "PREF" in parameters)) "$display · Preferred" else display
    }
}
