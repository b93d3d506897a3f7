/*
 * ObjectBox entity storing a note category's name and color; an id of 0 lets ObjectBox assign one
 * on put.
 */
package com.ralrevo.plus.data.model

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

@Entity
data class NoteCategoryObx(
    @Id
    var id: Long = 0,
    var name: String = "",
    var color: String = "#4CAF50"
)
