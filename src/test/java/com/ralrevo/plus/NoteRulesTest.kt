/*
 * Checks the list order and the next-reminder calculations without touching the UI. One test
 * drives NoteViewModel directly against the store. The other calls the top-level calculateNext*
 * functions and builds the expected times with java.time in the system zone. at() and millis()
 * convert between epoch milliseconds and local date-times, so the expectations can be written as
 * calendar values.
 */
package com.ralrevo.plus

import android.app.Application
import com.ralrevo.plus.data.model.NoteObx
import com.ralrevo.plus.ui.screens.calculateNextIntervalTime
import com.ralrevo.plus.ui.screens.calculateNextMonthlyReminderTime
import com.ralrevo.plus.ui.screens.calculateNextWeeklyReminderTime
import com.ralrevo.plus.ui.screens.calculateNextYearlyReminderTime
import com.ralrevo.plus.viewmodel.NoteViewModel
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the Notes tab and the reminder list rest on: the order, and the next reminder time. */
@RunWith(RobolectricTestRunner::class)
class NoteRulesTest {
    /**
     * The !! fails the test with a NullPointerException if a calculation returns null.
     */
    private fun at(millis: Long?) = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis!!), ZoneId.systemDefault())
    private fun millis(time: LocalDateTime) = time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test fun notesWithoutTheSortDateComeAfterTheOthersInBothDirections() {
        TestHost.assumeStoreLoads()
        // Every note has the same created and updated time, so only latestRemarkDate and the pin
        // decide the order.
        fun put(title: String, remark: Long?, pinned: Boolean = false) =
            NoteTestSupport.notes.put(NoteObx(title = title, createdAt = 10, updatedAt = 10, isPinned = pinned, latestRemarkDate = remark))
        put("无批注", null)
        put("旧批注", 100)
        put("新批注", 300)
        put("置顶无批注", null, pinned = true)
        val viewModel = NoteViewModel(NoteTestSupport.context as Application)
        fun order(ascending: Boolean): List<String> {
            viewModel.updateSortOptions(2, ascending)
            val end = System.currentTimeMillis() + 10_000
            var titles: List<String>
            // Polls until all four notes reach allNotes or 10 s pass, then sleeps another 300 ms
            // so the re-sorted list has time to replace an earlier emission.
            do {
                Thread.sleep(50)
                titles = viewModel.allNotes.value.map { it.title }
            } while (titles.size < 4 && System.currentTimeMillis() < end)
            Thread.sleep(300)
            return viewModel.allNotes.value.map { it.title }
        }
        // Descending: pinned first, then the dates 300 and 100, and the note with no date last.
        assertEquals(listOf("置顶无批注", "新批注", "旧批注", "无批注"), order(ascending = false))
        // Ascending: 100 comes before 300, but the note with no date still stays last.
        assertEquals(listOf("置顶无批注", "旧批注", "新批注", "无批注"), order(ascending = true))
    }

    @Test fun nextReminderTimes() {
        val now = LocalDateTime.now()
        // Monthly on the 31st: a shorter month uses its last day.
        val monthly = at(calculateNextMonthlyReminderTime("31", "23:59"))
        // If 23:59 on this month's last day is still ahead, the expected month is this one;
        // otherwise it is next month, and in both cases the day is that month's last.
        val month = if (now.toLocalDate().withDayOfMonth(now.toLocalDate().lengthOfMonth()).atTime(23, 59).isAfter(now)) now.toLocalDate() else now.toLocalDate().plusMonths(1)
        assertEquals(month.withDayOfMonth(month.lengthOfMonth()).atTime(23, 59), monthly)
        // Weekly: the next of the weekdays, never now or earlier.
        val tomorrow = now.toLocalDate().plusDays(1)
        // Only tomorrow's weekday number (Monday is 1, Sunday is 7) is given, so the next time is
        // tomorrow at 08:00.
        assertEquals(tomorrow.atTime(8, 0), at(calculateNextWeeklyReminderTime(tomorrow.dayOfWeek.value.toString(), "08:00")))
        // Monthly interval from a 31st keeps coming back to the 31st in long months.
        val start = LocalDate.of(2001, 1, 31).atTime(9, 0)
        val next = at(calculateNextIntervalTime(millis(start), -1, "月"))
        // The day must equal the month's length: 31 in long months, and the last day in shorter
        // ones.
        assertEquals(next.toLocalDate().lengthOfMonth().coerceAtMost(31), next.dayOfMonth)
        assert(next.isAfter(now))
        // Hourly interval: the first step after now.
        val hourly = calculateNextIntervalTime(millis(now.minusMinutes(90)), 3_600_000, "小时")!!
        // The start is 90 minutes ago. Start + 1 h is 30 minutes ago and start + 2 h is 30 minutes
        // ahead, so the result is two intervals past the start.
        assertEquals(millis(now.minusMinutes(90)) + 2 * 3_600_000, hourly)
        // Yearly: not before the start year.
        assertEquals(LocalDate.of(now.year + 2, 2, 28).atTime(LocalTime.of(7, 30)),
            at(calculateNextYearlyReminderTime(2, 28, "07:30", now.year + 2)))
    }
}
