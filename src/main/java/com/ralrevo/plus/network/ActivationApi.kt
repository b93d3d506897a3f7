package com.ralrevo.plus.network

import com.ralrevo.plus.model.ActivationRequest
import com.ralrevo.plus.model.ActivationResponse
import com.ralrevo.plus.model.VerifyRequest
import com.ralrevo.plus.model.VerifyResponse

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 激活码相关 API
 */
interface ActivationApi {
    
    /**
     * 激活
     */
    @POST("verify.php")
    suspend fun activate(@Body request: ActivationRequest): ActivationResponse
    
    /**
     * 验证
     */
    @POST("check.php")
    suspend fun verify(@Body request: VerifyRequest): VerifyResponse
}
