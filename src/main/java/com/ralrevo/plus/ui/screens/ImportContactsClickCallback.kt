package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.ralrevo.plus.viewmodel.ContactViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Zero-argument click handler that passes the screen's shared import, error, dialog and selection
 * state to importContactsAction.
 */
internal class ImportContactsClickCallback(
    private val scope: CoroutineScope,
    private val isImporting: MutableState<Boolean>,
    private val contactViewModel: ContactViewModel,
    private val errorMessage: MutableState<String?>,
    private val showSuccessDialog: MutableState<Boolean>,
    private val selectedContacts: MutableState<List<SelectableContact>>
) : () -> Unit {
    override fun invoke() {
        importContactsAction(
            scope,
            isImporting,
            contactViewModel,
            errorMessage,
            showSuccessDialog,
            selectedContacts,
        )
    }
}
