/*
 * Immutable snapshot of contact sync status: accounts, whether a sync is running, progress counts,
 * a status message and JSON receipts, with defaults for a device with no sync account.
 */
package io.github.quatetix.contacts

import org.json.JSONObject

data class SyncState(
    val accounts: List<SyncAccount> = emptyList(),
    val active: Boolean = false,
    val account: String = "",
    val message: String = "Local only · Add a CardDAV account to sync",
    val completed: Int = 0,
    val total: Int? = null,
    val changed: Long = 0,
    val receipts: JSONObject = JSONObject(),
    val deviceError: String = "",
)
