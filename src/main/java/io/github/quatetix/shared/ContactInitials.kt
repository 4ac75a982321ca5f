package io.github.quatetix.shared

import java.util.Locale

/**
 * A stable avatar monogram for contact names, built from the first visible
 * codepoint of the first two name units and uppercased in the given locale.
 * Falls back to "?" when no letter or digit is found.
 */
object ContactInitials {
    /**
     * Runs of whitespace, dashes, dots, underscores and slashes all split name units, so
     * "jean-luc" yields two units.
     */
    private val words = Regex("""[\s\p{Z}\p{Pd}._/\\]+""")
    /**
     * A letter keeps its combining marks, so an accented initial stays whole.
     */
    private val letter = Regex("""\p{L}\p{M}*|\p{Nd}""")

    fun display(name: String, locale: Locale = Locale.getDefault()): String =
        words.split(name)
            .mapNotNull { letter.find(it)?.value }
            .take(2)
            .joinToString("") { it.uppercase(locale) }
            .ifBlank { "?" }
}
