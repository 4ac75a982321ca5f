/*
 * Asks the repository to begin sync operation id, sending a null account id when no account is
 * given.
 */
package io.github.quatetix.contacts

internal class SyncBeginCall(
    private val engine: SyncEngine,
    private val id: String,
    private val account: SyncAccount?
) {
    suspend operator fun invoke() = engine.repository.execute(
        command("sync_begin", "operation" to id, "account" to account?.id)
    )
}
