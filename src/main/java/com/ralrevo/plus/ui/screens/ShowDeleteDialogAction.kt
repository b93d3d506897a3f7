/*
 * Builds a no-argument action that stores its own relationship in the delete dialog state.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.ralrevo.plus.data.model.Relationship

internal class ShowDeleteDialogAction(
    private val relationship: Relationship,
    private val showDeleteDialog: MutableState<Relationship?>
) : () -> Unit {
    override fun invoke() {
        showDeleteDialog.value = relationship
    }
}
