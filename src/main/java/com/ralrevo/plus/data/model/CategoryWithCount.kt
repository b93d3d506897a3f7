package com.ralrevo.plus.data.model

/**
 * Pairs a category's Int id and name with a count value.
 */
data class CategoryWithCount(
    val id: Int,
    val name: String,
    val count: Int
)
