package com.ralrevo.plus.ui.screens

import android.content.Context

/** Calls the log entry's number when tapped. */
internal class CallLogCallAction(
    private val context: Context,
    private val entry: CallLogEntry,
) : () -> Unit {
    /**
     * Reads entry.number at tap time; the entry is fixed when constructed.
     */
    override fun invoke() {
        makeCall(context, entry.number)
    }
}
