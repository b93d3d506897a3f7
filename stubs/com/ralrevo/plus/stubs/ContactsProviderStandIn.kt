// Stand-in for the device's contacts provider (authority com.android.contacts, ContactsContract), which
// Robolectric lacks: keeps raw contacts and their data rows in memory, as runs insert them through the
// ContentResolver (insert or applyBatch), and answers the app's reads: contacts (display name from the
// StructuredName row), data, data/phones and data/phones/filter/<number> (digits compared), with any
// projection, a selection of the form "column = ?" (or none) and a sort order "column ASC|DESC"; deletes
// data rows by such a selection.
package com.ralrevo.plus.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import org.robolectric.Robolectric

class ContactsProviderStandIn : ContentProvider() {
    private val rawContacts = mutableListOf<ContentValues>()
    private val data = mutableListOf<ContentValues>()
    private var lastDataId = 0L

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues().apply { values?.let(::putAll) }
        return when (uri.pathSegments.firstOrNull()) {
            "raw_contacts" -> {
                val id = rawContacts.size + 1L
                row.put(ContactsContract.RawContacts._ID, id)
                row.put(ContactsContract.RawContacts.CONTACT_ID, id)
                rawContacts.add(row)
                ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id)
            }
            "data" -> {
                val id = ++lastDataId
                row.put(ContactsContract.Data._ID, id)
                row.put(ContactsContract.Data.CONTACT_ID, row.getAsLong(ContactsContract.Data.RAW_CONTACT_ID))
                data.add(row)
                ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id)
            }
            else -> throw IllegalArgumentException("insert not answered by the stand-in: $uri")
        }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val segments = uri.pathSegments
        var rows: List<ContentValues> = when {
            segments == listOf("contacts") -> rawContacts.map { raw ->
                ContentValues().apply {
                    put(ContactsContract.Contacts._ID, raw.getAsLong(ContactsContract.RawContacts.CONTACT_ID))
                    put(ContactsContract.Contacts.DISPLAY_NAME, displayName(raw.getAsLong(ContactsContract.RawContacts.CONTACT_ID)))
                }
            }
            segments == listOf("data") -> data.map(::withDisplayName)
            segments == listOf("data", "phones") -> phones()
            segments.take(3) == listOf("data", "phones", "filter") -> {
                val wanted = digits(segments.getOrElse(3) { "" })
                phones().filter { digits(it.getAsString(Phone.NUMBER)) == wanted }
            }
            else -> throw IllegalArgumentException("query not answered by the stand-in: $uri")
        }
        rows = select(rows, selection, selectionArgs)
        sortOrder?.trim()?.split(Regex("\\s+"))?.let { parts ->
            rows = rows.sortedBy { it.getAsString(parts[0]) }
            if (parts.getOrNull(1).equals("DESC", ignoreCase = true)) rows = rows.reversed()
        }
        val columns = projection ?: rows.flatMap { it.keySet() }.distinct().toTypedArray()
        return MatrixCursor(columns).apply { rows.forEach { row -> addRow(columns.map { row.get(it) }) } }
    }

    /** The rows that a selection of the form "column = ?" (or none) keeps. */
    private fun select(rows: List<ContentValues>, selection: String?, selectionArgs: Array<String>?): List<ContentValues> {
        val match = selection?.let { Regex("""\s*(\w+)\s*=\s*\?\s*""").matchEntire(it) }
        require(selection == null || match != null) { "selection not answered by the stand-in: $selection" }
        return if (match == null) rows else rows.filter { it.getAsString(match.groupValues[1]) == selectionArgs?.firstOrNull() }
    }

    private fun phones() = data.filter { it.getAsString(ContactsContract.Data.MIMETYPE) == Phone.CONTENT_ITEM_TYPE }.map(::withDisplayName)

    private fun withDisplayName(row: ContentValues) =
        ContentValues(row).apply { put(ContactsContract.Data.DISPLAY_NAME, displayName(row.getAsLong(ContactsContract.Data.CONTACT_ID))) }

    private fun displayName(contactId: Long?) = data.firstOrNull {
        it.getAsLong(ContactsContract.Data.CONTACT_ID) == contactId &&
            it.getAsString(ContactsContract.Data.MIMETYPE) == StructuredName.CONTENT_ITEM_TYPE
    }?.getAsString(StructuredName.DISPLAY_NAME)

    private fun digits(text: String?) = text.orEmpty().filter { it.isDigit() }

    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        require(uri.pathSegments == listOf("data") && selection != null) { "delete not answered by the stand-in: $uri $selection" }
        val gone = select(data, selection, selectionArgs)
        data.removeAll(gone)
        return gone.size
    }
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        /** Registers the stand-in under the contacts authority for the current Robolectric run. */
        fun register(): ContactsProviderStandIn =
            Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
    }
}
