/*
 * Returns the key computed from the item at the given index.
 */
package com.ralrevo.plus.ui.screens

class ItemKeyByPosition(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
