package com.ralrevo.plus.ui.screens

// Maps a list index to the content type of the item at that index
class ItemContentTypeAt(
    private val contentType: Function1<@ParameterName(name = "item") Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
  /**
   * The index must be within items, or get throws. A null type is passed through unchanged.
   */
  override fun invoke(index: Int): Any? = contentType(items.get(index))
}
