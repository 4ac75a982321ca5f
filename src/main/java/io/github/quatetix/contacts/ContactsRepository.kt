/*
 * Bridges to the native contacts library. Each call sends the store file path and the command
 * wrapped as {api: 1, command}, then unwraps the reply envelope.
 */
package io.github.quatetix.contacts

import android.app.Application
import java.io.File
import org.json.JSONObject

class ContactsRepository(
    application: Application,
    private val file: File = File(application.filesDir, "contacts/data.sqlite3"),
) {
    fun execute(command: JSONObject): JSONObject = response(
        NativeContacts.execute(
            file.absolutePath,
            JSONObject().put("api", 1).put("command", command).toString(),
        ),
    )

    /**
     * Same envelope as execute, with the password and roots bytes passed through unchanged.
     */
    fun network(command: JSONObject, password: ByteArray, roots: ByteArray): JSONObject = response(
        NativeContacts.network(
            file.absolutePath,
            JSONObject().put("api", 1).put("command", command).toString(),
            password,
            roots,
        ),
    )

    /**
     * Rejects any api other than 1 and returns data when ok is true. Otherwise it throws
     * ContactsFailure with the error's kind and message; missing keys make the JSON getters throw.
     */
    private fun response(raw: String): JSONObject {
        val envelope = JSONObject(raw)
        check(envelope.getInt("api") == 1) { "Update the app and native library together" }
        if (envelope.getBoolean("ok")) return envelope.getJSONObject("data")
        val error = envelope.getJSONObject("error")
        throw ContactsFailure(error.getString("kind"), error.getString("message"))
    }
}
