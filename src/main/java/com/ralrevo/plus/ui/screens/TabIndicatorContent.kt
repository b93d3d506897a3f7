/*
 * Draws a 3dp indicator offset to the selected tab's position. selectedTab must be a valid index
 * into tabPositions, or the lookup throws.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class TabIndicatorContent(
    private val selectedTab: Int
) : @Composable (List<TabPosition>) -> Unit {
    @Composable
    override fun invoke(tabPositions: List<TabPosition>) {
        TabRowDefaults.Indicator(
            modifier = Modifier.tabIndicatorOffset(tabPositions[selectedTab]),
            height = 3.dp,
            color = Color(0xFF2196F3)
        )
    }
}
