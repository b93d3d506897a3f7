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
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.collectAsState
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.ui.components.AppBottomNavBar
import com.ralrevo.plus.ui.components.AppTab
import com.ralrevo.plus.utils.ActivationManager
import com.ralrevo.plus.utils.FollowUpDisplayPrefs
import com.ralrevo.plus.utils.NotebookPrefs
import com.ralrevo.plus.viewmodel.CategoryViewModel
import com.ralrevo.plus.viewmodel.ContactViewModel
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
    val context = LocalContext.current

    // 收集分页数据
    val pagedContacts by viewModel.pagedContacts.collectAsState()
    val totalCount by viewModel.totalCount.collectAsState()
    val isLoadingMore by viewModel.isLoadingMore.collectAsState()
    
    // 联系人列表变化时输出调试日志
    LaunchedEffect(pagedContacts) {
        // The log previews at most the first three contacts. An empty list logs an empty preview.
        val preview = pagedContacts.take(3).map { c ->
            "${c.name}(createdAt=${c.createdAt}, lastFollow=${c.lastFollowDate})"
        }
        android.util.Log.d("ContactListScreen", "contacts updated: size=${pagedContacts.size}, first3=${preview}")
    }
    val searchResultContacts by viewModel.quickContacts.collectAsState()
    val searchResults by viewModel.searchResults.collectAsState()
    val categories by categoryViewModel.allCategories.collectAsState()

    // 搜索相关状态
    val searchQuery = rememberSaveable { mutableStateOf("") }
    val searchCategoryId = rememberSaveable { mutableStateOf<Int?>(null) }

    // 初始选中分类：每次进入或参数变化时应用传入的分类ID
    LaunchedEffect(selectedCategoryId) {
        // Only a non-null argument is applied. A null selectedCategoryId leaves the category the
        // user picked, which rememberSaveable restores after recreation.
        selectedCategoryId?.let { searchCategoryId.value = it }
    }

    // 当前实际选中的分类ID（来自状态，驱动UI与过滤）
    val actualSelectedCategoryId = remember {
        // This mirrors searchCategoryId, so readers recompose only when the id actually changes.
        derivedStateOf { searchCategoryId.value }
    }

    // UI状态变量
    val categoryExpanded = remember { mutableStateOf(false) }
    // Plain remember: the bar is shown again after recreation.
    var showSearchBar by remember { mutableStateOf(true) }
    // 允许返回栈恢复时复用之前的滚动位置
    val listState = rememberLazyListState()

    // 排序状态
    val sharedPreferences = LocalContext.current.getSharedPreferences("sort_prefs", Context.MODE_PRIVATE)
    val savedSortType = sharedPreferences.getInt("sort_type", 0)
    val savedSortAscending = sharedPreferences.getBoolean("sort_ascending", true)
    // Preferences are read on every recomposition, but rememberSaveable uses them only for the
    // first value. After that, the saved state wins over the stored preference.
    var sortType by rememberSaveable { mutableStateOf(savedSortType) }
    var sortAscending by rememberSaveable { mutableStateOf(savedSortAscending) }

    var isManagingCategories by remember { mutableStateOf(false) }
    var isBottomBarVisible by remember { mutableStateOf(true) }

    val density = LocalDensity.current
    val scrollThreshold = with(density) { 72.dp.toPx() }

    // 嵌套滚动连接：向上滚动隐藏搜索栏，向下滚动显示搜索栏
    val nestedScrollConnection = remember {
        object : NestedScrollConnection {
            override fun onPreScroll(
                available: Offset,
                source: NestedScrollSource
            ): Offset {
                // Any vertical delta flips the bar: a negative y (content moving up) hides it and
                // a positive y shows it. There is no minimum distance. Returning Offset.Zero
                // consumes nothing, so the list still scrolls by the full amount.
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
        // The effect restarts on each query change and forwards the new text, including an empty
        // one that clears the search.
        viewModel.updateSearchQuery(searchQuery.value)
    }

    // 监听分类筛选变化
    LaunchedEffect(actualSelectedCategoryId.value) {
        android.util.Log.d("ContactListScreen", "actualSelectedCategoryId changed to: ${actualSelectedCategoryId.value}")
        // A null category is forwarded too, which removes the category filter.
        viewModel.updateSearchCategoryId(actualSelectedCategoryId.value)
    }

    // 初始化排序
    LaunchedEffect(Unit) {
        android.util.Log.d("ContactListScreen", " 初始化排序: sortType=$sortType, ascending=$sortAscending")
        // Runs once when the screen enters composition, so the ViewModel starts with the restored
        // sort instead of its own default.
        viewModel.updateSortOptions(sortType, sortAscending)
    }

    // 监听屏幕恢复，保证在任意入口（返回/切换）都能重置加载锁并立即加载第一页
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner) {
        // This block runs again on every resume and is cancelled on pause. The lock is reset
        // before loadNextPage so that a load left pending when the screen paused cannot block the
        // first page.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            viewModel.loadTotalCount()
            // 重置分页锁并加载第一页
            viewModel.resetPagedListLoading()
            viewModel.loadNextPage()
        }
    }

    // 收藏筛选状态
    val favoriteContacts by viewModel.favoriteContacts.collectAsState()
    // rememberSaveable keeps the favorites filter across configuration changes, but it is not
    // stored in preferences.
    var showFavoriteOnly by rememberSaveable { mutableStateOf(false) }

    // 根据收藏、搜索和分类筛选更新显示的联系人
    var displayContacts by remember { mutableStateOf<List<Contact>>(emptyList()) }
    // displayContacts is set inside an effect, so it updates one frame after its inputs change.
    // For that frame the previous list is still shown.
    LaunchedEffect(
        showFavoriteOnly,
        searchQuery.value,
        actualSelectedCategoryId.value,
        pagedContacts,
        favoriteContacts,
        searchResults
    ) {
        // Favorites-only takes priority over search and category. Outside it, any query or
        // category shows searchResults, and only the unfiltered state shows pagedContacts.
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
    // totalCount still 0. If totalCount is already known, an empty filtered result falls through
    // to the other branches instead.
    val isLoading = hasActiveSearchOrFilter && displayContacts.isEmpty() && totalCount == 0

    // 监听滚动，接近列表末尾时加载下一页
    LaunchedEffect(listState) {
        // The flow emits only when the visible items change. The search and category values
        // checked inside collect are read when each emission arrives; they do not restart the
        // flow.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo }
            .collect { visibleItems ->
                // 搜索或筛选时，禁用分页加载
                if (searchQuery.value.isNotEmpty() || actualSelectedCategoryId.value != null) {
                    return@collect
                }

                // When no rows are visible, nothing is loaded.
                val lastVisibleIndex = visibleItems.lastOrNull()?.index ?: return@collect

                // The next page is requested once the last visible row reaches the end of the
                // list. For example, with 20 contacts shown, a last visible index of 19 meets 20 -
                // 1 and triggers a load. The isLoadingMore check keeps a load in flight from being
                // requested twice.
                if (!isLoadingMore && lastVisibleIndex >= displayContacts.size - 1) {
                    viewModel.loadNextPage()
                }
            }
    }

    // 读取显示开关
    val showLatestFollowUp = FollowUpDisplayPrefs.isShowLatestFollowUpEnabled(context)
    val isNotebookEnabled = NotebookPrefs.isNotebookEnabled(context)
    // This is null both for "all" and for an id not in categories.
    val selectedCategory = categories.find { it.id == actualSelectedCategoryId.value }
    // 联系人长按菜单状态
    var showLongPressMenu by remember { mutableStateOf(false) }
    var selectedContactForMenu by remember { mutableStateOf<Contact?>(null) }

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
                        // With a query or category, the count is the number of rows shown;
                        // otherwise it is totalCount. Favorites-only without a filter still shows
                        // totalCount.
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
                                if (ActivationManager.isReadOnlyMode()) {
                                    // In read-only mode, onAddContactClick is never called and
                                    // only the toast is shown.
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
                            Icon(imageVector = Icons.Default.Add, contentDescription = null)
                        }
                    }
                }
            }
        },
        containerColor = Color(0xFFF5F5F5),
        bottomBar = {
            AppBottomNavBar(
                currentTab = AppTab.Contacts,
                onTabClick = onNavigateToTab,
                showNotebookOnBottomBar = isNotebookEnabled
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
                                    // Tapping the active option reverses its direction. Switching
                                    // options starts "名称" (index 0) ascending and the other two
                                    // descending. For example, name ascending followed by a tap on
                                    // "最新添加" gives type 1, descending.
                                    val newAscending = if (sortType == optionIndex) {
                                        // 同一排序类型：切换排序方向
                                        !sortAscending
                                    } else {
                                        // 切换排序类型：名称默认升序，其余默认降序
                                        optionIndex == 0
                                    }
                                    sortType = optionIndex
                                    sortAscending = newAscending
                                    // The choice is saved before the ViewModel is told, so the
                                    // next launch uses it. apply() writes asynchronously.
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
                                showFavoriteOnly = !showFavoriteOnly
                            }
                            .padding(vertical = 4.dp),
                        color = if (showFavoriteOnly) Color(0xFFE53935) else Color(0xFF666666),
                        fontWeight = if (showFavoriteOnly) FontWeight.Bold else FontWeight.Normal,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }

            // Hiding the bar does not clear the query or category, so any filter stays in effect
            // while the bar is hidden.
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
                    // Keys are contact ids. LazyColumn throws if two items share a key, so
                    // displayContacts must not hold the same id twice.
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
                        // The footer appears only in unfiltered paging, matching the scroll
                        // listener, which loads no pages while filtering.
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
        // The null check above makes this non-null. onDismiss clears only the flag, so the last
        // contact stays in selectedContactForMenu until the next long press replaces it.
        val contact = selectedContactForMenu!!

        LongPressMenuDialog(
            contact = contact,
            contactViewModel = viewModel,
            categories = categories,
            onDismiss = {
                showLongPressMenu = false
            },
            onContactClick = onContactClick
        )
    }

}
