/*
 * Asks the bridge for the pending Android contact change; the model treats null as nothing
 * pending.
 */
package io.github.quatetix.contacts

import org.json.JSONObject

internal class ReviewAndroidChange(
    private val model: ContactsModel,
) {
    suspend fun load(): JSONObject? = DeviceContactsBridge(model.getApplication()).pending()
}
