package com.ralrevo.plus.ui.screens

// Default per-item lambda for lazy list items: yields null for every item.
object DefaultItemKey : (Any?) -> Any? {
    /**
     * Return type Nothing? narrows the inherited Any? result, so only null can be returned.
     */
    override fun invoke(it: Any?): Nothing? = null
}
