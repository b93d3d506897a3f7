/*
 * Sorts pinned notes before unpinned ones.
 */
package com.ralrevo.plus.viewmodel

import com.ralrevo.plus.data.model.Note

internal class PinnedFirstComparator : Comparator<Note> {
    override fun compare(
        o1: Note,
        o2: Note
    ): Int {
        // Pinned notes negate to false, and false compares below true, so they come first.
        return compareValues(!o1.isPinned, !o2.isPinned)
    }
}
