/*
 * Calls the device bridge's refresh, built from the model's application, for publish.
 */
package io.github.quatetix.contacts

internal class PublishContacts(
    private val model: ContactsModel,
) {
    suspend fun run() {
        DeviceContactsBridge(model.getApplication()).refresh()
    }
}
