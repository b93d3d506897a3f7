/*
 * Places a phone call for a call-log entry: CallLogCallAction turns the entry into a no-argument
 * click handler that delegates to makeCall.
 */
package com.ralrevo.plus.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.ContextCompat

/** Calls the log entry's number when tapped. */
internal class CallLogCallAction(
    private val context: Context,
    private val entry: CallLogEntry,
) : () -> Unit {
    override fun invoke() {
        makeCall(context, entry.number)
    }
}

/** 拨打电话：有 CALL_PHONE 权限时直接呼叫，否则打开拨号盘并填入号码。 */
fun makeCall(context: Context, number: String) {
    // Permission is checked on every call, so a grant or revoke made while the screen is open
    // applies on the next tap.
    val action = if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
        Intent.ACTION_CALL
    } else {
        Intent.ACTION_DIAL
    }
    // FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-Activity context.
    context.startActivity(Intent(action, Uri.fromParts("tel", number, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
