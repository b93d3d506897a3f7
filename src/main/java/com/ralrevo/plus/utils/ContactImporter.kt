/*
 * Builds Contact objects from the device address book with two queries. Phone rows are first
 * grouped by contact id, and then each contact row is joined to its numbers by that id. Every
 * contact is collected into memory before the first emit, so collectors receive contacts in
 * display-name order only after both cursors are closed. flowOn runs the queries on the IO
 * dispatcher.
 */
package com.ralrevo.plus.utils

import android.content.Context
import android.provider.ContactsContract
import com.ralrevo.plus.data.model.Contact
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * 读取系统通讯录联系人，逐个发出（systemContactId 为系统联系人ID，多个号码用 "; " 拼接）
 */
object ContactImporter {
    fun importAllContactsFlow(context: Context): Flow<Contact> = flow {
        val phones = mutableMapOf<String, MutableList<String>>()
        // A null cursor skips that step; if the contacts query returns null, the flow completes
        // without emitting.
        context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER),
            null, null, null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val number = cursor.getString(1)?.trim()
                // Blank numbers are skipped, so a contact whose numbers are all blank ends up with
                // a null phone.
                if (!number.isNullOrEmpty()) phones.getOrPut(cursor.getString(0)) { mutableListOf() }.add(number)
            }
        }
        val contacts = mutableListOf<Contact>()
        context.contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME),
            null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getString(0)
                contacts.add(
                    Contact(
                        name = cursor.getString(1).orEmpty(),
                        phone = phones[id]?.distinct()?.joinToString("; "),
                        systemContactId = id
                    )
                )
            }
        }
        contacts.forEach { emit(it) }
    }.flowOn(Dispatchers.IO)
}
