/*
 * Supplies the detail screen's list items as separate composables. Each one takes the screen's
 * hoisted states and owns none. The header passes the call-log states and the launcher through to
 * ContactDetailInfoItem. The category card combines the view model's live category list with a
 * fallback name, and the relationship card only reads a flag. The duplicate items read
 * duplicateContacts. Merging sets mergingContact and raises showMergeConfirm instead of merging
 * here, while deletion calls deleteDuplicateContact directly.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.viewmodel.ContactViewModel
import kotlinx.coroutines.CoroutineScope

/** 详情页第一项：基本信息卡片 */
@Composable
internal fun LazyItemScope.ContactHeaderItem(
    contactState: State<Contact?>,
    context: Context,
    scope: CoroutineScope,
    callLogPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    phoneNumbers: List<String>,
    contactCallLogs: MutableState<List<CallLogEntry>>,
    callLogPermissionGranted: MutableState<Boolean>,
    callLogPermissionRequested: MutableState<Boolean>,
    showContactCallLogs: MutableState<Boolean>,
    clipboardManager: ClipboardManager
) {
    // ContactDetailInfoItem returns a function of the item scope, which is invoked at once with
    // this scope. The arguments are positional and in a different order from this function's own
    // parameters, so keep them matched to the callee.
    ContactDetailInfoItem(
        contactCallLogs, callLogPermissionLauncher, scope, context, phoneNumbers,
        callLogPermissionGranted, callLogPermissionRequested, showContactCallLogs, contactState, clipboardManager
    )(this)
}

/** 分类卡片：点分类名打开按该分类筛选的列表（未分类为 -1），「移动」换分类 */
@Composable
internal fun ContactCategoryItem(
    contactState: State<Contact?>,
    viewModel: ContactViewModel,
    onCategoryClick: (Int) -> Unit,
    showMoveToCategoryDialog: MutableState<Boolean>
) {
    // 订阅分类列表，分类加载完成后名称随之刷新
    val categories by viewModel.categories.collectAsState()
    val categoryId = contactState.value?.categoryId
    // The collected list is searched first. viewModel.getCategoryName is used when no category
    // there has that id, including when categoryId is null.
    val categoryName = categories.find { it.id == categoryId }?.name ?: viewModel.getCategoryName(categoryId)
    InfoCard("分类", contentLo = {
        TextButton(onClick = { showMoveToCategoryDialog.value = true }) { Text("移动") }
    }) {
        // The whole row is clickable, not just the text. A null id is passed on as -1.
        Row(
            modifier = Modifier.fillMaxWidth().clickable { onCategoryClick(categoryId ?: -1) },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(categoryName, fontSize = 15.sp, color = Color(0xFF2196F3))
        }
    }
}

/** 人际关系卡片，点击进入关系页 */
@Composable
internal fun ContactRelationshipItem(hasRelationships: MutableState<Boolean>, onRelationshipClick: () -> Unit) {
    InfoCard("人际关系") {
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onRelationshipClick),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.Share, contentDescription = null, tint = Color(0xFF2196F3))
            Spacer(modifier = Modifier.width(8.dp))
            // The text depends only on the hasRelationships flag. The click goes to
            // onRelationshipClick either way.
            Text(if (hasRelationships.value) "查看人际关系" else "暂无关系，点击添加", fontSize = 15.sp)
        }
    }
}

/** 重复联系人标题 */
@Composable
internal fun DuplicateContactsHeaderItem(duplicateContacts: MutableState<List<Contact>>) {
    // The count is read on each recomposition, so it follows every change to duplicateContacts.
    Text(
        "发现 ${duplicateContacts.value.size} 个可能重复的联系人",
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        color = Color(0xFFE65100)
    )
}

/** 重复联系人列表：查看、合并到当前联系人、删除 */
@Composable
internal fun ColumnScope.DuplicateContactContent(
    contactState: State<Contact?>,
    duplicateContacts: MutableState<List<Contact>>,
    onContactDetailClick: (Int) -> Unit,
    scope: CoroutineScope,
    viewModel: ContactViewModel,
    context: Context,
    mergingContact: MutableState<Contact?>,
    showMergeConfirm: MutableState<Boolean>
) {
    // A divider goes before every row except the first, so n duplicates get n−1 dividers.
    duplicateContacts.value.forEachIndexed { index, dup ->
        if (index > 0) HorizontalDivider()
        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.AccountBox, contentDescription = null, tint = Color(0xFF999999))
            Spacer(modifier = Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(dup.name, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                // The phone line is left out when the duplicate has no phone.
                dup.phone?.let { Text(it, fontSize = 13.sp, color = Color(0xFF666666)) }
            }
            TextButton(onClick = { onContactDetailClick(dup.id) }) { Text("查看") }
            // 合并需要当前联系人已加载
            TextButton(
                onClick = {
                    mergingContact.value = dup
                    showMergeConfirm.value = true
                },
                enabled = contactState.value != null
            ) { Text("合并") }
            // Unlike merge, delete sets no confirmation state here. It calls
            // deleteDuplicateContact directly with the duplicate and the list state.
            TextButton(onClick = { deleteDuplicateContact(viewModel, dup, context, duplicateContacts) }) {
                Text("删除", color = Color(0xFFD32F2F))
            }
        }
    }
}
