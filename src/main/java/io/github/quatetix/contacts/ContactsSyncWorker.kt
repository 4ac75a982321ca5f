/*
 * Runs one background synchronisation per work run. When synchronise returns true, WorkManager is
 * asked to retry later; otherwise the run counts as done.
 */
package io.github.quatetix.contacts

import android.app.Application
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** The periodic background sync that SyncScheduler enqueues. */
class ContactsSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result =
        if (SyncEngine.get(applicationContext as Application).synchronise(SyncReason.Background)) {
            Result.retry()
        } else {
            Result.success()
        }
}
