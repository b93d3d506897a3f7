/*
 * Stores whichever relationship it receives in the edit dialog state, unlike the delete action,
 * which holds its own.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.ralrevo.plus.data.model.Relationship

internal class ShowEditDialogAction(
    private val showEditDialog: MutableState<Relationship?>
) : (Relationship) -> Unit {
    override fun invoke(relationship: Relationship) {
        showEditDialog.value = relationship
    }
}
