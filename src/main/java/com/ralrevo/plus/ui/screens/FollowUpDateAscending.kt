/*
 * Orders follow-ups by followDate, earliest first, using compareValues on their natural order.
 */
package com.ralrevo.plus.ui.screens

import com.ralrevo.plus.data.model.NoteFollowUp
import kotlin.comparisons.compareValues

/**
 * 跟进时间升序比较（旧的在前）
 */
private class FollowUpDateAscending : Comparator<NoteFollowUp> {
    override fun compare(a: NoteFollowUp, b: NoteFollowUp): Int {
        return compareValues(a.followDate, b.followDate)
    }
}
