/*
 * Reloads the contact from the view model each time the lifecycle enters RESUMED.
 */
package com.ralrevo.plus.ui.screens

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.ralrevo.plus.viewmodel.ContactViewModel

/** 每次生命周期进入 RESUMED 时加载联系人 */
internal suspend fun loadContactWhenResumed(
    lifecycleOwner: LifecycleOwner,
    viewModel: ContactViewModel,
    contactId: Int
) {
    lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        // The block is cancelled when the lifecycle leaves RESUMED and runs again on the next
        // resume.
        viewModel.loadContact(contactId)
    }
}
