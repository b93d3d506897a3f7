/*
 * Keeps activation, free-trial and clock-check state in an encrypted SharedPreferences file and in
 * an ActivationRepository. Reads ask the repository first and fall back to prefs when it throws or
 * returns an empty, zero or null value. init must run before any other call, because appContext,
 * prefs and repository are lateinit. Writes go to prefs at once and to the repository on a
 * GlobalScope IO coroutine, while most reads block the calling thread with runBlocking. Expiry,
 * remaining year-card days, trial days and clock-rollback checks are all derived from millisecond
 * timestamps read back through these getters.
 */
package com.ralrevo.plus.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.ralrevo.plus.data.repository.ActivationRepository
import kotlinx.coroutines.launch

/**
 * 激活码存储工具类
 * 同时支持 SharedPreferences 和数据库
 * SharedPreferences 作为快速缓存，数据库作为主存储
 */
object ActivationStorage {
    /**
     * These are the preference key names; syncPrefsToDatabase also checks the literal
     * "first_launch_time", so renaming KEY_FIRST_LAUNCH_TIME means changing both places.
     */
    private const val PREFS_NAME = "activation_prefs"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_ACTIVATION_CODE = "activation_code"
    private const val KEY_IS_ACTIVATED = "is_activated"
    private const val KEY_ACTIVATION_TYPE = "activation_type"
    private const val KEY_EXPIRE_TIME = "expire_time"
    private const val KEY_ACTIVATE_TIME = "activate_time"

    // 年卡相关
    const val TYPE_LIFETIME = 1
    /**
     * Only TYPE_YEAR is compared in this file; getRemainingYearDays and isYearCardExpired treat
     * every other type as having no expiry.
     */
    const val TYPE_YEAR = 3
    private const val KEY_FIRST_LAUNCH_TIME = "first_launch_time"
    /** 时钟篡改宽限期（毫秒），时钟回调超过此值视为篡改 */
    private const val CLOCK_TAMPER_GRACE_MS = 24 * 60 * 60 * 1000L

    /**
     * 绝对过期时刻（UTC 毫秒时间戳）
     * 优先使用，比解析 expire_time 字符串更可靠
     */
    private const val KEY_EXPIRE_AT_MILLIS = "expire_at_millis"
    /** 已展示的续费提示天数（避免同一档提示重复弹出） */
    private const val KEY_RENEW_PROMPT_SHOWN = "renew_prompt_shown"
    /** 最后一次启动时间，用于检测时钟回调 */
    private const val KEY_LAST_SEEN_TIME = "last_seen_time"

    /** 延迟初始化的 Application Context，用于设备指纹查询 */
    private lateinit var appContext: Context

    /**
     * Any accessor called before init fails on these uninitialized lateinit properties.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var repository: ActivationRepository

    /**
     * appContext is set first because the repository is built from it, and prefs must exist before
     * syncPrefsToDatabase starts, since its coroutine reads prefs.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        // 使用 EncryptedSharedPreferences 加密存储，防止激活码被读取
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // Key names use AES256_SIV, which is deterministic, so the same key name always maps to
        // the same stored entry; values use AES256_GCM.
        prefs = EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
        repository = ActivationRepository(appContext)
        
        // 同步SharedPreferences中的数据到数据库
        syncPrefsToDatabase()
    }
    
    /**
     * 将SharedPreferences中的数据同步到数据库
     */
    private fun syncPrefsToDatabase() {
        // The copy is not awaited, so init returns before it finishes; getters that see an empty
        // or zero repository value in the meantime fall back to prefs.
        kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            // 检查是否有需要同步的数据
            val hasData = prefs.contains(KEY_IS_ACTIVATED) || 
                         prefs.contains("first_launch_time")
            // A fresh install with neither the activation flag nor a first-launch time skips the
            // copy entirely.
            if (hasData) {
                // Missing entries reach the repository as defaults: empty strings, false, 0 and
                // 0L, with expireTime left as null.
                val deviceId = prefs.getString(KEY_DEVICE_ID, "") ?: ""
                val activationCode = prefs.getString(KEY_ACTIVATION_CODE, "") ?: ""
                val isActivated = prefs.getBoolean(KEY_IS_ACTIVATED, false)
                val activationType = prefs.getInt(KEY_ACTIVATION_TYPE, 0)
                val expireTime = prefs.getString(KEY_EXPIRE_TIME, null)
                val activateTime = prefs.getLong(KEY_ACTIVATE_TIME, 0L)
                val firstLaunchTime = prefs.getLong(KEY_FIRST_LAUNCH_TIME, 0L)
                val expireAtMillis = prefs.getLong(KEY_EXPIRE_AT_MILLIS, 0L)
                val lastSeenTime = prefs.getLong(KEY_LAST_SEEN_TIME, 0L)
                
                // 同步到数据库
                repository.syncFromPrefs(
                    deviceId, activationCode, isActivated, activationType,
                    expireTime, activateTime, firstLaunchTime, expireAtMillis, lastSeenTime
                )
            }
        }
    }

    /**
     * 保存激活信息（同时保存到 SharedPreferences 和数据库）
     * @param expireTime 过期时间字符串（可选）
     * @param expireAtMillis 绝对过期时刻 UTC 毫秒时间戳
     */
    fun saveActivation(
        deviceId: String,
        activationCode: String,
        type: Int,
        expireTime: String?,
        expireAtMillis: Long = 0L
    ) {
        // SharedPreferences 快速缓存
        prefs.edit().apply {
            // All fields go through one editor; apply() updates the in-memory prefs at once and
            // writes to disk in the background. The activation flag is always forced to true here.
            putString(KEY_DEVICE_ID, deviceId)
            putString(KEY_ACTIVATION_CODE, activationCode)
            putBoolean(KEY_IS_ACTIVATED, true)
            putInt(KEY_ACTIVATION_TYPE, type)
            putString(KEY_EXPIRE_TIME, expireTime)
            putLong(KEY_EXPIRE_AT_MILLIS, expireAtMillis)
            // The activation time is stamped here from the device clock and is not taken from the
            // caller.
            putLong(KEY_ACTIVATE_TIME, System.currentTimeMillis())
            // 清除已展示的天数标记，按新卡状态重新评估
            remove(KEY_RENEW_PROMPT_SHOWN)
            apply()
        }

        // 异步保存到数据库
        kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            // The repository write is not awaited, so a getter called right afterwards may still
            // read the older repository values.
            repository.saveActivation(deviceId, activationCode, type, expireTime, expireAtMillis)
        }
    }

    /**
     * 检查是否已激活
     */
    fun isActivated(): Boolean {
        // A false from the repository is returned as is; prefs is consulted only when the
        // repository call throws.
        return try {
            kotlinx.coroutines.runBlocking(kotlinx.coroutines.Dispatchers.IO) {
                repository.isActivated()
            }
        } catch (e: Exception) {
            // 数据库出错时降级到SharedPreferences
            prefs.getBoolean(KEY_IS_ACTIVATED, false)
        }
    }

    /**
     * 检测设备指纹是否变化
     * @return true 表示激活码绑定的设备指纹与当前不一致
     */
    fun isDeviceMismatch(): Boolean {
        val boundDeviceId = getDeviceId()
        // An empty bound id, meaning never activated or cleared, never counts as a mismatch.
        if (boundDeviceId.isEmpty()) return false
        return try {
            val currentFp = DeviceFingerprint.generate(appContext)
            // The check is an exact string comparison, and any exception while generating the
            // fingerprint counts as a match.
            boundDeviceId != currentFp
        } catch (e: Exception) {
            // 指纹生成失败时不拦截（容错）
            false
        }
    }

    /**
     * 获取保存的设备ID
     */
    fun getDeviceId(): String {
        return try {
            kotlinx.coroutines.runBlocking(kotlinx.coroutines.Dispatchers.IO) {
                // An empty repository result falls back to prefs, and so does an exception.
                repository.getDeviceId()
            }.ifEmpty { prefs.getString(KEY_DEVICE_ID, "") ?: "" }
        } catch (e: Exception) {
            prefs.getString(KEY_DEVICE_ID, "") ?: ""
        }
    }

    /**
     * 获取保存的激活码
     */
    fun getActivationCode(): String {
        return try {
            kotlinx.coroutines.runBlocking(kotlinx.coroutines.Dispatchers.IO) {
                repository.getActivationCode()
            }.ifEmpty { prefs.getString(KEY_ACTIVATION_CODE, "") ?: "" }
        } catch (e: Exception) {
            prefs.getString(KEY_ACTIVATION_CODE, "") ?: ""
        }
    }

    /**
     * 获取激活类型 (1=永久, 3=年卡)
     */
    fun getActivationType(): Int {
        return try {
            kotlinx.coroutines.runBlocking(kotlinx.coroutines.Dispatchers.IO) {
                repository.getActivationType()
            }.takeIf { it != 0 }
                ?: prefs.getInt(KEY_ACTIVATION_TYPE, 0)
        } catch (e: Exception) {
            prefs.getInt(KEY_ACTIVATION_TYPE, 0)
        }
    }

    /**
     * 获取过期时间（字符串格式，用于界面展示）
     */
    fun getExpireTime(): String? {
        return try {
            kotlinx.coroutines.runBlocking(kotlinx.coroutines.Dispatchers.IO) {
                repository.getExpireTime()
            } ?: prefs.getString(KEY_EXPIRE_TIME, null)
        } catch (e: Exception) {
            prefs.getString(KEY_EXPIRE_TIME, null)
        }
    }

    /**
     * 获取绝对过期时刻的 UTC 毫秒时间戳
     * 优先使用 expire_at_millis；无则解析 expire_time 字符串
     */
    fun getExpireAtMillis(): Long {
        val stored = try {
            kotlinx.coroutines.runBlocking(kotlinx.coroutines.Dispatchers.IO) {
                repository.getExpireAtMillis()
            }
        } catch (e: Exception) {
            0L
        }.takeIf { it != 0L } ?: prefs.getLong(KEY_EXPIRE_AT_MILLIS, 0L).takeIf { it != 0L }

        if (stored != null && stored != 0L) return stored

        // 兜底：从 expire_time 字符串解析为绝对时刻
        val timeStr = getExpireTime()
        if (timeStr.isNullOrBlank()) return 0L
        // An unparseable string yields 0, which the callers below treat as "no expiry moment".
        return parseServerTime(timeStr) ?: 0L
    }

    /**
     * 记录最后一次启动时间
     * SharedPreferences 中仅记录更大的时间戳
     */
    fun recordLaunchTime() {
        val now = System.currentTimeMillis()
        val last = prefs.getLong(KEY_LAST_SEEN_TIME, 0L)
        // Prefs only ever moves forward, so it holds the largest time seen; the repository is sent
        // now regardless of this comparison.
        if (now > last) {
            prefs.edit().putLong(KEY_LAST_SEEN_TIME, now).apply()
        }
        // 异步写入数据库（冗余备份）
        kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            // runCatching discards any repository failure, leaving prefs as the only record in
            // that case.
            runCatching { repository.updateLastSeenTime(now) }
        }
    }

    /**
     * 检测系统时钟回调
     * @return true = 可能篡改了系统时间
     */
    fun isClockTampered(): Boolean {
        val lastSeen = try {
            kotlinx.coroutines.runBlocking(kotlinx.coroutines.Dispatchers.IO) {
                repository.getLastSeenTime()
            }
        } catch (e: Exception) {
            0L
        }.takeIf { it != 0L } ?: prefs.getLong(KEY_LAST_SEEN_TIME, 0L)

        if (lastSeen == 0L) return false
        // For example, with lastSeen 100,000,000 the cutoff is 13,600,000. A now of 10,000,000
        // counts as tampered, but 50,000,000 does not, so a rollback of up to one day is
        // tolerated.
        return System.currentTimeMillis() < lastSeen - CLOCK_TAMPER_GRACE_MS
    }

    /** 剩余年卡天数（仅 TYPE_YEAR 且有绝对过期时刻时返回非负数，否则 -1） */
    fun getRemainingYearDays(): Long {
        // The expiry is computed before the type check, so the parse fallback runs even when the
        // card is not a year card.
        val expireAt = getExpireAtMillis()
        if (getActivationType() != TYPE_YEAR || expireAt == 0L) return -1L
        val remaining = expireAt - System.currentTimeMillis()
        // Integer division truncates, so 129,600,000 ms (1.5 days) gives 1; a past expiry gives 0,
        // not a negative number.
        return if (remaining > 0) remaining / (1000L * 60 * 60 * 24) else 0L
    }

    /** 年卡是否已过期（离线本地判断） */
    fun isYearCardExpired(): Boolean {
        if (getActivationType() != TYPE_YEAR) return false
        val expireAt = getExpireAtMillis()
        if (expireAt == 0L) return false
        // The comparison is strict, so the card is still valid at the exact expiry millisecond.
        return System.currentTimeMillis() > expireAt
    }

    /** 获取已展示续费提示的天数（避免同一档提示重复弹出） */
    fun getRenewPromptShownDays(): Int = prefs.getInt(KEY_RENEW_PROMPT_SHOWN, 0)

    /** 记录已展示过续费提示的天数阈值 */
    fun setRenewPromptShownDays(days: Int) {
        // This is stored only in prefs; saveActivation removes it and clear wipes it.
        prefs.edit().putInt(KEY_RENEW_PROMPT_SHOWN, days).apply()
    }

    /**
     * 解析 "yyyy-MM-dd HH:mm:ss" 为绝对时刻（兜底）
     * 按 Asia/Shanghai 时区解析
     */
    private fun parseServerTime(timeStr: String): Long? {
        return try {
            // A new formatter is built on each call, with Locale.US for digits; the string is read
            // as wall-clock time in Asia/Shanghai.
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
            sdf.timeZone = java.util.TimeZone.getTimeZone("Asia/Shanghai")
            // A parse failure throws and is turned into null by the catch below.
            sdf.parse(timeStr.trim())?.time
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 清除激活信息
     */
    fun clear() {
        // This wipes every prefs entry, including the first-launch time, the last-seen time and
        // the prompt marker; the repository is cleared asynchronously.
        prefs.edit().clear().apply()
        // 异步清除数据库
        kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            repository.clear()
        }
    }

    /**
     * 保存首次启动时间（用于免费试用）
     */
    fun saveFirstLaunchTime() {
        val currentTime = System.currentTimeMillis()
        // Prefs keeps only the first recorded time, but the repository is handed currentTime on
        // every call.
        if (!prefs.contains(KEY_FIRST_LAUNCH_TIME)) {
            prefs.edit().putLong(KEY_FIRST_LAUNCH_TIME, currentTime).apply()
        }
        // Unlike the getters, this blocking call has no catch, so a repository exception reaches
        // the caller.
        kotlinx.coroutines.runBlocking(kotlinx.coroutines.Dispatchers.IO) {
            repository.saveFirstLaunchTime(currentTime)
        }
    }

    /**
     * 获取首次启动时间
     */
    fun getFirstLaunchTime(): Long {
        return try {
            kotlinx.coroutines.runBlocking(kotlinx.coroutines.Dispatchers.IO) {
                repository.getFirstLaunchTime()
            }.takeIf { it != 0L } ?: prefs.getLong(KEY_FIRST_LAUNCH_TIME, 0L)
        } catch (e: Exception) {
            prefs.getLong(KEY_FIRST_LAUNCH_TIME, 0L)
        }
    }

    /**
     * 检查是否在免费试用期内（7天）
     */
    fun isInTrialPeriod(): Boolean {
        val firstLaunchTime = getFirstLaunchTime()
        // Zero means no launch was ever recorded, so the app is not in the trial period.
        if (firstLaunchTime == 0L) return false
        
        val currentTime = System.currentTimeMillis()
        // Truncating division means 6.9 elapsed days gives 6 (still in trial) and 7.0 gives 7
        // (trial over); a clock set before the first launch gives a negative count, which still
        // passes.
        val daysSinceFirstLaunch = (currentTime - firstLaunchTime) / (1000 * 60 * 60 * 24)
        return daysSinceFirstLaunch < 7
    }

    /**
     * 获取试用期剩余天数
     */
    fun getRemainingTrialDays(): Long {
        val firstLaunchTime = getFirstLaunchTime()
        if (firstLaunchTime == 0L) return 0L
        
        val currentTime = System.currentTimeMillis()
        val daysSinceFirstLaunch = (currentTime - firstLaunchTime) / (1000 * 60 * 60 * 24)
        // For example, 2.5 elapsed days gives 2, leaving 5; after 7 days the result stays at 0,
        // and a negative elapsed count yields more than 7.
        return maxOf(0L, 7 - daysSinceFirstLaunch)
    }
}
