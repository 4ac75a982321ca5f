/*
 * Runs Radicale as a child process for one test. The constructor picks a free port, writes a
 * one-user plain-text htpasswd file into a temporary directory, starts the server, waits for its
 * port, then creates the address book with MKCOL. Each http call authenticates with the current
 * password, and the password's setter also rewrites the users file. close resumes, ends and reaps
 * the process, then deletes the directory.
 */
package io.github.quatetix.contacts

import java.io.Closeable
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Debian's Radicale, started for one test on this machine (the host is the setting carddav.host),
 * with the user "user" and the address book /user/friends/ ("Friends") made over HTTP.
 */
class Radicale : Closeable {
    private val host = System.getProperty("carddav.host", "127.0.0.1")
    private val port = ServerSocket(0).use { it.localPort }
    private val dir = Files.createTempDirectory("radicale").toFile()
    private val users = File(dir, "users").apply { writeText("user:secret\n") }
    private val process = ProcessBuilder(
        "radicale", "--server-hosts", "$host:$port", "--storage-filesystem-folder", "$dir/storage",
        "--auth-type", "htpasswd", "--auth-htpasswd-filename", users.path, "--auth-htpasswd-encryption", "plain",
    ).redirectErrorStream(true).redirectOutput(File(dir, "log")).start()
    val root = "http://$host:$port/"
    var password = "secret"
        set(value) { users.writeText("user:$value\n"); field = value }

    init {
        // Polls up to 100 times, 100 ms apart, so for about ten seconds; if the port never opens,
        // the loop just ends and the MKCOL below fails its check.
        for (attempt in 1..100) if (runCatching { Socket(host, port).close() }.isSuccess) break else Thread.sleep(100)
        check(http("MKCOL", "user/friends/", "<?xml version=\"1.0\"?><mkcol xmlns=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:carddav\"><set><prop>" +
            "<resourcetype><collection/><C:addressbook/></resourcetype><displayname>Friends</displayname></prop></set></mkcol>").first == 201)
    }

    fun http(method: String, path: String, body: String? = null): Pair<Int, String> =
        OkHttpClient().newCall(
            Request.Builder().url(root + path).header("Authorization", Credentials.basic("user", password))
                .method(method, body?.toRequestBody()).build(),
        ).execute().use { it.code to it.body!!.string() }

    /** Stops or resumes the server process, so a request to it hangs. */
    fun pause(paused: Boolean) { ProcessBuilder("kill", if (paused) "-STOP" else "-CONT", process.pid().toString()).start().waitFor() }

    override fun close() {
        // A stopped process does not act on destroy's signal until it is continued, so waitFor
        // would hang without this.
        pause(false)
        process.destroy()
        process.waitFor()
        dir.deleteRecursively()
    }
}
