/*
 * Wraps the AndroidX compat helpers for checking and requesting runtime permissions and exposes
 * common permission names as constants. Checks work from any Context, while requests need an
 * Activity. The result of a request arrives in that Activity's permission callback under the
 * requestCode given. getUngrantedPermissions builds on hasPermission to filter a list, so callers
 * can request only what is missing.
 */
package com.ralrevo.plus.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * 权限请求工具类，用于处理应用权限的检查和请求
 */
object PermissionUtils {
    // 常用权限常量
    const val READ_CONTACTS_PERMISSION = Manifest.permission.READ_CONTACTS
    const val CALL_PHONE_PERMISSION = Manifest.permission.CALL_PHONE
    const val READ_STORAGE_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE
    const val WRITE_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE
    const val CAMERA_PERMISSION = Manifest.permission.CAMERA
    const val POST_NOTIFICATIONS_PERMISSION = Manifest.permission.POST_NOTIFICATIONS
    /**
     * SYSTEM_ALERT_WINDOW is a special permission that the runtime request dialog does not grant;
     * OverlayUtils checks and requests it through settings instead.
     */
    const val SYSTEM_ALERT_WINDOW_PERMISSION = Manifest.permission.SYSTEM_ALERT_WINDOW
    const val SCHEDULE_EXACT_ALARM_PERMISSION = Manifest.permission.SCHEDULE_EXACT_ALARM
    
    /**
     * 检查权限是否已授予
     * @param context 上下文
     * @param permission 权限名称
     * @return 是否已授予
     */
    fun hasPermission(context: Context, permission: String): Boolean {
        // Any result other than PERMISSION_GRANTED, such as PERMISSION_DENIED, yields false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }
    
    /**
     * 请求单个权限
     * @param activity Activity实例
     * @param permission 权限名称
     * @param requestCode 请求码
     */
    fun requestPermission(activity: Activity, permission: String, requestCode: Int) {
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
    }
    
    /**
     * 请求多个权限
     * @param activity Activity实例
     * @param permissions 权限名称列表
     * @param requestCode 请求码
     */
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }
    
    /**
     * 获取未授予的权限列表
     * @param context 上下文
     * @param permissions 权限名称列表
     * @return 未授予的权限列表
     */
    fun getUngrantedPermissions(context: Context, permissions: Array<String>): List<String> {
        // The input order is kept, and an empty array gives an empty list. A permission listed
        // twice appears twice if it is not granted.
        val ungranted = mutableListOf<String>()
        permissions.forEach { permission ->
            if (!hasPermission(context, permission)) {
                ungranted.add(permission)
            }
        }
        return ungranted
    }
}
