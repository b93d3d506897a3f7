package com.ralrevo.plus

import org.junit.Assume.assumeTrue

object TestHost {
    /** ObjectBox ships no native library for Arm Linux: tests that need the store are skipped there. */
    val storeLoads: Boolean by lazy {
        runCatching { io.objectbox.internal.NativeLibraryLoader.ensureLoaded() }.isSuccess
    }

    fun assumeStoreLoads() = assumeTrue("ObjectBox has no native library for this machine", storeLoads)
}
