/*
 * Builds the separate pieces of the edit-contact form, most of them extensions on LazyItemScope so
 * each can sit in one item of a lazy list. Each section shows the value it is given and reports
 * edits through a callback, leaving storage to the caller; the category dropdown's open state is
 * hoisted the same way. The advance-days section keeps its own dialog flag and a draft day count.
 * The slider changes that draft, and it is passed together with onDaysChange to
 * AdvanceDaysConfirmButton.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ralrevo.plus.data.model.Category
import kotlin.math.roundToInt

// 编辑联系人页面的各个表单区块

@Composable
internal fun EditContactTitle() {
    Text("编辑联系人")
}

@Composable
internal fun SaveButtonLabel() {
    Text("保存")
}

/**
 * singleLine keeps the name on one line; the address and remark fields leave it off, so they can
 * wrap.
 */
@Composable
internal fun LazyItemScope.NameSection(name: String, onNameChange: (String) -> Unit) {
    OutlinedTextField(
        value = name,
        onValueChange = onNameChange,
        label = { Text("姓名") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true
    )
}

@Composable
internal fun LazyItemScope.AddressSection(address: String, onAddressChange: (String) -> Unit) {
    OutlinedTextField(
        value = address,
        onValueChange = onAddressChange,
        label = { Text("地址") },
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
internal fun LazyItemScope.RemarkSection(remark: String, onRemarkChange: (String) -> Unit) {
    OutlinedTextField(
        value = remark,
        onValueChange = onRemarkChange,
        label = { Text("备注") },
        modifier = Modifier.fillMaxWidth()
    )
}

/** 分类下拉：未分类、各分类、管理分类 */
@Composable
internal fun LazyItemScope.CategorySection(
    categories: List<Category>,
    selectedCategoryId: Int?,
    onSelectedCategoryChange: (Int?) -> Unit,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onManageClick: () -> Unit
) {
    Box {
        OutlinedButton(onClick = { onExpandedChange(true) }, modifier = Modifier.fillMaxWidth()) {
            // A null id, or one that matches no category in the list, shows as 未分类. If ids repeat,
            // find shows the first match.
            Text(categories.find { it.id == selectedCategoryId }?.name ?: "未分类")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { onExpandedChange(false) }) {
            // Reports null, the same value that the button above shows as 未分类.
            DropdownMenuItem(
                text = { Text("未分类") },
                onClick = {
                    onSelectedCategoryChange(null)
                    onExpandedChange(false)
                }
            )
            categories.forEach { category ->
                DropdownMenuItem(
                    text = { Text(category.name) },
                    onClick = {
                        onSelectedCategoryChange(category.id)
                        onExpandedChange(false)
                    }
                )
            }
            // Leaves the selection as it is; it only closes the menu and calls onManageClick.
            DropdownMenuItem(
                text = { Text("管理分类") },
                onClick = {
                    onExpandedChange(false)
                    onManageClick()
                }
            )
        }
    }
}

@Composable
internal fun LazyItemScope.ReminderEnabledSection(reminderEnabled: Boolean, onReminderEnabledChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label all spare width, which pushes the switch to the end of the
        // row.
        Text("生日提醒", modifier = Modifier.weight(1f))
        Switch(checked = reminderEnabled, onCheckedChange = onReminderEnabledChange)
    }
}

@Composable
internal fun LazyItemScope.ReminderTimeSection(time: String, onTimeChange: (String) -> Unit) {
    // The value returned by BirthdayReminderContent is invoked with this item scope as its
    // argument.
    BirthdayReminderContent(time, onTimeChange)(this)
}

/** 提前提醒天数（0–30，0 为当天）：点按钮打开选择框，确定后才生效 */
@Composable
internal fun LazyItemScope.AdvanceDaysSection(days: Int, onDaysChange: (Int) -> Unit) {
    // With no remember key, the draft takes days only on first composition and is not reset here
    // when days changes. AdvanceDaysIconButton receives both days and the draft.
    val tempAdvanceDays = remember { mutableIntStateOf(days) }
    val showAdvanceDaysPicker = remember { mutableStateOf(false) }
    // Typing is ignored. 0 shows as 当天提醒 and any other n as 提前n天, so 7 shows 提前7天.
    OutlinedTextField(
        value = if (days == 0) "当天提醒" else "提前${days}天",
        onValueChange = {},
        readOnly = true,
        label = { Text("提前提醒") },
        trailingIcon = { AdvanceDaysIconButton(days, tempAdvanceDays, showAdvanceDaysPicker)() },
        modifier = Modifier.fillMaxWidth()
    )
    // Tapping outside only clears the flag, so days stays unchanged.
    if (showAdvanceDaysPicker.value) {
        AlertDialog(
            onDismissRequest = { showAdvanceDaysPicker.value = false },
            confirmButton = { AdvanceDaysConfirmButton(tempAdvanceDays, onDaysChange, showAdvanceDaysPicker)() },
            dismissButton = { AdvanceDaysCancelButton(showAdvanceDaysPicker)() },
            title = { Text("提前提醒天数") },
            text = {
                Column {
                    // Reads the draft rather than days, so the text follows the slider.
                    Text(if (tempAdvanceDays.intValue == 0) "当天提醒" else "提前${tempAdvanceDays.intValue}天")
                    // Range 0..30 with 29 steps gives 31 stops, one per whole day; a raw 6.6
                    // rounds to 7 before it is stored.
                    Slider(
                        value = tempAdvanceDays.intValue.toFloat(),
                        onValueChange = { tempAdvanceDays.intValue = it.roundToInt() },
                        valueRange = 0f..30f,
                        steps = 29
                    )
                }
            }
        )
    }
}
