/*
 * Reads the model's book, query and favorites when load is called, so each snapshot uses the
 * latest filter. A null book is sent as JSON null.
 */
package io.github.quatetix.contacts

import org.json.JSONObject

internal class SnapshotLoader(
    private val model: ContactsModel,
) {
    suspend fun load(): JSONObject =
        model.repository.execute(
            command(
                "snapshot",
                "book" to model.book,
                "search" to model.query,
                "favorites" to model.favorites,
            ),
        )
}
