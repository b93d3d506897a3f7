/*
 * Turns a contact's content-type function into a position lookup by indexing items and applying
 * contentType.
 */
package com.ralrevo.plus.ui.screens

import com.ralrevo.plus.data.model.Contact

private class ItemContentTypeByPosition(
    private val contentType: (Contact) -> Any?,
    private val items: List<Contact>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
