/*
 * Plugs into the Android sync framework as a sync adapter service. Each sync first checks that the
 * account is one the device contacts bridge contains, then runs the shared sync engine for a
 * change. Problems are reported through the SyncResult stats rather than thrown.
 */
package io.github.quatetix.contacts

import android.accounts.Account
import android.app.Service
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentProviderClient
import android.content.Intent
import android.content.SyncResult
import android.os.Bundle
import android.os.IBinder
import kotlinx.coroutines.runBlocking

class AndroidContactsSyncService : Service() {

    private lateinit var adapter: AbstractThreadedSyncAdapter

    override fun onCreate() {
        super.onCreate()
        // The second argument, true, asks the framework to auto-initialize this adapter.
        adapter = object : AbstractThreadedSyncAdapter(this@AndroidContactsSyncService, true) {
            override fun onPerformSync(
                account: Account?,
                extras: Bundle?,
                authority: String?,
                provider: ContentProviderClient?,
                result: SyncResult?,
            ) {
                try {
                    val app = application
                    if (account == null || !DeviceContactsBridge(app).contains(account)) return
                    // Blocking is acceptable here because onPerformSync runs on the adapter's own
                    // worker thread, not the main thread.
                    val retry = runBlocking { SyncEngine.get(app).synchronise(SyncReason.Change) }
                    // A device error left in the engine state counts as an I/O failure even when
                    // the returned flag is false.
                    if (retry || SyncEngine.get(app).state.value.deviceError.isNotEmpty()) {
                        result?.stats?.numIoExceptions = 1
                    }
                } catch (e: SecurityException) {
                    result?.stats?.numAuthExceptions = 1
                } catch (e: Exception) {
                    result?.stats?.numIoExceptions = 1
                }
            }
        }
    }

    override fun onBind(intent: Intent): IBinder = adapter.syncAdapterBinder
}
