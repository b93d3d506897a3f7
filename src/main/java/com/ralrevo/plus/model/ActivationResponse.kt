/*
 * Activation reply whose getters read the raw data element on each access, falling back to type 1,
 * agentId 0 and a null expireTime when data or the key is missing, or, for expireTime, when the
 * key holds JSON null.
 */
package com.ralrevo.plus.model

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class ActivationResponse(
    @SerializedName("status") val status: Int = 0,
    @SerializedName("message") val message: String = "",
    @SerializedName("data") val data: JsonElement? = null
) {
    val type: Int get() = data?.asJsonObject?.get("type")?.asInt ?: 1
    val expireTime: String? get() = data?.asJsonObject?.get("expire_time")?.let { if (it.isJsonNull) null else it.asString }
    val agentId: Int get() = data?.asJsonObject?.get("agent_id")?.asInt ?: 0
}
