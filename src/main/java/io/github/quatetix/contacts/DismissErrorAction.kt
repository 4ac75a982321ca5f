/*
 * Function object that calls model.dismissError each time it is invoked.
 */
package io.github.quatetix.contacts

internal class DismissErrorAction(private val model: ContactsModel) : () -> Unit {
    override fun invoke() {
        model.dismissError()
    }
}
