package com.ralrevo.plus.ui.components

/**
 * The bottom bar's tabs, in bar order; label is the text under each icon.
 */
enum class AppTab(val label: String) {
    Contacts("通讯录"),
    Calls("通话"),
    Notes("笔记"),
    Settings("设置")
}
