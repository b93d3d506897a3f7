package com.ralrevo.plus.ui.screens

/**
 * 版本信息数据类
 */
data class VersionInfo(
    val version: String,
    val versionCode: Int,
    val description: String,
    val downloadUrl: String,
    val forceUpdate: Boolean = false
)
