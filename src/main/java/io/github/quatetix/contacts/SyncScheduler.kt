/*
 * Keeps one named periodic job in step with the account list, so the job exists only while at
 * least one account is both enabled and automatic.
 */
package io.github.quatetix.contacts

import android.app.Application
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object SyncScheduler {
    private const val name = "aurora.contacts.carddav.periodic"

    fun reconcile(application: Application, accounts: List<SyncAccount>) {
        val workManager = WorkManager.getInstance(application)
        // An empty list, or a list with no account that has both flags set, cancels the job
        // instead of queuing it.
        if (!accounts.any { it.enabled && it.automatic }) {
            workManager.cancelUniqueWork(name)
            return
        }
        // UPDATE keeps an already queued job and its timing but applies this request, so repeated
        // calls don't restart the 15-minute period; runs need a connected network, and retries
        // back off exponentially from 30 seconds.
        workManager.enqueueUniquePeriodicWork(
            name,
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<ContactsSyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    30,
                    TimeUnit.SECONDS
                )
                .build()
        )
    }
}
