/*
 * Function object that takes a query string and passes it unchanged to the model.
 */
package io.github.quatetix.contacts

internal class SearchAction(private val model: ContactsModel) : (String) -> Unit {
    // On search query -> model.search.
    override fun invoke(query: String) {
        model.search(query)
    }
}
