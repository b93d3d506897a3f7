package com.ralrevo.plus.ui.screens

/** Content type for the call-log row at [index]. */
internal class CallLogContentTypeAt(
    private val contentType: (CallLogEntry) -> Any?,
    private val items: List<CallLogEntry>,
) : (Int) -> Any? {
    /**
     * Throws if index falls outside items, like CallLogKeyAt.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
