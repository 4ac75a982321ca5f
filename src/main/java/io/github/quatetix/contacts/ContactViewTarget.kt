package io.github.quatetix.contacts

/** What a contact URI opens: an Aurora contact, or a read-only contact of another account. */
data class ContactViewTarget(val aurora: ContactItem?, val device: DeviceContact?)

/** A contact of another Android account, shown read-only. */
data class DeviceContact(val name: String, val phones: List<String>, val emails: List<String>)
