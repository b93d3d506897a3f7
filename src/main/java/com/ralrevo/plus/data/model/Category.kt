package com.ralrevo.plus.data.model

// 分类
data class Category(
    val id: Int = 0,
    val name: String = "",
    val color: String? = null,
    val icon: String? = null,
    val sortOrder: Int = 0
)
