/*
 * Maps a list position to a key by applying key to the contact at items[index].
 */
package com.ralrevo.plus.ui.screens

import com.ralrevo.plus.data.model.Contact

private class ItemKeyByPosition(
    private val key: (Contact) -> Any,
    private val items: List<Contact>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
