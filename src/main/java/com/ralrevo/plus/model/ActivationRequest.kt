/*
 * JSON body for an activation call: the device's identity and Android version plus the activation
 * code, written by Gson under the snake_case keys shown.
 */
package com.ralrevo.plus.model

import com.google.gson.annotations.SerializedName

data class ActivationRequest(
    @SerializedName("device_id") val device_id: String,
    @SerializedName("device_model") val device_model: String,
    @SerializedName("device_brand") val device_brand: String,
    @SerializedName("android_version") val android_version: String,
    @SerializedName("activation_code") val activation_code: String
)
