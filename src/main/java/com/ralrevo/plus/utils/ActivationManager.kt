/*
 * Activates the app against a remote verify endpoint. From the state held in ActivationStorage, it
 * also answers whether the app is usable and why it is locked. activate runs on the IO dispatcher
 * and posts a JSON body with a device fingerprint and the code. On a status of 1 it saves the
 * returned type and expiry and then records a launch time. isActivated, getLockReason and
 * consumeRenewalPromptDays read that stored state. Until activate has saved it, usability depends
 * only on the trial period.
 */
package com.ralrevo.plus.utils

import android.content.Context
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 激活管理器
 * 负责与服务器通信，验证激活码
 */
object ActivationManager {
    private const val TAG = "ActivationManager"
    private const val BASE_URL = "https://activation.example/jihuo/"

    /**
     * One client is shared by every activate call. With 30-second connect, read and write limits,
     * a stalled request can hold the IO thread for roughly the sum of these timeouts.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * 锁定原因常量
     */
    const val LOCK_NONE = 0           // 未锁定
    /**
     * These are the codes returned by getLockReason. Zero means usable, and each other value names
     * the first check that failed.
     */
    const val LOCK_TRIAL_EXPIRED = 1  // 试用期已过，无激活码
    const val LOCK_YEAR_EXPIRED = 2   // 年卡已过期
    const val LOCK_CLOCK_TAMPER = 3   // 时钟被篡改
    const val LOCK_DEVICE_MISMATCH = 4 // 设备不匹配

    /**
     * 激活应用
     * @param context 应用上下文
     * @param activationCode 激活码
     * @return 激活结果 Result<String>（成功返回消息，失败返回异常）
     */
    suspend fun activate(context: Context, activationCode: String): Result<String> = withContext(Dispatchers.IO) {
        // 生成设备指纹
        val deviceId = try {
            // The id is computed before the main try so that every failure message can include it.
            // If generation throws, the literal "unknown" is sent and, on success, saved as the
            // device id.
            DeviceFingerprint.generate(context)
        } catch (e: Exception) {
            Log.e(TAG, "生成设备指纹失败: ${e.message}")
            "unknown"
        }

        try {
            val deviceModel = DeviceFingerprint.getDeviceModel()
            val deviceBrand = DeviceFingerprint.getDeviceBrand()
            val androidVersion = DeviceFingerprint.getAndroidVersion()

            Log.d(TAG, "激活请求: deviceId=$deviceId")

            // 构建JSON请求
            val requestJson = JSONObject().apply {
                put("device_id", deviceId)
                put("device_model", deviceModel)
                put("device_brand", deviceBrand)
                put("android_version", androidVersion)
                put("activation_code", activationCode)
            }

            val mediaType = "application/json".toMediaType()
            val requestBody = requestJson.toString().toRequestBody(mediaType)

            // The base comes from the activation.base.url system property when it is set,
            // otherwise from BASE_URL. verify.php is appended directly, so an override must end
            // with a slash.
            val request = Request.Builder()
                .url("${System.getProperty("activation.base.url", BASE_URL)}verify.php")
                .post(requestBody)
                .build()

            val response = client.newCall(request).execute()
            val responseBody = response.body?.string()

            Log.d(TAG, "响应状态: ${response.code}")
            Log.d(TAG, "响应内容: $responseBody")

            if (!response.isSuccessful) {
                return@withContext Result.failure(Exception("网络请求失败: ${response.code}"))
            }

            if (responseBody.isNullOrEmpty()) {
                return@withContext Result.failure(Exception("服务器返回空响应"))
            }

            // 解析JSON响应
            val json = JSONObject(responseBody)
            // A missing status reads as 0 and therefore counts as a failed activation.
            val status = json.optInt("status", 0)
            val message = json.optString("message", "未知错误")

            if (status == 1) {
                val data = json.optJSONObject("data")
                // Type falls back to 1 when data is absent or has no type. isActivated treats only
                // type 3 as able to expire.
                val serverType = data?.optInt("type", 1) ?: 1
                // expire_time is kept only when it is present, non-null and non-blank; otherwise
                // null is saved.
                val expireTime = if (data != null && !data.isNull("expire_time")) {
                    data.optString("expire_time").takeIf { it.isNotBlank() }
                } else {
                    null
                }
                // 服务器返回的 expire_timestamp 单位是秒，需转换为毫秒存储
                val expireTimestampSeconds = if (data != null && !data.isNull("expire_timestamp")) {
                    data.optLong("expire_timestamp", 0L)
                } else {
                    0L
                }
                // For example, 1700000000 seconds becomes 1700000000000 ms. Zero or negative stays
                // 0, which getYearExpireDateText turns into an empty string.
                val expireAtMillis = if (expireTimestampSeconds > 0) expireTimestampSeconds * 1000L else 0L

                ActivationStorage.saveActivation(deviceId, activationCode, serverType, expireTime, expireAtMillis)
                ActivationStorage.recordLaunchTime()
                val successMessage = json.optString("message", "激活成功").ifBlank { "激活成功" }
                Log.d(TAG, "激活成功: type=$serverType, expireTime=$expireTime, expireAtMillis=$expireAtMillis")
                return@withContext Result.success(successMessage)
            } else {
                // 激活失败
                Log.e(TAG, "激活失败: $message")
                // Returns the server message with the device id appended on a second line.
                return@withContext Result.failure(Exception("$message\n设备ID: $deviceId"))
            }

        } catch (e: Exception) {
            // Network errors and JSON errors from a non-JSON body both end here and are returned
            // as a failure rather than thrown.
            Log.e(TAG, "激活异常: ${e.javaClass.name} - ${e.message}", e)
            e.printStackTrace()
            return@withContext Result.failure(Exception("激活失败: ${e.message}\n设备ID: $deviceId"))
        }
    }

    /**
     * 检查是否已激活（未过期）
     */
    fun isActivated(): Boolean {
        // With no stored activation, the app is usable only while the trial lasts.
        if (!ActivationStorage.isActivated()) {
            // 未激活，检查是否在试用期内
            return ActivationStorage.isInTrialPeriod()
        }
        // 检查设备是否匹配
        if (ActivationStorage.isDeviceMismatch()) {
            return false
        }
        // 检查时钟是否被篡改
        if (ActivationStorage.isClockTampered()) {
            return false
        }
        // 已激活，检查是否过期（仅年卡有过期时间）
        val type = ActivationStorage.getActivationType()
        // Type 3 is the year card, as in isYearCard. Every other activated type stays usable
        // regardless of date.
        if (type == 3) {
            return !ActivationStorage.isYearCardExpired()
        }
        return true
    }

    /**
     * 检查应用是否处于只读模式
     */
    val isReadOnlyMode: Boolean
        get() = !isActivated()

    /**
     * 获取当前锁定原因
     * @return LOCK_NONE/LOCK_TRIAL_EXPIRED/LOCK_YEAR_EXPIRED/LOCK_CLOCK_TAMPER/LOCK_DEVICE_MISMATCH
     */
    fun getLockReason(): Int {
        // Runs the same checks as isActivated. When a stored activation exists, device mismatch
        // outranks clock tampering, and the only remaining locked case is an expired year card.
        if (isActivated()) return LOCK_NONE
        if (!ActivationStorage.isActivated()) {
            return LOCK_TRIAL_EXPIRED
        }
        // 已激活但被锁定
        if (ActivationStorage.isDeviceMismatch()) return LOCK_DEVICE_MISMATCH
        if (ActivationStorage.isClockTampered()) return LOCK_CLOCK_TAMPER
        return LOCK_YEAR_EXPIRED
    }

    /**
     * 检查是否是年卡激活
     */
    fun isYearCard(): Boolean {
        return ActivationStorage.isActivated() && ActivationStorage.getActivationType() == 3
    }

    /**
     * 获取年卡可用到期毫秒数
     */
    fun getYearExpireAtMillis(): Long {
        return ActivationStorage.getExpireAtMillis()
    }

    /**
     * 获取年卡剩余天数
     */
    fun getRemainingYearDays(): Long {
        return ActivationStorage.getRemainingYearDays()
    }

    /**
     * 获取年卡到期日期文本
     */
    fun getYearExpireDateText(): String {
        val expireAt = getYearExpireAtMillis()
        if (expireAt <= 0L) return ""
        val formatter = SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA)
        return formatter.format(Date(expireAt))
    }

    /**
     * 获取即将到期提醒天数（30/7/1）
     * 未到达对应阈值时返回 null；已展示过同一天数则不重复返回。
     */
    fun consumeRenewalPromptDays(): Int? {
        // Fires only when exactly 30, 7 or 1 days remain; every other day count returns null.
        if (!isActivated() || !isYearCard()) return null
        val remaining = getRemainingYearDays()
        val candidate = when {
            remaining == 30L -> 30
            remaining == 7L -> 7
            remaining == 1L -> 1
            else -> null
        } ?: return null
        // Stores the last threshold it returned. For example, with 7 days left and 30 stored, it
        // returns 7 and stores 7, and later calls that day return null.
        if (ActivationStorage.getRenewPromptShownDays() == candidate) return null
        ActivationStorage.setRenewPromptShownDays(candidate)
        return candidate
    }

    /**
     * 获取剩余天数
     */
    fun getRemainingTrialDays(): Long {
        return ActivationStorage.getRemainingTrialDays()
    }

    /**
     * 检查是否已过试用期
     */
    fun isTrialExpired(): Boolean {
        // An app that is activated but locked is not reported as trial-expired.
        return !ActivationStorage.isActivated() && !ActivationStorage.isInTrialPeriod()
    }

    /**
     * 获取激活类型
     */
    fun getActivationType(): Int {
        return ActivationStorage.getActivationType()
    }

    /**
     * 清除激活信息（用于重置）
     */
    fun clearActivation() {
        ActivationStorage.clear()
    }
}
