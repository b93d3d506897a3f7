package com.ralrevo.plus

import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.stubs.AndroidKeyStoreStandIn

/**
 * The host's side of the app's start under Robolectric: what a device gives before
 * ContactApplication.onCreate runs (its keystore, WorkManager's start-up provider), then the real start.
 */
class TestContactApplication : ContactApplication() {
    override fun onCreate() {
        AndroidKeyStoreStandIn.install()
        // Each test gets new app folders: a store opened by an earlier test is closed first.
        ObjectBoxDatabase.close()
        // WorkManager is a process-wide singleton: the one an earlier test started is dropped.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(this, Configuration.Builder().build())
        // So is the AndroidViewModel factory, which keeps the Application it was first made with.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        super.onCreate()
    }
}
