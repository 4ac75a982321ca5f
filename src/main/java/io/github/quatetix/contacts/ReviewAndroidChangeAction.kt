/*
 * Function object that calls model.reviewAndroidChange each time it is invoked.
 */
package io.github.quatetix.contacts

internal class ReviewAndroidChangeAction(private val model: ContactsModel) : () -> Unit {
    override fun invoke() {
        model.reviewAndroidChange()
    }
}
