/*
 * Turns a content type function that takes a follow-up into one that takes an index, by passing
 * items[p1]; p1 must be a valid index.
 */
package com.ralrevo.plus.ui.screens

import com.ralrevo.plus.data.model.FollowUp

class FollowUpItemContentType(
    private val contentType: (FollowUp) -> Any?,
    private val items: List<FollowUp>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
