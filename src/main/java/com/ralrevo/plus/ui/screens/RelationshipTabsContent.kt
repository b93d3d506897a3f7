/*
 * Draws one Tab per title and highlights the tab whose index equals selectedTab. Clicking a tab
 * launches a coroutine in the given scope that animates the pager to that page. The highlight
 * follows only the selectedTab passed in, so it moves only when a new instance with a new value is
 * composed.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RelationshipTabsContent(
    private val tabs: List<String>,
    private val selectedTab: Int,
    private val scope: CoroutineScope,
    private val pagerState: PagerState
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        tabs.forEachIndexed { index, title ->
            val selected = selectedTab == index
            // Remembered per scope, pager state and index so each tab keeps the same click lambda
            // across recompositions.
            val onClick = remember<() -> Unit>(scope, pagerState, index) {
                { scope.launch { pagerState.animateScrollToPage(index) } }
            }
            Tab(
                selected = selected,
                onClick = onClick,
                text = {
                    Text(
                        text = title,
                        color = if (selected) Color(0xFF2196F3) else Color(0xFF666666),
                        fontSize = if (selected) 15.sp else 14.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                    )
                },
                selectedContentColor = Color(0xFF2196F3),
                unselectedContentColor = Color(0xFF666666)
            )
        }
    }
}
