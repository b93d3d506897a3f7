/*
 * An edge between two network nodes, referenced by id, labelled with a type string.
 */
package com.ralrevo.plus.ui.screens

data class NetworkEdge(
    val fromId: Int,
    val toId: Int,
    val type: String
)
