/*
 * Exposes model.closePerson as a function object that takes no arguments.
 */
package io.github.quatetix.contacts

internal class ClosePersonAction(private val model: ContactsModel) : () -> Unit {
    override fun invoke() {
        model.closePerson()
    }
}
