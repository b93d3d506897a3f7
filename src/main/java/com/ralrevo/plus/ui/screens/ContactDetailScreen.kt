/*
 * Shows one contact in a two-page pager under a custom top bar, and hosts the delete, merge,
 * call-log and move-to-category dialogs. The dialog and menu flags are remembered here and passed
 * by reference to ContactDetailTopBar and ContactDetailPage, which flip them. The dialogs at the
 * bottom then react on the next recomposition. Effects keyed on lifecycleOwner and contactId
 * reload the contact and its relationship flag each time the screen resumes. A phone-keyed effect
 * handles call-log permission and loading, and duplicate detection reruns whenever the loaded
 * contact changes.
 */
package com.ralrevo.plus.ui.screens

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralrevo.plus.data.model.Category
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.di.ServiceLocator
import com.ralrevo.plus.viewmodel.ContactViewModel
import kotlinx.coroutines.launch

/** 联系人详情：Tab0 详情（信息、分类、关系、重复联系人），Tab1 事项（跟进） */
@Composable
fun ContactDetailScreen(
    contactId: Int,
    onBack: () -> Unit,
    onEditClick: () -> Unit,
    onFollowUpClick: () -> Unit,
    onRelationshipClick: () -> Unit,
    onContactListClick: () -> Unit,
    onNotebookClick: () -> Unit,
    onCategoryClick: (Int?) -> Unit,
    onNavigateToContact: (Int) -> Unit,
    initialFollowUpTab: Int = 0,
    viewModel: ContactViewModel = viewModel(factory = ContactViewModel.Factory(LocalContext.current))
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val clipboardManager = LocalClipboardManager.current
    // Kept as a State and handed down unread, so children always see the latest contact rather
    // than a snapshot.
    val contact = viewModel.selectedContact.collectAsState()

    val tabs = listOf("详情", "事项")
    // The page count comes from tabs.size, so the pager and tab row stay the same length;
    // initialFollowUpTab must therefore be 0 or 1.
    val pagerState = rememberPagerState(initialPage = initialFollowUpTab) { tabs.size }
    val showMenu = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val showMoveToCategoryDialog = remember { mutableStateOf(false) }
    val hasRelationships = remember { mutableStateOf(false) }
    val isCheckingDuplicates = remember { mutableStateOf(false) }
    val duplicateContacts = remember { mutableStateOf<List<Contact>>(emptyList()) }
    val mergingContact = remember { mutableStateOf<Contact?>(null) }
    val showMergeConfirm = remember { mutableStateOf(false) }

    // 本联系人的号码与通话记录
    val phoneNumbers = remember(contact.value?.phone) {
        // Splits a semicolon-separated phone field and drops blanks, e.g. " 138 ; ;139" gives
        // ["138", "139"]. A null contact or phone gives an empty list. Keyed on the phone string,
        // so the list is rebuilt only when that string changes.
        contact.value?.phone?.split(";")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
    }
    val contactCallLogs = remember { mutableStateOf<List<CallLogEntry>>(emptyList()) }
    val callLogPermissionGranted = remember { mutableStateOf(false) }
    val callLogPermissionRequested = remember { mutableStateOf(false) }
    val showContactCallLogs = remember { mutableStateOf(false) }
    // When the user grants the call-log permission, the logs for the current numbers are loaded
    // straight away, without waiting for the lifecycle effect.
    val callLogPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        callLogPermissionGranted.value = granted
        if (granted) {
            scope.launch { ContactDetailScreenCallLogLoad(context, phoneNumbers, contactCallLogs).run() }
        }
    }

    // Keyed on contactId, so navigating to another contact cancels this load and starts a new one.
    LaunchedEffect(lifecycleOwner, contactId) {
        loadContactWhenResumed(lifecycleOwner, viewModel, contactId)
    }
    LaunchedEffect(lifecycleOwner, contactId) {
        // The block restarts on every resume, so coming back from the relationship screen
        // refreshes whether any relationship exists (count > 0).
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            hasRelationships.value = ServiceLocator.getRelationshipRepository(context).getRelationshipCount(contactId.toLong()) > 0
        }
    }
    // Restarts whenever the parsed numbers change, so call logs always match the contact's current
    // phones.
    LaunchedEffect(lifecycleOwner, phoneNumbers) {
        ContactDetailScreenRepeatOnLifecycle(
            lifecycleOwner, context, phoneNumbers, callLogPermissionLauncher,
            callLogPermissionGranted, contactCallLogs, callLogPermissionRequested
        ).run()
    }
    // Reruns on every new contact value, including the first switch from null to the loaded
    // contact and reloads after an edit.
    LaunchedEffect(contact.value) {
        checkDuplicates(contact, viewModel, isCheckingDuplicates, duplicateContacts)
    }
    // 从提醒通知进入时切到事项页
    LaunchedEffect(initialFollowUpTab) {
        // Jumps without animation, and only when the pager is not already on the requested page.
        if (pagerState.currentPage != initialFollowUpTab) pagerState.scrollToPage(initialFollowUpTab)
    }

    // The top bar object is rebuilt and invoked on each recomposition with the pager's current
    // page, so the tab highlight follows swipes as well as tab clicks.
    Scaffold(
        topBar = {
            ContactDetailTopBar(
                pagerState.currentPage, contact, onBack, showMenu, onEditClick, onContactListClick,
                onNotebookClick, showDeleteDialog, tabs, scope, pagerState
            )()
        }
    ) { padding ->
        HorizontalPager(state = pagerState, modifier = Modifier.padding(padding).fillMaxSize()) { page ->
            ContactDetailPage(
                page, contact, viewModel, context, scope, clipboardManager, callLogPermissionLauncher,
                phoneNumbers, contactCallLogs, callLogPermissionGranted, callLogPermissionRequested,
                showContactCallLogs, showMoveToCategoryDialog, hasRelationships, duplicateContacts,
                mergingContact, showMergeConfirm, onRelationshipClick, onCategoryClick, onNavigateToContact, contactId
            )
        }
    }

    if (showDeleteDialog.value) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            title = { Text("删除联系人") },
            text = { Text("确定要删除「${contact.value?.name ?: ""}」吗？删除后无法恢复。") },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog.value = false
                    val current = contact.value ?: return@TextButton
                    // 等删除完成再返回：返回后本页的 ViewModel 即被清除
                    scope.launch {
                        viewModel.deleteContact(current).join()
                        Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show()
                        onBack()
                    }
                }) { Text("删除", color = Color(0xFFD32F2F)) }
            },
            dismissButton = { TextButton(onClick = { showDeleteDialog.value = false }) { Text("取消") } }
        )
    }

    // Needs both the current contact and the picked duplicate; otherwise no dialog is shown.
    if (showMergeConfirm.value && mergingContact.value != null && contact.value != null) {
        AlertDialog(
            onDismissRequest = { showMergeConfirm.value = false },
            title = { Text("合并联系人") },
            text = { Text("将「${mergingContact.value?.name}」合并到「${contact.value?.name}」，合并后删除「${mergingContact.value?.name}」。") },
            confirmButton = {
                TextButton(onClick = {
                    showMergeConfirm.value = false
                    val target = contact.value ?: return@TextButton
                    val source = mergingContact.value ?: return@TextButton
                    scope.launch {
                        // 先保存合并结果，再删除被合并的联系人
                        viewModel.updateContact(viewModel.mergeContacts(target, source))
                        viewModel.deleteContact(source).join()
                        // Removes the merged contact from the duplicate list by id, so it
                        // disappears from the detail page without running the check again.
                        duplicateContacts.value = duplicateContacts.value.filter { it.id != source.id }
                        mergingContact.value = null
                        Toast.makeText(context, "合并成功", Toast.LENGTH_SHORT).show()
                    }
                }) { Text("合并") }
            },
            dismissButton = { TextButton(onClick = { showMergeConfirm.value = false }) { Text("取消") } }
        )
    }

    if (showContactCallLogs.value) {
        ContactCallLogsDialog(showContactCallLogs, contactCallLogs)
    }

    if (showMoveToCategoryDialog.value) {
        // The category list is collected only while the dialog is open.
        val categories by viewModel.categories.collectAsState()
        // A null entry is placed before the real categories and shown as "未分组"; choosing it passes
        // a null category id.
        AlertDialog(
            onDismissRequest = { showMoveToCategoryDialog.value = false },
            title = { Text("移动到分类") },
            text = {
                Column {
                    (listOf<Category?>(null) + categories).forEach { category ->
                        TextButton(onClick = {
                            viewModel.updateContactCategory(contactId, category?.id)
                            showMoveToCategoryDialog.value = false
                        }) { Text(category?.name ?: "未分组") }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showMoveToCategoryDialog.value = false }) { Text("取消") } }
        )
    }
}
