/*
 * Shows groups of likely duplicate contacts, each a main contact plus its duplicates, and lets the
 * user view, swap, merge or delete them. DeduplicateScreen loads the groups once from
 * ContactViewModel.findDuplicateContacts into local Compose state. It then renders a spinner, an
 * empty notice or a LazyColumn of DuplicateGroupCard items, and it opens two confirmation dialogs
 * and a detail dialog through nullable or boolean state. Each merge or delete runs in the screen's
 * coroutine scope, waits for the deletion job and then refetches the groups, so after a successful
 * action the list comes from the model rather than from a local edit. Swapping the main contact is
 * the only purely local change, and any refetch replaces it wholesale.
 */
package com.ralrevo.plus.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.viewmodel.ContactViewModel
import kotlinx.coroutines.launch

/**
 * The model defaults to a ContactViewModel built by its Factory from the current context; a caller
 * can pass its own instance instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeduplicateScreen(
    onBack: () -> Unit,
    model: ContactViewModel = viewModel(factory = ContactViewModel.Factory(LocalContext.current)),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Each pair is (main contact, its duplicates). The list is always replaced as a whole and
    // never mutated in place, so each assignment is what triggers recomposition.
    var duplicates by remember { mutableStateOf<List<Pair<Contact, List<Contact>>>>(emptyList()) }
    // Starts true so the first frame shows the spinner, not the empty notice, before the effect
    // has run.
    var isLoading by remember { mutableStateOf(true) }
    // mergingContact is the group's main contact that receives the merge, and mergeSource is the
    // duplicate folded into it. onMerge sets both together with showMergeConfirm.
    var mergingContact by remember { mutableStateOf<Contact?>(null) }
    var mergeSource by remember { mutableStateOf<Contact?>(null) }
    var showMergeConfirm by remember { mutableStateOf(false) }
    // Disables the merge button while a merge is running, so a second tap can't launch another
    // merge of the same pair.
    var isMerging by remember { mutableStateOf(false) }
    // Serves as both the dialog flag and the contact to delete: any non-null value opens the
    // delete dialog for that contact.
    var showDeleteConfirm by remember { mutableStateOf<Contact?>(null) }
    // Works the same way as the delete state: a non-null value opens ContactDetailDialog for that
    // contact, and dismissing it resets the value to null.
    var showContactDetail by remember { mutableStateOf<Contact?>(null) }

    // Keyed on Unit, so it runs once when the screen enters composition and not on later
    // recompositions.
    LaunchedEffect(Unit) {
        isLoading = true
        try {
            duplicates = model.findDuplicateContacts()
        } catch (e: Exception) {
            // On failure duplicates keeps its previous value, which is empty on this first load,
            // so the empty notice shows beneath the toast.
            e.printStackTrace()
            Toast.makeText(context, "去重失败：${e.message}", Toast.LENGTH_LONG).show()
        } finally {
            // Clears the flag on success and failure alike, so the spinner can't stay up after an
            // exception.
            isLoading = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("去重") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Text("<")
                    }
                },
            )
        },
    ) { padding ->
        if (isLoading) {
            // Loading, no groups and a list of groups are mutually exclusive branches, checked in
            // that order.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (duplicates.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.Delete, null, modifier = Modifier.size(64.dp), tint = Color(0xFFBDBDBD))
                    Spacer(Modifier.height(16.dp))
                    Text("暂无重复联系人", color = Color(0xFF999999), style = MaterialTheme.typography.bodyLarge)
                    Text("您的通讯录非常干净！", color = Color(0xFFBDBDBD), style = MaterialTheme.typography.bodyMedium)
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .background(Color(0xFFF5F5F5)),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item {
                    // Counts groups, not contacts: three groups of two contacts each shows 3.
                    Text("共 ${duplicates.size} 组")
                }
                // Each group becomes its own lazy item, and the index is ignored.
                duplicates.forEachIndexed { _, (mainContact, dups) ->
                    item {
                        DuplicateGroupCard(
                            mainContact = mainContact,
                            duplicateContacts = dups,
                            onViewDetail = { showContactDetail = it },
                            onSwapMain = { newMain ->
                                // Make the chosen duplicate the main contact of its group
                                duplicates = duplicates.map { group ->
                                    if (group.first == mainContact) {
                                        // Example: group (A, [B, C]) with C chosen becomes (C, [B,
                                        // A]). The new main is removed from the duplicates by
                                        // equality and the old main is appended at the end.
                                        newMain to (group.second - newMain + mainContact)
                                    } else {
                                        group
                                    }
                                }
                            },
                            onMerge = { mergingContact = mainContact; mergeSource = it; showMergeConfirm = true },
                            onDelete = { showDeleteConfirm = it },
                        )
                    }
                }
            }
        }
    }

    // Placed outside the Scaffold, so the detail dialog overlays whichever of the three states is
    // showing.
    showContactDetail?.let { contact ->
        ContactDetailDialog(contact = contact, onDismiss = { showContactDetail = null })
    }

    // mergingContact and mergeSource are never reset to null, so after the first merge only
    // showMergeConfirm opens and closes this dialog.
    if (showMergeConfirm && mergingContact != null && mergeSource != null) {
        AlertDialog(
            onDismissRequest = { showMergeConfirm = false },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            // The state is read again inside the coroutine because the launch runs
                            // after the click. An early return leaves isMerging unchanged.
                            val target = mergingContact ?: return@launch
                            val source = mergeSource ?: return@launch
                            isMerging = true
                            try {
                                // The argument order matters: target is the kept main contact, and
                                // source is the contact deleted below.
                                val merged = model.mergeContacts(target, source)
                                // mergeContacts only builds the merged record: it is saved and
                                // the folded-in duplicate deleted before the groups are refetched.
                                model.updateContact(merged)
                                // join waits for the deletion job to finish, so the refetch that
                                // follows runs after it.
                                model.deleteContact(source).join()
                                // Replaces every group with fresh results, which discards any
                                // local main-contact swaps.
                                duplicates = model.findDuplicateContacts()
                            } catch (e: Exception) {
                                // On failure no refetch happens, so the list shows the groups as
                                // they were before this attempt, even if the update step had
                                // already completed.
                                Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
                            } finally {
                                // Closes the dialog after both outcomes; a failed merge has to be
                                // started again from the card.
                                isMerging = false
                                showMergeConfirm = false
                            }
                        }
                    },
                    enabled = !isMerging,
                ) { Text("合并") }
            },
            dismissButton = {
                TextButton(onClick = { showMergeConfirm = false }) { Text("取消") }
            },
            title = { Text("合并联系人") },
            text = {
                Column {
                    // The names are read with safe calls because the state is nullable, although
                    // the enclosing check has already confirmed both values are set.
                    Text("将「${mergeSource?.name}」合并到「${mergingContact?.name}」？")
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "合并后将保留两者的所有信息，并删除重复的联系人。",
                        color = Color(0xFF757575),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
        )
    }

    if (showDeleteConfirm != null) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = null },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            // Captures the contact before the suspend calls, because the state is
                            // cleared afterwards.
                            val target = showDeleteConfirm ?: return@launch
                            try {
                                // As with a merge, the groups are refetched only after the
                                // deletion job has joined.
                                model.deleteContact(target).join()
                                duplicates = model.findDuplicateContacts()
                            } catch (e: Exception) {
                                Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
                            }
                            // Cleared after the try rather than in a finally, so the dialog closes
                            // whether the delete succeeded or threw an Exception.
                            showDeleteConfirm = null
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935)),
                ) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = null }) { Text("取消") }
            },
            title = { Text("删除联系人") },
            text = {
                Column {
                    Text("确定要删除联系人「${showDeleteConfirm?.name}」吗？")
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "此操作将永久删除该联系人，且不可恢复。",
                        color = Color(0xFF757575),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
        )
    }
}

/**
 * Renders one group. The main row opens its details, and each duplicate row offers merge,
 * make-main and delete, each passing that duplicate to the matching callback. The card itself
 * never changes the group; the caller decides what happens.
 */
@Composable
fun DuplicateGroupCard(
    mainContact: Contact,
    duplicateContacts: List<Contact>,
    onViewDetail: (Contact) -> Unit,
    onSwapMain: (Contact) -> Unit,
    onMerge: (Contact) -> Unit,
    onDelete: (Contact) -> Unit,
    onExtra: (Contact) -> Unit = {},
) {
    var expanded by remember { mutableStateOf(false) }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // The whole main row is clickable, and a tap shows the main contact's details.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onViewDetail(mainContact) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 20dp corner on a 40dp box draws a circle that holds the first character of the
                // name.
                Surface(
                    modifier = Modifier.size(40.dp),
                    shape = RoundedCornerShape(20.dp),
                    color = Color(0xFF2196F3),
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(mainContact.name.take(1), color = Color.White)
                    }
                }
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        mainContact.name,
                        color = Color(0xFF2196F3),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Phone is optional; when it is null the line is left out and the name sits
                    // alone.
                    mainContact.phone?.let { phone ->
                        Text(
                            phone,
                            color = Color(0xFF757575),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // A fixed badge marks this contact as the one kept in the group.
                Text(
                    "保留",
                    modifier = Modifier
                        .background(Color(0xFFE8F5E9), RoundedCornerShape(4.dp))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    color = Color(0xFF4CAF50),
                    style = MaterialTheme.typography.labelSmall,
                )
                TextButton(onClick = {}) {
                    Text("")
                }
            }
            // A group with no duplicates shows only the main row, with no dividers.
            if (duplicateContacts.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Divider()
                Spacer(Modifier.height(8.dp))
                // A tap on one of the row's buttons goes to that button; a tap anywhere else on
                // the row opens the duplicate's details.
                duplicateContacts.forEach { dup ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onViewDetail(dup) }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A smaller grey circle (16dp corners on 32dp) sets duplicates apart from
                        // the blue main avatar.
                        Surface(
                            modifier = Modifier.size(32.dp),
                            shape = RoundedCornerShape(16.dp),
                            color = Color(0xFFBDBDBD),
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Text(dup.name.take(1), color = Color.White)
                            }
                        }
                        Spacer(Modifier.width(8.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(dup.name, style = MaterialTheme.typography.bodyMedium)
                            dup.phone?.let { phone ->
                                Text(
                                    phone,
                                    color = Color(0xFF9E9E9E),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                        Row {
                            // Each button hands this duplicate to its callback. The screen then
                            // treats it as the merge source, the new main contact or the contact
                            // to delete.
                            TextButton(onClick = { onMerge(dup) }, modifier = Modifier.padding(end = 4.dp)) {
                                Text("合并")
                            }
                            TextButton(onClick = { onSwapMain(dup) }, modifier = Modifier.padding(end = 4.dp)) {
                                Text("设为主联系人")
                            }
                            IconButton(onClick = { onDelete(dup) }, modifier = Modifier.size(32.dp)) {
                                Icon(Icons.Default.Delete, null)
                            }
                        }
                    }
                    // A divider follows every duplicate row, including the last one.
                    Divider()
                }
            }
        }
    }
}

/**
 * Shows a contact's fields read-only and closes through either the button or a dismiss request,
 * both of which call onDismiss.
 */
@Composable
fun ContactDetailDialog(contact: Contact, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("联系人详情") },
        text = {
            Column {
                Row {
                    Text("姓名：", color = Color(0xFF757575), style = MaterialTheme.typography.bodyMedium)
                    Text(contact.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                }
                Spacer(Modifier.height(8.dp))
                Row {
                    Text("电话：", color = Color(0xFF757575), style = MaterialTheme.typography.bodyMedium)
                    // Phone is always shown, with a fallback text when it is null, unlike the
                    // optional fields below, which are skipped when null.
                    Text(contact.phone ?: "无", style = MaterialTheme.typography.bodyMedium)
                }
                Spacer(Modifier.height(8.dp))
                // Each optional field adds a label, its value and a spacer only when it is
                // non-null, so the gaps close up around any missing fields.
                contact.email?.let { email ->
                    Row {
                        Text("邮箱：", color = Color(0xFF757575), style = MaterialTheme.typography.bodyMedium)
                        Text(email, style = MaterialTheme.typography.bodyMedium)
                    }
                    Spacer(Modifier.height(8.dp))
                }
                contact.address?.let { address ->
                    Row {
                        Text("地址：", color = Color(0xFF757575), style = MaterialTheme.typography.bodyMedium)
                        Text(address, style = MaterialTheme.typography.bodyMedium)
                    }
                    Spacer(Modifier.height(8.dp))
                }
                contact.company?.let { company ->
                    Row {
                        Text("公司：", color = Color(0xFF757575), style = MaterialTheme.typography.bodyMedium)
                        Text(company, style = MaterialTheme.typography.bodyMedium)
                    }
                    Spacer(Modifier.height(8.dp))
                }
                contact.position?.let { position ->
                    Row {
                        Text("职位：", color = Color(0xFF757575), style = MaterialTheme.typography.bodyMedium)
                        Text(position, style = MaterialTheme.typography.bodyMedium)
                    }
                    Spacer(Modifier.height(8.dp))
                }
                contact.birthday?.let { birthday ->
                    Row {
                        Text("生日：", color = Color(0xFF757575), style = MaterialTheme.typography.bodyMedium)
                        Text(birthday, style = MaterialTheme.typography.bodyMedium)
                    }
                    Spacer(Modifier.height(8.dp))
                }
                // Remark has no trailing spacer because, whenever it is present, it is the last
                // row shown.
                contact.remark?.let { remark ->
                    Row {
                        Text("备注：", color = Color(0xFF757575), style = MaterialTheme.typography.bodyMedium)
                        Text(remark, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                // Checks the same six optional fields listed above. Example: a contact with only a
                // name and phone shows those two rows followed by this hint.
                if (contact.email == null && contact.address == null && contact.company == null &&
                    contact.position == null && contact.birthday == null && contact.remark == null
                ) {
                    Text("暂无更多信息", color = Color(0xFFBDBDBD), style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}
