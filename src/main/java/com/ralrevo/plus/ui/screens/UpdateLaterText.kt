/*
 * Picks the dismiss label: background-download wording while an update downloads, otherwise
 * "later".
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 「稍后再说」按钮文案：下载中为「后台下载」。 */
@Composable
internal fun RowScope.UpdateLaterText(updateDownloading: Boolean) {
    Text(if (updateDownloading) "后台下载" else "稍后再说")
}
