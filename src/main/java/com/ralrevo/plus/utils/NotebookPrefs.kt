/*
 * Keeps a single private boolean for turning the notebook on or off. It defaults to true, so the
 * notebook counts as enabled until it is explicitly switched off.
 */
package com.ralrevo.plus.utils

import android.content.Context

/**
 * 记事本开启/关闭偏好设置
 */
object NotebookPrefs {

    private const val PREFS_NAME = "notebook_prefs"
    private const val KEY_NOTEBOOK_ENABLED = "notebook_enabled"

    fun isNotebookEnabled(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_NOTEBOOK_ENABLED, true)
    }

    fun setNotebookEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_NOTEBOOK_ENABLED, enabled)
            .apply()
    }
}
