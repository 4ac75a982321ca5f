// The Android host's part under Robolectric: the application object that puts in place what a
// device provides and Robolectric lacks (WorkManager's startup, the Android Keystore, Android's
// Contacts provider) before MainActivity starts.
package io.github.quatetix.contacts.host

import android.app.Application
import android.provider.ContactsContract
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.Robolectric

class AuroraHostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AndroidKeyStoreStandIn.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
    }
}
