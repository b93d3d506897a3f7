package com.ralrevo.plus.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ralrevo.plus.viewmodel.ContactViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Adapts a Boolean permission result to importPermissionResult, passing along the shared import
 * and error state.
 */
internal class ImportContactsPermissionCallback(
    private val scope: CoroutineScope,
    private val contactViewModel: ContactViewModel,
    private val context: Context,
    private val isImporting: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        importPermissionResult(
            scope, contactViewModel, context, isImporting, errorMessage, granted
        )
    }
}
