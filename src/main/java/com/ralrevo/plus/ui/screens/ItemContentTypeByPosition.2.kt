/*
 * Turns a per-item contentType lambda into a lookup by list position.
 */
package com.ralrevo.plus.ui.screens

class ItemContentTypeByPosition(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
