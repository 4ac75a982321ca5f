package io.github.quatetix.contacts

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseLockedException
import android.database.sqlite.SQLiteException
import java.io.Closeable
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The app's own store and CardDAV core. Each call takes {"api":1,"command":{"op":..}} and answers
 * {"api":1,"ok":true,"data":{..}} or {"api":1,"ok":false,"error":{"kind":..,"message":..}}. The
 * store is SQLite at the path given; each contact is kept as its vCard text.
 */
object NativeContacts {
    /** Running syncs by operation id: their progress, and whether a cancel was asked for. */
    internal class Operation {
        @Volatile var phase = "connecting"
        @Volatile var completed = 0
        @Volatile var total: Int? = null
        @Volatile var cancelled = false
        @Volatile var call: okhttp3.Call? = null

        fun cancel() { cancelled = true; phase = "cancelling"; call?.cancel() }
    }

    internal val operations = ConcurrentHashMap<String, Operation>()

    @JvmStatic
    fun execute(path: String, request: String): String = answer { ContactStore(path).use { it.execute(command(request)) } }

    @JvmStatic
    fun network(path: String, request: String, password: ByteArray, roots: ByteArray): String =
        answer { CardDav(path, password, roots).run(command(request)) }

    private fun command(request: String): JSONObject {
        val envelope = JSONObject(request)
        if (envelope.getInt("api") != 1) throw ContactsFailure("validation", "Unsupported request version")
        return envelope.getJSONObject("command")
    }

    private fun answer(work: () -> JSONObject): String {
        val reply = JSONObject().put("api", 1)
        val (kind, message) = try {
            return reply.put("ok", true).put("data", work()).toString()
        } catch (e: ContactsFailure) {
            e.kind to e.message
        } catch (e: SQLiteDatabaseLockedException) {
            "storage_busy" to "Contacts storage is busy; try again"
        } catch (e: SQLiteException) {
            "database" to "Contacts storage failed: ${e.message}"
        } catch (e: JSONException) {
            "validation" to "Invalid request: ${e.message}"
        }
        return reply.put("ok", false)
            .put("error", JSONObject().put("kind", kind).put("message", message ?: kind)).toString()
    }
}

internal fun invalid(message: String): Nothing = throw ContactsFailure("validation", message)

/** The SQLite store: books, people (vCard text plus sync state) and CardDAV accounts. */
internal class ContactStore(path: String) : Closeable {
    val db: SQLiteDatabase

    init {
        File(path).parentFile?.mkdirs()
        db = SQLiteDatabase.openDatabase(
            path, null,
            SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.CREATE_IF_NECESSARY or SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING,
        )
        if (db.version == 0) transaction {
            db.execSQL("CREATE TABLE IF NOT EXISTS books(id TEXT PRIMARY KEY, name TEXT NOT NULL, account TEXT, href TEXT)")
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS people(uuid TEXT PRIMARY KEY, book TEXT NOT NULL, revision INTEGER NOT NULL, " +
                    "vcard TEXT NOT NULL, favorite INTEGER NOT NULL DEFAULT 0, dirty INTEGER NOT NULL DEFAULT 0, " +
                    "deleted INTEGER NOT NULL DEFAULT 0, conflict INTEGER NOT NULL DEFAULT 0, href TEXT, etag TEXT, " +
                    "server TEXT, server_etag TEXT)",
            )
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS accounts(id TEXT PRIMARY KEY, credential_id TEXT NOT NULL, name TEXT NOT NULL, " +
                    "email TEXT NOT NULL, endpoint TEXT NOT NULL, username TEXT NOT NULL, revision INTEGER NOT NULL, " +
                    "enabled INTEGER NOT NULL, background INTEGER NOT NULL)",
            )
            db.execSQL("INSERT OR IGNORE INTO books(id, name) VALUES (?, ?)", arrayOf("local", "Personal"))
            db.version = 1
        }
    }

    override fun close() = db.close()

    fun <T> transaction(work: () -> T): T {
        db.beginTransaction()
        try {
            return work().also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    fun rows(sql: String, vararg args: String): List<ContentValues> = db.rawQuery(sql, args).use { c ->
        buildList { while (c.moveToNext()) add(ContentValues().also { values -> c.columnNames.forEachIndexed { i, name -> values.put(name, c, i) } }) }
    }

    private fun ContentValues.put(name: String, c: Cursor, i: Int) = when (c.getType(i)) {
        Cursor.FIELD_TYPE_NULL -> putNull(name)
        Cursor.FIELD_TYPE_INTEGER -> put(name, c.getLong(i))
        else -> put(name, c.getString(i))
    }

    fun execute(command: JSONObject): JSONObject = when (val op = command.getString("op")) {
        "snapshot" -> snapshot(command.optional("book"), command.optString("search"), command.optBoolean("favorites"))
        "detail" -> detail(command.getString("uuid"))
        "create" -> transaction { create(command) }
        "edit" -> transaction { edit(command) }
        "delete" -> transaction { delete(command.getString("uuid"), command.getLong("revision")) }
        "create_book" -> createBook(command.getString("name"))
        "accounts" -> JSONObject().put("accounts", JSONArray(rows("SELECT * FROM accounts ORDER BY name").map(::account)))
        "prepare_account" -> transaction { prepareAccount(command) }
        "configure_account" -> transaction { configureAccount(command) }
        "sync_begin" -> JSONObject().also { NativeContacts.operations[command.getString("operation")] = NativeContacts.Operation() }
        "sync_status" -> status(command.getString("operation"))
        "sync_cancel" -> JSONObject().also { NativeContacts.operations[command.getString("operation")]?.cancel() }
        "sync_end" -> JSONObject().also { NativeContacts.operations.remove(command.getString("operation")) }
        "publish_snapshot" -> JSONObject().put("complete", true).put("books", books())
            .put("people", JSONArray(rows("SELECT * FROM people WHERE deleted = 0 ORDER BY uuid").map(::person)))
        "android_apply" -> transaction { androidApply(command) }
        else -> invalid("Unknown command $op")
    }

    fun person(row: ContentValues): JSONObject = VCard.parse(row.getAsString("vcard")).json()
        .put("uuid", row.getAsString("uuid")).put("revision", row.getAsLong("revision")).put("book", row.getAsString("book"))
        .put("favorite", row.getAsLong("favorite") != 0L).put("conflict", row.getAsLong("conflict") != 0L)
        .put("dirty", row.getAsLong("dirty") != 0L).put("deleted", row.getAsLong("deleted") != 0L)

    fun books() = JSONArray(
        rows(
            "SELECT b.id, b.name, b.account, a.name AS account_name FROM books b LEFT JOIN accounts a ON a.id = b.account " +
                "ORDER BY b.account IS NOT NULL, b.name",
        ).map { b ->
            JSONObject().put("id", b.getAsString("id")).put("name", b.getAsString("name"))
                .put("account", b.getAsString("account") ?: JSONObject.NULL)
                .put("account_name", b.getAsString("account_name") ?: "On this device")
        },
    )

    private fun snapshot(book: String?, search: String, favorites: Boolean): JSONObject {
        val query = search.trim().lowercase()
        val people = rows(
            "SELECT * FROM people WHERE deleted = 0" + (if (book != null) " AND book = ?" else "") + (if (favorites) " AND favorite = 1" else ""),
            *listOfNotNull(book).toTypedArray(),
        ).map(::person).filter { p ->
            query.isEmpty() || (listOf(p.getString("name"), p.getString("organization")) +
                listOf("EMAIL", "TEL", "NICKNAME").flatMap { key -> p.getJSONArray(key).objects().map { it.getString("text") } })
                .any { it.lowercase().contains(query) }
        }.sortedBy { it.getString("name").lowercase() }
        return JSONObject().put("people", JSONArray(people)).put("books", books())
    }

    fun row(uuid: String) = rows("SELECT * FROM people WHERE uuid = ?", uuid).firstOrNull()

    private fun live(uuid: String) = row(uuid)?.takeIf { it.getAsLong("deleted") == 0L } ?: invalid("This contact no longer exists")

    private fun detail(uuid: String): JSONObject {
        val row = live(uuid)
        val out = person(row).put("vcard", row.getAsString("vcard"))
        row.getAsString("server")?.let { out.put("server", VCard.parse(it).json()) }
        return out
    }

    private fun book(id: String) = rows("SELECT * FROM books WHERE id = ?", id).firstOrNull() ?: invalid("Choose an address book")

    private fun create(command: JSONObject): JSONObject {
        val book = book(command.getString("book"))
        val name = command.getString("name")
        if (name.isBlank()) invalid("Enter a name")
        val uuid = UUID.randomUUID().toString()
        val card = VCard.create(uuid, name).apply { applyEditor(command.getJSONObject("patch")) }
        db.insertOrThrow("people", null, ContentValues().apply {
            put("uuid", uuid); put("book", book.getAsString("id")); put("revision", 1); put("vcard", card.text())
            put("dirty", if (book.getAsString("account") != null) 1 else 0)
        })
        return person(row(uuid)!!)
    }

    private fun current(uuid: String, revision: Long): ContentValues {
        val row = live(uuid)
        if (row.getAsLong("revision") != revision) invalid("This contact was changed elsewhere; open it again")
        return row
    }

    /** Writes a changed card; a card in a CardDAV book is then waiting for upload. */
    fun update(row: ContentValues, card: VCard, extra: ContentValues.() -> Unit = {}): JSONObject {
        val uuid = row.getAsString("uuid")
        val synced = book(row.getAsString("book")).getAsString("account") != null
        db.update("people", ContentValues().apply {
            put("vcard", card.text()); put("revision", row.getAsLong("revision") + 1)
            put("dirty", if (synced && (row.getAsLong("dirty") != 0L || card.text() != row.getAsString("vcard"))) 1 else 0)
            extra()
        }, "uuid = ?", arrayOf(uuid))
        return person(row(uuid)!!)
    }

    private fun edit(command: JSONObject): JSONObject {
        val row = current(command.getString("uuid"), command.getLong("revision"))
        val patch = command.getJSONObject("patch")
        if (patch.has("name") && patch.getString("name").isBlank()) invalid("Enter a name")
        val card = VCard.parse(row.getAsString("vcard")).apply { applyEditor(patch) }
        // Saving a conflicted contact keeps this version: it replaces the server's on the next sync.
        return update(row, card) {
            if (row.getAsLong("conflict") != 0L) {
                put("conflict", 0); put("etag", row.getAsString("server_etag")); putNull("server"); putNull("server_etag"); put("dirty", 1)
            }
        }
    }

    private fun delete(uuid: String, revision: Long): JSONObject {
        val row = current(uuid, revision)
        // A card on the server is kept as deleted until the sync removes it there.
        if (row.getAsString("href") != null) {
            db.update("people", ContentValues().apply { put("deleted", 1); put("dirty", 1); put("revision", revision + 1) }, "uuid = ?", arrayOf(uuid))
        } else {
            db.delete("people", "uuid = ?", arrayOf(uuid))
        }
        return JSONObject().put("uuid", uuid).put("deleted", true)
    }

    private fun createBook(name: String): JSONObject {
        if (name.isBlank()) invalid("Enter a name for the address book")
        val id = UUID.randomUUID().toString()
        db.insertOrThrow("books", null, ContentValues().apply { put("id", id); put("name", name.trim()) })
        return JSONObject().put("id", id).put("name", name.trim()).put("account", JSONObject.NULL).put("account_name", "On this device")
    }

    fun account(row: ContentValues): JSONObject = JSONObject().apply {
        listOf("id", "credential_id", "name", "email", "endpoint", "username").forEach { put(it, row.getAsString(it)) }
        put("revision", row.getAsLong("revision")).put("enabled", row.getAsLong("enabled") != 0L).put("background", row.getAsLong("background") != 0L)
    }

    private fun prepareAccount(command: JSONObject): JSONObject {
        val endpoint = command.getString("endpoint")
        val username = command.getString("username")
        val values = ContentValues().apply { put("name", command.getString("name")); put("email", command.optString("email")) }
        val existing = rows("SELECT * FROM accounts WHERE endpoint = ? AND username = ?", endpoint, username).firstOrNull()
        val id = if (existing != null) {
            db.update("accounts", values.apply { put("revision", existing.getAsLong("revision") + 1) }, "id = ?", arrayOf(existing.getAsString("id")))
            existing.getAsString("id")
        } else {
            UUID.randomUUID().toString().also { id ->
                db.insertOrThrow("accounts", null, values.apply {
                    put("id", id); put("credential_id", UUID.randomUUID().toString()); put("endpoint", endpoint)
                    put("username", username); put("revision", 1); put("enabled", 0); put("background", 1)
                })
            }
        }
        return account(rows("SELECT * FROM accounts WHERE id = ?", id).single())
    }

    private fun configureAccount(command: JSONObject): JSONObject {
        val id = command.getString("account")
        val row = rows("SELECT * FROM accounts WHERE id = ?", id).firstOrNull() ?: invalid("This account no longer exists")
        if (row.getAsLong("revision") != command.getLong("revision")) invalid("This account was changed elsewhere; try again")
        db.update("accounts", ContentValues().apply {
            put("enabled", command.getBoolean("enabled")); put("background", command.getBoolean("background"))
            put("revision", row.getAsLong("revision") + 1)
        }, "id = ?", arrayOf(id))
        return account(rows("SELECT * FROM accounts WHERE id = ?", id).single())
    }

    private fun status(id: String): JSONObject {
        val operation = NativeContacts.operations[id] ?: invalid("No such sync")
        return JSONObject().put("phase", operation.phase).put("completed", operation.completed)
            .put("total", operation.total ?: JSONObject.NULL)
    }

    /** Takes in an edit made in Android Contacts; a stale revision fails and leaves it for review. */
    private fun androidApply(command: JSONObject): JSONObject {
        val uuid = command.getString("uuid")
        val patch = command.getJSONObject("patch")
        val favorite = if (command.isNull("favorite")) null else command.getBoolean("favorite")
        val row = row(uuid)?.takeIf { it.getAsLong("deleted") == 0L }
        if (row == null) {
            if (command.getBoolean("deleted")) return JSONObject().put("uuid", uuid).put("deleted", true)
            val book = book(command.getString("book"))
            val card = VCard.create(uuid, "").apply { applyAndroid(patch) }
            db.insertOrThrow("people", null, ContentValues().apply {
                put("uuid", uuid); put("book", book.getAsString("id")); put("revision", 1); put("vcard", card.text())
                put("favorite", favorite == true); put("dirty", if (book.getAsString("account") != null) 1 else 0)
            })
            return person(row(uuid)!!)
        }
        if (!command.isNull("revision")) current(uuid, command.getLong("revision"))
        if (command.getBoolean("deleted")) return delete(uuid, row.getAsLong("revision"))
        return update(row, VCard.parse(row.getAsString("vcard")).apply { applyAndroid(patch) }) {
            if (favorite != null) put("favorite", favorite)
        }
    }
}
