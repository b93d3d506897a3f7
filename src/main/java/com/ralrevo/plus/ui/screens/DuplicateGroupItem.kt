/*
 * Renders one duplicate group as a card and maps its callbacks onto state shared with the rest of
 * the screen. Viewing, merging and deleting only set MutableState values that dialogs elsewhere
 * read. Swapping the main contact and the extra action rewrite the shared duplicates list in a
 * coroutine on the given scope, and they find groups by contact id rather than by object.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralrevo.plus.data.model.Contact
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.Pair

/**
 * 重复组列表项
 */
internal class DuplicateGroupItem(
    private val mainContact: Contact,
    private val dupContacts: List<Contact>,
    private val scope: CoroutineScope,
    private val showContactDetail: MutableState<Contact?>,
    private val duplicates: MutableState<List<Pair<Contact, List<Contact>>>>,
    private val mergingContact: MutableState<Contact?>,
    private val mergeSource: MutableState<Contact?>,
    private val showMergeConfirm: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Contact?>
) {
    /**
     * Builds the card from the contact and state holders passed to the constructor, so every
     * callback acts on this group's main contact.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // onMerge stores this group's main as the merge target and the tapped contact as the
        // source, which is the pair MergeConfirmContent reads with !!, and then raises the confirm
        // flag.
        DuplicateGroupCard(
            mainContact = mainContact,
            duplicateContacts = dupContacts,
            onViewDetail = { contact ->
                showContactDetail.value = contact
            },
            onSwapMain = { newMain ->
                scope.launch {
                    // 从重复列表中移除新主联系人
                    val updated = duplicates.value.map { (duplicateMain, others) ->
                        if (duplicateMain.id == mainContact.id) {
                            // The group is matched by the current main's id. The chosen contact
                            // becomes its key and the former main joins the list, e.g. A to [B, C]
                            // with B chosen gives B to [C, A].
                            newMain to (others.filter { it.id != newMain.id } + duplicateMain)
                        } else {
                            // Every other group passes through unchanged, so only the group keyed
                            // by this card's main is reshaped.
                            duplicateMain to others
                        }
                    }
                    // Groups left with no duplicates are dropped.
                    duplicates.value = updated.filter { it.second.isNotEmpty() }
                }
            },
            onMerge = { mergeContact ->
                mergingContact.value = mainContact
                mergeSource.value = mergeContact
                showMergeConfirm.value = true
            },
            onDelete = { contact ->
                showDeleteConfirm.value = contact
            },
            onExtra = { source ->
                scope.launch {
                    // 从各重复组中移除所选的源联系人
                    duplicates.value = duplicates.value.map { (dupMain, others) ->
                        dupMain to others.filter { it.id != source.id }
                    }
                }
            }
        )
    }
}
