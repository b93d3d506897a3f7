/*
 * Renders the reading top bar's action area: two tappable text labels that switch scrollMode
 * between "vertical" and "horizontal", followed by a settings icon button. All three MutableState
 * holders are passed in, so every write here is seen by whatever else reads those same holders,
 * and reading scrollMode.value inside the labels makes this part recompose when the mode changes
 * from anywhere.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// javaClass: com.ralrevo.plus.ui.screens.NoteReadingScreenKt$NoteReadingScreen$2$3
 class NoteReadingTopBarActions(
    val scrollMode: MutableState<String>,
    val currentPage: MutableState<Int>,
    val showSettings: MutableState<Boolean>,
) {
    /**
     * Declared as a RowScope extension, so an instance can be invoked from any slot whose content
     * lambda has the type RowScope.() -> Unit.
     */
    @Composable

    fun RowScope.invoke() {
        // The inner Row keeps the two mode labels together as one item, and the settings button
        // sits after it in the caller's row.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Modifier order matters here: clip comes before clickable so the ripple stays inside
            // the rounded corners, and padding comes after clickable so the padded area is part of
            // the tap target.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable {
                        // Every tap resets the page to 0, even a tap on the mode that is already
                        // active.
                        scrollMode.value = "vertical"
                        currentPage.value = 0
                    }
                    .padding(6.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The highlight needs an exact match with "vertical". Any other scrollMode string
                // leaves both labels grey and normal weight.
                Text(
                    text = "上下",
                    color = if (scrollMode.value == "vertical") Color(0xFF2196F3) else Color.Gray,
                    fontWeight = if (scrollMode.value == "vertical") FontWeight.Bold else FontWeight.Normal,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // Mirrors the first label with "horizontal" in place of "vertical"; any change to one
            // label should be made to the other.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable {
                        // Matches the literal checked below; a different spelling would leave this
                        // label never highlighted.
                        scrollMode.value = "horizontal"
                        currentPage.value = 0
                    }
                    .padding(6.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = "左右",
                    color = if (scrollMode.value == "horizontal") Color(0xFF2196F3) else Color.Gray,
                    fontWeight = if (scrollMode.value == "horizontal") FontWeight.Bold else FontWeight.Normal,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        // This only sets showSettings to true. Nothing here sets it back to false.
        IconButton(
            onClick = {
                showSettings.value = true
            }
        ) {
            // The content description is what accessibility services announce for this icon-only
            // button.
            Icon(Icons.Default.Settings, contentDescription = "阅读设置")
        }
    }

}
