/*
 * Fetches one contact's full detail by uuid for open; a ContactsFailure is not caught and reaches
 * the caller.
 */
package io.github.quatetix.contacts

internal class PersonDetailLoader(
    private val model: ContactsModel,
    private val person: ContactItem,
) {
    suspend fun load(): ContactItem =
        ContactItem(
            model.repository.execute(
                command(
                    "detail",
                    "uuid" to person.uuid,
                ),
            ),
        )
}
