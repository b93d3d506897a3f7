/*
 * Builds a device identifier by SHA-256 hashing the Android ID together with the build model,
 * manufacturer and brand. It also exposes the plain build strings for display.
 */
package com.ralrevo.plus.utils

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

object DeviceFingerprint {

    fun generate(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        val model = android.os.Build.MODEL ?: "unknown"
        val manufacturer = android.os.Build.MANUFACTURER ?: "unknown"
        val brand = android.os.Build.BRAND ?: "unknown"
        // Any null part becomes unknown before joining, giving for example abc_M1_Maker_brand. The
        // same inputs always hash to the same value.
        val raw = "${androidId}_${model}_${manufacturer}_${brand}"
        return hash(raw)
    }

    fun getDeviceModel(): String = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}"

    fun getDeviceBrand(): String = android.os.Build.BRAND

    fun getAndroidVersion(): String = android.os.Build.VERSION.RELEASE

    private fun hash(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(input.toByteArray())
        // Each byte becomes two lowercase hex digits, so the 32-byte digest yields a 64-character
        // string.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
