/*
 * Manages the call overlay: it checks and requests the draw-over-other-apps permission and keeps
 * the overlay's switches and opacity in one private preferences file. setOverlayEnabled saves the
 * master flag first and then calls startOverlayService or stopOverlayService. startOverlayService
 * reads that flag back, so the write must come before the call. The remaining getters and setters
 * each read or write one display option with apply. Every boolean option defaults to off, and
 * alpha defaults to 0.95.
 */
package com.ralrevo.plus.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.ralrevo.plus.service.CallOverlayService

/**
 * 悬浮窗相关工具方法
 */
object OverlayUtils {
    private const val PREFS_NAME = "overlay_settings"
    private const val KEY_OVERLAY_ENABLED = "overlay_enabled"
    private const val KEY_SHOW_REMARK = "show_remark"
    private const val KEY_SHOW_COMPANY = "show_company"
    private const val KEY_SHOW_ADDRESS = "show_address"
    private const val KEY_SHOW_FOLLOW_UP = "show_follow_up"
    private const val KEY_OVERLAY_ALPHA = "overlay_alpha"
    private const val KEY_SHOW_OUTGOING = "show_outgoing"
    
    /**
     * 检查悬浮窗权限
     */
    fun hasOverlayPermission(context: Context): Boolean {
        // This permission is granted in system settings rather than through the runtime permission
        // dialog, which is why requestOverlayPermission opens a settings screen.
        return Settings.canDrawOverlays(context)
    }
    
    /**
     * 请求悬浮窗权限
     */
    fun requestOverlayPermission(context: Context) {
        // The package URI takes the user straight to this app's entry on the overlay permission
        // page.
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${context.packageName}")
        )
        // NEW_TASK is needed because context may be a service or the application rather than an
        // Activity, and starting an activity from those requires the flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
    
    /**
     * 检查悬浮窗功能是否启用
     */
    fun isOverlayEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_OVERLAY_ENABLED, false)
    }
    
    /**
     * 设置悬浮窗功能启用状态
     */
    fun setOverlayEnabled(context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_OVERLAY_ENABLED, enabled).apply()
        
        // 启动或停止来电悬浮窗服务
        if (enabled) {
            // The flag was just saved as true, so startOverlayService either starts the service
            // or, lacking permission, opens the permission screen.
            startOverlayService(context)
        } else {
            stopOverlayService(context)
        }
    }
    
    /**
     * 启动悬浮窗服务
     */
    fun startOverlayService(context: Context) {
        // There are three outcomes. With permission and the flag on, the service starts. With the
        // flag off, the service is stopped whatever the permission. With the flag on but no
        // permission, the user is sent to grant it, and the service is not started in that call.
        if (hasOverlayPermission(context) && isOverlayEnabled(context)) {
            CallOverlayService.startService(context)
        } else if (!isOverlayEnabled(context)) {
            stopOverlayService(context)
        } else {
            requestOverlayPermission(context)
        }
    }
    
    /**
     * 停止悬浮窗服务
     */
    fun stopOverlayService(context: Context) {
        CallOverlayService.stopService(context)
    }
    
    /**
     * 检查是否显示备注
     */
    fun isShowRemarkEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_SHOW_REMARK, false)
    }
    
    /**
     * 设置是否显示备注
     */
    fun setShowRemarkEnabled(context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_SHOW_REMARK, enabled).apply()
    }
    
    /**
     * 检查是否显示公司信息
     */
    fun isShowCompanyEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_SHOW_COMPANY, false)
    }
    
    /**
     * 设置是否显示公司信息
     */
    fun setShowCompanyEnabled(context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_SHOW_COMPANY, enabled).apply()
    }
    
    /**
     * 检查是否显示地址信息
     */
    fun isShowAddressEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_SHOW_ADDRESS, false)
    }
    
    /**
     * 设置是否显示地址信息
     */
    fun setShowAddressEnabled(context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_SHOW_ADDRESS, enabled).apply()
    }
    
    /**
     * 检查是否显示跟进信息
     */
    fun isShowFollowUpEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_SHOW_FOLLOW_UP, false)
    }
    
    /**
     * 设置是否显示跟进信息
     */
    fun setShowFollowUpEnabled(context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_SHOW_FOLLOW_UP, enabled).apply()
    }
    
    /**
     * 获取悬浮窗透明度（0.0-1.0）
     */
    fun getOverlayAlpha(context: Context): Float {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The 0.95 default leaves the overlay slightly translucent until a value is saved.
        return prefs.getFloat(KEY_OVERLAY_ALPHA, 0.95f)
    }
    
    /**
     * 设置悬浮窗透明度（0.0-1.0）
     */
    fun setOverlayAlpha(context: Context, alpha: Float) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Callers must keep alpha within 0.0 to 1.0 themselves, since the value is stored exactly
        // as given.
        prefs.edit().putFloat(KEY_OVERLAY_ALPHA, alpha).apply()
    }

    /**
     * 检查是否显示外呼提醒
     */
    fun isShowOutgoingEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_SHOW_OUTGOING, false)
    }

    /**
     * 设置是否显示外呼提醒
     */
    fun setShowOutgoingEnabled(context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_SHOW_OUTGOING, enabled).apply()
    }
}
