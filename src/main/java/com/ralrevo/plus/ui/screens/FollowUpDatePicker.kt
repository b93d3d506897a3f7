/*
 * As a ColumnScope extension, this is callable only inside a column, where it shows a date picker
 * driven by the caller's state.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.FollowUpDatePicker(
    state: DatePickerState
) {
    DatePicker(
        state = state
    )}
