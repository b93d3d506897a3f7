package com.ralrevo.plus

import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.lifecycle.ViewModelProvider
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.stubs.AndroidKeyStoreStandIn

/**
 * The host's side of the app's start under Robolectric: what a device gives before
 * ContactApplication.onCreate runs (its keystore, the manifest's providers), then the real start.
 */
class TestContactApplication : ContactApplication() {
    override fun onCreate() {
        AndroidKeyStoreStandIn.install()
        // Each test gets new app folders: a store opened by an earlier test is closed first.
        ObjectBoxDatabase.close()
        // WorkManager and androidx.startup are process-wide singletons: the ones an earlier test started are dropped.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // So is the AndroidViewModel factory, which keeps the Application it was first made with.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // A device creates the manifest's providers before onCreate (androidx.startup's starts WorkManager);
        // Robolectric 4.18 leaves that out (its installContentProviders is off).
        packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers!!.forEach {
            (Class.forName(it.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(this, it)
        }
        super.onCreate()
    }
}
