// Stand-in for the device's call-log provider (authority call_log, CallLog.Calls), which Robolectric lacks:
// keeps the calls that runs insert through the ContentResolver in memory and answers the app's queries on
// content://call_log/calls: any projection, a selection of the form "column IN (?,…)" or "column = ?" (or none),
// and a sort order "column ASC|DESC".
package com.ralrevo.plus.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CallLog
import org.robolectric.Robolectric

class CallLogProviderStandIn : ContentProvider() {
    private val rows = mutableListOf<ContentValues>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values).apply { put(CallLog.Calls._ID, rows.size + 1L) }
        rows.add(row)
        return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, rows.size.toLong())
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val columns = projection ?: rows.flatMap { it.keySet() }.distinct().toTypedArray()
        val match = selection?.let { Regex("""\s*(\w+)\s*(?:IN\s*\(.*\)|=\s*\?)\s*""", RegexOption.IGNORE_CASE).matchEntire(it) }
        require(selection == null || match != null) { "selection not answered by the stand-in: $selection" }
        var result = rows.filter { row -> match == null || row.getAsString(match.groupValues[1]) in selectionArgs.orEmpty() }
        sortOrder?.trim()?.split(Regex("\\s+"))?.let { parts ->
            result = result.sortedBy { it.getAsLong(parts[0]) }
            if (parts.getOrNull(1).equals("DESC", ignoreCase = true)) result = result.reversed()
        }
        return MatrixCursor(columns).apply { result.forEach { row -> addRow(columns.map { row.get(it) }) } }
    }

    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        /** Registers the stand-in under the call-log authority for the current Robolectric run. */
        fun register(): CallLogProviderStandIn = Robolectric.setupContentProvider(CallLogProviderStandIn::class.java, CallLog.AUTHORITY)
    }
}
