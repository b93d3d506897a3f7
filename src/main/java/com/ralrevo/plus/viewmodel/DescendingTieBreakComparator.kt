/*
 * Wraps a comparator and breaks its ties by the selector's value in descending order. For example,
 * with equal primary results and selector values 3 and 5, the item with 5 comes first.
 */
package com.ralrevo.plus.viewmodel

internal class DescendingTieBreakComparator<T>(
    private val comparator: Comparator<T>,
    private val selector: (T) -> Comparable<*>?
) : Comparator<T> {
    override fun compare(
        o1: T,
        o2: T
    ): Int {
        var result = comparator.compare(o1, o2)
        if (result == 0) {
            // Swapping the arguments reverses compareValues, so nulls sort last.
            result = compareValues(selector(o2), selector(o1))
        }
        return result
    }
}
