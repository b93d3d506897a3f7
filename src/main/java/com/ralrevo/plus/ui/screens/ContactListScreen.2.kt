package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralrevo.plus.data.model.Contact
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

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
        // A null timestamp skips formatting, and the date stays null.
        timestamp?.let {
            try {
                // The device's current zone is used, so the same timestamp can show a different
                // day on devices in different zones.
                val dateTime = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(it),
                    ZoneId.systemDefault()
                )
                // The output is always a ten-character year-month-day string, so its width is the
                // same on every row.
                dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
            } catch (e: Exception) {
                // An epoch value outside the supported range, or any other formatting failure,
                // yields no date instead of failing composition.
                null
            }
        }
    }

    // The whole card is the touch target. onLongClick defaults to an empty lambda, so long-press
    // is always registered even when the caller gives no handler.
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
        // displayDate is null whenever the timestamp is absent or could not be formatted.
        ContactItem2(contact, highlighted, note, displayDate)
    }
}

/**
 * Reading value during composition subscribes the caller, so it recomposes when the state changes.
 */
fun ContactListScreenLambda11(searchQuery: MutableState<String>): String {
    return searchQuery.value
}

private fun ContactListScreenLambda15(groupFilter: MutableState<Int?>): Int? {
    return groupFilter.value
}

fun ContactListScreenLambda21(showBulkDeleteConfirm: MutableState<Boolean>): Boolean {
    return showBulkDeleteConfirm.value
}

/**
 * Assigning value notifies every composition that read this state.
 */
fun ContactListScreenLambda22(showBulkDeleteConfirm: MutableState<Boolean>, value: Boolean) {
    showBulkDeleteConfirm.value = value
}

fun ContactListScreenLambda24(showBulkDeleteGroupConfirm: MutableState<Boolean>): Boolean {
    return showBulkDeleteGroupConfirm.value
}

private fun ContactListScreenLambda25(showBulkDeleteGroupConfirm: MutableState<Boolean>, value: Boolean) {
    showBulkDeleteGroupConfirm.value = value
}

private fun ContactListScreenLambda28(sortBy: MutableState<Int>): Int {
    return sortBy.value
}

private fun ContactListScreenLambda29(sortBy: MutableState<Int>, value: Int) {
    sortBy.value = value
}

private fun ContactListScreenLambda32(isBulkMode: MutableState<Boolean>): Boolean {
    return isBulkMode.value
}

private fun ContactListScreenLambda33(isBulkMode: MutableState<Boolean>, value: Boolean) {
    isBulkMode.value = value
}

private fun ContactListScreenLambda35(showBulkTagDialog: MutableState<Boolean>): Boolean {
    return showBulkTagDialog.value
}

private fun ContactListScreenLambda36(showBulkTagDialog: MutableState<Boolean>, value: Boolean) {
    showBulkTagDialog.value = value
}

private fun ContactListScreenLambda38(showBulkImportantDialog: MutableState<Boolean>): Boolean {
    return showBulkImportantDialog.value
}

private fun ContactListScreenLambda39(showBulkImportantDialog: MutableState<Boolean>, value: Boolean) {
    showBulkImportantDialog.value = value
}

private fun ContactListScreenLambda49(showStarBatchDeleteConfirm: MutableState<Boolean>): Boolean {
    return showStarBatchDeleteConfirm.value
}

private fun ContactListScreenLambda50(showStarBatchDeleteConfirm: MutableState<Boolean>, value: Boolean) {
    showStarBatchDeleteConfirm.value = value
}

fun ContactListScreenLambda52(deletionPreviewInfo: MutableState<List<Contact>>): List<Contact> {
    return deletionPreviewInfo.value
}

private fun ContactListScreenLambda58(showBulkNoteDialog: MutableState<Boolean>): Boolean {
    return showBulkNoteDialog.value
}

fun ContactListScreenLambda59(showBulkNoteDialog: MutableState<Boolean>, value: Boolean) {
    showBulkNoteDialog.value = value
}

private fun ContactListScreenLambda61(referrerContact: MutableState<Contact>): Contact {
    return referrerContact.value
}
