/*
 * Reply to a verify call: status, message and an optional expire_days, with defaults of 0, empty
 * text and null.
 */
package com.ralrevo.plus.model

import com.google.gson.annotations.SerializedName

data class VerifyResponse(
    @SerializedName("status") val status: Int = 0,
    @SerializedName("message") val message: String = "",
    @SerializedName("expire_days") val expire_days: Int? = null
)
