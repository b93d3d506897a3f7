/*
 * Suspend wrapper that calls onBack directly and then returns.
 */
package com.ralrevo.plus.ui.screens

private suspend fun ContactDetailOnBack(onBack: () -> Unit) {
    onBack()
}
