/*
 * Turns a key function that takes a follow-up into one that takes an index, by passing items[p1].
 */
package com.ralrevo.plus.ui.screens

import com.ralrevo.plus.data.model.FollowUp

class FollowUpItemKey(
    private val key: (FollowUp) -> Any,
    private val items: List<FollowUp>
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
