package com.ralrevo.plus.ui.screens

/** Key for the call-log row at [index]. */
internal class CallLogKeyAt(
    private val key: (CallLogEntry) -> Any,
    private val items: List<CallLogEntry>,
) : (Int) -> Any {
    /**
     * Throws if index falls outside items; keys must be unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
