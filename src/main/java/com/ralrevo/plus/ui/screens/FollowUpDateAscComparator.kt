/*
 * Orders follow-ups by followDate, earliest first. If followDate can be null, compareValues puts
 * null dates first.
 */
package com.ralrevo.plus.ui.screens

import com.ralrevo.plus.data.model.FollowUp

import java.util.Comparator

import kotlin.comparisons.compareValues

class FollowUpDateAscComparator<T> : Comparator<FollowUp> {
    override fun compare(a: FollowUp, b: FollowUp): Int {
        return compareValues(a.followDate, b.followDate)
    }
}
