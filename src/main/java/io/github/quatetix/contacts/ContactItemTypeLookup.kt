/*
 * Turns a per-item content-type function into one indexed by position; null results pass through
 * unchanged.
 */
package io.github.quatetix.contacts

class ContactItemTypeLookup(private val contentType: (ContactItem) -> Any?, private val items: List<ContactItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
