/*
 * Shows the device's contacts as a checklist and stores the chosen ones. On first composition it
 * checks the READ_CONTACTS permission and either streams contacts at once or asks for the
 * permission, and the result callback then streams them instead. Each contact is wrapped in a
 * SelectableContact and appended to the shared importedContacts state. Rows whose systemContactId
 * is already stored start selected and disabled. The floating button imports the remaining
 * selected rows on Dispatchers.IO, then calls markStoredContactsImported to rebuild the flags and
 * shows a result dialog that closes itself after 1.5 seconds.
 */
package com.ralrevo.plus.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.utils.ContactImporter
import com.ralrevo.plus.viewmodel.CategoryViewModel
import com.ralrevo.plus.viewmodel.ContactViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState

/**
 * 导入联系人页面
 * 全屏列表显示导入的联系人，使用多选复选框，右下角悬浮导入按钮
 *
 * 导入流程：
 * 1. 使用 ContactImporter.importAllContactsFlow() 读取系统通讯录联系人
 * 2. 将导入的联系人显示为选择列表
 * 3. 用户选择要导入的联系人和分类
 * 4. 调用 ContactViewModel.importSelectedContacts() 保存到数据库
 *
 * @param onBack 返回按钮回调
 * @param onImportComplete 导入完成后的回调，返回导入数量
 * @param contactViewModel 联系人ViewModel，用于导入联系人到数据库
 * @param categoryViewModel 分类ViewModel，用于获取分类列表
 */
@Composable
fun ImportContactsScreen(
    onBack: () -> Unit,
    onImportComplete: (Int) -> Unit,
    contactViewModel: ContactViewModel = viewModel(factory = ContactViewModel.Factory(LocalContext.current)),
    categoryViewModel: CategoryViewModel = viewModel(factory = CategoryViewModel.Factory(LocalContext.current))
) {
    // Read once here so the permission check and the contact stream inside coroutines get the
    // composition's context.
    val context = LocalContext.current
    // Coroutines launched from this scope are tied to the screen's composition, so loading,
    // importing and reloading stop when the screen leaves.
    val scope = rememberCoroutineScope()
    // 获取所有分类
    val allCategories = categoryViewModel.getAllCategories().collectAsState()


    // 导入的联系人列表（使用 SelectableContact 包装选择状态）
    val importedContacts = remember { mutableStateOf<List<SelectableContact>>(emptyList()) }
    // While true, an empty list shows the loading row inside the LazyColumn instead of the empty
    // state. Every loading path clears it in a finally block.
    var isLoading = remember { mutableStateOf(false) }
    // Not read in this function; it is passed to ImportContactsHeader as a state object so that
    // composable can read and change it.
    var expanded = remember { mutableStateOf(false) }  // 分类菜单是否展开
    var isImporting = remember { mutableStateOf(false) }
    // Null means no category has been chosen. The state object is passed to the header, and its
    // current value is read only when the import button runs.
    var selectedCategoryId = remember { mutableStateOf<Int?>(null) }
    // 导入结果消息（用于显示成功/失败提示）
    val importResultMessage = remember { mutableStateOf<String?>(null) }

    // 权限请求（获取读取联系人的权限）
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // 权限授予后，读取通讯录联系人
            scope.launch {
                // Repeats the direct-load path of the LaunchedEffect below. isLoading was already
                // set true before the permission request was launched, so only the finally block
                // here turns it off.
                try {
                    // The stored IDs are read once before streaming, so every emitted contact is
                    // checked against the same snapshot.
                    val importedContactIds = contactViewModel.getImportedSystemContactIds().toSet()
                    ContactImporter.importAllContactsFlow(context)
                        .collect { contact ->
                            val isImported = contact.systemContactId in importedContactIds
                            // Each emission replaces the list with a new one that is one element
                            // longer, and the state write recomposes the screen. After three
                            // contacts arrive, the list holds three rows and the loading row reads
                            // "已加载 3 个联系人".
                            importedContacts.value = importedContacts.value + SelectableContact(
                                contact = contact,
                                isSelected = isImported,
                                isAlreadyImported = isImported
                            )
                        }
                } catch (e: Exception) {
                    // A failure partway through keeps the rows already appended; the error is only
                    // printed, and no message reaches the user.
                    e.printStackTrace()
                } finally {
                    // Runs whether the stream finished or threw, so the loading row always
                    // disappears once reading stops.
                    isLoading.value = false
                }
            }

        } else {
            // 权限被拒绝，显示空列表
            isLoading.value = false
        }
    }

    // 页面初始化时检查并请求权限
    LaunchedEffect(Unit) {
        // Only an exact PERMISSION_GRANTED counts as permission; any other result takes the
        // request branch.
        val hasPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_CONTACTS
        ) == PackageManager.PERMISSION_GRANTED

        // The effect is keyed on Unit, so this check and the load run once when the screen enters
        // composition, not on later recompositions.
        if (hasPermission) {
            // 已有权限，直接读取联系人
            isLoading.value = true
            // The same streaming logic as the permission callback, but it runs inside the effect's
            // own coroutine rather than in the remembered scope.
            try {
                // 获取已导入的联系人ID
                val importedContactIds = contactViewModel.getImportedSystemContactIds().toSet()
                
                // 使用 Flow 流式加载系统联系人
                // 使用 SelectableContact 包装，isSelected 与 isAlreadyImported 根据导入状态设置
                ContactImporter.importAllContactsFlow(context)
                    .collect { contact ->
                        val isImported = contact.systemContactId in importedContactIds
                        // 如果已导入，默认选中；如果未导入，默认不选中
                        importedContacts.value = importedContacts.value + SelectableContact(
                            contact = contact,
                            isSelected = isImported,  // 已导入的默认选中
                            isAlreadyImported = isImported
                        )
                    }
            } catch (e: Exception) {
                // As in the callback, rows received before the failure stay visible, and the
                // failure is only printed.
                e.printStackTrace()
            } finally {
                // Clears the loading flag set just above, whether or not the stream finished.
                isLoading.value = false
            }
        } else {
            // 没有权限，请求权限
            isLoading.value = true
            // isLoading is set true before the request, so the screen shows the loading row rather
            // than the empty state while the system dialog is open. A denial then clears it and
            // reveals the empty state.
            permissionLauncher.launch(Manifest.permission.READ_CONTACTS)
        }
    }

    // 计算选中数量
    // Already imported rows stay checked but are not imported, so they are not counted.
    val selectedCount = importedContacts.value.count { it.isSelected && !it.isAlreadyImported }
    // 只计算未导入的联系人（已导入的不可编辑）
    val importableContacts = importedContacts.value.count { !it.isAlreadyImported }
    // 所有可导入联系人都被选中时，全选按钮为true
    val isAllSelected = selectedCount == importableContacts && importableContacts > 0

    // The top bar receives the list state itself, not a copy, together with isAllSelected. With 5
    // importable rows all checked, isAllSelected is true. With 0 importable rows it is false even
    // though both counts are 0, because of the importableContacts > 0 check.
    Scaffold(
        topBar = {
            ImportContactsScreenContent(
                onBack = onBack,
                isAllSelected = isAllSelected,
                systemContacts = importedContacts
            )
        }
    ) {
            // The Scaffold's inner padding is applied to the column so the list starts below the
            // top bar.
            paddingValues ->

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {

            // 顶部状态区域
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                tonalElevation = 2.dp
            ) {
                // The header receives the two counts as plain values and the expanded and
                // selectedCategoryId states as objects, plus the category list collected from the
                // view model's flow.
                ImportContactsHeader(selectedCount,importableContacts,expanded,allCategories.value,selectedCategoryId)
            }

            // 联系人列表
            if (importedContacts.value.isEmpty() && !isLoading.value) {
                // 空状态：居中显示
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp),
                    contentAlignment = androidx.compose.ui.Alignment.Center
                ) {
                    // Reached only when the list is empty and nothing is loading: permission was
                    // denied, the device has no contacts, or reading failed before the first
                    // contact arrived.
                    Column(
                        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The icon is purely decorative, so contentDescription is null.
                        Icon(
                            imageVector = Icons.Default.Person,
                            contentDescription = null,
                            modifier = Modifier.size(64.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // The same text covers all three causes above; the screen does not tell
                        // them apart.
                        Text(
                            text = "未找到联系人",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                }
            } else {
                // 联系人列表：占满剩余空间，使用 SelectableContact
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The index identifies which row a toggle changes. The tap handler maps over
                    // the list current at tap time and flips the row at that position.
                    itemsIndexed(importedContacts.value) { index, selectableContact ->
                        ContactItem(
                            contact = selectableContact.contact,
                            // 显示时使用 selectableContact.isSelected 来决定复选框的选中状态
                            isSelected = selectableContact.isSelected,
                            isAlreadyImported = selectableContact.isAlreadyImported,
                            onToggle = {
                                // 只有未导入的联系人才能被选择/取消选择
                                if (!selectableContact.isAlreadyImported) {
                                    // 从导入的列表中更新选择状态
                                    importedContacts.value = importedContacts.value.mapIndexed { idx, su ->
                                        if (idx == index) {
                                            // Only the tapped row is copied with the flag
                                            // inverted. Its isAlreadyImported value is unchanged,
                                            // so the counts above recompute from the new list.
                                            su.copy(isSelected = !su.isSelected)
                                        } else {
                                            // Other rows keep their existing instances, so their
                                            // selection is untouched.
                                            su
                                        }
                                    }
                                }
                            }
                        )
                    }
                    
                    // 加载中指示器
                    if (isLoading.value) {
                        // Added after all contact rows, so the spinner stays at the bottom of the
                        // list while contacts keep streaming in.
                        item {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(16.dp),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // A small 24dp spinner keeps the row about as tall as one line of
                                // text.
                                CircularProgressIndicator(modifier = Modifier.size(24.dp))
                                Spacer(modifier = Modifier.width(8.dp))
                                // The count is the current list size, so it rises with each
                                // emitted contact.
                                Text("已加载 ${importedContacts.value.size} 个联系人")
                            }
                        }
                    }
                }
            }
        }
    }

    // 只有在导入的联系人不为空且选中数量大于0时才显示按钮
    if (importedContacts.value.isNotEmpty() && selectedCount > 0) {
        // This Box sits outside the Scaffold and fills the whole screen, placing the button over
        // the list at the bottom-right corner.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.BottomEnd
        ) {
            // Shown only while at least one not-yet-imported row is checked. The button disappears
            // once markStoredContactsImported leaves no such row.
            ExtendedFloatingActionButton(
                onClick = {
                    // 正在导入时忽略重复点击
                    if (!isImporting.value) {
                        // Set before the coroutine starts, so a second tap in the same frame
                        // already sees true and is ignored.
                        isImporting.value = true
                        // The database work runs on the IO dispatcher. The state writes below also
                        // happen from that coroutine.
                        scope.launch(Dispatchers.IO) {
                            try {
                                // The list is read when the coroutine runs and filtered by the
                                // same rule as selectedCount, so only checked rows that are not
                                // yet stored are sent.
                                val selectedContacts = importedContacts.value
                                    .filter { it.isSelected && !it.isAlreadyImported }
                                    .map { it.contact }
                                // selectedCategoryId may still be null here when no category was
                                // picked in the header.
                                contactViewModel.importSelectedContacts(selectedContacts, selectedCategoryId.value)
                                // Stored rows are marked as imported before the result dialog opens,
                                // whichever way that dialog later closes.
                                markStoredContactsImported(contactViewModel, importedContacts)
                                // The confirm button later tests this text for "成功" to decide
                                // whether to reload. The failure text below never contains it.
                                importResultMessage.value = "成功导入 ${selectedContacts.size} 个联系人"
                            } catch (e: Exception) {
                                // Any exception from the import or the refresh skips the success
                                // message and markStoredContactsImported. The dialog then shows
                                // the exception's message, which may read "null" when it has none.
                                importResultMessage.value = "导入失败：${e.message}"
                            } finally {
                                // Reset in finally, so the button becomes usable again after
                                // success or failure.
                                isImporting.value = false
                            }
                        }
                    }
                },
                icon = {
                    if (isImporting.value) {
                        // White, thin spinner sized to fit the button's icon slot while the import
                        // runs.
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                    } else {
                        // Shown when idle; the text beside it carries the number of rows to
                        // import.
                        Icon(Icons.Default.Check,null)
                    }
                },

                text = { Text(if (isImporting.value) "导入中..." else "导入($selectedCount)") },
                modifier = Modifier
                    .padding(16.dp)  // 添加padding避免紧贴边缘
                    .navigationBarsPadding(),
                containerColor = MaterialTheme.colorScheme.primary
            )
        }
    }

    // 导入结果对话框（显示导入成功或失败的消息）
    if (importResultMessage.value != null) {
        // Safe to assert here because the enclosing if has just checked the value for null.
        val message = importResultMessage.value!!
        // 1.5秒后自动关闭
        LaunchedEffect(message) {
            // Keyed on the message, so the timer restarts for each new message. If the dialog
            // closes earlier, it leaves composition and this effect is cancelled.
            delay(1500)
            importResultMessage.value = null
        }
        // 显示对话框，用户点击确认后关闭
        AlertDialog(
            onDismissRequest = { importResultMessage.value = null },
            confirmButton = {
                Button(
                    onClick = {
                        importResultMessage.value = null
                        // 如果导入成功，重新加载联系人列表，更新复选框状态
                        // 这样已导入的联系人会显示为禁用状态
                        if (message.contains("成功")) {
                            // The confirm button rebuilds both flags from the stored IDs once more,
                            // so every manual selection of a not-yet-imported contact is cleared.
                            scope.launch {
                                // Runs in the composition's scope on the main dispatcher, reading
                                // the stored IDs again after the dialog has already been cleared.
                                markStoredContactsImported(contactViewModel, importedContacts)
                            }
                        }
                    }
                ) {
                    // Confirming clears the message first, so the dialog closes before the reload
                    // finishes.
                    Text("确定")
                }
            },
            title = {
                Text("导入结果")
            },
            text = {
                Text(message)
            }
        )
    }
}

/**
 * 联系人项（带多选复选框）
 * 用于显示单个联系人的信息，并支持多选操作（选择/取消选择）
 * 
 * @param contact 联系人对象
 * @param isSelected 是否被选中（用于显示复选框的选中状态）
 * @param isAlreadyImported 是否已导入（用于显示不同的UI样式，已导入的联系人不可编辑）
 * @param onToggle 点击切换选择状态的回调（仅对未导入的联系人有效）
 */
@Composable
fun ContactItem(
    contact: Contact,  // 联系人对象
    isSelected: Boolean,  // 是否被选中（用于显示复选框状态）
    isAlreadyImported: Boolean,  // 是否已导入（用于显示不同样式）
    onToggle: () -> Unit  // 切换选择状态的回调
) {
    // 卡片背景色（根据状态变化）
    // 已导入的联系人使用半透明灰色背景，已选择的联系人使用半透明主色容器背景
    val cardColor = when {
        // Already-imported is checked first. Imported rows, which are also selected, therefore get
        // this background rather than the selected colour.
        isAlreadyImported -> Color(0x1A000000)  // 已导入：半透明灰色背景
        isSelected -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)  // 已选择：半透明主色容器背景
        else -> Color.Transparent  // 未选择：透明背景
    }
    // 使用动画效果，背景色变化时平滑过渡（200毫秒）
    val animatedCardColor by animateColorAsState(
        targetValue = cardColor,
        animationSpec = tween(200)
    )
    
    // 联系人卡片
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = animatedCardColor
    ) {
        // Padding sits inside the Surface, so the animated background covers the whole padded
        // card.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),  // 内边距12dp
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
        ) {
            // 复选框（多选控件）
            // 已导入的联系人显示为禁用状态，未导入的联系人根据isSelected显示选中状态
            Checkbox(
                checked = isSelected,  // 根据 isSelected 显示选中状态
                onCheckedChange = if (isAlreadyImported) null else { _ -> onToggle() },  // 已导入的禁用点击，未导入的可点击
                enabled = !isAlreadyImported  // 已导入的复选框禁用（不可编辑）
            )
            // Separates the checkbox from the text column, which takes the remaining width.
            Spacer(modifier = Modifier.width(12.dp))  // 间距12dp
            Column(
                modifier = Modifier.weight(1f)  // 占据剩余空间
            ) {
                // 名字行（已导入的显示"(已导入)"标识）
                Row(
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                ) {
                    // 联系人姓名（Medium字重，更突出）
                    // 已导入的联系人使用半透明颜色，表示不可编辑
                    Text(
                        text = contact.name,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.Medium,
                        color = if (isAlreadyImported) {
                            // Dimmed to half opacity so imported rows look disabled, matching the
                            // disabled checkbox.
                            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)  // 已导入：半透明
                        } else {
                            // Unspecified leaves the colour to the text style and the surrounding
                            // content colour.
                            Color.Unspecified  // 未导入：使用默认颜色
                        },
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis  // 超出显示省略号
                    )
                    // 已导入的联系人显示"(已导入)"标识
                    if (isAlreadyImported) {
                        // Only imported rows get this gap and the "(已导入)" label after the name.
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "(已导入)",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.7f)
                        )
                    }
                }
                // 电话号码（如果存在）
                contact.phone?.let { phone ->
                    Text(
                        text = phone,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis  // 超出显示省略号
                    )
                }
            }
        }
    }
}

/** Marks the rows whose contact is stored as imported and selected, and every other row unselected. */
private suspend fun markStoredContactsImported(
    contactViewModel: ContactViewModel,
    importedContacts: MutableState<List<SelectableContact>>
) {
    // 重新加载已导入的联系人ID
    val importedSet = contactViewModel.getImportedSystemContactIds().toSet()
    // 更新联系人列表中的导入状态和选中状态
    // Example: if 3 of 10 contacts are now stored, those 3 become selected and disabled, and the
    // other 7 become unselected.
    importedContacts.value = importedContacts.value.map { selectableContact ->
        val isImported = selectableContact.contact.systemContactId in importedSet
        // Every row is copied, even unchanged ones, so the whole list is replaced in a single
        // state write and the counts, button and list recompose together.
        selectableContact.copy(
            isSelected = isImported,  // 已导入的默认选中
            isAlreadyImported = isImported
        )
    }
}
