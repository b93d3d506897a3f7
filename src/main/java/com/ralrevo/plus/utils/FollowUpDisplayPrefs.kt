/*
 * Stores one private boolean flag for showing the latest follow-up record. It is written
 * asynchronously with apply and read back with false as the default when nothing has been saved.
 */
package com.ralrevo.plus.utils

import android.content.Context

/**
 * 跟进记录显示设置工具
 */
object FollowUpDisplayPrefs {
    private const val PREFS_NAME = "followup_display_prefs"
    private const val KEY_SHOW_LATEST_FOLLOWUP = "show_latest_followup"

    fun setShowLatestFollowUpEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SHOW_LATEST_FOLLOWUP, enabled)
            .apply()
    }

    /**
     * A read right after a set already sees the new value, because apply updates the in-memory
     * copy at once.
     */
    fun isShowLatestFollowUpEnabled(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_SHOW_LATEST_FOLLOWUP, false)
    }
}
