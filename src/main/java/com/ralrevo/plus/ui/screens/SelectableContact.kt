package com.ralrevo.plus.ui.screens

import com.ralrevo.plus.data.model.Contact

// 可选联系人数据类
data class SelectableContact(
    val contact: Contact,
    var isSelected: Boolean = false,
    val isAlreadyImported: Boolean = false
)
