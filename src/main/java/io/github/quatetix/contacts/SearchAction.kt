package io.github.quatetix.contacts

internal class SearchAction(private val model: ContactsModel) : (String) -> Unit {
    // On search query -> model.search.
    override fun invoke(p1: String) {
        // Forwards the raw query unchanged; trimming or empty handling is left to the model.
        model.search(p1)
    }
}
