/*
 * Draws a person icon with a badge showing how many contacts are selected. The badge reads the
 * shared selectedContacts state, so it recomposes whenever the selection set changes.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SelectedContactsBadge(
    private val selectedContacts: MutableState<Set<Int>>
) {
    @Composable
    operator fun invoke() {
        BadgedBox(
            badge = {
                ExportBadge(selectedContacts = selectedContacts)
            },
            content = {
                Icon(Icons.Default.Person, contentDescription = null)
            }
        )
    }
}

/** 已选联系人数量角标，未选择时不显示 */
@Composable
internal fun ExportBadge(selectedContacts: MutableState<Set<Int>>) {
    // An empty set draws no Badge at all rather than a zero, and three selected ids show "3".
    if (selectedContacts.value.isNotEmpty()) {
        Badge { Text(selectedContacts.value.size.toString()) }
    }
}
