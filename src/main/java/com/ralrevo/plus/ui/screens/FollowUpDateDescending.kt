/*
 * Orders follow-ups by followDate, latest first, by swapping the arguments passed to
 * compareValues.
 */
package com.ralrevo.plus.ui.screens

import com.ralrevo.plus.data.model.NoteFollowUp
import kotlin.comparisons.compareValues

/**
 * 跟进时间降序比较（新的在前）
 */
private class FollowUpDateDescending : Comparator<NoteFollowUp> {
    override fun compare(a: NoteFollowUp, b: NoteFollowUp): Int {
        return compareValues(b.followDate, a.followDate)
    }
}
