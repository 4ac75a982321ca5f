/*
 * Function object that calls model.dismissAndroidChange each time it is invoked.
 */
package io.github.quatetix.contacts

internal class DismissAndroidChangeAction(private val model: ContactsModel) : () -> Unit {
    override fun invoke() {
        model.dismissAndroidChange()
    }
}
