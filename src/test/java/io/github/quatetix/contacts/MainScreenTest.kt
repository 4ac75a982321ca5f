/*
 * Drives MainActivity's main screen with a Compose rule while seeding data straight into the same
 * repository the screen's model uses. exec runs a store command and then refreshes the model on
 * the UI thread. person and android are built on exec. until, shows and hides poll the UI and
 * advance the paused main looper between checks. The tests cover the list, search, favourites and
 * book filters, the detail screen and back navigation, creating, editing and deleting a contact,
 * when Save is enabled, vCard sharing and error dismissal.
 */
package io.github.quatetix.contacts

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The main screen through MainActivity: list, search, Lists sheet, detail, editor, share, errors. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Fetched on every use from the activity's ViewModelProvider, so it is the same instance the
     * screen shows.
     */
    private val model get() = ViewModelProvider(rule.activity)[ContactsModel::class.java]

    /** Runs a store command as the app does, then reloads the list. */
    private fun exec(op: String, vararg fields: Pair<String, Any?>): JSONObject =
        model.repository.execute(command(op, *fields)).also { rule.runOnUiThread { model.refresh() } }

    /**
     * The name goes both in the command and in the patch, and the phones become a JSON array of
     * strings.
     */
    private fun person(name: String, book: String = "local", vararg phones: String) = ContactItem(exec("create", "book" to book, "name" to name,
        "patch" to JSONObject().put("name", name).put("phones", JSONArray(phones.toList()))))

    /**
     * Applies a change as if it came from Android. It uses the item's current revision and an
     * empty patch, and the extra pairs are passed after these defaults, for example favorite or a
     * replacement patch.
     */
    private fun android(item: ContactItem, vararg change: Pair<String, Any?>) = exec("android_apply", "book" to item.book, "uuid" to item.uuid,
        "revision" to item.revision, "deleted" to false, "patch" to JSONObject(), *change)

    /**
     * Counts nodes whose text contains the string, not only exact matches.
     */
    private fun count(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    /** The model's work runs on Dispatchers.IO and posts back to the main looper, whose clock moves only when told. */
    private fun until(check: () -> Boolean) = rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); check() }
    /**
     * Waits until the text appears somewhere on screen.
     */
    private fun shows(text: String) = until { count(text) > 0 }
    /**
     * Waits until the text is gone from the screen.
     */
    private fun hides(text: String) = until { count(text) == 0 }
    private fun click(text: String, substring: Boolean = false) = rule.onNodeWithText(text, substring).performClick()
    /**
     * Presses Back through the activity's dispatcher, as a system Back would, once Compose is
     * idle.
     */
    private fun back() = rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun startShowsTheListOfContactsMadeThroughTheModel() {
        // model.mutate must run on the UI thread.
        rule.runOnUiThread { model.mutate(command("create", "book" to "local", "name" to "Ann Lee", "patch" to JSONObject().put("name", "Ann Lee"))) }
        shows("Ann Lee")
        rule.onNodeWithText("Contacts").assertExists()
    }

    @Test
    fun searchNarrowsTheList() {
        person("Ann Lee"); person("Bob Stone")
        shows("Bob Stone")
        // Lower-case "ann" still finds Ann Lee, so the search ignores case.
        rule.onNodeWithTag("search").performTextInput("ann")
        hides("Bob Stone")
        rule.onNodeWithText("Ann Lee").assertExists()
    }

    @Test
    fun favoritesAndABookFilterTheList() {
        person("Ann Lee")
        // Bob becomes a favourite through an Android-side change.
        android(person("Bob Stone"), "favorite" to true)
        person("Cy Park", exec("create_book", "name" to "Family").getString("id"))
        shows("Cy Park")
        click("Lists"); click("Favorites")
        hides("Ann Lee")
        // With Favorites on, only Bob remains: Cy counts 0 and Bob counts 1.
        assertEquals(listOf(0, 1), listOf(count("Cy Park"), count("Bob Stone")))
        // The book's entry reads "Family ·" followed by more text, so it is matched by substring.
        click("Lists"); click("Family ·", true)
        hides("Bob Stone"); shows("Cy Park")
        click("Lists"); click("All Contacts")
        shows("Ann Lee"); shows("Bob Stone")
    }

    @Test
    fun openingAPersonShowsLabelledPhonesAndBackReturns() {
        val ann = person("Ann Lee", "local", "+1 555")
        // Replaces Ann's phones with one labelled WORK,CELL, which the detail screen shows as
        // "Work mobile".
        android(ann, "patch" to JSONObject().put("phones", JSONArray().put(JSONObject().put("text", "+1 555").put("label", "WORK,CELL").put("preferred", false))))
        shows("Ann Lee"); click("Ann Lee")
        shows("Work mobile")
        // One match means the labelled phone replaced the original one, not added a second copy.
        assertEquals(1, count("+1 555"))
        // The screen's back button and the system Back both return to the list.
        rule.onNodeWithTag("detail-back").performClick()
        shows("Search contacts")
        click("Ann Lee"); shows("Work mobile")
        back()
        hides("Work mobile"); shows("Search contacts")
    }

    @Test
    fun createEditAndDeleteAContactInANewLocalBook() {
        click("Lists"); click("New local address book")
        rule.onNodeWithTag("book-name").performTextInput("Family")
        click("Create")
        // The book must exist in the model before the editor can offer it.
        until { model.books.any { it.name == "Family" } }
        rule.onNodeWithContentDescription("New contact").performClick()
        // The editor starts on the Personal book; the picker switches it to Family.
        click("Personal"); click("Family ·", true)
        rule.onNodeWithTag("field:name").performTextInput("Zoe Quinn")
        rule.onNodeWithTag("save-contact").performClick()
        // After saving, the detail screen shows Edit.
        shows("Edit")
        assertEquals("Family", model.books.single { it.id == model.selected!!.book }.name)
        click("Edit")
        rule.onNodeWithTag("field:name").performTextReplacement("Zoe Q")
        // Back with unsaved changes asks to discard; Keep editing returns to the editor with the
        // text kept.
        back()
        shows("Discard changes?"); click("Keep editing")
        rule.onNodeWithTag("save-contact").performClick()
        until { model.selected?.name == "Zoe Q" }
        click("Delete contact"); shows("This cannot be undone")
        click("Delete")
        shows("Search contacts"); hides("Zoe Q")
        // Deleting the only contact leaves the model's list empty.
        assertTrue(model.people.isEmpty())
    }

    @Test
    fun emptyNameKeepsSaveDisabled() {
        rule.onNodeWithContentDescription("New contact").performClick()
        rule.onNodeWithTag("save-contact").assertIsNotEnabled()
        // A name of only spaces still keeps Save disabled.
        rule.onNodeWithTag("field:name").performTextInput("  ")
        rule.onNodeWithTag("save-contact").assertIsNotEnabled()
        // Input is added to the spaces already typed, and that name enables Save.
        rule.onNodeWithTag("field:name").performTextInput("Ann")
        rule.onNodeWithTag("save-contact").assertIsEnabled()
    }

    @Test
    fun shareSendsTheVCardInAChooser() {
        person("Ann Lee", "local", "+1 555")
        shows("Ann Lee"); click("Ann Lee"); shows("Share")
        click("Share")
        val app = shadowOf(rule.activity)
        // Waits for the Share click to start an activity; Robolectric records it without launching
        // it.
        until { app.peekNextStartedActivity() != null }
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/vcard", send.type)
        // The send intent must grant read access to its stream URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION") val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Left open: closing a ParcelFileDescriptor under Robolectric needs java.io opened to reflection.
        val vcard = rule.activity.contentResolver.openInputStream(stream)!!.bufferedReader().readText()
        // The vCard text is the failure message, and it must hold the header, the name and the
        // phone.
        assertTrue(vcard, vcard.startsWith("BEGIN:VCARD") && "FN:Ann Lee" in vcard && "+1 555" in vcard)
    }

    @Test
    fun anErrorShowsAndIsDismissed() {
        // The error is set on the UI thread, as the model's own work would set it.
        rule.runOnUiThread { model.fail("Storage is full") }
        shows("Storage is full")
        click("OK")
        hides("Storage is full")
        // Pressing OK clears the model's error.
        assertEquals(null, model.error)
    }
}
