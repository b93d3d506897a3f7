/*
 * Keeps activation state as a single ObjectBox record. Every read and update takes the first
 * result of an unfiltered query, so the methods behave as if the box holds at most one row. Writes
 * take one of three forms: saveActivationInfo replaces the whole table, saveActivation and the
 * time updaters edit the existing record in place, and a missing record is created on demand. Each
 * method switches to Dispatchers.IO with withContext, so callers may suspend from the main thread.
 */
package com.ralrevo.plus.data.repository

import android.content.Context

import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.ActivationInfoObx

import io.objectbox.Box
import io.objectbox.BoxStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 激活信息数据仓库
 * 封装ObjectBox数据库操作，使用协程处理异步
 * 
 * @param context 应用上下文
 */
class ActivationRepository(private val context: Context) {
    
    /**
     * The store is not opened until the first repository call touches the box, and it comes from
     * ObjectBoxDatabase.getInstance.
     */
    private val boxStore: BoxStore by lazy { ObjectBoxDatabase.getInstance(context) }
    private val activationBox: Box<ActivationInfoObx> by lazy { boxStore.boxFor(ActivationInfoObx::class.java) }

    /**
     * Returns null when the box is empty; the query has no ordering, so if several rows ever
     * existed it would return whichever comes first.
     */
    suspend fun getActivationInfo(): ActivationInfoObx? = withContext(Dispatchers.IO) {
        activationBox.query().build().findFirst()
    }

    /**
     * 保存激活信息（整表覆盖方式）
     * 注意：这会清空所有旧数据，仅适合单条记录场景
     * 
     * @param info 激活信息对象
     * @return 保存成功的对象ID
     */
    suspend fun saveActivationInfo(info: ActivationInfoObx): Long = withContext(Dispatchers.IO) {
        // Clearing before the put keeps the table at one row. Stored firstLaunchTime and
        // lastSeenTime are discarded unless the passed object already carries them. The put
        // returns the new record's id.
        activationBox.removeAll()
        activationBox.put(info)
    }

    /**
     * 保存首次启动时间
     * 仅在尚未设置时写入，后续不再更新
     * 
     * @param time 首次启动时间戳
     */
    suspend fun saveFirstLaunchTime(time: Long) = withContext(Dispatchers.IO) {
        // Check if exists, if not create
        val existing = activationBox.query().build().findFirst()
        if (existing != null) {
            // The value is written only while it is still 0, so the earliest call wins. For
            // example, with 0 stored, a call with 1000 stores 1000, and a later call with 2000
            // leaves 1000 in place.
            if (existing.firstLaunchTime == 0L) {
                existing.firstLaunchTime = time
                existing.updatedAt = System.currentTimeMillis()
                activationBox.put(existing)
            }
        } else {
            // The new record gets only firstLaunchTime; its other fields take the
            // ActivationInfoObx constructor defaults.
            activationBox.put(ActivationInfoObx(firstLaunchTime = time))
        }
    }

    /**
     * 获取首次启动时间
     * 
     * @return 首次启动时间戳，如果未设置则返回0
     */
    suspend fun getFirstLaunchTime(): Long = withContext(Dispatchers.IO) {
        val info = activationBox.query().build().findFirst()
        // Yields 0 both when no record exists and when one exists with the time unset.
        info?.firstLaunchTime ?: 0L
    }

    /**
     * 保存激活信息
     * 支持更新已存在的记录，保留首次启动时间
     * 
     * @param deviceId 设备ID
     * @param activationCode 激活码
     * @param type 激活类型
     * @param expireTime 到期时间
     * @param expireAtMillis 到期时间戳
     * @return 保存成功的对象ID
     */
    suspend fun saveActivation(
        deviceId: String?,
        activationCode: String?,
        type: Int,
        expireTime: String?,
        expireAtMillis: Long = 0L
    ): Long = withContext(Dispatchers.IO) {
        // Updating in place keeps the record id, firstLaunchTime and lastSeenTime. Every
        // activation field is overwritten, including with null arguments.
        var info = activationBox.query().build().findFirst()
        if (info != null) {
            info.deviceId = deviceId
            info.activationCode = activationCode
            info.isActivated = true
            info.activationType = type
            info.expireTime = expireTime
            info.expireAtMillis = expireAtMillis
            info.activateTime = System.currentTimeMillis()
            info.updatedAt = System.currentTimeMillis()
        } else {
            // With no prior record, the first launch time is taken as now, since this record is
            // the first one made.
            info = ActivationInfoObx(
                deviceId = deviceId,
                activationCode = activationCode,
                isActivated = true,
                activationType = type,
                expireTime = expireTime,
                expireAtMillis = expireAtMillis,
                activateTime = System.currentTimeMillis(),
                firstLaunchTime = System.currentTimeMillis()
            )
        }
        // put returns the id of the updated or newly created record.
        activationBox.put(info)
    }

    /**
     * 检查是否已激活
     * 
     * @return true=已激活，false=未激活
     */
    suspend fun isActivated(): Boolean = withContext(Dispatchers.IO) {
        val info = activationBox.query().build().findFirst()
        // A missing record counts as not activated.
        info?.isActivated ?: false
    }

    /**
     * 获取设备ID
     * 
     * @return 设备ID，如果不存在则返回空字符串
     */
    suspend fun getDeviceId(): String = withContext(Dispatchers.IO) {
        val info = activationBox.query().build().findFirst()
        // Gives an empty string both for a missing record and for a null deviceId.
        info?.deviceId ?: ""
    }

    /**
     * 获取激活码
     * 
     * @return 激活码，如果不存在则返回空字符串
     */
    suspend fun getActivationCode(): String = withContext(Dispatchers.IO) {
        val info = activationBox.query().build().findFirst()
        info?.activationCode ?: ""
    }

    /**
     * 获取激活类型
     * 
     * @return 激活类型，如果不存在则返回0
     */
    suspend fun getActivationType(): Int = withContext(Dispatchers.IO) {
        val info = activationBox.query().build().findFirst()
        info?.activationType ?: 0
    }

    /**
     * 获取到期时间文本
     * 
     * @return 到期时间字符串，如果不存在则返回null
     */
    suspend fun getExpireTime(): String? = withContext(Dispatchers.IO) {
        val info = activationBox.query().build().findFirst()
        info?.expireTime
    }

    /**
     * 获取到期时间戳
     * 
     * @return 到期时间戳，如果不存在则返回0
     */
    suspend fun getExpireAtMillis(): Long = withContext(Dispatchers.IO) {
        val info = activationBox.query().build().findFirst()
        info?.expireAtMillis ?: 0L
    }

    /**
     * 获取最后一次看到的真实时间
     * 
     * @return 最后一次看到的真实时间戳，如果不存在则返回0
     */
    suspend fun getLastSeenTime(): Long = withContext(Dispatchers.IO) {
        val info = activationBox.query().build().findFirst()
        info?.lastSeenTime ?: 0L
    }

    /**
     * 更新最后一次看到的真实时间（仅在更大时更新）
     * 
     * @param now 当前时间戳
     * @return 更新后的最后一次看到的真实时间
     */
    suspend fun updateLastSeenTime(now: Long): Long = withContext(Dispatchers.IO) {
        val info = activationBox.query().build().findFirst()
        if (info != null) {
            // The stored time only moves forward. With 5000 stored, now = 4000 leaves 5000 and
            // returns 5000, while now = 6000 stores 6000 and returns it. updatedAt takes the
            // passed value, not the system clock.
            if (now > info.lastSeenTime) {
                info.lastSeenTime = now
                info.updatedAt = now
                activationBox.put(info)
            }
            info.lastSeenTime
        } else {
            // 如果记录不存在，创建新记录
            val newInfo = ActivationInfoObx(
                lastSeenTime = now,
                firstLaunchTime = now
            )
            // The new record seeds firstLaunchTime with the same value as lastSeenTime.
            activationBox.put(newInfo)
            now
        }
    }

    /**
     * 清空所有激活信息
     */
    suspend fun clear() = withContext(Dispatchers.IO) {
        // After this, the getters return their defaults, and the next save or update call creates
        // a fresh record.
        activationBox.removeAll()
    }

    /**
     * 从SharedPreferences迁移数据到ObjectBox
     * 如果数据库已有数据，不会覆盖
     * 
     * @param deviceId 设备ID
     * @param activationCode 激活码
     * @param isActivated 是否已激活
     * @param activationType 激活类型
     * @param expireTime 到期时间
     * @param activateTime 激活时间
     * @param firstLaunchTime 首次启动时间
     * @param expireAtMillis 到期时间戳
     * @param lastSeenTime 最后看到的真实时间
     */
    suspend fun syncFromPrefs(
        deviceId: String?,
        activationCode: String?,
        isActivated: Boolean,
        activationType: Int,
        expireTime: String?,
        activateTime: Long,
        firstLaunchTime: Long,
        expireAtMillis: Long = 0L,
        lastSeenTime: Long = 0L
    ) = withContext(Dispatchers.IO) {
        // Any existing record blocks the migration, even a partial one created earlier by
        // saveFirstLaunchTime or updateLastSeenTime.
        if (activationBox.query().build().findFirst() == null) {
            val info = ActivationInfoObx(
                deviceId = deviceId,
                activationCode = activationCode,
                isActivated = isActivated,
                activationType = activationType,
                expireTime = expireTime,
                expireAtMillis = expireAtMillis,
                lastSeenTime = lastSeenTime,
                activateTime = activateTime,
                firstLaunchTime = firstLaunchTime
            )
            activationBox.put(info)
        }
    }
}
