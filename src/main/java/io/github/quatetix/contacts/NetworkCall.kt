/*
 * Sends the request built from the operation id, with the password and the engine's current trust
 * value, through the repository's network call.
 */
package io.github.quatetix.contacts

import org.json.JSONObject

internal class NetworkCall(
    private val engine: SyncEngine,
    private val request: (String) -> JSONObject,
    private val id: String,
    private val password: ByteArray
) {
    suspend operator fun invoke() = engine.repository.network(
        request(id),
        password,
        engine.trust()
    )
}
