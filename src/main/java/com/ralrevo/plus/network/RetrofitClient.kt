/*
 * Builds one Retrofit stack when the object is first accessed and exposes it as activationApi.
 * Requests flow through the logging interceptor inside the OkHttp client, and Gson converts the
 * bodies.
 */
package com.ralrevo.plus.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit 网络客户端单例
 */
object RetrofitClient {
    private const val BASE_URL = "https://activation.example/jihuo/"
    
    /**
     * BODY level logs full request and response bodies.
     */
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BODY
    }
    
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(loggingInterceptor)
        .build()
    
    /**
     * serializeNulls writes null fields as JSON null instead of leaving them out, and setLenient
     * relaxes parsing of responses.
     */
    private val gson: Gson = GsonBuilder()
        .serializeNulls()  // 序列化 null 值
        .setLenient()
        .create()
    
    /**
     * The JVM system property "activation.base.url" overrides BASE_URL when it is set. Retrofit
     * requires a base URL ending in "/", because relative paths such as "verify.php" are resolved
     * against it.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty("activation.base.url", BASE_URL))
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
    
    val activationApi: ActivationApi = retrofit.create(ActivationApi::class.java)
}
