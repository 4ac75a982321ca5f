/*
 * Requests cancellation of an operation and returns a Result, so a repository failure is captured
 * instead of thrown.
 */
package io.github.quatetix.contacts

private class SyncCancelCall(private val engine: SyncEngine, private val id: String) {
    suspend operator fun invoke() = runCatching {
        engine.repository.execute(
            command("sync_cancel", "operation" to id)
        )
    }
}
