package io.github.quatetix.contacts

import org.json.JSONObject

private class ReviewAndroidChange(
    private val model: ContactsModel,
) {
    /**
     * Reads the pending change without resolving it.
     */
    suspend fun load(): JSONObject = DeviceContactsBridge(model.application).pending()
}
