/*
 * Turns a per-item key function into one indexed by position in items.
 */
package io.github.quatetix.contacts

class ContactItemKeyLookup(private val key: (ContactItem) -> Any, private val items: List<ContactItem>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
