/*
 * Tests how contacts in ContactsRepository are mirrored into the Android contacts provider, as
 * seen through the app's ContentResolver under Robolectric. Mirrored rows are written by
 * DeviceContactsBridge, either directly or through MainActivity's reconnect action. Each book
 * becomes an account of DeviceContactsBridge.TYPE, and each person a raw contact whose SOURCE_ID
 * is their uuid. Edits made as Android Contacts would make them set DIRTY and return to the
 * repository on refresh, by the model's review or by the sync adapter. An edit that meets a newer
 * repository revision is held as a pending command instead. Contacts permissions are granted
 * before every test.
 */
package io.github.quatetix.contacts

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.WRITE_CONTACTS
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Application
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentValues
import android.content.SyncResult
import android.os.Bundle
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Android Contacts mirror (jobs 13-16), through the provider stand-in as Android would serve it. */
@RunWith(RobolectricTestRunner::class)
class DeviceMirrorTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val repo = ContactsRepository(app)
    private val resolver = app.contentResolver
    /**
     * The account name the default "local" book gets in the provider.
     */
    private val personal = "On this device · Personal"

    @Before
    fun grant() = shadowOf(app).grantPermissions(READ_CONTACTS, WRITE_CONTACTS)

    /**
     * Creates a person with a single phone, in the "local" book unless another book id is given.
     */
    private fun create(name: String, phone: String, book: String = "local") = ContactItem(repo.execute(command(
        "create", "book" to book, "name" to name, "patch" to JSONObject().put("phones", JSONArray(listOf(phone))))))

    private fun detail(uuid: String) = ContactItem(repo.execute(command("detail", "uuid" to uuid)))

    /** The raw contact mirroring an Aurora person: its id, account name and DIRTY. */
    private fun raw(uuid: String) = resolver.query(RawContacts.CONTENT_URI,
        arrayOf(RawContacts._ID, RawContacts.ACCOUNT_NAME, RawContacts.DIRTY), "${RawContacts.SOURCE_ID}=?", arrayOf(uuid), null,
    )!!.use { assertTrue(it.moveToFirst()); Triple(it.getLong(0), it.getString(1), it.getInt(2)) }

    /**
     * Returns DATA1 of the first row of the given MIME type for that person's raw contact, or null
     * if there is none. For a phone row DATA1 is the number; for a structured name row it is the
     * display name.
     */
    private fun data(uuid: String, mime: String) = resolver.query(Data.CONTENT_URI, arrayOf(Data.DATA1),
        "${Data.RAW_CONTACT_ID}=? AND ${Data.MIMETYPE}=?", arrayOf(raw(uuid).first.toString(), mime), null,
    )!!.use { if (it.moveToFirst()) it.getString(0) else null }

    /** An edit made in Android Contacts: no caller_is_syncadapter, so the provider marks the row dirty. */
    private fun androidEdit(uuid: String, phone: String) {
        // Exactly one phone row must change.
        assertEquals(1, resolver.update(Data.CONTENT_URI, ContentValues().apply { put(Phone.NUMBER, phone) },
            "${Data.RAW_CONTACT_ID}=? AND ${Data.MIMETYPE}=?", arrayOf(raw(uuid).first.toString(), Phone.CONTENT_ITEM_TYPE)))
        // Proves the provider flagged the raw contact as dirty, which is what the mirror looks
        // for.
        assertEquals(1, raw(uuid).third)
    }

    private fun until(done: () -> Boolean) {
        // Up to 1000 rounds of idling the main looper, checking, then sleeping 10 ms, which is
        // about 10 s plus idle time, before the test fails.
        repeat(1000) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(10) }
        fail("Timed out")
    }

    @Test
    fun reconnectMirrorsEachBookAsAnAndroidAccount() {
        // create_book returns the new book, whose id is used to place Bob in it.
        val work = repo.execute(command("create_book", "name" to "Work")).getString("id")
        val ann = create("Ann Lee", "+1 555 0100")
        val bob = create("Bob Stone", "+1 555 0200", work)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.onNodeWithText("Reconnect address books").performClick()
            // Waits for the model's status that says the provider has been rewritten, before
            // checking accounts and rows.
            scenario.onActivity { until { ViewModelProvider(it)[ContactsModel::class.java].deviceStatus == "Android address book updated" } }
        }
        // One Android account per book: the local book becomes Personal, the created book becomes
        // Work.
        assertEquals(setOf(personal, "On this device · Work"),
            AccountManager.get(app).getAccountsByType(DeviceContactsBridge.TYPE).map { it.name }.toSet())
        // DIRTY is 0, so the mirror's own writes did not flag the rows as changed on the Android
        // side.
        assertEquals(personal to 0, raw(ann.uuid).let { it.second to it.third })
        assertEquals("On this device · Work" to 0, raw(bob.uuid).let { it.second to it.third })
        assertEquals("+1 555 0100", data(ann.uuid, Phone.CONTENT_ITEM_TYPE))
        assertEquals("Bob Stone", data(bob.uuid, StructuredName.CONTENT_ITEM_TYPE))
    }

    @Test
    fun androidEditComesBackIntoAurora() {
        val ann = create("Ann Lee", "+1 555 0100")
        // enable mirrors the existing contacts, so Ann has a raw contact to edit.
        val bridge = DeviceContactsBridge(app).apply { enable() }
        androidEdit(ann.uuid, "+1 555 0199")
        // refresh brings the dirty row into the repository, clears DIRTY and leaves nothing
        // pending.
        bridge.refresh()
        assertEquals("+1 555 0199", detail(ann.uuid).phone)
        assertEquals(0, raw(ann.uuid).third)
        assertNull(bridge.pending())
    }

    @Test
    fun conflictingAndroidEditWaitsForReview() {
        val ann = create("Ann Lee", "+1 555 0100")
        val bob = create("Bob Stone", "+1 555 0200")
        val bridge = DeviceContactsBridge(app).apply { enable() }
        // Aurora's revision moves on before the mirror is refreshed, then Android edits the old one.
        fun conflict(p: ContactItem, phone: String) {
            // The title edit moves the repository revision past the one the mirror last wrote.
            repo.execute(command("edit", "uuid" to p.uuid, "revision" to p.revision, "patch" to JSONObject().put("title", "Chef")))
            androidEdit(p.uuid, phone)
            // The stale Android edit makes refresh throw, and the change is kept as a pending
            // command for that uuid.
            assertTrue(runCatching { bridge.refresh() }.isFailure)
            assertEquals(p.uuid, bridge.pending()!!.getJSONObject("command").getString("uuid"))
        }
        // "Keep Android change", through the model's review.
        conflict(ann, "+1 555 0199")
        val model = ContactsModel(app, automatic = false)
        model.reviewAndroidChange()
        until { model.deviceConflict != null }
        // Resolving in favour of Android keeps the provider's number.
        model.resolveAndroidChange(keepAndroid = true)
        // Waits until the model is idle with a status set, so the resolution has finished before
        // the checks.
        until { !model.busy && model.deviceStatus.isNotEmpty() }
        assertNull(model.error)
        assertNull(bridge.pending())
        assertEquals("+1 555 0199", detail(ann.uuid).phone)
        // The provider row holds Android's number and is clean again.
        assertEquals("+1 555 0199" to 0, data(ann.uuid, Phone.CONTENT_ITEM_TYPE) to raw(ann.uuid).third)
        // "Use Aurora version": Aurora stays as it is and its version goes back into the provider.
        conflict(bob, "+1 555 0299")
        // The expected uuid must match the pending command's uuid; here both are Bob's.
        bridge.resolvePending(keepAndroid = false, expectedUuid = bob.uuid)
        assertNull(bridge.pending())
        // The repository keeps both its own phone and the title edit that caused the conflict.
        assertEquals("+1 555 0200" to "Chef", detail(bob.uuid).let { it.phone to it.field("TITLE") })
        // The provider's number is put back to the repository's and the row is clean again.
        assertEquals("+1 555 0200" to 0, data(bob.uuid, Phone.CONTENT_ITEM_TYPE) to raw(bob.uuid).third)
    }

    @Test
    fun syncAdapterSyncsOnlyBoundAccounts() {
        val ann = create("Ann Lee", "+1 555 0100")
        DeviceContactsBridge(app).enable()
        // An enabled CardDAV account, so a sync run leaves a receipt (its password is not stored).
        val account = repo.execute(command("prepare_account", "name" to "Home", "email" to "",
            "endpoint" to "https://carddav.invalid/", "username" to "ann"))
        repo.execute(command("configure_account", "account" to account.getString("id"),
            "revision" to account.getLong("revision"), "enabled" to true, "background" to true))
        // The service is built under Robolectric, and its private adapter field is read by
        // reflection, so the test can call onPerformSync directly.
        val service = Robolectric.buildService(AndroidContactsSyncService::class.java).create().get()
        val adapter = AndroidContactsSyncService::class.java.getDeclaredField("adapter")
            .apply { isAccessible = true }.get(service) as AbstractThreadedSyncAdapter
        // Runs one sync for an account of the bridge's type with the given name and returns its
        // SyncResult.
        fun sync(name: String) = SyncResult().also {
            adapter.onPerformSync(Account(name, DeviceContactsBridge.TYPE), Bundle(), ContactsContract.AUTHORITY, null, it)
        }
        val engine = SyncEngine.get(app)
        androidEdit(ann.uuid, "+1 555 0199")
        // The engine's change counter is compared before and after, to see whether a sync run did
        // anything.
        val before = engine.state.value.changed
        // An account name that belongs to no book syncs without error but changes nothing, and
        // Ann's Android edit stays unimported.
        assertFalse(sync("Somebody else").hasError())
        assertEquals(before, engine.state.value.changed)
        assertEquals("+1 555 0100", detail(ann.uuid).phone)
        // The bound Personal account imports the edit and moves the change counter.
        assertFalse(sync(personal).hasError())
        assertTrue(engine.state.value.changed > before)
        assertEquals("+1 555 0199", detail(ann.uuid).phone)
    }
}
