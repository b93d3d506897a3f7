package com.ralrevo.plus.ui.screens

// Maps a list index to the key of the item at that index
class ItemKeyAt(
    private val key: Function1<@ParameterName(name = "item") Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
  /**
   * The index must be within items, or get throws. The key function must return non-null.
   */
  override fun invoke(index: Int): Any = key(items.get(index))
}
