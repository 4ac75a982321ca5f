// The Android host's part under Robolectric: the application object that puts in place what a
// device provides and Robolectric lacks (WorkManager's startup, the Android Keystore, Android's
// Contacts provider) before MainActivity starts.
package io.github.quatetix.contacts.host

import android.app.Application
import android.provider.ContactsContract
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.Robolectric

class AuroraHostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // androidx keeps the first Application in a static ViewModel factory; a device has one per
        // process, while Robolectric starts a new one for each test in the same class loader.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        AndroidKeyStoreStandIn.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
    }
}
