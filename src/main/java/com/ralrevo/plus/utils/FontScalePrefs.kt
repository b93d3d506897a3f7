/*
 * Persists a global font scale and applies it to a Context. The scale is clamped to the range
 * spanned by the first and last options on both save and load. wrapContext copies the current
 * configuration and builds a new context that carries the saved scale.
 */
package com.ralrevo.plus.utils

import android.content.Context
import android.content.res.Configuration

/**
 * 全局字体缩放偏好。
 */
object FontScalePrefs {
    private const val PREFS_NAME = "font_scale_prefs"
    private const val KEY_SCALE = "font_scale"

    /** 缩放选项：(scale, label) */
    val options: List<Pair<Float, String>> = listOf(
        0.8f to "特小",
        0.9f to "小",
        1.0f to "标准",
        1.1f to "大",
        1.2f to "特大",
        1.35f to "超大"
    )

    const val DEFAULT_SCALE = 1.0f
    /**
     * minScale and maxScale depend on options staying sorted ascending; here they are 0.8 and
     * 1.35.
     */
    private val minScale: Float = options.first().first
    private val maxScale: Float = options.last().first

    fun getScale(context: Context): Float {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getFloat(KEY_SCALE, DEFAULT_SCALE)
            .coerceIn(minScale, maxScale)
    }

    fun setScale(context: Context, scale: Float) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putFloat(KEY_SCALE, scale.coerceIn(minScale, maxScale))
            .apply()
    }

    fun labelOf(scale: Float): String {
        // Matching within 0.001 lets float values read back from storage still find their label.
        // An unmatched value such as 1.05 falls back to the standard label.
        return options.firstOrNull { kotlin.math.abs(it.first - scale) < 1e-3f }?.second ?: "标准"
    }

    /**
     * 根据已保存的 fontScale 偏好包装 Context；失败时返回原 Context。
     */
    fun wrapContext(base: Context): Context {
        return try {
            val config = Configuration(base.resources.configuration)
            config.fontScale = getScale(base)
            base.createConfigurationContext(config)
        } catch (e: Exception) {
            base
        }
    }
}
