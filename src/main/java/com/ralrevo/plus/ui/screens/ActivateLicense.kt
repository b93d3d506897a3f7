/*
 * Activates with the trimmed code and maps the resulting Result onto Compose state on the main
 * thread. Success closes and resets the dialog, bumps licenseEpoch and toasts the message. Failure
 * fills the failure dialog's message and device ID.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.ralrevo.plus.utils.ActivationManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 用输入的激活码激活；失败信息中「设备ID:」一行单独取出显示。 */
internal suspend fun activateLicense(
    context: Context,
    activationCode: MutableState<String>,
    showActivationDialog: MutableState<Boolean>,
    activationDialogIsRenew: MutableState<Boolean>,
    licenseEpoch: MutableState<Int>,
    activationFailedMessage: MutableState<String>,
    activationDeviceId: MutableState<String>,
    showActivationFailedDialog: MutableState<Boolean>
) {
    ActivationManager.activate(context, activationCode.value.trim())
        .onSuccess { message ->
            withContext(Dispatchers.Main) {
                showActivationDialog.value = false
                activationDialogIsRenew.value = false
                activationCode.value = ""
                // Bumping the counter gives licenseEpoch a new value after each successful
                // activation.
                licenseEpoch.value += 1
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }
        .onFailure { e ->
            withContext(Dispatchers.Main) {
                val msg = e.message ?: "激活失败"
                // Example: "Invalid\n设备ID: abc" yields message "Invalid" and device ID "abc". With
                // no such line the ID becomes empty, and a null exception message falls back to
                // the default text.
                val lines = msg.split("\n")
                activationFailedMessage.value = lines.first()
                activationDeviceId.value = lines.find { it.startsWith("设备ID:") }?.substringAfter("设备ID:")?.trim() ?: ""
                showActivationFailedDialog.value = true
            }
        }
}
