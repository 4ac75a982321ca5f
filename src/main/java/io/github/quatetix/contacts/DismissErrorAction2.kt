/*
 * Same behavior as DismissErrorAction: each invoke calls model.dismissError once.
 */
package io.github.quatetix.contacts

internal class DismissErrorAction2(private val model: ContactsModel) : () -> Unit {
    override fun invoke() {
        model.dismissError()
    }
}
