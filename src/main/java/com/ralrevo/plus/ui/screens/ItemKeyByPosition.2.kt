/*
 * Turns a per-item key lambda into a lookup by position.
 */
package com.ralrevo.plus.ui.screens

class ItemKeyByPosition(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
