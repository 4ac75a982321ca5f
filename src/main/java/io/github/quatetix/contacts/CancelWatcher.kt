package io.github.quatetix.contacts

import kotlinx.coroutines.awaitCancellation

internal class CancelWatcher(private val engine: SyncEngine, private val id: String) {
    // Waits until cancelled, then asks the repository to cancel the operation.
    suspend operator fun invoke(): Nothing {
        try {
            // Suspends forever; the only way out is cancellation of the calling coroutine.
            awaitCancellation()
        } finally {
            // Runs in finally so cancellation always reaches the repository; errors here are
            // swallowed so the original cancellation propagates.
            runCatching {
                engine.repository.execute(
                    command("sync_cancel", "operation" to id)
                )
            }
        }
    }
}
