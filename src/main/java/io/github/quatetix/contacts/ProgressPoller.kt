/*
 * Polls the repository every half second for one operation's status and merges its phase, counts
 * and a progress message into the engine's state until the calling scope is cancelled.
 */
package io.github.quatetix.contacts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal class ProgressPoller(private val engine: SyncEngine, private val id: String) {
    suspend operator fun CoroutineScope.invoke() {
        while (isActive) {
            // The delay comes first, so the first status query runs 500 ms after start, and
            // cancellation during the wait ends the loop.
            delay(500)
            val status = withContext(Dispatchers.IO) {
                engine.repository.execute(
                    command("sync_status", "operation" to id)
                )
            }
            val completed = status.getInt("completed")
            // A null total means the count is not known yet, so the syncing message reads like
            // "3/?".
            val total = if (status.isNull("total")) null
            else status.getInt("total")
            engine.update { current ->
                current.copy(
                    message = when (status.getString("phase")) {
                        "discovering" -> "Finding address books…"
                        "syncing" -> "$completed/${total ?: "?"} lists checked"
                        "cancelling" -> "Cancelling…"
                        "cancelled" -> "Cancelling…"
                        else -> "Connecting…"
                    },
                    completed = completed,
                    total = total,
                    changed = current.changed + if (completed != current.completed) 1 else 0
                )
            }
        }
    }
}
