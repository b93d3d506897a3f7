package com.ralrevo.plus.ui.screens

// Content type used when a list item has none of its own
object DefaultContentType : Function1<Any?, Any?> {
  /**
   * Every item gets the same null type, so all items count as one kind.
   */
  override fun invoke(item: Any?): Any? = null
}
