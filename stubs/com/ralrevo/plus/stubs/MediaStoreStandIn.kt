// Stand-in for the device's media provider (authority "media", MediaStore.Downloads), which Robolectric lacks:
// rows (_id, _display_name, mime_type, relative_path, date_modified in seconds) in SQLite, each one a file at
// <external storage>/<relative_path>/<_display_name> as on a device. Answers insert, query (the caller's SQL
// selection on those columns), delete of a row Uri (with its file) and opening a row's file.
package com.ralrevo.plus.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric

class MediaStoreStandIn : ContentProvider() {
    private val db by lazy {
        SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT, relative_path TEXT, date_modified INTEGER)")
        }
    }

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        // The device keeps relative paths with a trailing slash.
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).trimEnd('/') + "/")
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000)
        return ContentUris.withAppendedId(uri, db.insert("downloads", null, row))
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        if (isRow(uri)) db.query("downloads", projection, "_id = ?", arrayOf(ContentUris.parseId(uri).toString()), null, null, null)
        else db.query("downloads", projection, selection, selectionArgs, null, null, sortOrder)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        file(uri)?.delete()
        return db.delete("downloads", "_id = ?", arrayOf(ContentUris.parseId(uri).toString()))
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = file(uri) ?: throw java.io.FileNotFoundException(uri.toString())
        file.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    private fun isRow(uri: Uri) = uri.lastPathSegment?.all { it.isDigit() } == true

    private fun file(uri: Uri): File? =
        query(uri, arrayOf(MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME), null, null, null).use { c ->
            if (c.moveToFirst()) File(Environment.getExternalStorageDirectory(), c.getString(0) + c.getString(1)) else null
        }

    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        /** Registers the stand-in under the media authority for the current Robolectric run. */
        fun register(): MediaStoreStandIn = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
    }
}
