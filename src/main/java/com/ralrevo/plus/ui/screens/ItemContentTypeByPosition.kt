package com.ralrevo.plus.ui.screens

/**
 * Content-type lambda produced by inlining `LazyListScope.items`, wrapping
 * the caller's own [contentType] over [items] — maps each item position to
 * the caller's type for that item so the list can reuse composable slots
 * of the same type across items.
 */
class ItemContentTypeByPosition(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * index is a position in items. Items with equal types may reuse each other's slots, and a
     * position outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
