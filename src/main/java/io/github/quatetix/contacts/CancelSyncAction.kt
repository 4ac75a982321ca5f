/*
 * Wraps the model's cancelSync as a reusable no-argument function object.
 */
package io.github.quatetix.contacts

internal class CancelSyncAction(
    private val receiver: ContactsModel,
) : () -> Unit {
    override fun invoke() = receiver.cancelSync()
}
