package com.ralrevo.plus.data.model

/**
 * 笔记分类
 */
data class NoteCategory(
    val id: Int = 0,
    val name: String = "",
    val color: String = "#4CAF50" // 分类颜色，默认绿色
)
