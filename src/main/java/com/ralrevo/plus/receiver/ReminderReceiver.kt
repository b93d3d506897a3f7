/*
 * Handles alarm broadcasts for three kinds of reminders stored in ObjectBox: note reminders, note
 * follow-ups and contact follow-ups. onReceive reads the ids from the intent and runs the work on
 * an IO coroutine that goAsync keeps alive. A noteId goes to handleNoteReminder; otherwise
 * handleFollowUpReminder runs, and it may pass the record on to handleNoteFollowUpReminder. Each
 * handler loads its record and skips a one-shot that is not yet due. It then either marks the
 * one-shot as reminded, or computes, corrects, stores and re-arms the next time of a repeating
 * reminder through setAlarmCompat. Last, it posts a notification. The calculate, enforce, setNext
 * and show helpers come in parallel sets, one per kind, so a change to one usually belongs in its
 * siblings too.
 */
package com.ralrevo.plus.receiver

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.ralrevo.plus.MainActivity
import com.ralrevo.plus.R
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.ContactObx
import com.ralrevo.plus.data.model.FollowUp
import com.ralrevo.plus.data.model.FollowUpObx
import com.ralrevo.plus.data.model.Note
import com.ralrevo.plus.data.model.NoteFollowUp
import com.ralrevo.plus.data.model.NoteFollowUpObx
import com.ralrevo.plus.data.model.NoteObx
import com.ralrevo.plus.data.model.NoteReminder
import com.ralrevo.plus.data.model.NoteReminderObx
import com.ralrevo.plus.data.model.NoteReminderObx_
import io.objectbox.BoxStore
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Every alarm this class arms points back to this receiver, with extras that onReceive reads on
 * the next firing.
 */
class ReminderReceiver : BroadcastReceiver() {

    /**
     * -1 marks an absent id. When both are set, noteId wins over followUpId. reminderId only
     * narrows which reminder of that note is handled. isContactFollowUp is set only by contact
     * follow-up alarms.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val followUpId = intent.getIntExtra("followUpId", -1)
        val noteId = intent.getIntExtra("noteId", -1)
        val reminderId = intent.getIntExtra("reminderId", -1)
        val isContactFollowUp = intent.getBooleanExtra("isContactFollowUp", false)

        // Returning here, before goAsync, ends the broadcast at once with nothing loaded.
        if (followUpId == -1 && noteId == -1) {
            Log.w(TAG, "无效的followUpId和noteId")
            return
        }

        // ========== 重要：保留 goAsync() ==========
        // 必须保留以防止 BroadcastReceiver 在协程完成前被杀死
        val pendingResult = goAsync()

        // Box reads and writes block the thread, so the work runs on Dispatchers.IO. Each
        // broadcast gets its own scope.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (noteId != -1) {
                    handleNoteReminder(context, noteId, reminderId)
                } else {
                    handleFollowUpReminder(context, followUpId, isContactFollowUp)
                }
            } catch (e: Exception) {
                // An Exception thrown in either handler is logged here and not rethrown, so one
                // bad record does not take the receiver down.
                Log.e(TAG, "处理提醒失败: ${e.message}", e)
            } finally {
                // finish() sits in finally so the pending broadcast is released on every path,
                // including early returns and failures. Without it the system holds the broadcast
                // until it times out.
                pendingResult.finish()
            }
        }
    }

    /**
     *  处理笔记专属提醒（多个提醒）
     */
    private suspend fun handleNoteReminder(context: Context, noteId: Int, intentReminderId: Int) {
        // Loads the note and all of its reminders and picks one active reminder that has not
        // fired. Type 1 is marked as reminded; types above 1 are advanced and re-armed. One
        // notification is posted per call. If the note or a usable reminder is missing, the method
        // returns without notifying and without arming anything.
        val obxDb = ObjectBoxDatabase.getInstance(context)
        val noteBox = obxDb.boxFor(NoteObx::class.java)
        val noteReminderBox = obxDb.boxFor(NoteReminderObx::class.java)

        // Box ids are Long, so the Int from the intent is widened. A deleted note ends the chain
        // here: no update, no new alarm and no notification.
        val noteObx = noteBox.get(noteId.toLong())
        if (noteObx == null) {
            Log.w(TAG, "笔记不存在: noteId=$noteId")
            return
        }

        // Stored timestamps are epoch millis. They are turned into local date-times with the
        // device's current zone.
        val note = Note(
            noteObx.id.toInt(),
            noteObx.title,
            noteObx.content,
            LocalDateTime.ofInstant(Instant.ofEpochMilli(noteObx.createdAt), ZoneId.systemDefault()),
            LocalDateTime.ofInstant(Instant.ofEpochMilli(noteObx.updatedAt), ZoneId.systemDefault()),
            noteObx.isPinned,
            noteObx.remark,
            noteObx.reminderYearMonth,
            noteObx.reminderYearDay,
            noteObx.reminderYearStartYear,
            noteObx.categoryId?.toInt()
        )
        // Every reminder of the note is fetched, active or not, so the selection below can tell a
        // reminder that is switched off or used up from one that does not exist.
        val allReminders = noteReminderBox.query()
            .equal(NoteReminderObx_.noteId, noteId.toLong())
            .build()
            .find()
            .map {
                NoteReminder(
                    it.id.toInt(),
                    it.noteId.toInt(),
                    it.reminderDate,
                    it.isReminded,
                    it.reminderType,
                    it.reminderInterval,
                    it.reminderIntervalUnit,
                    it.reminderWeekDays,
                    it.reminderMonthDays,
                    it.reminderYearMonth,
                    it.reminderYearDay,
                    it.reminderYearStartYear,
                    it.reminderTime,
                    it.isActiveReminder,
                    it.createdAt
                )
            }

        // 查找提醒：优先找 intentReminderId 对应的（须为激活未提醒），找不到时取第一个激活未提醒的
        val reminderEntity = if (intentReminderId != -1) {
            val matched = allReminders.find { it.id == intentReminderId }
            if (matched != null) {
                // A reminder that matches the intent's id but is inactive or already reminded
                // gives null here. In that case there is no fallback to another reminder, so the
                // call ends at the null check below.
                matched.takeIf { it.isActiveReminder && !it.isReminded }
            } else {
                allReminders.find { it.isActiveReminder && !it.isReminded }
            }
        } else {
            allReminders.find { it.isActiveReminder && !it.isReminded }
        }

        if (reminderEntity == null) {
            Log.w(TAG, "没有可处理的激活笔记提醒: noteId=$noteId, intentReminderId=$intentReminderId")
            return
        }

        //  单次提醒：没有时间或尚未到触发时间则跳过
        if (reminderEntity.reminderType == 1) {
            // A one-shot with no stored time returns silently. The 60_000 ms slack still counts an
            // alarm that runs up to a minute before the stored time. An alarm that runs earlier
            // than that, for example with 10:05 stored while now is 10:03, does nothing.
            val targetTime = reminderEntity.reminderDate ?: return
            val currentTime = System.currentTimeMillis()
            if (targetTime > currentTime + 60_000) {
                return
            }
        }

        //  根据提醒类型处理
        when {
            // copy() keeps every other field, so only isReminded changes. The reminder stays in
            // the box, but the selection above will not pick it again.
            reminderEntity.reminderType == 1 -> {
                // 一次性提醒：标记为已提醒
                updateNoteReminder(obxDb, reminderEntity.copy(isReminded = true))
            }
            // Every type above 1 lands here. The calculator knows only types 2 to 5 and returns
            // null for the rest, which ends in the error log with no new alarm. Types of 0 or
            // below get neither branch but still reach the notification.
            reminderEntity.reminderType > 1 -> {
                // 重复提醒：重新调度下一次；若计算结果已过时则向后修正
                val nextReminderTime = calculateNextNoteReminderTime(reminderEntity)
                if (nextReminderTime != null) {
                    // Order matters: compute, push to the future, store, then arm. Storing first
                    // means the next firing finds the new reminderDate and uses it as its base.
                    val safeNextTime = enforceFutureNoteTime(nextReminderTime, reminderEntity)
                    val next = reminderEntity.copy(reminderDate = safeNextTime)
                    if (safeNextTime != nextReminderTime) {
                        Log.w(TAG, "笔记提醒下次时间已过，强制向前修正: $nextReminderTime -> $safeNextTime")
                    }
                    updateNoteReminder(obxDb, next)
                    // The re-armed alarm carries this reminder's own id, so the next firing
                    // selects the same reminder first.
                    setNextNoteAlarmDirect(
                        context = context,
                        noteId = reminderEntity.noteId,
                        reminderId = reminderEntity.id,
                        triggerAtMillis = safeNextTime,
                        intervalMillis = reminderEntity.reminderInterval
                    )
                } else {
                    Log.e(TAG, " 无法计算下次提醒时间")
                }
            }
        }

        // 显示通知（显示当前提醒的触发时间，而非下次时间）
        val createdTimeStr = (reminderEntity.reminderDate ?: 0L).let {
            if (it == 0L) LocalDateTime.now().format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
            else LocalDateTime.ofInstant(Instant.ofEpochMilli(it), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
        }
        // A null title becomes the placeholder 无标题, and null content becomes an empty text.
        showNoteNotification(context, noteId, note.title ?: "无标题", note.content ?: "", createdTimeStr)
    }

    /**
     *  将笔记提醒模型写回 ObjectBox
     */
    private fun updateNoteReminder(obxDb: BoxStore, reminderEntity: NoteReminder) {
        // ObjectBox put() with a non-zero id overwrites that row, so this acts as an update when
        // the id came from the box. A null reminderDate is written as 0L, which the display code
        // in handleNoteReminder treats like null.
        val reminderBox = obxDb.boxFor(NoteReminderObx::class.java)
        reminderBox.put(
            NoteReminderObx(
                id = reminderEntity.id.toLong(),
                noteId = reminderEntity.noteId.toLong(),
                reminderDate = reminderEntity.reminderDate ?: 0L,
                isReminded = reminderEntity.isReminded,
                reminderType = reminderEntity.reminderType,
                reminderInterval = reminderEntity.reminderInterval,
                reminderIntervalUnit = reminderEntity.reminderIntervalUnit,
                reminderWeekDays = reminderEntity.reminderWeekDays,
                reminderMonthDays = reminderEntity.reminderMonthDays,
                reminderYearMonth = reminderEntity.reminderYearMonth,
                reminderYearDay = reminderEntity.reminderYearDay,
                reminderYearStartYear = reminderEntity.reminderYearStartYear,
                reminderTime = reminderEntity.reminderTime,
                isActiveReminder = reminderEntity.isActiveReminder,
                createdAt = reminderEntity.createdAt
            )
        )
    }

    /**
     *  处理联系人跟进提醒
     */
    private suspend fun handleFollowUpReminder(context: Context, followUpId: Int, isContactFollowUp: Boolean) {
        // Routes a follow-up alarm. Unless the alarm is flagged as a contact follow-up, a note
        // follow-up with the same id takes it. Otherwise the contact follow-up is loaded and its
        // one-shot timing and reminded flag are checked. It is then marked or advanced, re-armed
        // and notified.
        val obxDb = ObjectBoxDatabase.getInstance(context)
        val followUpBox = obxDb.boxFor(FollowUpObx::class.java)
        val contactBox = obxDb.boxFor(ContactObx::class.java)
        val followUpNoteId = followUpId.toLong()
        // 该 ID 若属于笔记跟进，则交给笔记跟进处理
        val noteFollowUpBox = obxDb.boxFor(NoteFollowUpObx::class.java)
        // Contact follow-up alarms carry isContactFollowUp, since both boxes number their ids from
        // 1. Alarms from setNextNoteFollowUpAlarmDirect carry only followUpId and reach note
        // follow-ups through this lookup.
        val noteFollowUpObx = if (isContactFollowUp) null else noteFollowUpBox.get(followUpNoteId)
        if (noteFollowUpObx != null) {
            // This uses the same one-minute slack as note reminders. A null reminderDate counts as
            // 0, far in the past, so the follow-up is handled at once.
            if (noteFollowUpObx.reminderType == 1) {
                val targetTime = noteFollowUpObx.reminderDate ?: 0L
                val currentTime = System.currentTimeMillis()
                if (targetTime > currentTime + 60_000) {
                    return
                }
            }
            handleNoteFollowUpReminder(context, obxDb, noteFollowUpObx, followUpId)
            // Returning here keeps a note follow-up from also being handled as a contact follow-up
            // that shares its id.
            return
        }
        // A missing contact follow-up is logged and dropped. No alarm is re-armed, so a repeating
        // chain stops here.
        val followUpObx = followUpBox.get(followUpId.toLong())
        if (followUpObx == null) {
            Log.w(TAG, "跟进记录不存在: followUpId=$followUpId")
            return
        }

        // Same one-minute slack as above, and a null time again counts as due.
        if (followUpObx.reminderType == 1) {
            val targetTime = followUpObx.reminderDate ?: 0L
            val currentTime = System.currentTimeMillis()
            if (targetTime > currentTime + 60_000) {
                return
            }
        }

        // This snapshot is taken before the writes below. Its reminderDate therefore stays the
        // time that just fired, and that is the time the notification shows.
        val followUp = FollowUp(
            followUpObx.id.toInt(),
            followUpObx.contactId.toInt(),
            followUpObx.systemContactId,
            followUpObx.content,
            followUpObx.followDate,
            followUpObx.reminderDate,
            followUpObx.isReminded,
            followUpObx.reminderType,
            followUpObx.reminderInterval,
            followUpObx.reminderIntervalUnit,
            followUpObx.reminderWeekDay,
            followUpObx.reminderWeekDays,
            followUpObx.reminderMonthDay,
            followUpObx.reminderMonthDays,
            followUpObx.reminderYearMonth,
            followUpObx.reminderYearDay,
            followUpObx.reminderYearStartYear,
            followUpObx.reminderTime,
            followUpObx.isActiveReminder
        )
        val contactId = followUp.contactId
        // Only one-shots are blocked by isReminded; repeating follow-ups ignore the flag.
        if (followUp.reminderType == 1 && followUp.isReminded) {
            Log.w(TAG, "跟进记录已提醒过: followUpId=$followUpId")
            return
        }
        val contactObx = contactBox.get(followUp.contactId.toLong())
        // A deleted contact does not stop the reminder; the title uses the placeholder 联系人
        // instead.
        val contactName = contactObx?.name ?: "联系人"

        //  单次提醒：标记为已提醒
        if (followUp.reminderType == 1) {
            // The loaded row is changed in place and written back, so every other stored field is
            // kept as it was.
            followUpObx.isReminded = true
            followUpBox.put(followUpObx)
        } else if (followUp.reminderType > 1) {
            // 重复提醒：重新调度下一次；若计算结果已过时则向后修正
            val nextReminderTime = calculateNextReminderTime(followUp)
            if (nextReminderTime != null) {
                val safeNextTime = enforceFutureFollowUpTime(nextReminderTime, followUp)
                // The new time is stored before arming, so the next firing's
                // calculateNextReminderTime steps from it.
                followUpObx.reminderDate = safeNextTime
                followUpBox.put(followUpObx)
                if (safeNextTime != nextReminderTime) {
                    Log.w(TAG, "跟进提醒下次时间已过，强制向前修正: $nextReminderTime -> $safeNextTime")
                }
                // The alarm set here carries isContactFollowUp, so its next firing skips the note
                // follow-up lookup.
                setNextContactFollowUpAlarmDirect(
                    context = context,
                    followUpId = followUp.id,
                    triggerAtMillis = safeNextTime,
                    intervalMillis = followUp.reminderInterval
                )
            } else {
                Log.e(TAG, " 无法计算下次提醒时间")
            }
        }

        // 显示通知（显示当前提醒的触发时间，而非下次时间）
        val triggeredTimeStr = followUp.reminderDate?.let {
            LocalDateTime.ofInstant(Instant.ofEpochMilli(it), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
        } ?: ""
        showNotification(context, followUpId, contactId, contactName, followUp.content, triggeredTimeStr)
    }

    /**
     * Called only after the caller has found the note follow-up and passed its one-shot timing
     * check. followUpId equals noteFollowUpObx.id. It keys both the notification and the next
     * alarm.
     */
    private suspend fun handleNoteFollowUpReminder(context: Context, obxDb: BoxStore, noteFollowUpObx: NoteFollowUpObx, followUpId: Int) {
        val noteBox = obxDb.boxFor(NoteObx::class.java)
        val followUp = NoteFollowUp(
            noteFollowUpObx.id.toInt(),
            noteFollowUpObx.noteId.toInt(),
            noteFollowUpObx.content,
            noteFollowUpObx.followDate,
            noteFollowUpObx.reminderDate,
            noteFollowUpObx.isReminded,
            noteFollowUpObx.reminderType,
            noteFollowUpObx.reminderInterval,
            noteFollowUpObx.reminderIntervalUnit,
            noteFollowUpObx.reminderWeekDays,
            noteFollowUpObx.reminderMonthDays,
            noteFollowUpObx.reminderYearMonth,
            noteFollowUpObx.reminderYearDay,
            noteFollowUpObx.reminderYearStartYear,
            noteFollowUpObx.reminderTime,
            noteFollowUpObx.isActiveReminder
        )

        // As with contact follow-ups, isReminded blocks only one-shots.
        if (followUp.reminderType == 1 && followUp.isReminded) {
            Log.w(TAG, "笔记跟进已提醒过: followUpId=$followUpId")
            return
        }
        val noteObx = noteBox.get(followUp.noteId.toLong())
        // A missing note gives the title 笔记 rather than stopping the reminder.
        val noteTitle = noteObx?.title ?: "笔记"

        //  单次提醒：标记为已提醒
        if (followUp.reminderType == 1) {
            // The row is updated in place, so every other stored field survives the put.
            noteFollowUpObx.isReminded = true
            val noteFollowUpBox = obxDb.boxFor(NoteFollowUpObx::class.java)
            noteFollowUpBox.put(noteFollowUpObx)
        } else if (followUp.reminderType > 1) {
            // 重复提醒：重新调度下一次；若计算结果已过时则向后修正
            val nextReminderTime = calculateNextNoteFollowUpReminderTime(followUp)
            if (nextReminderTime != null) {
                val safeNextTime = enforceFutureNoteFollowUpTime(nextReminderTime, followUp)
                // The new time is stored before the alarm is armed, so the next firing steps from
                // it.
                noteFollowUpObx.reminderDate = safeNextTime
                val noteFollowUpBox = obxDb.boxFor(NoteFollowUpObx::class.java)
                noteFollowUpBox.put(noteFollowUpObx)
                if (safeNextTime != nextReminderTime) {
                    Log.w(TAG, "笔记跟进提醒下次时间已过，强制向前修正: $nextReminderTime -> $safeNextTime")
                }
                // This alarm carries no isContactFollowUp, so its next firing reaches this method
                // again through the note follow-up lookup in handleFollowUpReminder.
                setNextNoteFollowUpAlarmDirect(
                    context = context,
                    followUpId = followUpId,
                    triggerAtMillis = safeNextTime,
                    intervalMillis = followUp.reminderInterval
                )
            } else {
                Log.e(TAG, " 无法计算下次提醒时间")
            }
        }

        // 显示通知（显示当前提醒的触发时间，而非下次时间）
        val triggeredTimeStr = followUp.reminderDate?.let {
            // followUp was built before the writes above, so this shows the time that just fired.
            // A null time shows an empty string.
            LocalDateTime.ofInstant(Instant.ofEpochMilli(it), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
        } ?: ""
        showNoteFollowUpNotification(context, followUpId, followUp.noteId, noteTitle, followUp.content, triggeredTimeStr)
    }

    /**
     * 计算下一次提醒时间（根据类型）
     */
    private fun calculateNextReminderTime(followUp: FollowUp): Long? {
        // Returns the next trigger for a contact follow-up in epoch millis. It returns null when
        // the type is unknown or the fields it needs are missing or cannot be parsed. All calendar
        // math uses Calendar in the device's default zone and locale.
        val currentTime = System.currentTimeMillis()

        return when (followUp.reminderType) {
            2 -> { // 间隔提醒
                // A null interval makes the whole let yield null; the handler then logs an error
                // and arms nothing.
                followUp.reminderInterval?.let { interval ->
                    // Steps from the reminder that just fired (the chosen start, as the scheduler
                    // does), so the user's time of day is kept.
                    val recursionBase = followUp.reminderDate ?: followUp.followDate  // 上次提醒时间
                    val intervalUnit = followUp.reminderIntervalUnit
                    var nextTime = recursionBase

                    when (intervalUnit) {
                        "月" -> {
                            // abs and coerceAtLeast(1) turn 0 or a negative interval into one
                            // month, so each pass moves forward.
                            val months = abs(interval).toInt().coerceAtLeast(1)
                            val calendar = Calendar.getInstance()
                            calendar.timeInMillis = nextTime
                            val origDay = calendar.get(Calendar.DAY_OF_MONTH)
                            var safety = 0
                            // Steps whole months until the time is strictly after now, restoring
                            // the base's day each pass, clamped to the month's length. Example:
                            // base Jan 31 with 1 month gives Feb 28 (or 29), then Mar 31, then Apr
                            // 30. If the base is already after now, the loop does not run and the
                            // base is returned unchanged.
                            while (calendar.timeInMillis <= currentTime) {
                                calendar.add(Calendar.MONTH, months)
                                calendar.set(Calendar.DAY_OF_MONTH, minOf(origDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)))
                                // The counter caps the loop at 10000 passes. If the cap is hit,
                                // the last value is returned even when it is not in the future;
                                // enforceFutureFollowUpTime then adds one step.
                                safety++
                                if (safety > 10000) break
                            }
                            calendar.timeInMillis
                        }
                        "年" -> {
                            val years = (abs(interval).toInt() / 2).coerceAtLeast(1)
                            val calendar = Calendar.getInstance()
                            calendar.timeInMillis = nextTime
                            val origDay = calendar.get(Calendar.DAY_OF_MONTH)
                            var safety = 0
                            while (calendar.timeInMillis <= currentTime) {
                                calendar.add(Calendar.YEAR, years)
                                // Same stepping as the month branch but by years. Re-clamping the
                                // day turns a Feb 29 base into Feb 28 in common years and back to
                                // Feb 29 in leap years.
                                calendar.set(Calendar.DAY_OF_MONTH, minOf(origDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)))
                                safety++
                                if (safety > 10000) break
                            }
                            calendar.timeInMillis
                        }
                        else -> {
                            // Any other unit, null included, treats the interval as milliseconds.
                            // Unlike the calendar branches, this one always adds at least one
                            // step. Example: base 10:00, 1 h, now 12:30 steps through 11:00, 12:00
                            // and 13:00, and returns 13:00.
                            val stepMillis = interval.coerceAtLeast(1)
                            nextTime += stepMillis
                            var safety = 0
                            while (nextTime <= currentTime) {
                                nextTime += stepMillis
                                safety++
                                if (safety > 100000) break
                            }
                            nextTime
                        }
                    }
                }
            }
            3 -> { // 周提醒
                val weekDays = followUp.reminderWeekDays
                // The time of day must split on ':' into exactly two integers, such as "9:05" or
                // "09:05". Anything else gives null.
                val reminderTime = followUp.reminderTime ?: return null
                val timeParts = reminderTime.split(":")
                if (timeParts.size != 2) return null

                val hour = timeParts[0].toIntOrNull() ?: return null
                val minute = timeParts[1].toIntOrNull() ?: return null

                // A non-blank reminderWeekDays list wins. The single reminderWeekDay is used only
                // when the list is null or blank. A non-blank list with no numbers gives an empty
                // list and null, not the fallback.
                val targetWeekDays = when {
                    weekDays != null && weekDays.isNotBlank() -> {
                        weekDays.split(",")
                            .mapNotNull { it.trim().toIntOrNull() }
                    }
                    else -> {
                        val single = followUp.reminderWeekDay ?: return null
                        listOf(single)
                    }
                }

                if (targetWeekDays.isEmpty()) return null

                // Weekday and time come from now, not from reminderDate, so weeks that passed
                // without a firing are skipped rather than replayed.
                val calendar = Calendar.getInstance()
                val currentWeekDay = calendar.get(Calendar.DAY_OF_WEEK)
                val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
                val currentMinute = calendar.get(Calendar.MINUTE)

                var minDiff = Int.MAX_VALUE
                // Example: today is Wednesday (Calendar 4) at 10:00 and the days are "1,5" at
                // 09:00. Monday gives 2−4 = −2, then 5. Friday gives 6−4 = 2. minDiff is 2, so the
                // result is Friday at 09:00.
                for (wd in targetWeekDays) {
                    // 应用: 1=周一..7=周日；Calendar: 周日=1..周六=7
                    val calDay = when (wd) {
                        1 -> 2  // Mon -> Monday
                        2 -> 3  // Tue -> Tuesday
                        3 -> 4  // Wed -> Wednesday
                        4 -> 5  // Thu -> Thursday
                        5 -> 6  // Fri -> Friday
                        6 -> 7  // Sat -> Saturday
                        7 -> 1  // Sun -> Sunday
                        else -> continue
                    }
                    var diff = calDay - currentWeekDay
                    if (diff < 0) diff += 7
                    if (diff == 0) {
                        // Today's weekday counts as 0 days only while its time is still ahead. At
                        // or after that minute it becomes 7, the same weekday next week.
                        if (currentHour > hour || (currentHour == hour && currentMinute >= minute)) {
                            diff = 7
                        }
                    }
                    if (diff < minDiff) minDiff = diff
                }
                if (minDiff == Int.MAX_VALUE) return null
                // Adding DAY_OF_YEAR carries into the next year, so Dec 30 plus 5 days lands in
                // January.
                calendar.add(Calendar.DAY_OF_YEAR, minDiff)
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                calendar.timeInMillis
            }
            4 -> { // 月提醒
                // 支持多个月日
                val targetMonthDays = followUp.reminderMonthDays ?: return null
                val reminderTime = followUp.reminderTime ?: return null
                val timeParts = reminderTime.split(":")
                if (timeParts.size != 2) return null

                val hour = timeParts[0].toIntOrNull() ?: return null
                val minute = timeParts[1].toIntOrNull() ?: return null

                // 解析多个月日
                val monthDayList = targetMonthDays.split(",")
                    .mapNotNull { it.trim().toIntOrNull() }

                if (monthDayList.isEmpty()) return null

                val calendar = Calendar.getInstance()
                val currentDay = calendar.get(Calendar.DAY_OF_MONTH)
                val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
                val currentMinute = calendar.get(Calendar.MINUTE)

                // 1. 先检查当月是否有未触发的日期
                val thisMonthDays = mutableListOf<Int>()
                val nextMonthDays = mutableListOf<Int>()

                for (day in monthDayList) {
                    // A day stays in this month only if it is later than today, or it is today and
                    // its time has not come. Example: today is the 20th at 10:00 and the days are
                    // "5,20,31" at 09:00. Only 31 stays; 5 and 20 go to next month.
                    if (day > currentDay || (day == currentDay && (currentHour < hour || (currentHour == hour && currentMinute < minute)))) {
                        // 当月还未触发的日期
                        thisMonthDays.add(day)
                    } else {
                        // 当月已触发，加入下个月
                        nextMonthDays.add(day)
                    }
                }

                // 2. 找到最接近的下一次触发日期
                val nextDay: Int
                // The smallest day still ahead this month is chosen. If none is left, the smallest
                // day overall is used in the following month.
                if (thisMonthDays.isNotEmpty()) {
                    // 当月有未触发的，选最小的
                    nextDay = thisMonthDays.minOrNull() ?: return null
                } else {
                    // 当月都触发过了，选下个月的最小日期
                    nextDay = nextMonthDays.minOrNull() ?: return null
                    // 跳到下个月
                    if (nextMonthDays.isEmpty() || thisMonthDays.isEmpty()) {
                        // The month is advanced before the clamp below, so the clamp uses the
                        // following month's length.
                        calendar.add(Calendar.MONTH, 1)
                    }
                }

                // 3. 设置目标日期（处理month-end）
                val maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                // A day past the month's end falls back to its last day: 31 becomes the 30th in
                // April and the 28th or 29th in February.
                val targetDay = if (nextDay > maxDay) maxDay else nextDay
                calendar.set(Calendar.DAY_OF_MONTH, targetDay)
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                calendar.timeInMillis
            }
            5 -> { // 年提醒
                val targetYearMonth = followUp.reminderYearMonth ?: return null
                val targetYearDay = followUp.reminderYearDay ?: return null
                val reminderTime = followUp.reminderTime ?: return null
                val timeParts = reminderTime.split(":")
                if (timeParts.size != 2) return null

                val hour = timeParts[0].toIntOrNull() ?: return null
                val minute = timeParts[1].toIntOrNull() ?: return null

                val calendar = Calendar.getInstance()
                // Calendar months count from 0, hence +1 here and −1 when setting.
                // reminderYearMonth is taken as 1 to 12.
                val currentMonth = calendar.get(Calendar.MONTH) + 1
                val currentDay = calendar.get(Calendar.DAY_OF_MONTH)

                // 判断年度日期是否已过
                if (targetYearMonth <= currentMonth &&
                    (targetYearMonth < currentMonth || targetYearDay <= currentDay) &&
                    (targetYearMonth != currentMonth || targetYearDay != currentDay ||
                            calendar.get(Calendar.HOUR_OF_DAY) >= hour &&
                            (calendar.get(Calendar.HOUR_OF_DAY) != hour ||
                                    calendar.get(Calendar.MINUTE) >= minute))
                ) {
                    // The condition is true when this year's date has passed: an earlier month, an
                    // earlier day of this month, or today with the time reached. Example: at 12:00
                    // on Mar 10, a 3/10 09:00 target moves to Mar 10 next year. A 3/10 15:00
                    // target stays today.
                    calendar.add(Calendar.YEAR, 1)
                    calendar.set(Calendar.MONTH, targetYearMonth - 1)
                    calendar.set(Calendar.DAY_OF_MONTH, targetYearDay)
                } else {
                    // The date is still ahead this year, so only the month and day are set on the
                    // current date.
                    calendar.set(Calendar.MONTH, targetYearMonth - 1)
                    calendar.set(Calendar.DAY_OF_MONTH, targetYearDay)
                }

                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                calendar.timeInMillis
            }
            else -> null
        }
    }

    /**
     * 显示跟进提醒通知
     */
    private fun showNotification(context: Context, followUpId: Int, contactId: Int, contactName: String, content: String, reminderTime: String) {
        // Runs after the handler has stored the update and armed the next alarm. Returning here
        // when notifications are off loses only this notification; a repeating chain continues.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            Log.w(TAG, "通知权限未授予，跳过发送跟进提醒通知")
            return
        }
        val notificationManager = context.getSystemService(NotificationManager::class.java)

        // Channels exist from Android 8 (O) on. Creating a channel whose id already exists does
        // not replace it, so this runs on every post. From O on, the channel's importance decides
        // sound and vibration; the builder's priority, sound and vibrate settings below apply on
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("reminder_channel", "跟进提醒", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "跟进联系人提醒通知"
                enableVibration(true)
                enableLights(true)
            }
            notificationManager?.createNotificationChannel(channel)
        }

        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a receiver context. CLEAR_TOP brings an
            // existing MainActivity forward rather than stacking another.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("openFollowUpId", followUpId)
            putExtra("contactId", contactId)
            putExtra("fromReminderNotification", true)
        }
        // The request code and the notify id both use followUpId + 300000. A later firing of the
        // same follow-up therefore replaces the earlier notification, and FLAG_UPDATE_CURRENT
        // refreshes its extras. Android 12 and later require a mutability flag such as
        // FLAG_IMMUTABLE.
        val pendingIntent = PendingIntent.getActivity(context, followUpId + 300000, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notification = NotificationCompat.Builder(context, "reminder_channel")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("跟进提醒：$contactName")
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$content\n提醒时间：$reminderTime"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(soundUri)
            .setVibrate(longArrayOf(0, 500, 200, 500))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // Posting with an id that is already showing replaces that notification rather than adding
        // another.
        notificationManager?.notify(followUpId + 300000, notification)
    }

    /**
     * Applies the same rules as calculateNextReminderTime to note reminders, with two differences.
     * A null reminderDate makes an interval reminder return null instead of falling back to
     * another date. A weekly reminder needs reminderWeekDays, since there is no single-day field.
     */
    private fun calculateNextNoteReminderTime(reminder: NoteReminder): Long? {
        val currentTime = System.currentTimeMillis()

        return when (reminder.reminderType) {
            2 -> { // 间隔提醒
                reminder.reminderInterval?.let { interval ->
                    val baseTime = reminder.reminderDate ?: return null  // 上次提醒时间
                    val intervalUnit = reminder.reminderIntervalUnit
                    var timeToUse = baseTime

                    when (intervalUnit) {
                        "月" -> {
                            val months = abs(interval).toInt().coerceAtLeast(1)
                            val calendar = Calendar.getInstance()
                            calendar.timeInMillis = timeToUse
                            val origDay = calendar.get(Calendar.DAY_OF_MONTH)
                            var safety = 0
                            // Same month stepping as the contact version. Jan 31 goes to Feb 28 or
                            // 29 and then Mar 31, and a base already after now is returned
                            // unchanged.
                            while (calendar.timeInMillis <= currentTime) {
                                calendar.add(Calendar.MONTH, months)
                                calendar.set(Calendar.DAY_OF_MONTH, minOf(origDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)))
                                safety++
                                if (safety > 10000) break
                            }
                            calendar.timeInMillis
                        }
                        "年" -> {
                            val years = (abs(interval).toInt() / 2).coerceAtLeast(1)
                            val calendar = Calendar.getInstance()
                            calendar.timeInMillis = timeToUse
                            val origDay = calendar.get(Calendar.DAY_OF_MONTH)
                            var safety = 0
                            while (calendar.timeInMillis <= currentTime) {
                                calendar.add(Calendar.YEAR, years)
                                calendar.set(Calendar.DAY_OF_MONTH, minOf(origDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)))
                                safety++
                                if (safety > 10000) break
                            }
                            calendar.timeInMillis
                        }
                        else -> {
                            // The interval is taken as milliseconds and at least one step is
                            // always added before the loop, so the result is after the base even
                            // when the base is in the future.
                            val stepMillis = interval.coerceAtLeast(1)
                            timeToUse += stepMillis
                            var safety = 0
                            while (timeToUse <= currentTime) {
                                timeToUse += stepMillis
                                safety++
                                if (safety > 100000) break
                            }
                            timeToUse
                        }
                    }
                }
            }
            3 -> { // 周提醒
                val weekDays = reminder.reminderWeekDays
                val reminderTime = reminder.reminderTime ?: return null
                val timeParts = reminderTime.split(":")
                if (timeParts.size != 2) return null

                val hour = timeParts[0].toIntOrNull() ?: return null
                val minute = timeParts[1].toIntOrNull() ?: return null

                // Weekly note reminders need a non-blank day list. Null or blank gives null here,
                // and the handler logs and arms nothing.
                if (weekDays == null || weekDays.isBlank()) return null

                val targetWeekDays = weekDays.split(",")
                    .mapNotNull { it.trim().toIntOrNull() }
                if (targetWeekDays.isEmpty()) return null

                val calendar = Calendar.getInstance()
                val currentWeekDay = calendar.get(Calendar.DAY_OF_WEEK)
                val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
                val currentMinute = calendar.get(Calendar.MINUTE)

                var minDiff = Int.MAX_VALUE
                for (wd in targetWeekDays) {
                    val calDay = when (wd) {
                        1 -> 2; 2 -> 3; 3 -> 4; 4 -> 5; 5 -> 6; 6 -> 7; 7 -> 1; else -> continue
                    }
                    var diff = calDay - currentWeekDay
                    if (diff < 0) diff += 7
                    if (diff == 0) {
                        if (currentHour > hour || (currentHour == hour && currentMinute >= minute)) {
                            diff = 7
                        }
                    }
                    if (diff < minDiff) minDiff = diff
                }
                if (minDiff == Int.MAX_VALUE) return null
                calendar.add(Calendar.DAY_OF_YEAR, minDiff)
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                calendar.timeInMillis
            }
            4 -> { // 月提醒
                val targetMonthDays = reminder.reminderMonthDays ?: return null
                val reminderTime = reminder.reminderTime ?: return null
                val timeParts = reminderTime.split(":")
                if (timeParts.size != 2) return null

                val hour = timeParts[0].toIntOrNull() ?: return null
                val minute = timeParts[1].toIntOrNull() ?: return null

                val monthDayList = targetMonthDays.split(",")
                    .mapNotNull { it.trim().toIntOrNull() }
                if (monthDayList.isEmpty()) return null

                val calendar = Calendar.getInstance()
                val currentDay = calendar.get(Calendar.DAY_OF_MONTH)
                val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
                val currentMinute = calendar.get(Calendar.MINUTE)

                val thisMonthDays = mutableListOf<Int>()
                val nextMonthDays = mutableListOf<Int>()

                for (day in monthDayList) {
                    if (day > currentDay || (day == currentDay && (currentHour < hour || (currentHour == hour && currentMinute < minute)))) {
                        thisMonthDays.add(day)
                    } else {
                        nextMonthDays.add(day)
                    }
                }

                // Same split as the contact version. The smallest day left this month is chosen,
                // otherwise the smallest day next month.
                val nextDay = if (thisMonthDays.isNotEmpty()) {
                    thisMonthDays.minOrNull() ?: return null
                } else {
                    nextMonthDays.minOrNull() ?: return null
                }

                // The month moves forward only when no day is left in the current one. This
                // happens before the end-of-month clamp, so the clamp uses the new month's length.
                if (thisMonthDays.isEmpty()) {
                    calendar.add(Calendar.MONTH, 1)
                }

                val maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                val targetDay = if (nextDay > maxDay) maxDay else nextDay
                calendar.set(Calendar.DAY_OF_MONTH, targetDay)
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                calendar.timeInMillis
            }
            5 -> { // 年提醒
                val targetYearMonth = reminder.reminderYearMonth ?: return null
                val targetYearDay = reminder.reminderYearDay ?: return null
                val reminderTime = reminder.reminderTime ?: return null
                val timeParts = reminderTime.split(":")
                if (timeParts.size != 2) return null

                val hour = timeParts[0].toIntOrNull() ?: return null
                val minute = timeParts[1].toIntOrNull() ?: return null

                val calendar = Calendar.getInstance()
                val currentMonth = calendar.get(Calendar.MONTH) + 1
                val currentDay = calendar.get(Calendar.DAY_OF_MONTH)

                // True when this year's month and day have passed, or it is that day and its time
                // has been reached. The date then moves to next year.
                if (targetYearMonth <= currentMonth &&
                    (targetYearMonth < currentMonth || targetYearDay <= currentDay) &&
                    (targetYearMonth != currentMonth || targetYearDay != currentDay ||
                            calendar.get(Calendar.HOUR_OF_DAY) >= hour &&
                            (calendar.get(Calendar.HOUR_OF_DAY) != hour ||
                                    calendar.get(Calendar.MINUTE) >= minute))
                ) {
                    calendar.add(Calendar.YEAR, 1)
                    calendar.set(Calendar.MONTH, targetYearMonth - 1)
                    calendar.set(Calendar.DAY_OF_MONTH, targetYearDay)
                } else {
                    calendar.set(Calendar.MONTH, targetYearMonth - 1)
                    calendar.set(Calendar.DAY_OF_MONTH, targetYearDay)
                }

                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                calendar.timeInMillis
            }
            else -> null
        }
    }

    /**
     * 显示笔记提醒通知
     */
    private fun showNoteNotification(context: Context, noteId: Int, title: String, content: String, reminderTime: String) {
        // The notify id and request code are noteId + 10000, so all reminders of one note share
        // one notification; a later firing replaces the earlier one.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            Log.w(TAG, "通知权限未授予，跳过发送笔记提醒通知")
            return
        }
        val notificationManager = context.getSystemService(NotificationManager::class.java)

        // The channel is created on O and later, as for follow-ups. Its high importance is what
        // makes the heads-up, sound and vibration apply there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("note_reminder_channel", "笔记提醒", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "笔记提醒通知"
                enableVibration(true)
                enableLights(true)
            }
            notificationManager?.createNotificationChannel(channel)
        }

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("openNoteId", noteId)
            putExtra("fromNoteReminder", true)
        }
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with this code, so
        // tapping opens the note of the latest firing.
        val pendingIntent = PendingIntent.getActivity(context, noteId + 10000, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notification = NotificationCompat.Builder(context, "note_reminder_channel")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("笔记提醒：$title")
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$content\n提醒时间：$reminderTime"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(soundUri)
            .setVibrate(longArrayOf(0, 500, 200, 500))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        notificationManager?.notify(noteId + 10000, notification)
    }

    // 计算笔记跟进专属的下一次提醒时间
    private fun calculateNextNoteFollowUpReminderTime(noteFollowUp: NoteFollowUp): Long? {
        // Same rules as the other calculators, applied to note follow-ups. A null reminderDate
        // gives null for interval reminders, and weekly reminders need reminderWeekDays. For
        // millisecond intervals, a closed form replaces the stepping loop.
        val currentTime = System.currentTimeMillis()

        return when (noteFollowUp.reminderType) {
            2 -> { // 间隔
                noteFollowUp.reminderInterval?.let { interval ->
                    val baseTime = noteFollowUp.reminderDate ?: return null
                    val intervalUnit = noteFollowUp.reminderIntervalUnit

                    when (intervalUnit) {
                        "月" -> {
                            val months = abs(interval).toInt().coerceAtLeast(1)
                            val calendar = Calendar.getInstance()
                            calendar.timeInMillis = baseTime
                            val origDay = calendar.get(Calendar.DAY_OF_MONTH)
                            var safety = 0
                            // Month stepping restores the base's day each pass and leaves a base
                            // that is already after now unchanged.
                            while (calendar.timeInMillis <= currentTime) {
                                calendar.add(Calendar.MONTH, months)
                                calendar.set(Calendar.DAY_OF_MONTH, minOf(origDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)))
                                safety++
                                if (safety > 10000) break
                            }
                            calendar.timeInMillis
                        }
                        "年" -> {
                            val years = (abs(interval).toInt() / 2).coerceAtLeast(1)
                            val calendar = Calendar.getInstance()
                            calendar.timeInMillis = baseTime
                            val origDay = calendar.get(Calendar.DAY_OF_MONTH)
                            var safety = 0
                            while (calendar.timeInMillis <= currentTime) {
                                calendar.add(Calendar.YEAR, years)
                                calendar.set(Calendar.DAY_OF_MONTH, minOf(origDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)))
                                safety++
                                if (safety > 10000) break
                            }
                            calendar.timeInMillis
                        }
                        else -> {
                            // The result is base plus the smallest whole number of steps that is
                            // strictly after now. Example: base 10:00, 1 h, now 12:30 gives (2.5 h
                            // / 1 h) = 2, plus 1 = 3, which is 13:00. Integer division truncates
                            // toward zero, so a future base such as 14:00 gives −1 + 1 = 0 and
                            // returns 14:00. A now exactly on a step moves to the next step.
                            val stepMillis = interval.coerceAtLeast(1)
                            ((currentTime - baseTime) / stepMillis + 1) * stepMillis + baseTime
                        }
                    }
                }
            }
            3 -> { // 周类型
                val weekDays = noteFollowUp.reminderWeekDays
                val reminderTime = noteFollowUp.reminderTime ?: return null
                val timeParts = reminderTime.split(":")
                if (timeParts.size != 2) return null

                val hour = timeParts[0].toIntOrNull() ?: return null
                val minute = timeParts[1].toIntOrNull() ?: return null

                // Null or blank week days give null, and the handler logs and arms nothing.
                if (weekDays == null || weekDays.isBlank()) return null

                val targetWeekDays = weekDays.split(",")
                    .mapNotNull { it.trim().toIntOrNull() }
                if (targetWeekDays.isEmpty()) return null

                val calendar = Calendar.getInstance()
                val currentWeekDay = calendar.get(Calendar.DAY_OF_WEEK)
                val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
                val currentMinute = calendar.get(Calendar.MINUTE)

                var minDiff = Int.MAX_VALUE
                for (wd in targetWeekDays) {
                    val calDay = when (wd) {
                        1 -> 2; 2 -> 3; 3 -> 4; 4 -> 5; 5 -> 6; 6 -> 7; 7 -> 1; else -> continue
                    }
                    var diff = calDay - currentWeekDay
                    if (diff < 0) diff += 7
                    if (diff == 0) {
                        if (currentHour > hour || (currentHour == hour && currentMinute >= minute)) {
                            diff = 7
                        }
                    }
                    if (diff < minDiff) minDiff = diff
                }
                if (minDiff == Int.MAX_VALUE) return null
                calendar.add(Calendar.DAY_OF_YEAR, minDiff)
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                calendar.timeInMillis
            }
            4 -> { // 月类型
                val targetMonthDays = noteFollowUp.reminderMonthDays ?: return null
                val reminderTime = noteFollowUp.reminderTime ?: return null
                val timeParts = reminderTime.split(":")
                if (timeParts.size != 2) return null

                val hour = timeParts[0].toIntOrNull() ?: return null
                val minute = timeParts[1].toIntOrNull() ?: return null

                val monthDayList = targetMonthDays.split(",")
                    .mapNotNull { it.trim().toIntOrNull() }
                if (monthDayList.isEmpty()) return null

                val calendar = Calendar.getInstance()
                val currentDay = calendar.get(Calendar.DAY_OF_MONTH)
                val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
                val currentMinute = calendar.get(Calendar.MINUTE)

                val thisMonthDays = mutableListOf<Int>()
                val nextMonthDays = mutableListOf<Int>()

                for (day in monthDayList) {
                    if (day > currentDay || (day == currentDay && (currentHour < hour || (currentHour == hour && currentMinute < minute)))) {
                        thisMonthDays.add(day)
                    } else {
                        nextMonthDays.add(day)
                    }
                }

                // The smallest day still ahead this month is chosen; otherwise the smallest day is
                // used next month.
                val nextDay = if (thisMonthDays.isNotEmpty()) {
                    thisMonthDays.minOrNull() ?: return null
                } else {
                    nextMonthDays.minOrNull() ?: return null
                }

                // Advancing before the clamp makes day 31 land on the last day of a shorter next
                // month.
                if (thisMonthDays.isEmpty()) {
                    calendar.add(Calendar.MONTH, 1)
                }

                val maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                val targetDay = if (nextDay > maxDay) maxDay else nextDay
                calendar.set(Calendar.DAY_OF_MONTH, targetDay)
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                calendar.timeInMillis
            }
            5 -> { // 年类型
                val targetYearMonth = noteFollowUp.reminderYearMonth ?: return null
                val targetYearDay = noteFollowUp.reminderYearDay ?: return null
                val reminderTime = noteFollowUp.reminderTime ?: return null
                val timeParts = reminderTime.split(":")
                if (timeParts.size != 2) return null

                val hour = timeParts[0].toIntOrNull() ?: return null
                val minute = timeParts[1].toIntOrNull() ?: return null

                val calendar = Calendar.getInstance()
                val currentMonth = calendar.get(Calendar.MONTH) + 1
                val currentDay = calendar.get(Calendar.DAY_OF_MONTH)

                // True when the target date has passed this year, or it is today and its time has
                // been reached. Calendar's 0-based month is shifted to 1 to 12 above.
                if (targetYearMonth <= currentMonth &&
                    (targetYearMonth < currentMonth || targetYearDay <= currentDay) &&
                    (targetYearMonth != currentMonth || targetYearDay != currentDay ||
                            calendar.get(Calendar.HOUR_OF_DAY) >= hour &&
                            (calendar.get(Calendar.HOUR_OF_DAY) != hour ||
                                    calendar.get(Calendar.MINUTE) >= minute))
                ) {
                    calendar.add(Calendar.YEAR, 1)
                    calendar.set(Calendar.MONTH, targetYearMonth - 1)
                    calendar.set(Calendar.DAY_OF_MONTH, targetYearDay)
                } else {
                    calendar.set(Calendar.MONTH, targetYearMonth - 1)
                    calendar.set(Calendar.DAY_OF_MONTH, targetYearDay)
                }

                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                calendar.timeInMillis
            }
            else -> null
        }
    }

    // 显示笔记跟进提醒通知
    private fun showNoteFollowUpNotification(context: Context, followUpId: Int, noteId: Int, noteTitle: String, content: String, reminderTime: String) {
        // The notify id and request code are followUpId + 30000. A later firing of the same note
        // follow-up replaces its notification, and the tap intent carries both the note id and the
        // follow-up id.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            Log.w(TAG, "通知权限未授予，跳过发送笔记跟进提醒通知")
            return
        }
        val notificationManager = context.getSystemService(NotificationManager::class.java)

        // The channel is created on O and later. Its importance governs sound and vibration there;
        // the builder settings apply on earlier versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("note_follow_up_reminder_channel", "笔记跟进提醒", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "笔记跟进提醒通知"
                enableVibration(true)
                enableLights(true)
            }
            notificationManager?.createNotificationChannel(channel)
        }

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("openNoteId", noteId)
            putExtra("openNoteFollowUpId", followUpId)
            putExtra("fromNoteFollowUpReminder", true)
        }
        val pendingIntent = PendingIntent.getActivity(context, followUpId + 30000, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notification = NotificationCompat.Builder(context, "note_follow_up_reminder_channel")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("笔记跟进提醒：$noteTitle")
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$content\n提醒时间：$reminderTime"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(soundUri)
            .setVibrate(longArrayOf(0, 500, 200, 500))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // Reusing the id replaces any notification still showing for this follow-up.
        notificationManager?.notify(followUpId + 30000, notification)
    }

    /**
     * 若下次笔记提醒时间已过，则按间隔向后推一次
     */
    private fun enforceFutureNoteTime(nextTime: Long, reminder: NoteReminder): Long {
        // Returns nextTime when it is already after now. Otherwise it pushes the time forward
        // exactly once: by the month or year count the calculator uses, by the millisecond
        // interval, or by one minute when there is no positive interval. The result is not checked
        // again. For example, nextTime 09:00 with now 09:05 and no interval gives 09:01.
        val now = System.currentTimeMillis()
        if (nextTime > now) return nextTime
        val interval = reminder.reminderInterval ?: return nextTime + 60_000L
        val intervalUnit = reminder.reminderIntervalUnit
        return when (intervalUnit) {
            "月" -> {
                val months = abs(interval).toInt().coerceAtLeast(1)
                // Calendar.add clamps to the month's end, so Jan 31 plus 1 month gives Feb 28 or
                // 29. Unlike the calculators, it does not restore the original day afterwards.
                java.util.Calendar.getInstance().apply { timeInMillis = nextTime; add(java.util.Calendar.MONTH, months) }.timeInMillis
            }
            "年" -> {
                val years = (abs(interval).toInt() / 2).coerceAtLeast(1)
                java.util.Calendar.getInstance().apply { timeInMillis = nextTime; add(java.util.Calendar.YEAR, years) }.timeInMillis
            }
            else -> {
                // A zero or negative millisecond interval falls back to one minute, so the
                // returned time is always later than nextTime.
                if (interval <= 0) return nextTime + 60_000L
                nextTime + interval
            }
        }
    }

    /**
     * Same single push as enforceFutureNoteTime, using the contact follow-up's interval and unit.
     * Types with no interval move by one minute.
     */
    private fun enforceFutureFollowUpTime(nextTime: Long, followUp: FollowUp): Long {
        val now = System.currentTimeMillis()
        if (nextTime > now) return nextTime
        val interval = followUp.reminderInterval ?: return nextTime + 60_000L
        val intervalUnit = followUp.reminderIntervalUnit
        return when (intervalUnit) {
            "月" -> {
                val months = abs(interval).toInt().coerceAtLeast(1)
                java.util.Calendar.getInstance().apply { timeInMillis = nextTime; add(java.util.Calendar.MONTH, months) }.timeInMillis
            }
            "年" -> {
                val years = (abs(interval).toInt() / 2).coerceAtLeast(1)
                java.util.Calendar.getInstance().apply { timeInMillis = nextTime; add(java.util.Calendar.YEAR, years) }.timeInMillis
            }
            else -> {
                if (interval <= 0) return nextTime + 60_000L
                nextTime + interval
            }
        }
    }

    /**
     * Same single push as enforceFutureNoteTime, using the note follow-up's interval and unit.
     */
    private fun enforceFutureNoteFollowUpTime(nextTime: Long, fu: NoteFollowUp): Long {
        val now = System.currentTimeMillis()
        if (nextTime > now) return nextTime
        val interval = fu.reminderInterval ?: return nextTime + 60_000L
        val intervalUnit = fu.reminderIntervalUnit
        return when (intervalUnit) {
            "月" -> {
                val months = abs(interval).toInt().coerceAtLeast(1)
                java.util.Calendar.getInstance().apply { timeInMillis = nextTime; add(java.util.Calendar.MONTH, months) }.timeInMillis
            }
            "年" -> {
                val years = (abs(interval).toInt() / 2).coerceAtLeast(1)
                java.util.Calendar.getInstance().apply { timeInMillis = nextTime; add(java.util.Calendar.YEAR, years) }.timeInMillis
            }
            else -> {
                if (interval <= 0) return nextTime + 60_000L
                nextTime + interval
            }
        }
    }

    /**
     * 直接设置下次笔记提醒闹钟
     */
    private fun setNextNoteAlarmDirect(context: Context, noteId: Int, reminderId: Int, triggerAtMillis: Long, intervalMillis: Long?) {
        // Arms the next note-reminder alarm back to this receiver. PendingIntent matching ignores
        // extras, so the request code reminderId + 10000 is what tells reminders apart. Re-arming
        // the same reminder replaces its earlier alarm instead of adding a second one, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            // onReceive routes on noteId. reminderId makes the next firing select this same
            // reminder first.
            putExtra("noteId", noteId)
            putExtra("reminderId", reminderId)
            putExtra("isRepeating", true)
            if (intervalMillis != null) {
                putExtra("intervalMillis", intervalMillis)
            }
        }
        val rc = reminderId + 10000
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            rc,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val ok = setAlarmCompat(context, alarmManager, triggerAtMillis, pendingIntent, "笔记 reminderId=$reminderId")
        // ok gates only this debug log. Each failure inside setAlarmCompat is logged there.
        if (ok) {
            val timeStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(triggerAtMillis)
            Log.d(TAG, "直接设置下次笔记闹钟成功: rc=$rc, time=$timeStr")
        }
    }

    /**
     * 直接设置下次联系人跟进提醒闹钟
     */
    private fun setNextContactFollowUpAlarmDirect(context: Context, followUpId: Int, triggerAtMillis: Long, intervalMillis: Long?) {
        // Arms the next contact follow-up alarm, keyed by request code 300000 + followUpId.
        // Re-arming the same follow-up replaces its previous alarm.
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            putExtra("followUpId", followUpId)
            // This flag makes handleFollowUpReminder skip the note follow-up box, whose ids can
            // equal contact follow-up ids.
            putExtra("isContactFollowUp", true)
            putExtra("isRepeating", true)
            if (intervalMillis != null) {
                putExtra("intervalMillis", intervalMillis)
            }
        }
        val rc = 300000 + followUpId
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            rc,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val ok = setAlarmCompat(context, alarmManager, triggerAtMillis, pendingIntent, "跟进 followUpId=$followUpId")
        if (ok) {
            val timeStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(triggerAtMillis)
            Log.d(TAG, "直接设置下次跟进闹钟成功: rc=$rc, time=$timeStr")
        }
    }

    /**
     * 直接设置下次笔记跟进提醒闹钟
     */
    private fun setNextNoteFollowUpAlarmDirect(context: Context, followUpId: Int, triggerAtMillis: Long, intervalMillis: Long?) {
        // Arms the next note follow-up alarm, keyed by request code followUpId + 20000. Without
        // isContactFollowUp, the next firing is routed through the note follow-up lookup.
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            putExtra("followUpId", followUpId)
            putExtra("isRepeating", true)
            if (intervalMillis != null) {
                putExtra("intervalMillis", intervalMillis)
            }
        }
        val rc = followUpId + 20000
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            rc,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val ok = setAlarmCompat(context, alarmManager, triggerAtMillis, pendingIntent, "笔记跟进 followUpId=$followUpId")
        if (ok) {
            val timeStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(triggerAtMillis)
            Log.d(TAG, "直接设置下次笔记跟进闹钟成功: rc=$rc, time=$timeStr")
        }
    }

    /**
     * 设置闹钟：精确闹钟 → setAndAllowWhileIdle → set() 逐级降级
     */
    private fun setAlarmCompat(context: Context, am: AlarmManager, triggerAtMillis: Long, pendingIntent: PendingIntent, tag: String): Boolean {
        // Tries the alarm calls in order and returns true once one succeeds. On Android 12 (S) and
        // later, the exact call is made only when canScheduleExactAlarms allows it. Below S, the
        // exact call is made directly.
        var ok = false
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (am.canScheduleExactAlarms()) {
                    am.setExactAndAllowWhileIdleCompat(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
                    ok = true
                }
            } else {
                am.setExactAndAllowWhileIdleCompat(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
                ok = true
            }
            // Reached on S and later without exact-alarm permission. setAndAllowWhileIdle needs no
            // such permission and can fire in Doze, but the system may defer it.
            if (!ok) {
                try {
                    am.setAndAllowWhileIdleCompat(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
                    ok = true
                    Log.w(TAG, "[FALLBACK-2] 无精确闹钟权限，降级为 setAndAllowWhileIdle（允许Doze中轻微延迟）: tag=$tag")
                } catch (e: SecurityException) {
                    Log.e(TAG, "[FALLBACK-2] setAndAllowWhileIdle 安全异常: ${e.message}")
                }
            }
            // The last resort, tried only if setAndAllowWhileIdle threw a SecurityException.
            if (!ok) {
                try {
                    am.setAlarmExactLegacy(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
                    ok = true
                    Log.w(TAG, "[FALLBACK-3] 降级为普通 set()（可能延迟，系统空闲时触发）: tag=$tag")
                } catch (t: Throwable) {
                    Log.e(TAG, "[FATAL] 全部降级方案均失败: ${t.message}")
                }
            }
        } catch (e: Exception) {
            // An exception from an exact call lands here, so the fallbacks above are not tried for
            // it and false is returned.
            Log.e(TAG, "setAlarmCompat 异常($tag): ${e.message}", e)
        }
        if (ok) SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return ok
    }

    /**
     * Thin extensions that give the three attempts in setAlarmCompat parallel names. Each forwards
     * straight to the AlarmManager method of the same role.
     */
    private fun AlarmManager.setExactAndAllowWhileIdleCompat(type: Int, triggerAtMillis: Long, pi: PendingIntent) {
        setExactAndAllowWhileIdle(type, triggerAtMillis, pi)
    }

    private fun AlarmManager.setAndAllowWhileIdleCompat(type: Int, triggerAtMillis: Long, pi: PendingIntent) {
        setAndAllowWhileIdle(type, triggerAtMillis, pi)
    }

    /**
     * set() is inexact from API 19 on, so the system may batch it and deliver it late.
     */
    private fun AlarmManager.setAlarmExactLegacy(type: Int, triggerAtMillis: Long, pi: PendingIntent) {
        set(type, triggerAtMillis, pi)
    }

    companion object {
        /**
         * Log tag shared by every log call in this receiver.
         */
        private const val TAG = "ReminderReceiver"
    }
}
