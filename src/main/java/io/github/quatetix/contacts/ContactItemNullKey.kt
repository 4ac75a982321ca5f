package io.github.quatetix.contacts

// Default content type for list items: none.
object ContactItemNullKey : (ContactItem) -> Any? {
    /**
     * Null content type puts every row in one shared type for reuse.
     */
    override fun invoke(p1: ContactItem): Any? = null
}
