/*
 * Checks ContactsRepository's rules through the JSON commands the app sends it: edits guarded by a
 * revision, detail of an unknown contact, search and favourite filters, and edits that keep vCard
 * labels and unshown properties. The helpers build commands, turn a thrown ContactsFailure into a
 * value, and read names out of a snapshot.
 */
package io.github.quatetix.contacts

import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The store's rules, through ContactsRepository as the app calls it. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val repository = ContactsRepository(ApplicationProvider.getApplicationContext())

    /**
     * The name goes into the patch as well as the command, and put changes the caller's patch
     * object itself.
     */
    private fun create(name: String, patch: JSONObject = JSONObject()) =
        ContactItem(repository.execute(command("create", "book" to "local", "name" to name, "patch" to patch.put("name", name))))

    /**
     * Gives the ContactsFailure the command throws, or null when it succeeds, so a test can check
     * its kind.
     */
    private fun failure(request: JSONObject) = try {
        repository.execute(request); null
    } catch (e: ContactsFailure) { e }

    private fun names(vararg filter: Pair<String, Any?>) =
        repository.execute(command("snapshot", *filter)).getJSONArray("people").objects().map { it.getString("name") }

    @Test
    fun staleRevisionAndUnknownContactFail() {
        val ann = create("Ann Lee")
        repository.execute(command("edit", "uuid" to ann.uuid, "revision" to ann.revision, "patch" to JSONObject().put("title", "Chef")))
        // ann.revision is still the revision from before the first edit, so this edit is stale: it
        // must fail and leave Chef in place.
        val stale = failure(command("edit", "uuid" to ann.uuid, "revision" to ann.revision, "patch" to JSONObject().put("title", "Cook")))
        assertEquals("validation", stale?.kind)
        assertEquals("Chef", ContactItem(repository.execute(command("detail", "uuid" to ann.uuid))).field("TITLE"))
        assertEquals("validation", failure(command("detail", "uuid" to "missing"))?.kind)
    }

    @Test
    fun searchAndFavoritesFilterTheList() {
        create("Ann Lee", JSONObject().put("emails", JSONArray(listOf("ann@example.org"))))
        val bob = create("Bob Stone")
        repository.execute(command("android_apply", "book" to "local", "uuid" to bob.uuid, "revision" to bob.revision,
            "deleted" to false, "patch" to JSONObject(), "favorite" to true))
        // The upper-case query finds Ann only through her lower-case email, so search ignores case
        // and looks at emails as well as names.
        assertEquals(listOf("Ann Lee"), names("search" to "EXAMPLE.org"))
        assertEquals(listOf("Bob Stone"), names("favorites" to true))
        assertEquals(listOf("Ann Lee", "Bob Stone"), names("book" to "local"))
    }

    @Test
    fun editKeepsLabelsByPositionAndUnshownProperties() {
        val ann = create("Ann Lee")
        val vcard = repository.execute(command("detail", "uuid" to ann.uuid)).getString("vcard")
            .replace("END:VCARD", "EMAIL;TYPE=WORK:a@work.org\r\nEMAIL;TYPE=HOME:a@home.org\r\nX-SHOE-SIZE:38\r\nEND:VCARD")
        // Labelled emails and a property no screen shows, as a CardDAV server's card would hold them.
        val stored = ContactStore(java.io.File(ApplicationProvider.getApplicationContext<android.app.Application>().filesDir, "contacts/data.sqlite3").path)
        // The raw UPDATE leaves the revision as it was, so the edit below with ann.revision is
        // still accepted.
        stored.use { it.db.execSQL("UPDATE people SET vcard = ? WHERE uuid = ?", arrayOf(vcard, ann.uuid)) }
        val edited = ContactItem(repository.execute(command("edit", "uuid" to ann.uuid, "revision" to ann.revision,
            "patch" to JSONObject().put("emails", JSONArray(listOf("ann@work.org", "ann@home.org", "ann@new.org"))))))
        // The three new emails take the old labels by position: WORK, HOME, then an empty label
        // for the third, which has no old email at its place.
        assertEquals(listOf("WORK", "HOME", ""), edited.fields("EMAIL").map { it.getString("label") })
        assertTrue(repository.execute(command("detail", "uuid" to ann.uuid)).getString("vcard").contains("X-SHOE-SIZE:38"))
    }
}
