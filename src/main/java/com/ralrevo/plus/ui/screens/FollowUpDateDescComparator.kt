/*
 * Orders follow-ups by followDate, latest first, by swapping the arguments. If followDate can be
 * null, compareValues puts null dates last.
 */
package com.ralrevo.plus.ui.screens

import com.ralrevo.plus.data.model.FollowUp

import java.util.Comparator

import kotlin.comparisons.compareValues

class FollowUpDateDescComparator<T> : Comparator<FollowUp> {
    override fun compare(a: FollowUp, b: FollowUp): Int {
        return compareValues(b.followDate, a.followDate)
    }
}
