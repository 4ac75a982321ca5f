package io.github.quatetix.contacts

private class PublishContacts(
    private val model: ContactsModel,
) {
    suspend fun run() {
        // A fresh bridge per run; no bridge state carries between calls.
        DeviceContactsBridge(model.application).refresh()
    }
}
