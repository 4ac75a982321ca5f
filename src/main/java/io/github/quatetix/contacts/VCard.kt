package io.github.quatetix.contacts

import org.json.JSONArray
import org.json.JSONObject

/**
 * A vCard kept whole as properties in their order, so properties the app does not show survive
 * every edit. Values are kept as written (escaped); text() and components() read them.
 */
internal class VCard(val properties: MutableList<Property>) {
    class Property(val group: String?, val name: String, val params: MutableList<Pair<String, String>>, var value: String) {
        /** TYPE values, from TYPE=a,b parameters and vCard 2.1 bare parameters. */
        val types get() = params.filter { it.first == "TYPE" || it.first.isEmpty() }
            .flatMap { it.second.split(',') }.map { it.trim().trim('"') }.filter { it.isNotEmpty() }
        val preferred get() = types.any { it.equals("PREF", true) } || params.any { it.first == "PREF" }
        val label get() = types.filterNot { it.equals("PREF", true) }.joinToString(",")
        fun text() = unescape(value)
        fun components() = split(value, ';').map(::unescape)
    }

    fun all(name: String) = properties.filter { it.name == name }
    fun first(name: String) = properties.firstOrNull { it.name == name }

    /** Sets the first property of name to value (escaped here), or removes them all when blank. */
    fun set(name: String, value: String, escaped: Boolean = false) {
        if (value.isBlank()) { properties.removeAll { it.name == name }; return }
        val encoded = if (escaped) value else escape(value)
        first(name)?.let { it.value = encoded } ?: add(Property(null, name, mutableListOf(), encoded))
    }

    fun setComponents(name: String, parts: List<String>) =
        set(name, if (parts.all { it.isBlank() }) "" else parts.joinToString(";", transform = ::escape), escaped = true)

    /** Inserts a property before END, next to the last one of its name when there is one. */
    fun add(property: Property) {
        val at = properties.indexOfLast { it.name == property.name }
        if (at >= 0) properties.add(at + 1, property) else properties.add(property)
    }

    /** Replaces the properties of name with values, where the first of them stood. */
    fun replaceList(name: String, values: List<Property>) {
        val at = properties.indexOfFirst { it.name == name }.let { if (it < 0) properties.size else it }
        properties.removeAll { it.name == name }
        properties.addAll(at, values)
    }

    fun text(): String = buildString {
        append("BEGIN:VCARD\r\n")
        properties.forEach { p ->
            val line = (if (p.group != null) "${p.group}." else "") + p.name +
                p.params.joinToString("") { (k, v) -> if (k.isEmpty()) ";$v" else ";$k=$v" } + ":" + p.value
            append(fold(line))
        }
        append("END:VCARD\r\n")
    }

    companion object {
        fun parse(text: String): VCard {
            val lines = text.replace("\r\n", "\n").replace("\n ", "").replace("\n\t", "").split('\n')
            val properties = lines.filter { it.isNotBlank() }.mapNotNull { line ->
                val colon = indexOutsideQuotes(line, ':')
                if (colon < 0) return@mapNotNull null
                val head = split(line.substring(0, colon), ';', quotes = true)
                val (group, name) = head[0].split('.', limit = 2).let { if (it.size == 2) it[0] to it[1] else null to it[0] }
                val params = head.drop(1).map { p -> p.split('=', limit = 2).let { if (it.size == 2) it[0].uppercase() to it[1] else "" to it[0] } }
                Property(group, name.uppercase(), params.toMutableList(), line.substring(colon + 1))
            }.filterNot { it.name == "BEGIN" || it.name == "END" }
            return VCard(properties.toMutableList())
        }

        /** Patch keys of one text, and of lists, with the vCard properties they set. */
        private val texts = mapOf("title" to "TITLE", "birthday" to "BDAY", "nickname" to "NICKNAME", "notes" to "NOTE")
        private val lists = mapOf("emails" to "EMAIL", "phones" to "TEL", "websites" to "URL")

        fun create(uid: String, name: String) = VCard(
            mutableListOf(Property(null, "VERSION", mutableListOf(), "3.0"), Property(null, "UID", mutableListOf(), uid)),
        ).also { it.setName(name) }

        fun escape(value: String) = value.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;").replace("\n", "\\n")

        fun unescape(value: String) = buildString {
            var i = 0
            while (i < value.length) {
                val c = value[i]
                if (c == '\\' && i + 1 < value.length) {
                    val next = value[++i]
                    append(if (next == 'n' || next == 'N') '\n' else next)
                } else append(c)
                i++
            }
        }

        private fun indexOutsideQuotes(text: String, mark: Char): Int {
            var quoted = false
            text.forEachIndexed { i, c -> if (c == '"') quoted = !quoted else if (c == mark && !quoted) return i }
            return -1
        }

        /** Splits on mark where it is neither escaped nor (with quotes) inside double quotes. */
        fun split(text: String, mark: Char, quotes: Boolean = false): List<String> {
            val parts = mutableListOf<String>()
            val current = StringBuilder()
            var quoted = false
            var i = 0
            while (i < text.length) {
                val c = text[i]
                when {
                    c == '\\' && !quotes && i + 1 < text.length -> { current.append(c).append(text[i + 1]); i++ }
                    c == '"' && quotes -> { quoted = !quoted; current.append(c) }
                    c == mark && !quoted -> { parts += current.toString(); current.clear() }
                    else -> current.append(c)
                }
                i++
            }
            parts += current.toString()
            return parts
        }

        /** Folds a content line at 75 octets without splitting a UTF-8 sequence. */
        private fun fold(line: String): String {
            val out = StringBuilder()
            var size = 0
            var i = 0
            while (i < line.length) {
                val count = Character.charCount(line.codePointAt(i))
                val piece = line.substring(i, i + count)
                val bytes = piece.toByteArray().size
                if (size + bytes > 75) { out.append("\r\n "); size = 1 }
                out.append(piece); size += bytes; i += count
            }
            return out.append("\r\n").toString()
        }
    }

    /** The name shown: FN, else the N parts, else the first email or phone. */
    val name: String get() = first("FN")?.text()?.takeIf { it.isNotBlank() }
        ?: first("N")?.components()?.let { n -> listOf(n.getOrNull(3), n.getOrNull(1), n.getOrNull(2), n.getOrNull(0), n.getOrNull(4)) }
            ?.filterNot { it.isNullOrBlank() }?.joinToString(" ")?.takeIf { it.isNotBlank() }
        ?: first("EMAIL")?.text() ?: first("TEL")?.text() ?: ""

    /** Sets FN, and N from it: the last word is the family name, the rest the given names. */
    fun setName(name: String) {
        set("FN", name.trim())
        val words = name.trim().split(Regex("\\s+"))
        val n = first("N")?.components().orEmpty()
        val family = if (words.size > 1) words.last() else ""
        val given = if (words.size > 1) words.dropLast(1).joinToString(" ") else name.trim()
        setComponents("N", listOf(family, given, n.getOrElse(2) { "" }, n.getOrElse(3) { "" }, n.getOrElse(4) { "" }))
        if (first("N") == null) add(Property(null, "N", mutableListOf(), ";;;;"))
    }

    /** The person as the app's screens and the Android mirror read it. */
    fun json(): JSONObject {
        val out = JSONObject().put("name", name)
            .put("organization", first("ORG")?.components()?.firstOrNull().orEmpty())
            .put("email", first("EMAIL")?.text().orEmpty())
            .put("phone", first("TEL")?.text().orEmpty())
        listOf("N", "EMAIL", "TEL", "URL", "ORG", "TITLE", "ADR", "NOTE", "NICKNAME", "BDAY").forEach { key ->
            out.put(key, JSONArray(all(key).map { p ->
                val components = p.components()
                JSONObject()
                    .put("text", if (key in listOf("N", "ORG", "ADR")) components.filter { it.isNotBlank() }.joinToString(", ") else p.text())
                    .put("label", p.label).put("preferred", p.preferred).put("components", JSONArray(components))
            }))
        }
        val phonetic = listOf("X-PHONETIC-FIRST-NAME", "X-PHONETIC-MIDDLE-NAME", "X-PHONETIC-LAST-NAME").map { first(it)?.text().orEmpty() }
        if (phonetic.any { it.isNotEmpty() }) out.put("phonetic_name", JSONArray(phonetic))
        first("PHOTO")?.takeIf { p -> p.value.startsWith("data:") || p.params.any { it.first == "ENCODING" } }
            ?.let { photo -> out.put("android_photo", photo.value.substringAfter("base64,")) }
        return out
    }

    /** Applies the keys that the editor and Android Contacts send alike; false for any other key. */
    private fun applyShared(patch: JSONObject, key: String): Boolean {
        when (key) {
            in texts -> set(texts.getValue(key), patch.getString(key))
            "address" -> patch.getJSONArray(key).let { a -> setComponents("ADR", List(7) { a.optString(it) }) }
            else -> return false
        }
        return true
    }

    /** Applies the editor's patch: texts, lists of strings keeping labels by position, the address. */
    fun applyEditor(patch: JSONObject) {
        patch.keys().forEach { key ->
            if (!applyShared(patch, key)) when (key) {
                "name" -> setName(patch.getString(key))
                "company" -> setComponents("ORG", listOf(patch.getString(key)) + first("ORG")?.components().orEmpty().drop(1))
                in lists -> {
                    val name = lists.getValue(key)
                    val old = all(name)
                    val values = patch.getJSONArray(key)
                    replaceList(name, List(values.length()) { i ->
                        val kept = old.getOrNull(i)
                        Property(kept?.group, name, kept?.params ?: mutableListOf(), escape(values.getString(i)))
                    })
                }
            }
        }
    }

    /** Applies a change read from Android Contacts (ProviderContactData's shape). */
    fun applyAndroid(patch: JSONObject) {
        patch.keys().forEach { key ->
            if (!applyShared(patch, key)) when (key) {
                "name" -> set("FN", patch.getString(key))
                "structured_name" -> {
                    val n = patch.getJSONArray(key)
                    setComponents("N", List(5) { n.optString(it) })
                }
                "phonetic_name" -> {
                    val p = patch.getJSONArray(key)
                    listOf("X-PHONETIC-FIRST-NAME", "X-PHONETIC-MIDDLE-NAME", "X-PHONETIC-LAST-NAME")
                        .forEachIndexed { i, name -> set(name, p.optString(i)) }
                }
                in lists -> {
                    val name = lists.getValue(key)
                    replaceList(name, patch.getJSONArray(key).objects().map {
                        val types = it.optString("label").split(',').filter(String::isNotBlank) +
                            (if (it.optBoolean("preferred")) listOf("PREF") else emptyList())
                        Property(null, name, if (types.isEmpty()) mutableListOf() else mutableListOf("TYPE" to types.joinToString(",")), escape(it.getString("text")))
                    })
                }
                "company", "department" -> {
                    val org = first("ORG")?.components().orEmpty().toMutableList()
                    while (org.size < 2) org += ""
                    org[if (key == "company") 0 else 1] = patch.getString(key)
                    setComponents("ORG", org)
                }
                "photo" -> {
                    properties.removeAll { it.name == "PHOTO" }
                    val photo = patch.getString(key)
                    if (photo.isNotEmpty()) add(Property(null, "PHOTO", mutableListOf("ENCODING" to "b"), photo))
                }
            }
        }
    }
}
