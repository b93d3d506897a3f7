/*
 * A node in the network view, with position (x, y), velocity (vx, vy), a center flag and a level.
 */
package com.ralrevo.plus.ui.screens

data class NetworkNode(
    val id: Int,
    val name: String,
    val phone: String? = null,
    val isCenter: Boolean,
    val x: Float,
    val y: Float,
    val vx: Float,
    val vy: Float,
    val level: Int = 0
)
