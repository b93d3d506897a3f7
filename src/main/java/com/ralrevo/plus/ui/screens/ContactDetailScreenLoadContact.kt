/*
 * Asks the view model to load one contact, setting hasLoadedOnce to false before the call and to
 * true after it.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.ralrevo.plus.viewmodel.ContactViewModel

/**
 * 加载联系人，并在加载前后更新 hasLoadedOnce 标记。
 */
internal class ContactDetailScreenLoadContact(
    private val viewModel: ContactViewModel,
    private val contactId: Int,
    private val hasLoadedOnce: MutableState<Boolean>
) {
    fun run() {
        hasLoadedOnce.value = false
        viewModel.loadContact(contactId)
        // Set as soon as loadContact returns.
        hasLoadedOnce.value = true
    }
}
