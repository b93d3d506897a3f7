package com.ralrevo.plus.ui.screens

/**
 * Default `contentType` of `LazyListScope.items`: returns null for every
 * item.
 */
object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returning null gives every item the same content type, so any slot can be reused for any
     * item.
     */
    override fun invoke(p1: Any?): Any? = null
}
