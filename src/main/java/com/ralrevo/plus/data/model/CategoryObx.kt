/*
 * Category record stored by ObjectBox; an id left at 0 marks a new object, which ObjectBox assigns
 * an id when put.
 */
package com.ralrevo.plus.data.model

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

@Entity
data class CategoryObx(
    @Id
    var id: Long = 0,
    var name: String = "",
    var color: String = "#FF6B6B",
    var icon: String = "person",
    var sortOrder: Int = 0
)
