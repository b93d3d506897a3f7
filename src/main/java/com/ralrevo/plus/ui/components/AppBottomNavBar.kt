/*
 * Draws the app's bottom tab bar: a white column with a hairline divider, then a row with one
 * equally wide item per AppTab entry, where the Notes item can be left out. The caller owns which
 * tab is selected. The bar only reports taps on other tabs through onTabSelected, and it shows a
 * new highlight once the caller passes a new selected value. Each item stacks an icon over a
 * one-line label. The colour constants at the end are shared by the icon tint, the label and the
 * pill.
 */
package com.ralrevo.plus.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrevo.plus.R

/**
 * Holds no state of its own. If selected is Notes while showNotes is false, the Notes item is
 * skipped, so no item is highlighted.
 */
@Composable
fun AppBottomNavBar(
    selected: AppTab,
    onTabSelected: (AppTab) -> Unit,
    modifier: Modifier = Modifier,
    /** 为 false 时不展示「笔记」入口 */
    showNotes: Boolean = true,
) {
    // 白色、细分割线、图标+小字；选中使用填充胶囊（柔和蓝）
    Column(
        modifier = modifier
            .background(Color.White)
    ) {
        // A 0.5dp translucent black line separates the bar from the content above it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(Color(0x1F000000)),
        )
        // 底部 tab 高 58dp
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .height(58.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The declaration order of AppTab.entries sets the left-to-right order. With
            // weight(1f) the shown items split the width evenly: four items get a quarter each, or
            // a third each when Notes is hidden.
            for (tab in AppTab.entries) {
                // This is the only place showNotes is checked; every other entry is always shown.
                if (tab == AppTab.Notes && !showNotes) continue
                // The onClick guard means tapping the tab that is already selected does nothing,
                // so the caller never gets a callback for the current tab.
                BottomTabItem(
                    tab = tab,
                    selected = tab == selected,
                    onClick = { if (tab != selected) onTabSelected(tab) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Renders one tab. It has no state and gets its highlight only from the selected flag.
 */
@Composable
private fun BottomTabItem(
    tab: AppTab,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // With selectable and Role.Tab, the whole column, icon and label, is one touch target.
    // Accessibility services announce it as a tab with its selected state.
    Column(
        modifier = modifier
            .selectable(
                selected = selected,
                role = Role.Tab,
                onClick = onClick,
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // 图标+文字；选中时仅图标区域出现胶囊背景
        // 胶囊：比图标略大，水平更宽
        Box(
            modifier = Modifier.size(width = 48.dp, height = 30.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The pill is drawn before the icon, so the icon paints over it. Its corner radius of
            // 15dp is half the 30dp box height, so both ends are fully round.
            if (selected) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(15.dp))
                        .background(IndicatorBlue),
                )
            }

            // 图标居中（选中与未选中都一致，不随选中位移）
            Box(contentAlignment = Alignment.Center) {
                // Notes takes its icon from a drawable resource, while the other tabs use Material
                // vectors. A new AppTab entry needs its own branch here.
                when (tab) {
                    AppTab.Contacts -> Icon(
                        imageVector = Icons.Default.Person,
                        contentDescription = tab.label,
                        modifier = Modifier.size(24.dp),
                        tint = if (selected) PrimaryBlue else UnselectedBlack,
                    )

                    AppTab.Calls -> Icon(
                        imageVector = Icons.Default.Phone,
                        contentDescription = tab.label,
                        modifier = Modifier.size(24.dp),
                        tint = if (selected) PrimaryBlue else UnselectedBlack,
                    )

                    AppTab.Notes -> Icon(
                        painter = painterResource(R.drawable.ic_notebook),
                        contentDescription = tab.label,
                        modifier = Modifier.size(24.dp),
                        tint = if (selected) PrimaryBlue else UnselectedBlack,
                    )

                    AppTab.Settings -> Icon(
                        imageVector = Icons.Default.Settings,
                        contentDescription = tab.label,
                        modifier = Modifier.size(24.dp),
                        tint = if (selected) PrimaryBlue else UnselectedBlack,
                    )
                }
            }
        }

        // The label uses the same colour as the icon. maxLines 1 keeps a long label from adding
        // lines inside the fixed 58dp row.
        Text(
            text = tab.label,
            color = if (selected) PrimaryBlue else UnselectedBlack,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            lineHeight = 13.sp,
            maxLines = 1,
        )
    }
}

/**
 * Colour for the selected tab's icon and label.
 */
private val PrimaryBlue = Color(0xFF2196F3)
/** 选中用“淡蓝胶囊 + 蓝字” */
private val IndicatorBlue = Color(0x1F2196F3) // 约 12% 透明度
/**
 * Colour for unselected icons and labels.
 */
private val UnselectedBlack = Color(0xFF1A1A1A)
