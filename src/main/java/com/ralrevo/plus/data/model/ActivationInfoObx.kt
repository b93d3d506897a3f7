package com.ralrevo.plus.data.model

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

// 激活信息实体（ObjectBox）
@Entity
data class ActivationInfoObx(
    @Id
    var id: Long = 0,
    var deviceId: String? = "",
    var activationCode: String? = "",
    var isActivated: Boolean = false,
    var activationType: Int = 0,
    var expireTime: String? = null,
    var expireAtMillis: Long = 0,
    var lastSeenTime: Long = 0,
    var activateTime: Long = 0,
    var firstLaunchTime: Long = 0,
    var version: Int = 1,
    var createdAt: Long = System.currentTimeMillis(),
    var updatedAt: Long = System.currentTimeMillis()
)
