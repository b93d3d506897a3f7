/*
 * Renders the contact detail header: a white top app bar with a back button, the contact's title
 * and an overflow menu, stacked above a tab row that drives a pager. The class is built from the
 * current tab index, shared state holders and callbacks supplied by its caller, and calling the
 * instance as a function emits the UI. The menu's open state lives in showMenu, which the icon
 * button sets and the dropdown's dismiss clears. Tab clicks only scroll the pager, so the caller
 * must pass the new selectedTab back in before the highlight moves.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrevo.plus.R
import com.ralrevo.plus.data.model.Contact
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The class keeps nothing of its own. Its writes go straight into the caller's MutableState
 * holders, so the caller sees the menu and dialog flags change without any extra callback.
 */
internal class ContactDetailTopBar(
    private val selectedTab: Int,
    private val contact: State<Contact?>,
    private val onBack: () -> Unit,
    private val showMenu: MutableState<Boolean>,
    private val onEditClick: () -> Unit,
    private val onContactListClick: () -> Unit,
    private val onNotebookClick: () -> Unit,
    private val showDeleteDialog: MutableState<Boolean>,
    private val tabs: List<String>,
    private val scope: CoroutineScope,
    private val pagerState: PagerState
) {
    /**
     * TopAppBar and TabRow come from experimental Material 3 APIs, which is why the opt-in is
     * needed. Because this is an operator invoke, callers write ContactDetailTopBar(...)() inside
     * a composable.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
                    // The column stacks the app bar directly over the tab row, with both aligned
                    // to the start edge.
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // ── 顶部应用栏（带下拉菜单） ──────────────────────────────
                        TopAppBar(
                            title = {
                                ContactTitle(contact)
                            },
                            navigationIcon = {
                                BackNavigationIcon(onBack)
                            },
                            actions = {
                                IconButton(onClick = { showMenu.value = true }) {
                                    // Color.Unspecified turns tinting off, so the drawable is
                                    // drawn in its own colours at 18 dp.
                                    Icon(
                                        painter = painterResource(R.drawable.ic_list),
                                        contentDescription = "更多操作",
                                        modifier = Modifier.size(18.dp),
                                        tint = Color.Unspecified
                                    )
                                }
                                DropdownMenu(
                                    expanded = showMenu.value,
                                    onDismissRequest = { showMenu.value = false }
                                ) {
                                    // The menu content gets write access to both flags as well as
                                    // the three callbacks, so it can close the menu or raise the
                                    // delete dialog without going back through the caller.
                                    DropdownMenuContent(onEditClick, onContactListClick, onNotebookClick, showMenu, showDeleteDialog)
                                }
                            },
                            colors = TopAppBarDefaults.topAppBarColors(
                                containerColor = Color.White,
                                titleContentColor = Color(0xFF1A1A1A)
                            )
                        )

                        // ── TabRow：选中蓝色，未选中灰色 ──────────────────
                        TabRow(
                            selectedTabIndex = selectedTab,
                            containerColor = Color(0xFFF5F5F5),
                            contentColor = Color(0xFF666666),
                            indicator = { tabPositions ->
                                TabRowDefaults.SecondaryIndicator(
                                    modifier = Modifier.tabIndicatorOffset(tabPositions[selectedTab]),
                                    color = Color(0xFF2196F3),
                                    height = 3.dp
                                )
                            }
                        ) {
                            // selectedTab must be a valid index into tabs, because the indicator
                            // reads tabPositions[selectedTab]. With three tabs and selectedTab =
                            // 1, the 3 dp blue bar sits under the second tab, whose label is 15
                            // sp, bold and blue, while the other two stay 14 sp, normal and grey.
                            // A click launches animateScrollToPage(index) in scope, so the pager
                            // animates to the page instead of jumping. selectedTab itself is not
                            // changed here.
                            tabs.forEachIndexed { index, title ->
                                Tab(
                                    selected = selectedTab == index,
                                    onClick = {
                                        scope.launch { pagerState.animateScrollToPage(index) }
                                    },
                                    text = {
                                        Text(
                                            text = title,
                                            color = if (selectedTab == index) Color(0xFF2196F3) else Color(0xFF666666),
                                            fontSize = if (selectedTab == index) 15.sp else 14.sp,
                                            fontWeight = if (selectedTab == index) FontWeight.Bold else FontWeight.Normal
                                        )
                                    },
                                    selectedContentColor = Color(0xFF2196F3),
                                    unselectedContentColor = Color(0xFF666666)
                                )
                            }
                        }
                    }
    }
}
