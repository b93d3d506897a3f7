package com.ralrevo.plus.ui.screens

import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.viewmodel.ContactViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 保存联系人
 * 
 * @param viewModel ContactViewModel
 * @param updatedContact 更新后的数据
 * @param onBack 返回回调
 */
internal fun CoroutineScope.saveContact(
    viewModel: ContactViewModel,
    updatedContact: Contact,
    onBack: () -> Unit
) {
    // onBack runs only after updateContact returns. If that call throws, the screen does not go
    // back.
    launch {
        // 保存联系人
        viewModel.updateContact(updatedContact)
        // 返回
        onBack()
    }
}
