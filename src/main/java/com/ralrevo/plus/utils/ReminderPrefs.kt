/*
 * Holds the default reminder times for follow-ups and birthdays, and how many days ahead a
 * birthday reminder fires. All three values live in one private preferences file reached through
 * getPrefs. Times are stored as plain strings with no format check, so setters must be given HH:mm
 * text. Both time getters fall back to 09:00.
 */
package com.ralrevo.plus.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * 跟进/生日提醒相关的配置：默认提醒时间、生日提前天数
 */
object ReminderPrefs {
    private const val PREFS_NAME = "reminder_settings"
    private const val KEY_FOLLOW_UP_DEFAULT_TIME = "follow_up_default_time"
    private const val KEY_BIRTHDAY_DEFAULT_TIME = "birthday_default_time"
    private const val KEY_BIRTHDAY_ADVANCE_DAYS = "birthday_advance_days"

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * 获取跟进提醒默认时间（HH:mm），默认 09:00
     */
    fun getFollowUpDefaultTime(context: Context): String {
        // The elvis fallback only satisfies getString's nullable type; a missing key already
        // yields 09:00.
        return getPrefs(context).getString(KEY_FOLLOW_UP_DEFAULT_TIME, "09:00") ?: "09:00"
    }

    fun setFollowUpDefaultTime(context: Context, time: String) {
        getPrefs(context).edit().putString(KEY_FOLLOW_UP_DEFAULT_TIME, time).apply()
    }

    /**
     * 获取生日提醒默认时间（HH:mm），默认 09:00
     */
    fun getBirthdayDefaultTime(context: Context): String {
        return getPrefs(context).getString(KEY_BIRTHDAY_DEFAULT_TIME, "09:00") ?: "09:00"
    }

    fun setBirthdayDefaultTime(context: Context, time: String) {
        getPrefs(context).edit().putString(KEY_BIRTHDAY_DEFAULT_TIME, time).apply()
    }

    /**
     * 获取生日提醒提前天数，默认 0（当天）
     */
    fun getBirthdayAdvanceDays(context: Context): Int {
        return getPrefs(context).getInt(KEY_BIRTHDAY_ADVANCE_DAYS, 0)
    }

    fun setBirthdayAdvanceDays(context: Context, days: Int) {
        // Days are clamped to 0 through 30, so 45 is stored as 30 and -2 as 0. The getter itself
        // does not clamp.
        getPrefs(context).edit().putInt(KEY_BIRTHDAY_ADVANCE_DAYS, days.coerceIn(0, 30)).apply()
    }
}
