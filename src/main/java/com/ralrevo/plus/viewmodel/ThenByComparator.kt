/*
 * Wraps a comparator and breaks its ties by the selector's value in ascending order, with null
 * sorting below any value.
 */
package com.ralrevo.plus.viewmodel

internal class ThenByComparator<T>(
    private val comparator: Comparator<T>,
    private val selector: (T) -> Comparable<*>?
) : Comparator<T> {
    override fun compare(
        o1: T,
        o2: T
    ): Int {
        var result = comparator.compare(o1, o2)
        if (result == 0) {
            // For ties with selector values 3 and 5, compareValues returns a negative number, so
            // the item with 3 comes first.
            result = compareValues(selector(o1), selector(o2))
        }
        return result
    }
}
