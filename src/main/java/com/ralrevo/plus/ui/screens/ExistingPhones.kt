/*
 * Loads the phone numbers already stored, normalized for comparison, or an empty set when
 * deduplication is off.
 */
package com.ralrevo.plus.ui.screens

internal suspend fun loadExistingPhones(
    viewModel: com.ralrevo.plus.viewmodel.ContactViewModel,
    enableDeduplication: androidx.compose.runtime.MutableState<Boolean>
): Set<String> {
    val existingPhones = if (enableDeduplication.value) {
        val phones = viewModel.getAllExistingPhones()
        // Null entries are dropped and whitespace and hyphens are removed, so "138-0013 0000"
        // becomes "13800130000". Numbers that differ only in formatting collapse to one set entry.
        phones.filterNotNull().map { it.replace(Regex("[\\s-]"), "") }.toSet()
    } else {
        emptySet()
    }
    return existingPhones
}
