/*
 * Settles the pending Android change through the bridge. It passes whether to keep the Android
 * side and the uuid the conflict was shown for.
 */
package io.github.quatetix.contacts

internal class ResolveAndroidChange(
    private val model: ContactsModel,
    private val keepAndroid: Boolean,
    private val expected: String,
) {
    suspend fun run() {
        DeviceContactsBridge(model.getApplication()).resolvePending(keepAndroid, expected)
    }
}
