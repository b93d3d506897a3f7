/*
 * Turns a per-contact content-type function into an index-based lookup over a fixed contact list.
 */
package com.ralrevo.plus.ui.screens

import com.ralrevo.plus.data.model.Contact

private class BatchMoveItemContentType(
    private val contentType: (Contact) -> Any?,
    private val items: List<Contact>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
