package com.ralrevo.plus.ui.screens

/** Default content type for call-log rows: none. */
internal object CallLogNoContentType : (CallLogEntry) -> Any? {
    /**
     * Returning null puts every row into one shared content type.
     */
    override fun invoke(item: CallLogEntry): Any? = null
}
