package com.ralrevo.plus.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.data.model.Relationship
import com.ralrevo.plus.di.ServiceLocator
import com.ralrevo.plus.viewmodel.ContactViewModel
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

private const val RELATIONSHIP_PREFS = "relationship_prefs"
private const val KEY_CUSTOM_TYPES = "custom_relation_types"
private val defaultRelationTypes = listOf("家人", "朋友", "同事", "同学", "客户", "合作伙伴")
private val layoutModes = listOf("默认布局", "环形布局", "树形布局")

/**
 * 联系人关系页面：关系列表（添加、编辑、删除、打开关联联系人、管理关系类型）与关系网络图
 * （缩放、平移、全屏、布局模式、图例、点击节点）。
 */
@Composable
fun RelationshipScreen(
    contactId: Int,
    onNavigateBack: () -> Unit,
    onNavigateToContact: (Int) -> Unit,
    contactViewModel: ContactViewModel = viewModel(factory = ContactViewModel.Factory(LocalContext.current))
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = remember { ServiceLocator.getRelationshipRepository(context) }
    val prefs = remember { context.getSharedPreferences(RELATIONSHIP_PREFS, Context.MODE_PRIVATE) }
    val allContacts = contactViewModel.allContacts.collectAsState()
    val contactsMap = remember(allContacts.value) { allContacts.value.associateBy { it.id } }

    val reload = remember { mutableStateOf(0) }
    val relationships = remember { mutableStateOf<List<Relationship>>(emptyList()) }
    val allRelationships = remember { mutableStateOf<List<Relationship>>(emptyList()) }
    LaunchedEffect(contactId, reload.value) {
        relationships.value = repository.getRelationshipsByContact(contactId).first()
        allRelationships.value = repository.getAllRelationships().first()
    }

    val customRelationTypes = remember {
        mutableStateOf(prefs.getString(KEY_CUSTOM_TYPES, null)?.split("\n")?.filter { it.isNotBlank() } ?: defaultRelationTypes)
    }
    LaunchedEffect(customRelationTypes.value) {
        prefs.edit().putString(KEY_CUSTOM_TYPES, customRelationTypes.value.joinToString("\n")).apply()
    }
    val showRelationTypeManager = remember { mutableStateOf(false) }
    val editableTypes = remember { mutableStateOf<List<String>>(emptyList()) }
    val newTypeInput = remember { mutableStateOf("") }

    val showAddDialog = remember { mutableStateOf(false) }
    val showEditDialog = remember { mutableStateOf<Relationship?>(null) }
    val showDeleteDialog = remember { mutableStateOf<Relationship?>(null) }

    // 网络图状态
    val isFullscreen = remember { mutableStateOf(false) }
    val scale = remember { mutableStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    val canvasActualSize = remember { mutableStateOf(IntSize.Zero) }
    val canvasSize = remember { mutableStateOf(IntSize.Zero) }
    val layoutMode = remember { mutableStateOf(layoutModes[1]) }
    val selectedNodeContact = remember { mutableStateOf<Contact?>(null) }
    val highlightNodeId = remember { mutableStateOf<Int?>(null) }
    val showNodePopup = remember { mutableStateOf(false) }
    val density = LocalDensity.current.density

    val tabs = listOf("关系列表", "关系网络图")
    val pagerState = rememberPagerState { tabs.size }

    Scaffold(
        topBar = {
            if (!isFullscreen.value) {
                TopAppBar(
                    title = { Text("${contactsMap[contactId]?.name ?: ""}的关系") },
                    navigationIcon = {
                        IconButton(onClick = onNavigateBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                        }
                    },
                    actions = {
                        IconButton(onClick = {
                            editableTypes.value = customRelationTypes.value
                            showRelationTypeManager.value = true
                        }) {
                            Icon(Icons.Default.Settings, contentDescription = "管理关系类型")
                        }
                    }
                )
            }
        },
        floatingActionButton = {
            if (!isFullscreen.value && pagerState.currentPage == 0) {
                FloatingActionButton(onClick = { showAddDialog.value = true }) {
                    Icon(Icons.Default.Add, contentDescription = "添加关系")
                }
            }
        }
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            if (!isFullscreen.value) {
                TabRow(selectedTabIndex = pagerState.currentPage) {
                    RelationshipTabsContent(tabs, pagerState.currentPage, scope, pagerState)()
                }
            }
            HorizontalPager(state = pagerState, userScrollEnabled = false, modifier = Modifier.weight(1f)) { page ->
                if (page == 0) {
                    if (relationships.value.isEmpty()) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text("暂无关系，点击右下角添加", color = Color(0xFF999999))
                        }
                    } else {
                        val itemContent = RelationshipItemContent(
                            relationships.value, contactId, contactsMap, onNavigateToContact, showEditDialog, showDeleteDialog
                        )
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            items(relationships.value.size) { index -> itemContent(this, index) }
                        }
                    }
                } else {
                    // 中心联系人与直接关联的联系人为节点；两端都在图中的关系为连线
                    val relatedIds = relationships.value.map { if (it.contactId1 == contactId) it.contactId2 else it.contactId1 }.distinct()
                    val nodeContacts = listOfNotNull(contactsMap[contactId]) + relatedIds.mapNotNull { contactsMap[it] }
                    val nodeIds = nodeContacts.map { it.id }.toSet()
                    val layoutNodes = remember(nodeContacts, layoutMode.value) { generateNetworkNodes(nodeContacts, layoutMode.value) }
                    val edges = allRelationships.value
                        .filter { it.contactId1 in nodeIds && it.contactId2 in nodeIds }
                        .map { NetworkEdge(it.contactId1, it.contactId2, it.relationshipType) }
                    val graphContent = RelationshipGraphCanvasContent(
                        isFullscreen, scale, offset, layoutNodes, edges, canvasActualSize, layoutNodes, allContacts.value,
                        edges, density, canvasSize, layoutMode, selectedNodeContact, highlightNodeId, showNodePopup
                    )
                    Column(modifier = Modifier.fillMaxSize()) {
                        if (!isFullscreen.value) {
                            Row(
                                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                layoutModes.forEach { mode ->
                                    FilterChip(
                                        selected = layoutMode.value == mode,
                                        onClick = { layoutMode.value = mode; offset.value = Offset.Zero },
                                        label = { Text(mode) }
                                    )
                                }
                            }
                        }
                        Card(modifier = Modifier.fillMaxWidth().weight(1f).padding(if (isFullscreen.value) 0.dp else 12.dp)) {
                            with(graphContent) { invoke() }
                        }
                    }
                }
            }
        }
    }

    val nodeContact = selectedNodeContact.value
    if (showNodePopup.value && nodeContact != null) {
        AlertDialog(
            onDismissRequest = { showNodePopup.value = false },
            title = { Text(nodeContact.name) },
            text = { Text(nodeContact.phone ?: "") },
            confirmButton = {
                TextButton(onClick = {
                    showNodePopup.value = false
                    onNavigateToContact(nodeContact.id)
                }) { Text("查看详情") }
            },
            dismissButton = { TextButton(onClick = { showNodePopup.value = false }) { Text("关闭") } }
        )
    }

    if (showAddDialog.value || showEditDialog.value != null) {
        RelationshipEditDialog(
            initial = showEditDialog.value,
            contactId = contactId,
            contacts = allContacts.value,
            types = customRelationTypes.value,
            onDismiss = { showAddDialog.value = false; showEditDialog.value = null },
            onSave = { relationship ->
                showAddDialog.value = false
                showEditDialog.value = null
                scope.launch {
                    if (relationship.id == 0) repository.insertRelationship(relationship) else repository.updateRelationship(relationship)
                    reload.value++
                }
            }
        )
    }

    showDeleteDialog.value?.let { relationship ->
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = null },
            title = { Text("删除关系") },
            text = { Text("确定要删除该关系吗？") },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog.value = null
                    scope.launch {
                        repository.deleteRelationship(relationship)
                        reload.value++
                    }
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { showDeleteDialog.value = null }) { Text("取消") } }
        )
    }

    if (showRelationTypeManager.value) {
        AlertDialog(
            onDismissRequest = { showRelationTypeManager.value = false },
            title = { Text("管理关系类型") },
            text = {
                Column {
                    editableTypes.value.forEach { type ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(type, modifier = Modifier.weight(1f))
                            IconButton(onClick = { editableTypes.value = editableTypes.value - type }) {
                                Icon(Icons.Default.Delete, contentDescription = "删除$type")
                            }
                        }
                    }
                    OutlinedTextField(
                        value = newTypeInput.value,
                        onValueChange = { newTypeInput.value = it },
                        singleLine = true,
                        placeholder = { Text("新关系类型") }
                    )
                }
            },
            confirmButton = {
                RelationshipScreenContent(customRelationTypes, newTypeInput, editableTypes, showRelationTypeManager)
            }
        )
    }
}

/** 添加/编辑关系对话框：选择关联联系人、关系类型和描述 */
@Composable
private fun RelationshipEditDialog(
    initial: Relationship?,
    contactId: Int,
    contacts: List<Contact>,
    types: List<String>,
    onDismiss: () -> Unit,
    onSave: (Relationship) -> Unit
) {
    val selectedContactId = remember {
        mutableStateOf(initial?.let { if (it.contactId1 == contactId) it.contactId2 else it.contactId1 })
    }
    val type = remember { mutableStateOf(initial?.relationshipType ?: types.firstOrNull().orEmpty()) }
    val description = remember { mutableStateOf(initial?.description.orEmpty()) }
    val search = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (initial == null) "添加关系" else "编辑关系") },
        text = {
            Column {
                OutlinedTextField(
                    value = search.value,
                    onValueChange = { search.value = it },
                    singleLine = true,
                    placeholder = { Text("搜索联系人") }
                )
                val candidates = contacts.filter {
                    it.id != contactId && (it.name.contains(search.value, ignoreCase = true) || it.phone?.contains(search.value) == true)
                }
                LazyColumn(modifier = Modifier.heightIn(max = 200.dp)) {
                    items(candidates) { contact ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { selectedContactId.value = contact.id },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(selected = selectedContactId.value == contact.id, onClick = { selectedContactId.value = contact.id })
                            Text(contact.name)
                        }
                    }
                }
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    types.forEach { t ->
                        FilterChip(selected = type.value == t, onClick = { type.value = t }, label = { Text(t) })
                    }
                }
                OutlinedTextField(
                    value = description.value,
                    onValueChange = { description.value = it },
                    placeholder = { Text("关系描述（可选）") }
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = selectedContactId.value != null && type.value.isNotBlank(),
                onClick = {
                    onSave(
                        (initial ?: Relationship()).copy(
                            contactId1 = contactId,
                            contactId2 = selectedContactId.value!!,
                            relationshipType = type.value,
                            description = description.value.ifBlank { null }
                        )
                    )
                }
            ) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/** 关系列表项：关系类型、关联联系人与描述；点击打开关联联系人 */
@Composable
internal fun RelationshipItem(
    relationship: Relationship,
    otherContact: Contact?,
    onEdit: (Relationship) -> Unit,
    onDelete: () -> Unit,
    onContactClick: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onContactClick)) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                relationship.relationshipType,
                color = Color.White,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier
                    .background(getEdgeColor(relationship.relationshipType), CircleShape)
                    .padding(horizontal = 10.dp, vertical = 4.dp)
            )
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(otherContact?.name ?: "未知联系人", style = MaterialTheme.typography.titleMedium)
                otherContact?.phone?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Color(0xFF757575)) }
                relationship.description?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
            IconButton(onClick = { onEdit(relationship) }) { Icon(Icons.Default.Edit, contentDescription = "编辑") }
            IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = "删除") }
        }
    }
}

private val edgePalette = listOf(
    Color(0xFFE91E63), Color(0xFF2196F3), Color(0xFF4CAF50), Color(0xFFFF9800),
    Color(0xFF9C27B0), Color(0xFF009688), Color(0xFF795548), Color(0xFF3F51B5)
)

/** 关系类型的连线颜色：同一类型总是同一种颜色 */
internal fun getEdgeColor(type: String): Color = edgePalette[(type.hashCode() and Int.MAX_VALUE) % edgePalette.size]

/**
 * 节点布局：第一个联系人为中心节点。环形布局把其余节点均匀排在大圆上，树形布局把中心放在上方、
 * 其余排成一行在下方，默认布局排在小圆上。坐标相对画布中心。
 */
internal fun generateNetworkNodes(contacts: List<Contact>, layoutMode: String): List<NetworkNode> {
    val others = (contacts.size - 1).coerceAtLeast(1)
    return contacts.mapIndexed { index, contact ->
        val isCenter = index == 0
        val angle = 2 * PI * (index - 1) / others - PI / 2
        val radius = if (layoutMode == "环形布局") 260.0 else 160.0
        val (x, y) = when {
            isCenter && layoutMode == "树形布局" -> 0f to -150f
            isCenter -> 0f to 0f
            layoutMode == "树形布局" -> (index - 1 - (others - 1) / 2f) * 140f to 150f
            else -> (cos(angle) * radius).toFloat() to (sin(angle) * radius).toFloat()
        }
        NetworkNode(id = contact.id, name = contact.name, phone = contact.phone, isCenter = isCenter, x = x, y = y, vx = 0f, vy = 0f, level = if (isCenter) 0 else 1)
    }
}

/**
 * 列表模式下的关联连线：同公司的联系人之间为“同事”，同分组的为“同组”；filterType 为“全部”时不过滤。
 * lineIntensity 为保留的连线比例（0–1）。
 */
internal fun generateNetworkConnections(contacts: List<Contact>, lineIntensity: Float, filterType: String): List<NetworkEdge> {
    val edges = mutableListOf<NetworkEdge>()
    contacts.forEachIndexed { i, a ->
        contacts.drop(i + 1).forEach { b ->
            when {
                !a.company.isNullOrBlank() && a.company == b.company -> edges.add(NetworkEdge(a.id, b.id, "同事"))
                a.categoryId != null && a.categoryId == b.categoryId -> edges.add(NetworkEdge(a.id, b.id, "同组"))
            }
        }
    }
    val filtered = if (filterType == "全部") edges else edges.filter { it.type == filterType }
    return filtered.take((filtered.size * lineIntensity.coerceIn(0f, 1f)).toInt())
}

/** 列表模式下的节点行：圆点大小随 nodeSizeMultiplier，中心节点为粉色，高亮时带底色 */
@Composable
internal fun RelationshipNodeItem(
    node: NetworkNode,
    nodeSizeMultiplier: Float,
    layoutMode: String,
    isHighlighted: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isHighlighted) Color(0x332196F3) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size((if (node.isCenter) 24.dp else 16.dp) * nodeSizeMultiplier)
                .background(if (node.isCenter) Color(0xFFE91E63) else Color(0xFF90A4AE), CircleShape)
        )
        Spacer(Modifier.width(12.dp))
        Column {
            Text(node.name, style = MaterialTheme.typography.bodyLarge)
            node.phone?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Color(0xFF757575)) }
        }
    }
}
