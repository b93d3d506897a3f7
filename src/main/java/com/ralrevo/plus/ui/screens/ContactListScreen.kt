/*
 * Builds the contact-list screen and its long-press menu. ContactListScreen collects paged,
 * search, favourite and category flows from two ViewModels and keeps the search query, category
 * filter and sort choice in saveable state. Effects push these values back to the ViewModel, and
 * each change picks one of three sources for displayContacts. Paging restarts at page one each
 * time the screen reaches RESUMED and continues as the last row scrolls into view, but only while
 * no query or category is set. A long press opens LongPressMenuDialog, whose delete-confirmation
 * and category dialogs close it once they finish their work; ContactItem and ContactItemBody draw
 * each card.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralrevo.plus.data.model.Category
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.ui.components.AppBottomNavBar
import com.ralrevo.plus.ui.components.AppTab
import com.ralrevo.plus.utils.ActivationManager
import com.ralrevo.plus.utils.FollowUpDisplayPrefs
import com.ralrevo.plus.utils.NotebookPrefs
import com.ralrevo.plus.viewmodel.CategoryViewModel
import com.ralrevo.plus.viewmodel.ContactViewModel
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 通讯录列表屏幕
 * 显示联系人列表，支持搜索、分类过滤、收藏筛选和排序
 *
 * @param selectedCategoryId 初始选中的分类ID，null表示全部
 * @param onContactClick 点击联系人回调
 * @param onAddContactClick 添加联系人回调，传入当前选中的分类ID
 * @param onCategoriesClick 分类管理按钮回调
 * @param onNavigateToTab 底部导航切换回调
 * @param viewModel 联系人ViewModel，默认通过工厂创建
 * @param categoryViewModel 分类ViewModel，默认通过工厂创建
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun ContactListScreen(
    selectedCategoryId: Int? = null,
    onContactClick: (Int) -> Unit,
    onAddContactClick: (Int?) -> Unit,
    onCategoriesClick: () -> Unit,
    onNavigateToTab: (AppTab) -> Unit = {},
    viewModel: ContactViewModel = viewModel(
        factory = ContactViewModel.Factory(LocalContext.current)
    ),
    categoryViewModel: CategoryViewModel = viewModel(
        factory = CategoryViewModel.Factory(LocalContext.current)
    )
) {
    // 上下文和协程作用域
    val scope = rememberCoroutineScope()
    // Used below to read the follow-up and notebook display switches and to show the read-only
    // Toast.
    val context = LocalContext.current

    // 收集分页数据
    val pagedContacts by viewModel.pagedContacts.collectAsState()
    // The header shows totalCount when no filter is active. isLoadingMore both blocks the
    // scroll-triggered page load and shows the footer spinner.
    val totalCount by viewModel.totalCount.collectAsState()
    val isLoadingMore by viewModel.isLoadingMore.collectAsState()
    
    // 联系人列表变化时输出调试日志
    LaunchedEffect(pagedContacts) {
        // Runs again for every new pagedContacts list and only writes a debug log of its size and
        // up to three entries.
        val preview = pagedContacts.take(3).map { c ->
            "${c.name}(createdAt=${c.createdAt}, lastFollow=${c.lastFollowDate})"
        }
        android.util.Log.d("ContactListScreen", "contacts updated: size=${pagedContacts.size}, first3=${preview}")
    }
    // This value is only tested against null. Null counts as no search result yet, which keeps the
    // screen on a loading spinner rather than the empty-state text.
    val searchResultContacts by viewModel.quickContacts.collectAsState()
    // Used as the list source whenever the query is non-empty or a category is set, unless the
    // favourites filter is on.
    val searchResults by viewModel.searchResults.collectAsState()
    val categories by categoryViewModel.allCategories.collectAsState()

    // 搜索相关状态
    val searchQuery = rememberSaveable { mutableStateOf("") }
    // Both are saveable, so they survive configuration changes. They are handed as MutableState to
    // ContactListCategoryMenu, which writes them directly.
    val searchCategoryId = rememberSaveable { mutableStateOf<Int?>(null) }

    // 初始选中分类：每次进入或参数变化时应用传入的分类ID
    LaunchedEffect(selectedCategoryId) {
        // A null argument leaves the current filter alone. For example, entering with 5 sets the
        // filter to 5, and a later entry with null keeps 5 rather than clearing it.
        selectedCategoryId?.let { searchCategoryId.value = it }
    }

    // 当前实际选中的分类ID（来自状态，驱动UI与过滤）
    val actualSelectedCategoryId = remember {
        // Reading .value inside composition or effects subscribes to searchCategoryId. This
        // derived State is what the effects, the header count and the menu button key on.
        derivedStateOf { searchCategoryId.value }
    }

    // UI状态变量
    val categoryExpanded = remember { mutableStateOf(false) }
    // Written both by the nested-scroll connection and by the top-bar toggle button; it drives the
    // AnimatedVisibility of the search row.
    var showSearchBar by remember { mutableStateOf(true) }
    // 允许返回栈恢复时复用之前的滚动位置
    val listState = rememberLazyListState()

    // 排序状态
    val sharedPreferences = LocalContext.current.getSharedPreferences("sort_prefs", Context.MODE_PRIVATE)
    // The stored sort is read on every recomposition, but only the first read seeds the
    // rememberSaveable values. After a restore, the saved instance state wins over the stored
    // values, and the defaults are type 0 ascending.
    val savedSortType = sharedPreferences.getInt("sort_type", 0)
    val savedSortAscending = sharedPreferences.getBoolean("sort_ascending", true)
    var sortType by rememberSaveable { mutableStateOf(savedSortType) }
    var sortAscending by rememberSaveable { mutableStateOf(savedSortAscending) }

    var isManagingCategories by remember { mutableStateOf(false) }
    var isBottomBarVisible by remember { mutableStateOf(true) }

    val density = LocalDensity.current
    val scrollThreshold = with(density) { 72.dp.toPx() }

    // 嵌套滚动连接：向上滚动隐藏搜索栏，向下滚动显示搜索栏
    val nestedScrollConnection = remember {
        // onPreScroll sees each drag delta before the list consumes it. A negative y (content
        // moving toward the end) hides the search row and a positive y shows it. Returning
        // Offset.Zero consumes nothing, so the list still scrolls by the full amount.
        object : NestedScrollConnection {
            override fun onPreScroll(
                available: Offset,
                source: NestedScrollSource
            ): Offset {
                // The visibility check in each branch means the state is only written on a real
                // change, not on every scroll frame.
                if (available.y < 0 && showSearchBar) {
                    showSearchBar = false
                } else if (available.y > 0 && !showSearchBar) {
                    showSearchBar = true
                }
                return Offset.Zero
            }
        }
    }

    // 搜索功能
    LaunchedEffect(searchQuery.value) {
        // Restarts on each keystroke and forwards the whole current query string to the ViewModel.
        viewModel.updateSearchQuery(searchQuery.value)
    }

    // 监听分类筛选变化
    LaunchedEffect(actualSelectedCategoryId.value) {
        android.util.Log.d("ContactListScreen", "actualSelectedCategoryId changed to: ${actualSelectedCategoryId.value}")
        // Null means every category. The menu also writes -1 here, and that value is forwarded
        // unchanged.
        viewModel.updateSearchCategoryId(actualSelectedCategoryId.value)
    }

    // 初始化排序
    LaunchedEffect(Unit) {
        android.util.Log.d("ContactListScreen", " 初始化排序: sortType=$sortType, ascending=$sortAscending")
        // Keyed on Unit, so it runs once each time the screen enters composition and sends the
        // restored sort to the ViewModel. Later changes go through the sort-option click handler
        // instead.
        viewModel.updateSortOptions(sortType, sortAscending)
    }

    // 监听屏幕恢复，保证在任意入口（返回/切换）都能重置加载锁并立即加载第一页
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner) {
        // The block starts each time the screen reaches RESUMED and is cancelled when it drops
        // below that state, so returning from another screen reloads the counts and page one. The
        // reset is called before loadNextPage so the first-page load is not held back by the lock
        // left from an earlier load.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            viewModel.loadTotalCount()
            viewModel.loadCategoryContactCounts()
            // 重置分页锁并加载第一页
            viewModel.resetPagedListLoading()
            viewModel.loadNextPage()
        }
    }

    // 收藏筛选状态
    val favoriteContacts by viewModel.favoriteContacts.collectAsState()
    // Saveable, and it takes priority over both the query and the category when choosing what to
    // display.
    var showFavoriteOnly by rememberSaveable { mutableStateOf(false) }

    // 根据收藏、搜索和分类筛选更新显示的联系人
    var displayContacts by remember { mutableStateOf<List<Contact>>(emptyList()) }
    // The keys cover every value the body reads, so the choice is redone whenever any of them
    // changes. For example, with favourites off, an empty query and category -1, the list shows
    // searchResults. displayContacts starts as an empty list, so the first frame falls into the
    // empty-list branches below.
    LaunchedEffect(
        showFavoriteOnly,
        searchQuery.value,
        actualSelectedCategoryId.value,
        pagedContacts,
        favoriteContacts,
        searchResults
    ) {
        displayContacts = if (showFavoriteOnly) {
            // 收藏功能：使用收藏数据
            favoriteContacts
        } else {
            // 正常显示逻辑
            val hasFilter = searchQuery.value.isNotEmpty() || actualSelectedCategoryId.value != null
            if (hasFilter) {
                // 有筛选条件时：展示搜索结果
                searchResults
            } else {
                pagedContacts
            }
        }
    }

    // 有搜索或筛选条件但尚无结果时视为加载中
    val hasActiveSearchOrFilter = searchQuery.value.isNotEmpty() || actualSelectedCategoryId.value != null
    // The loading state applies only with an active query or category, nothing to display and
    // no quick search result yet. Once that result is present, an empty filtered result falls
    // through to the other branches instead.
    val isLoading = hasActiveSearchOrFilter && displayContacts.isEmpty() && searchResultContacts == null

    // 监听滚动，接近列表末尾时加载下一页
    LaunchedEffect(listState) {
        // snapshotFlow emits whenever the visible items change. Each emission reads the current
        // query, category, isLoadingMore and displayContacts through their State objects, so the
        // values are never stale.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo }
            .collect { visibleItems ->
                // 搜索或筛选时，禁用分页加载
                if (searchQuery.value.isNotEmpty() || actualSelectedCategoryId.value != null) {
                    return@collect
                }

                // An empty viewport emits no last item, and then nothing is loaded.
                val lastVisibleIndex = visibleItems.lastOrNull()?.index ?: return@collect

                // Loads once the last visible index reaches the last contact. With 20 contacts,
                // index 19 qualifies; the footer spinner row (index 20) also satisfies >=.
                if (!isLoadingMore && lastVisibleIndex >= displayContacts.size - 1) {
                    viewModel.loadNextPage()
                }
            }
    }

    // 读取显示开关
    val showLatestFollowUp = FollowUpDisplayPrefs.isShowLatestFollowUpEnabled(context)
    val isNotebookEnabled = NotebookPrefs.isNotebookEnabled(context)
    // Null when the filter is null, -1, or an id that is not in categories.
    val selectedCategory = categories.find { it.id == actualSelectedCategoryId.value }
    // 联系人长按菜单状态
    var showLongPressMenu by remember { mutableStateOf(false) }
    // Holds the Contact as it was at long-press time. The dialog and its labels use this copy, not
    // a refreshed one.
    var selectedContactForMenu by remember { mutableStateOf<Contact?>(null) }

    // contentWindowInsets is zeroed, so the top bar applies the status-bar padding itself.
    Scaffold(
        topBar = {
            Column(
                Modifier.windowInsetsPadding(WindowInsets.statusBars)
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFF5F5F5))
                        .padding(
                            start = 16.dp,
                            top = 2.dp,
                            end = 8.dp,
                            bottom = 0.dp
                        )
                ) {
                    // 标题与人数，双击回到列表顶部
                    Row(
                        modifier = Modifier
                            .combinedClickable(
                                onClick = {},
                                onDoubleClick = {
                                    scope.launch { listState.animateScrollToItem(0) }
                                }
                            ),
                        verticalAlignment = Alignment.Bottom,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            text = "通讯录",
                            style = MaterialTheme.typography.headlineLarge,
                            fontWeight = FontWeight.Bold,
                        )
                        // With a query or category set, this counts the filtered results now
                        // displayed; otherwise it shows totalCount, even in the favourites view.
                        Text(
                            text = "共 ${
                                if (searchQuery.value.isNotEmpty() || actualSelectedCategoryId.value != null) displayContacts.size
                                else totalCount
                            } 人",
                            style = MaterialTheme.typography.bodySmall,
                            color = Color(0xFF666666),
                            modifier = Modifier.padding(bottom = 4.dp)
                        )
                    }

                    Row(
                        modifier = Modifier.align(Alignment.CenterEnd),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Toggles the same state the scroll connection writes, so a later scroll
                        // can undo a manual toggle.
                        IconButton(
                            onClick = { showSearchBar = !showSearchBar },
                            modifier = Modifier.size(40.dp)
                        ) {
                            Icon(
                                imageVector = if (showSearchBar) Icons.Default.Close else Icons.Default.Search,
                                contentDescription = null
                            )
                        }
                        IconButton(
                            modifier = Modifier.size(40.dp),
                            onClick = {
                                // 检查是否只读模式
                                if (ActivationManager.isReadOnlyMode) {
                                    android.widget.Toast.makeText(
                                        context, 
                                        "试用期已结束，请激活后再添加联系人", 
                                        android.widget.Toast.LENGTH_LONG
                                    ).show()
                                } else {
                                    // 添加联系人，传递当前分类ID
                                    onAddContactClick(actualSelectedCategoryId.value)
                                }
                            }) {
                            Icon(imageVector = Icons.Default.Add, contentDescription = "添加联系人")
                        }
                    }
                }
            }
        },
        containerColor = Color(0xFFF5F5F5),
        bottomBar = {
            AppBottomNavBar(
                selected = AppTab.Contacts,
                onTabSelected = onNavigateToTab,
                showNotes = isNotebookEnabled
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {

            // 排序栏区域
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFF5F5F5))
                    .padding(start = 16.dp, top = 2.dp, end = 8.dp, bottom = 4.dp)
            ) {
                Row(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Bottom
                ) {
                    // 排序选项
                    val sortOptions = listOf(
                        "名称" to 0,
                        "最新添加" to 1,
                        "最新跟进" to 2
                    )

                    sortOptions.forEach { (optionTitle, optionIndex) ->
                        Row(
                            modifier = Modifier
                                .clickable {
                                    // Example: starting from name ascending, tapping 名称 gives
                                    // descending. Tapping 最新添加 then gives type 1 descending
                                    // (false), and tapping it again gives type 1 ascending.
                                    val newAscending = if (sortType == optionIndex) {
                                        // 同一排序类型：切换排序方向
                                        !sortAscending
                                    } else {
                                        // 切换排序类型：名称默认升序，其余默认降序
                                        optionIndex == 0
                                    }
                                    sortType = optionIndex
                                    sortAscending = newAscending
                                    // The local state is set first so the arrow and colour update
                                    // right away. apply() writes the preferences asynchronously,
                                    // and the ViewModel is told last.
                                    sharedPreferences.edit()
                                        .putInt("sort_type", optionIndex)
                                        .putBoolean("sort_ascending", newAscending)
                                        .apply()
                                    viewModel.updateSortOptions(optionIndex, newAscending)
                                }
                                .padding(vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // 文字
                            Text(
                                text = optionTitle,
                                color = if (sortType == optionIndex) Color(0xFF2196F3) else Color(0xFF666666),
                                fontWeight = if (sortType == optionIndex) FontWeight.Bold else FontWeight.Normal,
                                style = MaterialTheme.typography.bodyMedium
                            )

                            // 仅当当前选中项显示方向箭头
                            if (sortType == optionIndex) {
                                Text(
                                    if (sortAscending) "↑" else "↓",
                                    color = Color(0xFF2196F3),
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
                    }

                    Text(
                        text = "收藏",
                        modifier = Modifier
                            .clickable {
                                // Only flips the favourites view; the query and category filter
                                // stay as they are and take over again when it is switched off.
                                showFavoriteOnly = !showFavoriteOnly
                            }
                            .padding(vertical = 4.dp),
                        color = if (showFavoriteOnly) Color(0xFFE53935) else Color(0xFF666666),
                        fontWeight = if (showFavoriteOnly) FontWeight.Bold else FontWeight.Normal,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }

            // Hiding this row also hides the search field, but the query and category stay
            // applied.
            AnimatedVisibility(visible = showSearchBar) {
                ContactListCategoryMenu(categoryExpanded,
                    selectedCategory,
                    actualSelectedCategoryId,
                    searchCategoryId,
                    viewModel,
                    onCategoriesClick,
                    totalCount,
                    categories,
                    searchQuery
                )
            }

            // 内容
            if (displayContacts.isEmpty() && searchResultContacts != null && !isLoading) {
                // 空状态
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(text = "暂无联系人")
                }
            } else if (displayContacts.isEmpty() && isLoading) {
                // 搜索或筛选加载中
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        CircularProgressIndicator()
                        Text(text = "正在加载联系人...", color = Color.Gray)
                    }
                }
            } else if (displayContacts.isEmpty()) {
                // 加载中
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        CircularProgressIndicator()
                        Text(text = "正在加载联系人...", color = Color.Gray)
                    }
                }
            } else {
                //  使用LazyColumn显示联系人列表
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .nestedScroll(nestedScrollConnection),
                    state = listState,
                    contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    items(
                        displayContacts,
                        key = { it.id }
                    ) { contact ->
                        ContactListScreenContactItem(
                            contact = contact,
                            onClick = onContactClick,
                            showLatestFollowUp = showLatestFollowUp,
                            onLongClick = {
                                selectedContactForMenu = contact
                                showLongPressMenu = true
                            }
                        )
                    }

                    //  添加加载更多指示器
                    if (isLoadingMore && searchQuery.value.isEmpty() && actualSelectedCategoryId.value == null) {
                        item {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(16.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator()
                            }
                        }
                    }

                }
            }
        }
    }

    // 长按菜单对话框
    if (showLongPressMenu && selectedContactForMenu != null) {
        // The non-null check is made in the same condition. onDismiss only clears
        // showLongPressMenu and leaves the contact set, so the next long press simply replaces it.
        val contact = selectedContactForMenu!!

        LongPressMenuDialog(
            contact = contact,
            viewModel = viewModel,
            categories = categories,
            onDismiss = {
                showLongPressMenu = false
            },
            onContactClick = onContactClick
        )
    }

}

/**
 * Draws one contact as a white card with a tap and a long-press action. When timestamp is given,
 * it is turned into a yyyy-MM-dd date in the device's time zone and shown next to the note by
 * ContactItemBody.
 */
@Composable
fun ContactItem(
    contact: Contact,
    onClick: () -> Unit,
    onLongClick: (() -> Unit) = {},
    highlighted: Boolean = false,
    note: String? = null,
    timestamp: Long? = null
) {
    // Formatted once per timestamp; an unformattable value yields no date
    val displayDate = remember(timestamp) {
        timestamp?.let {
            try {
                // Example: a timestamp of 86400000 gives 1970-01-02 in a UTC zone. A value outside
                // the range java.time accepts throws, and that is caught below.
                val dateTime = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(it),
                    ZoneId.systemDefault()
                )
                dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
            } catch (e: Exception) {
                null
            }
        }
    }

    // combinedClickable on the whole card makes the entire card the target for both the tap and
    // the long press.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick
            ),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.White
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 2.dp
        )
    ) {
        ContactItemBody(contact, highlighted, note, displayDate)
    }
}

fun getSearchQuery(searchQuery: MutableState<String>): String {
    return searchQuery.value
}

private fun getGroupFilter(groupFilter: MutableState<Int?>): Int? {
    return groupFilter.value
}

fun getShowBulkDeleteConfirm(showBulkDeleteConfirm: MutableState<Boolean>): Boolean {
    return showBulkDeleteConfirm.value
}

fun setShowBulkDeleteConfirm(showBulkDeleteConfirm: MutableState<Boolean>, value: Boolean) {
    showBulkDeleteConfirm.value = value
}

fun getShowBulkDeleteGroupConfirm(showBulkDeleteGroupConfirm: MutableState<Boolean>): Boolean {
    return showBulkDeleteGroupConfirm.value
}

private fun setShowBulkDeleteGroupConfirm(showBulkDeleteGroupConfirm: MutableState<Boolean>, value: Boolean) {
    showBulkDeleteGroupConfirm.value = value
}

private fun getSortBy(sortBy: MutableState<Int>): Int {
    return sortBy.value
}

private fun setSortBy(sortBy: MutableState<Int>, value: Int) {
    sortBy.value = value
}

private fun getIsBulkMode(isBulkMode: MutableState<Boolean>): Boolean {
    return isBulkMode.value
}

private fun setIsBulkMode(isBulkMode: MutableState<Boolean>, value: Boolean) {
    isBulkMode.value = value
}

private fun getShowBulkTagDialog(showBulkTagDialog: MutableState<Boolean>): Boolean {
    return showBulkTagDialog.value
}

private fun setShowBulkTagDialog(showBulkTagDialog: MutableState<Boolean>, value: Boolean) {
    showBulkTagDialog.value = value
}

private fun getShowBulkImportantDialog(showBulkImportantDialog: MutableState<Boolean>): Boolean {
    return showBulkImportantDialog.value
}

private fun setShowBulkImportantDialog(showBulkImportantDialog: MutableState<Boolean>, value: Boolean) {
    showBulkImportantDialog.value = value
}

private fun getShowStarBatchDeleteConfirm(showStarBatchDeleteConfirm: MutableState<Boolean>): Boolean {
    return showStarBatchDeleteConfirm.value
}

private fun setShowStarBatchDeleteConfirm(showStarBatchDeleteConfirm: MutableState<Boolean>, value: Boolean) {
    showStarBatchDeleteConfirm.value = value
}

fun getDeletionPreviewInfo(deletionPreviewInfo: MutableState<List<Contact>>): List<Contact> {
    return deletionPreviewInfo.value
}

private fun getShowBulkNoteDialog(showBulkNoteDialog: MutableState<Boolean>): Boolean {
    return showBulkNoteDialog.value
}

fun setShowBulkNoteDialog(showBulkNoteDialog: MutableState<Boolean>, value: Boolean) {
    showBulkNoteDialog.value = value
}

private fun getReferrerContact(referrerContact: MutableState<Contact>): Contact {
    return referrerContact.value
}

// Options dialog for a long-pressed contact, with its delete confirmation and category dialogs.
@Composable
fun LongPressMenuDialog(
    contact: Contact,
    viewModel: ContactViewModel,
    categories: List<Category>,
    onDismiss: () -> Unit,
    onContactClick: (Int) -> Unit
) {
    // The scope belongs to this dialog, so work launched in it is cancelled when the dialog leaves
    // composition, which happens when the caller's onDismiss clears showLongPressMenu.
    val coroutineScope = rememberCoroutineScope()
    // These flags are remembered inside the dialog, so they start false each time it opens.
    val showCategoryDialog = remember { mutableStateOf(false) }
    val showDeleteConfirmDialog = remember { mutableStateOf(false) }
    
    // The options dialog stays composed while either child dialog is up, so the child dialogs
    // appear on top of it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { optionsTitle() },
        text = {
            Column(
                modifier = Modifier,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = contact.name,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                // A null phone hides the line; a blank string still produces an empty text line.
                contact.phone?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color.Gray
                    )
                }
                
                // 添加到分组选项
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { setCategoryDialogShown(showCategoryDialog, true) }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.Add,
                        contentDescription = "添加到分组",
                        tint = Color(0xFF2196F3),
                        modifier = Modifier.size(20.dp)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = if (contact.categoryId != null) "移动到分组" else "添加到分组",
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
        },
        confirmButton = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // 删除按钮
                TextButton(onClick = { setDeleteDialogShown(showDeleteConfirmDialog, true) }) {
                    deleteActionLabel()
                }
                // 收藏按钮
                TextButton(onClick = {
                    viewModel.toggleFavorite(contact.id)
                    onDismiss()
                }) {
                    favoriteButtonLabel(contact)
                }
            }
        }
    )
    
    // 删除确认对话框
    if (isDeleteDialogShown(showDeleteConfirmDialog)) {
        AlertDialog(
            onDismissRequest = { setDeleteDialogShown(showDeleteConfirmDialog, false) },
            title = { deleteDialogTitle() },
            text = {
                Text("确定要删除联系人 \"${contact.name}\" 吗？")
            },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.deleteContact(contact)
                        setDeleteDialogShown(showDeleteConfirmDialog, false)
                        onDismiss()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) {
                    deleteConfirmLabel()
                }
            },
            dismissButton = {
                TextButton(onClick = { setDeleteDialogShown(showDeleteConfirmDialog, false) }) {
                    cancelLabel()
                }
            }
        )
    }
    
    // 分组选择对话框
    if (isCategoryDialogShown(showCategoryDialog)) {
        // The title reads the contact snapshot, so it matches the wording of the row that opened
        // it.
        AlertDialog(
            onDismissRequest = { setCategoryDialogShown(showCategoryDialog, false) },
            title = { Text(if (contact.categoryId != null) "移动到分组" else "添加到分组") },
            text = {
                categoryListContent(
                    coroutineScope = coroutineScope,
                    contact = contact,
                    viewModel = viewModel,
                    onDismiss = onDismiss,
                    categories = categories,
                    showCategoryDialog = showCategoryDialog
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    setCategoryDialogShown(showCategoryDialog, false)
                }) {
                    categoryConfirmLabel()
                }
            }
        )
    }
}

/**
 * The search field with the category filter beside it. The field writes searchQuery and the menu
 * writes searchCategoryId (null = all, -1 = uncategorized); the button shows the applied filter.
 */
@Composable
fun ContactListCategoryMenu(
    categoryExpanded: MutableState<Boolean>,
    selectedCategory: Category?,
    actualSelectedCategoryId: State<Int?>,
    searchCategoryId: MutableState<Int?>,
    viewModel: ContactViewModel,
    onCategoriesClick: () -> Unit,
    totalCount: Int,
    categories: List<Category>,
    searchQuery: MutableState<String>
) {
    // rememberUpdatedState gives stable State objects whose values follow the latest count and
    // category list. CategoryMenuContent receives these State objects rather than plain values.
    val totalCountState = rememberUpdatedState(totalCount)
    val categoriesState = rememberUpdatedState(categories)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF5F5F5))
            .padding(start = 16.dp, end = 8.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Writes the shared query state directly; ContactListScreen's effect forwards each change
        // to the ViewModel.
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = { searchQuery.value = it },
            modifier = Modifier.weight(1f),
            placeholder = { Text("搜索联系人") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            trailingIcon = { ClearSearchButton(searchQuery)() },
            singleLine = true,
            shape = RoundedCornerShape(24.dp)
        )
        Box {
            Row(
                modifier = Modifier
                    .clickable { categoryExpanded.value = true }
                    .padding(horizontal = 8.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // -1 is checked first and shows 未归类. A known id shows its name, and null or an
                // unknown id shows 全部. So if category 7 is missing from the list, the button reads
                // 全部 while filter 7 is still applied.
                Text(
                    text = when {
                        actualSelectedCategoryId.value == -1 -> "未归类"
                        selectedCategory != null -> selectedCategory.name
                        else -> "全部"
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Icon(Icons.Default.ArrowDropDown, contentDescription = "分组筛选")
            }
            DropdownMenu(
                expanded = categoryExpanded.value,
                onDismissRequest = { categoryExpanded.value = false }
            ) {
                // The returned function is invoked with the DropdownMenu's own receiver (this), so
                // its content is laid out inside the menu.
                CategoryMenuContent(
                    viewModel,
                    totalCountState,
                    categoriesState,
                    actualSelectedCategoryId,
                    searchCategoryId,
                    categoryExpanded,
                    onCategoriesClick
                )(this)
            }
        }
    }
}

/**
 * A row of the contact list; with showLatestFollowUp the contact's latest follow-up and its date
 * are shown under it.
 */
@Composable
fun ContactListScreenContactItem(
    contact: Contact,
    onClick: (Int) -> Unit,
    showLatestFollowUp: Boolean,
    onLongClick: () -> Unit
) {
    // The handler is built from onClick and the contact id and remembered, so the same object is
    // reused across recompositions until either input changes.
    val onContactClick = remember(onClick, contact) { ContactClickAction(onClick, contact.id) }
    ContactItem(
        contact = contact,
        onClick = onContactClick,
        onLongClick = onLongClick,
        note = if (showLatestFollowUp) contact.latestFollowUp else null,
        timestamp = if (showLatestFollowUp) contact.latestFollowUpDate else null
    )
}

/**
 * The card's body: name (with a star for favourites), phone, company and position, then the note
 * and its date when given.
 */
@Composable
fun ContactItemBody(contact: Contact, highlighted: Boolean, note: String?, displayDate: String?) {
    // highlighted only changes the background; the list row never passes it, so there it keeps the
    // default false.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (highlighted) Color(0xFFE3F2FD) else Color.Transparent)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = contact.name,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (contact.isFavorite) {
                Icon(
                    Icons.Default.Star,
                    contentDescription = "收藏",
                    tint = Color(0xFFFFC107),
                    modifier = Modifier.padding(start = 4.dp).size(16.dp)
                )
            }
        }
        // A blank phone is treated like a missing one and adds no line.
        contact.phone?.takeIf { it.isNotBlank() }?.let {
            Text(text = it, style = MaterialTheme.typography.bodyMedium, color = Color(0xFF666666))
        }
        // Nulls and blank strings are dropped before joining. For example, company null and
        // position "Manager" gives "Manager"; if both are present they are joined with " · ".
        val work = listOfNotNull(contact.company, contact.position).filter { it.isNotBlank() }
        if (work.isNotEmpty()) {
            Text(
                text = work.joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = Color(0xFF666666),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The date row depends on the note, so a date with no note is not shown.
        if (!note.isNullOrBlank()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = note,
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFF2196F3),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                displayDate?.let {
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(text = it, style = MaterialTheme.typography.bodySmall, color = Color.Gray)
                }
            }
        }
    }
}

@Composable
private fun optionsTitle() {
    Text("选择操作")
}

@Composable
private fun deleteActionLabel() {
    Text("删除", color = MaterialTheme.colorScheme.error)
}

/**
 * Reads the contact snapshot's isFavorite, so the label names the action the toggle will perform.
 */
@Composable
private fun favoriteButtonLabel(contact: Contact) {
    Text(if (contact.isFavorite) "取消收藏" else "收藏")
}

@Composable
private fun deleteDialogTitle() {
    Text("确认删除")
}

@Composable
private fun deleteConfirmLabel() {
    Text("删除")
}

@Composable
private fun cancelLabel() {
    Text("取消")
}

@Composable
private fun categoryConfirmLabel() {
    Text("确定")
}

/**
 * Reads and writes the delete-confirmation flag held in LongPressMenuDialog.
 */
private fun isDeleteDialogShown(showDeleteConfirmDialog: MutableState<Boolean>): Boolean {
    return showDeleteConfirmDialog.value
}

private fun setDeleteDialogShown(showDeleteConfirmDialog: MutableState<Boolean>, value: Boolean) {
    showDeleteConfirmDialog.value = value
}

/**
 * Reads and writes the category-dialog flag; categoryListContent also uses the setter to close the
 * dialog after a pick.
 */
private fun isCategoryDialogShown(showCategoryDialog: MutableState<Boolean>): Boolean {
    return showCategoryDialog.value
}

private fun setCategoryDialogShown(showCategoryDialog: MutableState<Boolean>, value: Boolean) {
    showCategoryDialog.value = value
}

/**
 * The categories to put the contact in, its current one checked. A pick is written, the list and
 * the category counts are reloaded, then both dialogs close (closing first would cancel the work,
 * which runs in the dialog's scope).
 */
@Composable
private fun categoryListContent(
    coroutineScope: CoroutineScope,
    contact: Contact,
    viewModel: ContactViewModel,
    onDismiss: () -> Unit,
    categories: List<Category>,
    showCategoryDialog: MutableState<Boolean>
) {
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        // The message is shown alone; the loop below then adds no rows.
        if (categories.isEmpty()) {
            Text("暂无分组", color = Color.Gray)
        }
        categories.forEach { category ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The update and the two reloads run in order inside the dialog's scope,
                        // and both dialogs close only after they finish, so closing cannot cancel
                        // the write.
                        coroutineScope.launch {
                            viewModel.updateContactsByIds(listOf(contact.id), category.id)
                            viewModel.refreshContacts()
                            viewModel.loadCategoryContactCounts()
                            setCategoryDialogShown(showCategoryDialog, false)
                            onDismiss()
                        }
                    }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With onClick null, the radio button takes no input of its own; the row's
                // clickable handles the tap. Picking the category the contact already has still
                // runs the update and the reloads.
                RadioButton(selected = contact.categoryId == category.id, onClick = null)
                Spacer(modifier = Modifier.width(8.dp))
                Text(category.name, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}
