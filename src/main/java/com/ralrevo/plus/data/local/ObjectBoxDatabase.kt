/*
 * Builds one ObjectBox BoxStore lazily from the application context. Double-checked locking on the
 * volatile field means concurrent first callers build it only once.
 */
package com.ralrevo.plus.data.local

import android.content.Context
import com.ralrevo.plus.data.model.MyObjectBox
import io.objectbox.BoxStore

object ObjectBoxDatabase {
    @Volatile
    private var boxStore: BoxStore? = null

    fun getInstance(context: Context): BoxStore {
        return boxStore ?: synchronized(this) {
            boxStore ?: MyObjectBox.builder()
                .androidContext(context.applicationContext)
                .build()
                .also { boxStore = it }
        }
    }

    /**
     * After close, the next getInstance call builds a new store.
     */
    fun close() {
        boxStore?.close()
        boxStore = null
    }
}
