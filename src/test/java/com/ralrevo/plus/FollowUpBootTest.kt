/*
 * Checks that a BOOT_COMPLETED broadcast schedules alarms again for four kinds of stored reminder:
 * a contact follow-up, a note reminder, a note follow-up and a contact birthday. Each is stored
 * directly with a reminder one day ahead. The test then waits until AlarmManager holds a matching
 * pending intent for every one of them. armed matches an alarm by both its request code and the
 * receiver class of the intent it wraps.
 */
package com.ralrevo.plus

import android.app.AlarmManager
import android.content.Intent
import com.ralrevo.plus.FollowUpTestSupport.context
import com.ralrevo.plus.FollowUpTestSupport.waitUntil
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.data.model.FollowUp
import com.ralrevo.plus.data.model.NoteFollowUpObx
import com.ralrevo.plus.data.model.NoteObx
import com.ralrevo.plus.data.model.NoteReminderObx
import com.ralrevo.plus.di.ServiceLocator
import com.ralrevo.plus.receiver.BirthdayReminderReceiver
import com.ralrevo.plus.receiver.ReminderReceiver
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** After a reboot the alarms are gone; BOOT_COMPLETED arms every kind of reminder again. */
@RunWith(RobolectricTestRunner::class)
class FollowUpBootTest {
    @Test fun bootCompletedRearmsFollowUpNoteAndBirthdayReminders() {
        TestHost.assumeStoreLoads()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // 86,400,000 ms is one day, so every reminder is still in the future when it is scheduled
        // again.
        val tomorrow = System.currentTimeMillis() + 86_400_000
        val store = ObjectBoxDatabase.getInstance(context)
        val contactId = runBlocking {
            ServiceLocator.getContactRepository(context).insertContact(
                Contact(name = "吴九", birthday = "1990-05-20", birthdayReminderEnabled = true, birthdayReminderTime = "09:00")
            ).toInt()
        }
        val followUpId = FollowUpTestSupport.followUp(FollowUp(contactId = contactId, content = "跟进", reminderType = 1, reminderDate = tomorrow))
        val noteId = store.boxFor(NoteObx::class.java).put(NoteObx(title = "笔记"))
        val noteReminderId = store.boxFor(NoteReminderObx::class.java).put(NoteReminderObx(noteId = noteId, reminderType = 1, reminderDate = tomorrow))
        val noteFollowUpId = store.boxFor(NoteFollowUpObx::class.java).put(NoteFollowUpObx(noteId = noteId, reminderType = 1, reminderDate = tomorrow))
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // Both checks are needed: the note follow-up and the birthday use the same +20000 offset
        // and differ only in their receiver.
        fun armed(requestCode: Long, receiver: Class<*>) = alarms.scheduledAlarms.any {
            shadowOf(it.operation).requestCode == requestCode.toInt() && shadowOf(it.operation).savedIntent.component?.className == receiver.name
        }

        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitUntil("all reminders re-armed") {
            // Request codes are 300000 + id for follow-ups, id + 10000 for note reminders and id +
            // 20000 for note follow-ups and birthdays. For example, follow-up id 1 gives 300001.
            armed(300000L + followUpId, ReminderReceiver::class.java) &&
                armed(noteReminderId + 10000, ReminderReceiver::class.java) &&
                armed(noteFollowUpId + 20000, ReminderReceiver::class.java) &&
                armed(contactId + 20000L, BirthdayReminderReceiver::class.java)
        }
    }
}
