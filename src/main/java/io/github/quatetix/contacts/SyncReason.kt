/*
 * Lists the four sync reason values, with no data or behaviour attached.
 */
package io.github.quatetix.contacts

enum class SyncReason { Manual, Change, Foreground, Background }
