/*
 * Renders the inside of the import button: while importing, a 20dp white spinner and a
 * "done/total" progress text; otherwise a check icon and the start prompt. As a RowScope extension
 * it can only be called inside a Row, such as a Button's content.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 导入按钮内容组件
 * 显示导入中的进度信息或开始导入的提示
 */
@Composable
fun RowScope.ImportButtonContent(
    isImporting: Boolean,
    importProgress: Int,
    importTotal: Int
) {
    if (isImporting) {
        // The spinner matches the check icon's 20dp size, so both states lay out the same.
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = androidx.compose.ui.graphics.Color.White
        )
        Spacer(Modifier.width(8.dp))
        // Values are shown as given, with no clamping; for example, progress 3 and total 10 give
        // "导入中... 3/10".
        Text("导入中... $importProgress/$importTotal")
    } else {
        Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text("开始导入")
    }
}
