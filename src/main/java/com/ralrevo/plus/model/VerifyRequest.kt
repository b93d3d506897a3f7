/*
 * JSON body for a verify call, pairing the device ID with its activation code.
 */
package com.ralrevo.plus.model

import com.google.gson.annotations.SerializedName

data class VerifyRequest(
    @SerializedName("device_id") val device_id: String,
    @SerializedName("activation_code") val activation_code: String
)
