package io.github.quatetix.contacts

// Default content type for list items: none.
object ContactItemNullType : (ContactItem) -> Any? {
    /**
     * Null content type puts every row in one shared type for reuse.
     */
    override fun invoke(item: ContactItem): Any? = null
}
