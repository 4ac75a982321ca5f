/*
 * Same behavior as ClosePersonAction: each invoke calls model.closePerson once.
 */
package io.github.quatetix.contacts

internal class ClosePersonAction2(private val model: ContactsModel) : () -> Unit {
    override fun invoke() {
        model.closePerson()
    }
}
