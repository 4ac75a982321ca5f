/*
 * Speaks CardDAV for one command. run attaches the operation record shared with NativeContacts and
 * dispatches to one of two paths. probe finds the address-book home for an endpoint, and sync
 * mirrors the server's address books into the local store and exchanges cards both ways. Every
 * HTTP call goes through request, which adds Basic authorization, honours the operation's cancel
 * flag and maps failures to ContactsFailure kinds. PROPFIND replies become Entry lists. Books and
 * cards keep their server location as a root-relative path key (key), which url turns back into a
 * URL on the book's host.
 */
package io.github.quatetix.contacts

import android.content.ContentValues
import java.io.IOException
import java.net.UnknownHostException
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.UUID
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import javax.xml.parsers.DocumentBuilderFactory
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.w3c.dom.Element

/**
 * The CardDAV side of NativeContacts: discovery of an account's address-book home (probe) and the
 * two-way sync of its address books (sync), over HTTP Basic auth and the given PEM trust roots.
 */
internal class CardDav(private val path: String, private val password: ByteArray, roots: ByteArray) {
    /**
     * url is the request URL after any redirects, so hrefs in the body resolve against where the
     * body really came from.
     */
    private class Reply(val code: Int, val etag: String?, val body: String, val url: HttpUrl)

    /** One multistatus response: its href and the properties found (status 200). */
    private class Entry(val url: HttpUrl, val props: List<Element>) {
        fun prop(name: String) = props.firstOrNull { it.localName == name }
        /**
         * Takes the first DAV href inside the named property and resolves it against this entry's
         * URL, so relative and absolute hrefs both work; null when the property or href is absent.
         */
        fun href(name: String) = prop(name)?.getElementsByTagNameNS(DAV, "href")?.item(0)?.textContent?.trim()?.let(url::resolve)
        val collection get() = prop("resourcetype")?.getElementsByTagNameNS(DAV, "collection")?.length ?: 0 > 0
        val addressBook get() = prop("resourcetype")?.getElementsByTagNameNS(CARDDAV, "addressbook")?.length ?: 0 > 0
    }

    companion object {
        private const val DAV = "DAV:"
        private const val CARDDAV = "urn:ietf:params:xml:ns:carddav"
        private val shared = OkHttpClient()
        private val xml = "application/xml; charset=utf-8".toMediaType()
        private val vcard = "text/vcard; charset=utf-8".toMediaType()
    }

    private val client = shared.newBuilder().apply {
        // A parse failure, or input holding no certificates, leaves the default trust of the
        // shared client in place.
        val certificates = runCatching { CertificateFactory.getInstance("X.509").generateCertificates(roots.inputStream()) }.getOrNull().orEmpty()
        if (certificates.isNotEmpty()) {
            val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                load(null, null)
                // Aliases run root0, root1, and so on. The store holds only these certificates, so
                // once any are given, the system roots are not trusted by this client.
                certificates.forEachIndexed { i, certificate -> setCertificateEntry("root$i", certificate) }
            }
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
                .trustManagers.filterIsInstance<X509TrustManager>().first()
            sslSocketFactory(SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }.socketFactory, trust)
        }
    }.build()

    private var authorization = ""
    /**
     * The progress and cancel record of the current command; set first thing in run and read by
     * every request.
     */
    private lateinit var operation: NativeContacts.Operation

    /**
     * Opens a fresh ContactStore for each block and closes it afterwards, so no store stays open
     * across network calls.
     */
    private fun <T> store(work: ContactStore.() -> T): T = ContactStore(path).use(work)

    fun run(command: JSONObject): JSONObject {
        // The command's operation id selects a record kept by NativeContacts; a repeated id reuses
        // that record, cancel flag and counters included.
        operation = NativeContacts.operations.getOrPut(command.getString("operation")) { NativeContacts.Operation() }
        return when (val op = command.getString("op")) {
            "probe" -> {
                // The password bytes are decoded with the platform default charset and paired with
                // the username from the command.
                authorization = okhttp3.Credentials.basic(command.getString("username"), String(password))
                JSONObject().put("endpoint", probe(command.getString("endpoint")).toString())
            }
            "sync" -> sync(command.getString("account"))
            else -> invalid("Unknown command $op")
        }
    }

    private fun checkCancelled() {
        if (operation.cancelled) {
            operation.phase = "cancelled"
            throw ContactsFailure("cancelled", "Sync cancelled")
        }
    }

    private fun request(url: HttpUrl, method: String, body: String? = null, vararg headers: Pair<String, String>): Reply {
        checkCancelled()
        // Authorization goes on every request. A body is typed as vCard for PUT and as XML for any
        // other method; a null body sends none.
        val request = Request.Builder().url(url).header("Authorization", authorization)
            .method(method, body?.toRequestBody(if (method == "PUT") vcard else xml))
        headers.forEach { (name, value) -> request.header(name, value) }
        val call = client.newCall(request.build())
        // Publishing the call lets whoever holds the operation cancel it mid-flight. The check
        // just after covers a cancel that arrived before the call was published.
        operation.call = call
        try {
            if (operation.cancelled) call.cancel()
            return call.execute().use { response ->
                if (response.code == 401 || response.code == 403) {
                    throw ContactsFailure("authentication", "The server did not accept the username or password")
                }
                Reply(response.code, response.header("ETag"), response.body?.string().orEmpty(), response.request.url)
            }
        } catch (e: IOException) {
            // A cancelled call fails with an IOException, so the cancel check comes first.
            // Otherwise an unknown host reports offline, and any other I/O error reports network.
            checkCancelled()
            throw ContactsFailure(if (e is UnknownHostException) "offline" else "network", "Could not reach the server: ${e.message}")
        } finally {
            operation.call = null
        }
    }

    private fun failed(reply: Reply): Nothing = throw ContactsFailure("network", "The server answered HTTP ${reply.code}")

    /** PROPFIND for the given properties; null when the resource is no WebDAV resource. */
    private fun propfind(url: HttpUrl, depth: String, props: String): List<Entry>? {
        val reply = request(
            url, "PROPFIND",
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><d:propfind xmlns:d=\"$DAV\" xmlns:c=\"$CARDDAV\"><d:prop>$props</d:prop></d:propfind>",
            "Depth" to depth,
        )
        // Anything but 207 Multi-Status, or a body that doesn't parse as XML, yields null rather
        // than an error.
        if (reply.code != 207) return null
        val document = try {
            DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
                .parse(reply.body.byteInputStream())
        } catch (e: Exception) {
            return null
        }
        val responses = document.getElementsByTagNameNS(DAV, "response")
        return (0 until responses.length).map { responses.item(it) as Element }.mapNotNull { response ->
            val href = response.getElementsByTagNameNS(DAV, "href").item(0)?.textContent?.trim() ?: return@mapNotNull null
            val propstats = response.getElementsByTagNameNS(DAV, "propstat")
            val props = (0 until propstats.length).map { propstats.item(it) as Element }
                .filter { it.getElementsByTagNameNS(DAV, "status").item(0)?.textContent?.contains(" 200") != false }
                .flatMap { stat ->
                    val prop = stat.getElementsByTagNameNS(DAV, "prop").item(0)?.childNodes
                    (0 until (prop?.length ?: 0)).mapNotNull { prop!!.item(it) as? Element }
                }
            Entry(reply.url.resolve(href) ?: return@mapNotNull null, props)
        }
    }

    /** Finds the address-book home: at the address, through its principal, or through /.well-known/carddav. */
    private fun probe(endpoint: String): HttpUrl {
        // Surrounding spaces are trimmed; a string that is not an http or https URL goes to
        // invalid.
        val start = endpoint.trim().toHttpUrlOrNull() ?: invalid("Enter the CardDAV address, starting with https://")
        operation.phase = "discovering"
        // Runs a Depth 0 PROPFIND on url, and an addressbook-home-set in the reply wins. Otherwise
        // the current-user-principal is followed with a second PROPFIND for its home-set. A
        // non-WebDAV reply or a missing principal gives null.
        fun home(url: HttpUrl): HttpUrl? {
            val entry = propfind(url, "0", "<d:current-user-principal/><c:addressbook-home-set/>")?.firstOrNull() ?: return null
            entry.href("addressbook-home-set")?.let { return it }
            val principal = entry.href("current-user-principal") ?: return null
            return propfind(principal, "0", "<c:addressbook-home-set/>")?.firstOrNull()?.href("addressbook-home-set")
        }
        return home(start) ?: home(start.resolve("/.well-known/carddav")!!)
            ?: invalid("No CardDAV address books were found at this address")
    }

    private fun key(url: HttpUrl) = url.pathSegments.filter { it.isNotEmpty() }.joinToString("/")

    private fun url(base: HttpUrl, key: String) = base.newBuilder().encodedPath("/").apply { key.split('/').forEach(::addPathSegment) }.build()

    private fun sync(accountId: String): JSONObject {
        val account = store { rows("SELECT * FROM accounts WHERE id = ?", accountId).firstOrNull() } ?: invalid("This account no longer exists")
        authorization = okhttp3.Credentials.basic(account.getAsString("username"), String(password))
        val home = account.getAsString("endpoint").toHttpUrlOrNull() ?: invalid("The account's address is invalid")
        operation.phase = "discovering"
        // Depth 1 lists the home and its children; only entries whose resourcetype holds a CardDAV
        // addressbook element are kept.
        val found = propfind(home, "1", "<d:resourcetype/><d:displayname/>")?.filter { it.addressBook }
            ?: invalid("The server did not list the account's address books")
        // Local books follow the server's address books: new ones are added, vanished ones removed.
        val books = store {
            transaction {
                val known = rows("SELECT * FROM books WHERE account = ?", accountId)
                // Books match server entries by key. A book with no match loses its people first,
                // then itself, inside the same transaction.
                known.filter { book -> found.none { key(it.url) == book.getAsString("href") } }.forEach { book ->
                    db.delete("people", "book = ?", arrayOf(book.getAsString("id")))
                    db.delete("books", "id = ?", arrayOf(book.getAsString("id")))
                }
                found.map { entry ->
                    val name = entry.prop("displayname")?.textContent?.trim().orEmpty().ifEmpty { entry.url.pathSegments.last { it.isNotEmpty() } }
                    val id = known.firstOrNull { it.getAsString("href") == key(entry.url) }?.getAsString("id")
                    if (id != null) {
                        db.update("books", ContentValues().apply { put("name", name) }, "id = ?", arrayOf(id))
                        id to entry.url
                    } else {
                        UUID.randomUUID().toString().also { newId ->
                            db.insertOrThrow("books", null, ContentValues().apply {
                                put("id", newId); put("name", name); put("account", accountId); put("href", key(entry.url))
                            })
                        } to entry.url
                    }
                }
            }
        }
        operation.total = books.size
        operation.phase = "syncing"
        books.forEach { (book, url) ->
            push(book, url)
            pull(book, url)
            operation.completed++
        }
        val counts = store {
            rows(
                "SELECT SUM(dirty = 1 AND conflict = 0) AS pending, SUM(conflict) AS conflicts FROM people " +
                    "WHERE book IN (SELECT id FROM books WHERE account = ?)",
                accountId,
            ).single()
        }
        return JSONObject().put("books", books.size).put("pending", counts.getAsLong("pending") ?: 0)
            .put("conflicts", counts.getAsLong("conflicts") ?: 0)
    }

    /** Keeps the server's version beside the local one; saving an edit of the contact resolves it. */
    private fun conflict(uuid: String, url: HttpUrl, server: Reply) = store {
        // The local vCard stays untouched. The server's body and ETag go in their own columns, and
        // href is rewritten to url's key.
        db.update("people", ContentValues().apply {
            put("conflict", 1); put("server", server.body); put("server_etag", server.etag); put("href", key(url))
        }, "uuid = ?", arrayOf(uuid))
    }

    /** Uploads local changes: new cards, edits (If-Match) and deletions. */
    private fun push(book: String, bookUrl: HttpUrl) {
        store { rows("SELECT * FROM people WHERE book = ? AND dirty = 1 AND conflict = 0", book) }.forEach { row ->
            val uuid = row.getAsString("uuid")
            val href = row.getAsString("href")
            val etag = row.getAsString("etag")
            // With a known ETag, edits and deletions apply only if the server copy is unchanged;
            // without one they apply unconditionally.
            val ifMatch = if (etag != null) arrayOf("If-Match" to etag) else emptyArray()
            if (row.getAsLong("deleted") != 0L) {
                val reply = href?.let { request(url(bookUrl, it), "DELETE", null, *ifMatch) }
                when {
                    // A card never uploaded (no href), a 2xx or a 404 all remove the local row.
                    reply == null || reply.code in 200..299 || reply.code == 404 -> store { db.delete("people", "uuid = ?", arrayOf(uuid)) }
                    // Changed on the server since: the deletion is dropped and the pull brings the new version.
                    reply.code == 412 -> store { db.update("people", ContentValues().apply { put("deleted", 0); put("dirty", 0) }, "uuid = ?", arrayOf(uuid)) }
                    else -> failed(reply)
                }
                return@forEach
            }
            // A card never uploaded is PUT to <book>/<uuid>.vcf with If-None-Match *, so an
            // existing resource there isn't overwritten.
            val url = href?.let { url(bookUrl, it) } ?: bookUrl.newBuilder().addPathSegment("$uuid.vcf").build()
            val reply = request(url, "PUT", row.getAsString("vcard"), *(if (href == null) arrayOf("If-None-Match" to "*") else ifMatch))
            when {
                reply.code in 200..299 -> store {
                    // href and etag are saved unconditionally, so the next pull compares against
                    // the uploaded version.
                    db.update("people", ContentValues().apply { put("href", key(url)); put("etag", reply.etag) }, "uuid = ?", arrayOf(uuid))
                    // An edit made while uploading stays waiting for the next sync.
                    db.update("people", ContentValues().apply { put("dirty", 0) }, "uuid = ? AND revision = ?", arrayOf(uuid, row.getAsString("revision")))
                }
                // A 412 means the server copy changed, or already exists for a new card. Its
                // current version is fetched and stored as a conflict, and a failing GET is
                // reported as a network failure.
                reply.code == 412 -> request(url, "GET").let { server -> if (server.code == 200) conflict(uuid, url, server) else failed(server) }
                else -> failed(reply)
            }
        }
    }

    /** Downloads what changed on the server, by ETag; a card changed on both sides becomes a conflict. */
    private fun pull(book: String, bookUrl: HttpUrl) {
        // Members are the non-collection entries reporting a getetag, keyed like local hrefs so
        // both sides compare by path.
        val remote = (propfind(bookUrl, "1", "<d:getetag/><d:resourcetype/>") ?: invalid("The server did not list an address book"))
            .filter { !it.collection && it.prop("getetag") != null }.associateBy { key(it.url) }
        val local = store { rows("SELECT * FROM people WHERE book = ? AND href IS NOT NULL", book) }.associateBy { it.getAsString("href") }
        remote.forEach { (href, entry) ->
            val etag = entry.prop("getetag")!!.textContent.trim()
            val mine = local[href]
            // A card counts as unchanged when the listed ETag equals the last synced one, or the
            // server version already kept in a conflict, so no GET is made.
            if (mine != null && (mine.getAsString("etag") == etag || mine.getAsString("server_etag") == etag)) return@forEach
            val reply = request(entry.url, "GET")
            if (reply.code != 200) failed(reply)
            val server = Reply(reply.code, reply.etag ?: etag, reply.body, reply.url)
            if (mine == null) store {
                // A new server card keeps its vCard UID as local uuid when that UID is non-blank
                // and row finds nothing for it; otherwise a random UUID is used.
                val uid = VCard.parse(server.body).first("UID")?.text()?.takeIf { it.isNotBlank() && row(it) == null }
                db.insertOrThrow("people", null, ContentValues().apply {
                    put("uuid", uid ?: UUID.randomUUID().toString()); put("book", book); put("revision", 1)
                    put("vcard", server.body); put("href", href); put("etag", server.etag)
                })
            } else if (store { row(mine.getAsString("uuid"))?.getAsLong("dirty") } == 1L) {
                // A local edit not yet uploaded meets a server change, and both versions are kept
                // as a conflict.
                conflict(mine.getAsString("uuid"), entry.url, server)
            } else store {
                // The dirty = 0 clause skips the overwrite if an edit landed after the check. The
                // revision rises by one, e.g. 4 to 5.
                db.update("people", ContentValues().apply {
                    put("vcard", server.body); put("etag", server.etag); put("revision", mine.getAsLong("revision") + 1)
                }, "uuid = ? AND dirty = 0", arrayOf(mine.getAsString("uuid")))
            }
        }
        // Cards gone from the server: removed here, unless changed here, then uploaded anew.
        local.filterKeys { it !in remote }.values.forEach { row ->
            store {
                // Locally deleted cards are dropped too. Clearing href and etag makes the next
                // push treat an edited card as new, with If-None-Match *.
                if (row.getAsLong("dirty") == 0L || row.getAsLong("deleted") != 0L) {
                    db.delete("people", "uuid = ?", arrayOf(row.getAsString("uuid")))
                } else {
                    db.update("people", ContentValues().apply { putNull("href"); putNull("etag") }, "uuid = ?", arrayOf(row.getAsString("uuid")))
                }
            }
        }
    }
}
