/*
 * Re-reads the open contact's detail for refresh. It returns null instead of throwing on
 * ContactsFailure, so refresh clears a detail the store no longer returns; other exceptions
 * propagate.
 */
package io.github.quatetix.contacts

internal class CurrentDetailLoader(
    private val model: ContactsModel,
    private val current: ContactItem,
) {
    suspend fun load(): ContactItem? =
        try {
            model.repository.execute(
                command(
                    "detail",
                    "uuid" to current.uuid,
                ),
            ).let(::ContactItem)
        } catch (_: ContactsFailure) {
            null
        }
}
