/*
 * Renders the body of a reading-settings panel: a live preview, a font-size control, a font-family
 * grid, font and background color pickers, and reset and done buttons. It keeps no settings of its
 * own. Every current value arrives as a parameter, and every change leaves through a callback. The
 * caller must store each new value and recompose before the preview and the selection highlights
 * update.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.SystemFontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Nothing is applied on dismiss, so each change reaches the caller the moment it is made.
 * fontFamily is compared with the SystemFontFamily entries of fontFamilies by equality. A family
 * that is not in the list therefore leaves no tile highlighted.
 */
@Composable
fun ReadingSettingsDialogContent(
    backgroundColor: Color,
    fontSize: Float,
    fontFamilies: List<Pair<SystemFontFamily, String>>,
    fontColors: List<Pair<Color, String>>,
    fontColor: Color,
    onFontColorChange: (Color) -> Unit,
    bgColors: List<Pair<Color, String>>,
    onBackgroundColorChange: (Color) -> Unit,
    onDismiss: () -> Unit,
    fontFamily: FontFamily,
    onFontSizeChange: (Float) -> Unit,
    onFontFamilyChange: (FontFamily) -> Unit,
    onReset: () -> Unit
) {
    // The height cap plus scrolling makes the panel scroll once its content exceeds 620dp instead
    // of growing. Padding comes after verticalScroll, so it sits inside the scrolled content and
    // scrolls with it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 620.dp)
            .verticalScroll(rememberScrollState())
            .padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 标题
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "阅读设置",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF222222)
            )
            IconButton(onClick = onDismiss, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Filled.Close, "关闭", modifier = Modifier.size(20.dp))
            }
        }

        // 预览区
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(backgroundColor)
                .border(1.dp, Color(0x14000000), RoundedCornerShape(12.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The preview uses the chosen color, size and family on the chosen background. Its
            // line height is 1.6 times the size, so 20sp text gets 32sp lines.
            Text(
                text = "阅读效果预览：成功三要素…",
                color = fontColor,
                fontSize = fontSize.sp,
                fontFamily = fontFamily,
                lineHeight = (fontSize * 1.6f).sp
            )
        }

        Spacer(Modifier.height(18.dp))

        // 字号
        Text("字体大小", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Medium, color = Color(0xFF666666))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Steps down by 2 only while the size is above 14, so from 16 it goes to 14 and then
            // stops. The label turns light grey to show it is inactive at the lower bound.
            Text(
                "A-",
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { if (fontSize > 14f) onFontSizeChange(fontSize - 2f) }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                fontSize = 15.sp,
                color = if (fontSize > 14f) Color(0xFF666666) else Color(0xFFCCCCCC)
            )
            // With a range of 14 to 36 and 10 steps, the slider snaps to 12 positions spaced 2
            // apart (14, 16, ..., 36). That matches the 2sp step of the A- and A+ labels.
            // onFontSizeChange fires repeatedly while dragging, not once per drag.
            Slider(
                value = fontSize,
                onValueChange = { onFontSizeChange(it) },
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 4.dp),
                valueRange = 14f..36f,
                steps = 10
            )
            // Mirrors the decrease label: it adds 2 while the size is below 36, so 34 becomes 36
            // and further taps do nothing.
            Text(
                "A+",
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { if (fontSize < 36f) onFontSizeChange(fontSize + 2f) }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                fontSize = 19.sp,
                color = if (fontSize < 36f) Color(0xFF666666) else Color(0xFFCCCCCC)
            )
        }
        // toInt truncates, so a size of 17.9 would show as 17sp. Even values from the slider show
        // exactly.
        Text(
            "${fontSize.toInt()}sp",
            style = MaterialTheme.typography.bodySmall,
            color = Color(0xFF999999),
            modifier = Modifier.align(Alignment.CenterHorizontally)
        )

        Spacer(Modifier.height(16.dp))

        // 字体样式
        Text("字体样式", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Medium, color = Color(0xFF666666))
        Spacer(Modifier.height(8.dp))
        // Families are laid out two per row. With five entries the rows hold 2, 2 and 1, and the
        // lone last tile fills the whole row because it is that row's only weighted child.
        fontFamilies.chunked(2).forEach { fontFamilyPair ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                fontFamilyPair.forEach { (family, title) ->
                    val selected = fontFamily == family
                    // Each tile draws its title in its own family, so the tile doubles as a
                    // typeface sample. Tapping it reports that family, and the blue fill, border
                    // and bold title mark the entry equal to the current fontFamily.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                if (selected) Color(0xFFE3F2FD) else Color(0xFFF5F6F8)
                            )
                            .border(
                                1.dp,
                                if (selected) Color(0xFF2196F3) else Color(0xFFE8E8E8),
                                RoundedCornerShape(10.dp)
                            )
                            .clickable { onFontFamilyChange(family) }
                            .padding(vertical = 10.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            title,
                            color = if (selected) Color(0xFF1976D2) else Color(0xFF444444),
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                            fontFamily = family,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
            // This spacer follows every row, the last one included. Together with the spacer
            // below, the gap before the color section is 16dp.
            Spacer(Modifier.height(8.dp))
        }

        Spacer(Modifier.height(8.dp))

        // 字体颜色
        Text("字体颜色", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Medium, color = Color(0xFF666666))
        Spacer(Modifier.height(8.dp))
        // Font and background colors use the same ColorPickerRow with the same trailing 4, each
        // with its own list, current value and callback.
        ColorPickerRow(fontColors, fontColor, onFontColorChange, 4)

        Spacer(Modifier.height(16.dp))

        // 背景颜色
        Text("背景颜色", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Medium, color = Color(0xFF666666))
        Spacer(Modifier.height(8.dp))
        ColorPickerRow(bgColors, backgroundColor, onBackgroundColorChange, 4)

        Spacer(Modifier.height(12.dp))

        // 底部按钮
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Reset only calls onReset. The controls shown here change only when the caller passes
            // new values back in.
            TextButton(onClick = onReset) { Text("重置", color = Color(0xFF999999)) }
            Button(
                onClick = onDismiss,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2196F3)),
                contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp)
            ) { Text("完成", fontWeight = FontWeight.Medium) }
        }
    }
}
