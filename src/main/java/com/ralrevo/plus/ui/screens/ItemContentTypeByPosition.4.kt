/*
 * Returns the content type computed from the item at the given index.
 */
package com.ralrevo.plus.ui.screens

class ItemContentTypeByPosition(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
