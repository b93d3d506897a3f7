/*
 * Renders one page of a contact's horizontal pager: page 0 is a scrolling list of detail sections
 * and page 1 is the follow-up tab. The caller owns every state holder and passes it in by
 * reference, so a section that writes a flag or list changes the value the caller and the other
 * sections read. Only the duplicate list is read here; all other state goes straight through to
 * the section composables.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp

import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.viewmodel.ContactViewModel

import kotlinx.coroutines.CoroutineScope

/** HorizontalPager 页面内容：Tab0 联系人详情（基本信息/联系方式/通话/分类/关系/重复联系人），Tab1 事项列表（FollowUpTab） */
@Composable
fun PagerScope.ContactDetailPage(
    page: Int,
    contactState: State<Contact?>,
    viewModel: ContactViewModel,
    context: Context,
    scope: CoroutineScope,
    clipboardManager: ClipboardManager,
    callLogPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    phoneNumbers: List<String>,
    contactCallLogs: MutableState<List<CallLogEntry>>,
    callLogPermissionGranted: MutableState<Boolean>,
    callLogPermissionRequested: MutableState<Boolean>,
    showContactCallLogs: MutableState<Boolean>,
    showMoveToCategoryDialog: MutableState<Boolean>,
    hasRelationships: MutableState<Boolean>,
    duplicateContacts: MutableState<List<Contact>>,
    mergingContact: MutableState<Contact?>,
    showMergeConfirm: MutableState<Boolean>,
    onRelationshipClick: () -> Unit,
    onCategoryClick: (cid: Int) -> Unit,
    onContactDetailClick: (contactId: Int) -> Unit,
    contactId: Int
) {
    // Only 0 and 1 produce content; any other page index leaves the page empty.
    when (page) {
        0 -> {
            // Sections are spaced 16dp apart inside 16dp padding on a light grey background.
            LazyColumn(
                modifier = Modifier.fillMaxSize().background(Color(0xFFF5F5F5)),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                item {
                    // The header receives the phone numbers, the call-log launcher and all three
                    // call-log flags as shared holders, so a permission result stored through them
                    // is seen wherever callLogPermissionGranted is read.
                    ContactHeaderItem(
                        contactState = contactState,
                        context = context,
                        scope = scope,
                        callLogPermissionLauncher = callLogPermissionLauncher,
                        phoneNumbers = phoneNumbers,
                        contactCallLogs = contactCallLogs,
                        callLogPermissionGranted = callLogPermissionGranted,
                        callLogPermissionRequested = callLogPermissionRequested,
                        showContactCallLogs = showContactCallLogs,
                        clipboardManager = clipboardManager
                    )
                }
                item {
                    // Opening the move-to-category dialog means writing showMoveToCategoryDialog,
                    // a state owned by the caller.
                    ContactCategoryItem(
                        contactState = contactState,
                        viewModel = viewModel,
                        onCategoryClick = onCategoryClick,
                        showMoveToCategoryDialog = showMoveToCategoryDialog
                    )
                }
                item {
                    // This page passes no relationship data, only whether any exist and what to do
                    // on click.
                    ContactRelationshipItem(hasRelationships = hasRelationships, onRelationshipClick = onRelationshipClick)
                }
                // Reading duplicateContacts.value here makes the page recompose when the list
                // changes. For example, deleting the only duplicate leaves an empty list, and both
                // the header and the card drop out.
                if (duplicateContacts.value.isNotEmpty()) {
                    item { DuplicateContactsHeaderItem(duplicateContacts = duplicateContacts) }
                    item {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                        ) {
                            // The content gets the same duplicate list and the merge flags, so a
                            // delete or merge started inside it changes what the check above sees.
                            DuplicateContactContent(
                                contactState = contactState,
                                duplicateContacts = duplicateContacts,
                                onContactDetailClick = onContactDetailClick,
                                scope = scope,
                                viewModel = viewModel,
                                context = context,
                                mergingContact = mergingContact,
                                showMergeConfirm = showMergeConfirm
                            )
                        }
                    }
                }
            }
        }
        // The tab is keyed by the app's contactId; systemContactId is null while contactState
        // holds no contact.
        1 -> FollowUpTabContent(contactId = contactId, systemContactId = contactState.value?.systemContactId)
    }
}
