package io.github.quatetix.contacts

/**
 * A failure reply of the store or the CardDAV core; kind (validation, cancelled, network, offline,
 * database, storage_busy, authentication) is what callers branch on.
 */
class ContactsFailure(val kind: String, message: String) : Exception(message)
