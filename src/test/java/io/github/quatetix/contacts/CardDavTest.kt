/*
 * Tests CardDAV accounts against a Radicale instance, driving SyncEngine directly and, in one
 * test, through MainActivity's Accounts screen. Each test first connects an account, then calls
 * synchronise. It checks two places: the server's vCards, fetched over HTTP, and the engine's
 * state flow, which holds accounts, messages, receipts and a change count. Contacts are created
 * and edited with command objects on the engine's own repository, so local writes and sync runs
 * share one store. A new Radicale is built for each test and closed after it.
 */
package io.github.quatetix.contacts

import android.app.Application
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** CardDAV accounts and sync against Radicale, through SyncEngine as the model drives it. */
@RunWith(RobolectricTestRunner::class)
class CardDavTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val radicale = Radicale()
    private val engine = SyncEngine.get(app)
    private val repository = engine.repository

    /**
     * JUnit builds a new test instance for each test, so each test gets its own Radicale, and this
     * releases it afterwards.
     */
    @After fun stop() = radicale.close()

    /**
     * The default password is the one the server accepts. The password test calls this again with
     * a new one after changing the server's password.
     */
    private fun connect(password: String = "secret") = runBlocking {
        engine.connect("Radicale", "", radicale.root, "user", password.toByteArray())
    }

    /**
     * Takes a snapshot with no book, search or favourites filter and returns the id of the one
     * book named Friends. single throws if no book or more than one has that name, so a sync must
     * have found the server's book first.
     */
    private fun friends() = repository.execute(command("snapshot", "book" to null, "search" to "", "favorites" to false))
        .getJSONArray("books").objects().single { it.getString("name") == "Friends" }.getString("id")

    /**
     * http returns a pair. The first element is the status, as the 404 check below uses, and the
     * second is the body, which here is the vCard text.
     */
    private fun card(uuid: String) = radicale.http("GET", "user/friends/$uuid.vcf").second

    @Test
    fun connectThroughTheAccountsScreen() = ActivityScenario.launch(MainActivity::class.java).use {
        // Waits up to 10 seconds for at least one node whose text matches exactly.
        fun shows(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Lists").performClick()
        rule.onNodeWithText("Connect account").performClick()
        rule.onNodeWithText("Add account").performClick()
        // The first attempt uses a wrong password, so the screen must show the rejection before
        // the retry.
        listOf("account-name" to "Radicale", "account-endpoint" to radicale.root, "account-username" to "user", "account-password" to "wrong")
            .forEach { (tag, text) -> rule.onNodeWithTag(tag).performTextInput(text) }
        rule.onNodeWithTag("connect-account").performScrollTo().performClick()
        shows("The server did not accept the username or password")
        // A rejected login stores no account.
        assertTrue(engine.state.value.accounts.isEmpty())
        rule.onNodeWithTag("account-password").performTextReplacement("secret")
        rule.onNodeWithTag("connect-account").performScrollTo().performClick()
        // A successful connect shows the endpoint with user/ appended, then a summary of the sync
        // that follows.
        shows(radicale.root + "user/")
        shows("Synced 1 address books")
        var model: ContactsModel? = null
        it.onActivity { activity -> model = ViewModelProvider(activity)[ContactsModel::class.java] }
        // Waits until the model leaves its syncing status, so the activity does not close while
        // that sync is still running.
        rule.waitUntil(10_000) { model!!.deviceStatus != "Syncing contacts" }
    }

    @Test
    fun changesTravelBothWaysAndBothSidesChangedIsAConflict() {
        connect()
        // The first sync pulls the server's Friends book, so friends() can find its id.
        runBlocking { engine.synchronise(SyncReason.Manual) }
        val ann = ContactItem(repository.execute(command("create", "book" to friends(), "name" to "Ann Lee", "patch" to JSONObject())))
        // This sync pushes the newly created Ann to the server as a vCard.
        runBlocking { engine.synchronise(SyncReason.Manual) }
        assertTrue(card(ann.uuid).contains("FN:Ann Lee"))

        // A server-side edit: the stored card is rewritten with a new FN line, and the next sync
        // must pull it.
        radicale.http("PUT", "user/friends/${ann.uuid}.vcf", card(ann.uuid).replace("FN:Ann Lee", "FN:Ann Server"))
        runBlocking { engine.synchronise(SyncReason.Manual) }
        val pulled = ContactItem(repository.execute(command("detail", "uuid" to ann.uuid)))
        assertEquals("Ann Server", pulled.name)

        radicale.http("PUT", "user/friends/${ann.uuid}.vcf", card(ann.uuid).replace("FN:Ann Server", "FN:Ann Remote"))
        // The local edit is based on pulled.revision while the server has also changed since then,
        // so both sides differ from the last synced state.
        val local = ContactItem(repository.execute(command("edit", "uuid" to ann.uuid, "revision" to pulled.revision, "patch" to JSONObject().put("name", "Ann Local"))))
        runBlocking { engine.synchronise(SyncReason.Manual) }
        val conflicted = repository.execute(command("detail", "uuid" to ann.uuid))
        // The conflict keeps the server's version under "server" beside the local one, and the
        // sync message counts the conflicts.
        assertTrue(conflicted.getBoolean("conflict"))
        assertEquals("Ann Remote", conflicted.getJSONObject("server").getString("name"))
        assertEquals("Synced · 1 conflicts need review", engine.state.value.message)

        // A further local edit at the conflict's revision; after the next sync the server's card
        // carries the local name.
        repository.execute(command("edit", "uuid" to ann.uuid, "revision" to conflicted.getLong("revision"), "patch" to JSONObject().put("title", "Chef")))
        runBlocking { engine.synchronise(SyncReason.Manual) }
        assertTrue(card(ann.uuid).contains("FN:Ann Local"))
        // local is the result of the earlier edit, so this checks that the edit itself marked the
        // contact dirty.
        assertTrue(local.dirty)
    }

    @Test
    fun cancelStopsARunningSync() {
        connect()
        // Pausing the server keeps the sync from finishing on its own before cancel is called.
        radicale.pause(true)
        val run = Thread { runBlocking { engine.synchronise(SyncReason.Manual) } }.apply { start() }
        // Polls up to 500 times, 20 ms apart (about 10 s), until the engine reports a run as
        // active.
        for (attempt in 1..500) if (engine.state.value.active) break else Thread.sleep(20)
        // The extra wait lets cancel arrive while the run is under way, not only once it has
        // flagged itself active.
        Thread.sleep(200)
        runBlocking { engine.cancel() }
        // The timeout keeps the test from hanging if cancel does not end the run.
        run.join(10_000)
        assertEquals("Sync cancelled · Cached contacts kept", engine.state.value.message)
    }

    @Test
    fun updatePasswordRewritesTheCredentialAndDisabledAccountsAreSkipped() {
        connect()
        radicale.password = "changed"
        // Connecting again with the same server and user updates the one existing account, as
        // single() below requires.
        connect("changed")
        val account = engine.state.value.accounts.single()
        // Reads the stored credential file under filesDir/contacts by the account's credential key
        // and checks that it now holds the new password bytes.
        assertEquals("changed", String(Credentials(File(app.filesDir, "contacts/credentials")).lookup(account.credential)))

        // After one sync, configure is called with false as its first flag. The next sync skips
        // the account, so a contact created afterwards never reaches the server and its GET
        // returns 404.
        runBlocking { engine.synchronise(SyncReason.Manual); engine.configure(engine.state.value.accounts.single(), false, true) }
        val ann = ContactItem(repository.execute(command("create", "book" to friends(), "name" to "Ann Lee", "patch" to JSONObject())))
        runBlocking { engine.synchronise(SyncReason.Manual) }
        assertEquals(404, radicale.http("GET", "user/friends/${ann.uuid}.vcf").first)
    }

    @Test
    fun schedulerFollowsTheAccountFlagsAndItsWorkerSyncs() {
        connect()
        // Reads the WorkInfo of the unique periodic work; single throws if none or more than one
        // is registered under that name.
        fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("aurora.contacts.carddav.periodic").get().single()
        SyncScheduler.reconcile(app, engine.state.value.accounts)
        assertEquals(WorkInfo.State.ENQUEUED, work().state)
        // The WorkManager test driver marks the constraints and period delay as met, so the
        // periodic worker runs now, not after its interval.
        WorkManagerTestInitHelper.getTestDriver(app)!!.run { setAllConstraintsMet(work().id); setPeriodDelayMet(work().id) }
        val account = engine.state.value.accounts.single()
        // Polls up to 100 times, 100 ms apart, for a sync receipt keyed by the account id. A
        // success value above zero shows the worker completed a sync.
        for (attempt in 1..100) if (engine.state.value.receipts.has(account.id)) break else Thread.sleep(100)
        assertTrue(engine.state.value.receipts.getJSONObject(account.id).getLong("success") > 0)

        // Flags true then false keep the account but switch off its background flag, and reconcile
        // then cancels the periodic work.
        runBlocking { engine.configure(account, true, false) }
        SyncScheduler.reconcile(app, engine.state.value.accounts)
        assertEquals(WorkInfo.State.CANCELLED, work().state)
    }
}
