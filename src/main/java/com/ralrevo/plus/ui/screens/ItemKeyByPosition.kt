package com.ralrevo.plus.ui.screens

/**
 * Key lambda produced by inlining `LazyListScope.items`, wrapping the
 * caller's own [key] over [items] — maps each item position to the
 * caller's stable key for that item so the list can identify/reuse items
 * across recompositions/reordering.
 */
class ItemKeyByPosition(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * index is a position in items. The keys must be unique across the list, and a position outside
     * items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
