/*
 * Passes a caller-built command to the repository unchanged and returns its data object.
 */
package io.github.quatetix.contacts

import org.json.JSONObject

internal class ExecuteRequest(
    private val model: ContactsModel,
    private val request: JSONObject,
) {
    suspend fun load(): JSONObject = model.repository.execute(request)
}
