/*
 * Main entry activity. On creation it initializes activation storage, records launch times, builds
 * a device fingerprint, re-arms all reminders and, on Android 13 and later, asks for the
 * notification permission before hosting the Compose UI. Launch intents and later intents both
 * pass through handleIntent. For taps on reminder notifications, it stops the notification sound,
 * cancels the matching notification, re-arms note and note follow-up alarms on a background
 * coroutine, and posts a navigation target. Targets go into a companion StateFlow that holds one
 * pending value until consumeNav clears it. The two calculators turn a stored recurrence
 * (interval, weekdays, month days or a yearly date, plus an hour:minute string) into the next
 * epoch time in milliseconds.
 */
package com.ralrevo.plus

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.NoteFollowUp
import com.ralrevo.plus.data.model.NoteFollowUpObx
import com.ralrevo.plus.data.model.NoteFollowUpObx_
import com.ralrevo.plus.data.model.NoteReminder
import com.ralrevo.plus.data.model.NoteReminderObx
import com.ralrevo.plus.data.model.NoteReminderObx_
import com.ralrevo.plus.ui.theme.好用通讯录Theme
import com.ralrevo.plus.utils.ActivationStorage
import com.ralrevo.plus.utils.DeviceFingerprint
import com.ralrevo.plus.utils.FontScalePrefs
import com.ralrevo.plus.utils.NoteReminderScheduler
import com.ralrevo.plus.utils.PermissionUtils
import com.ralrevo.plus.utils.ReminderScheduler
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before the permission check, which is the only code here that reads it;
     * touching it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Compose state, so any composable reading it recomposes when it flips. It is set to true when
     * the notification permission is denied or missing; nothing in this class sets it back to
     * false.
     */
    internal var showPermissionGuideDialog by mutableStateOf(false)
    
    /**
     * Registered in a property initializer so registration happens before the activity reaches
     * STARTED, which the Activity Result API requires. Only a denial changes state: it raises the
     * guide dialog flag, and a grant does nothing here.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (!isGranted) {
            // 显示权限引导对话框
            showPermissionGuideDialog = true
        }
    }
    
    /**
     * Handles an intent delivered to an activity instance that already exists, so a notification
     * tap reaches handleIntent even without a fresh onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent() calls see this one rather than the
        // launch intent.
        setIntent(intent)
        handleIntent(intent)
    }
    
    /**
     * Reads notification extras and acts in two phases. First it cleans up the tapped
     * notification, where only the first matching when branch runs. Then it requests navigation,
     * where several independent ifs may each fire. An intent with none of the four flags does
     * nothing.
     */
    private fun handleIntent(intent: Intent?) {
        // Missing extras and a null intent both fall back to -1, and every later check requires an
        // id above 0, so such intents are ignored.
        val openNoteFollowUpId = intent?.getIntExtra("openNoteFollowUpId", -1) ?: -1
        val openFollowUpId = intent?.getIntExtra("openFollowUpId", -1) ?: -1
        val contactId = intent?.getIntExtra("contactId", -1) ?: -1
        val openNoteId = intent?.getIntExtra("openNoteId", -1) ?: -1
        val openContactId = intent?.getIntExtra("openContactId", -1) ?: -1

        // 点击通知跳转时：强制取消通知和闹铃
        val fromReminderNotification = intent?.getBooleanExtra("fromReminderNotification", false) ?: false
        val fromBirthdayNotification = intent?.getBooleanExtra("fromBirthdayNotification", false) ?: false
        val fromNoteReminder = intent?.getBooleanExtra("fromNoteReminder", false) ?: false
        val fromNoteFollowUpReminder = intent?.getBooleanExtra("fromNoteFollowUpReminder", false) ?: false

        // Sound is stopped for any of the four notification kinds, even when the matching id is
        // missing and no branch below runs.
        if (fromReminderNotification || fromBirthdayNotification || fromNoteReminder || fromNoteFollowUpReminder) {
            stopNotificationSound()
            // Each branch needs both its flag and a positive id. For example, fromNoteReminder
            // with openNoteId = 7 cancels notification 10007 and the note's alarm.
            when {
                fromReminderNotification && openFollowUpId > 0 -> {
                    // The receiver has already marked a one-shot as reminded and re-armed a
                    // recurring one, so only the notification is cancelled here.
                    cancelReminderNotification(openFollowUpId + 300000)
                }
                fromBirthdayNotification && openContactId > 0 -> {
                    // Notification ids are offset per kind: follow-ups id + 300000, notes id
                    // + 10000, birthdays contact id + 20000, note follow-ups id + 30000. The kinds
                    // stay apart only while ids are below 10000.
                    cancelReminderNotification(openContactId + 20000)
                }
                // Besides the notification, the note alarm is cancelled here;
                // handleNoteReminderClick then re-arms it if the reminder is still due in future.
                fromNoteReminder && openNoteId > 0 -> {
                    cancelReminderNotification(openNoteId + 10000)
                    NoteReminderScheduler.cancelNoteReminder(this, openNoteId)
                }
                // The note follow-up id is used only to build this notification id; the
                // rescheduling and navigation below work from the owning note's id.
                fromNoteFollowUpReminder && openNoteFollowUpId > 0 -> {
                    cancelReminderNotification(openNoteFollowUpId + 30000)
                }
            }
        }
        
        // 处理笔记提醒点击事件 - 重新安排下一次提醒，并请求跳转到笔记
        if (fromNoteReminder && openNoteId > 0) {
            // Runs asynchronously, so the navigation request on the next line is posted before the
            // database rescheduling finishes.
            handleNoteReminderClick(openNoteId)
            requestNav(PendingNav.OpenNote(openNoteId))
        }
        // Both the rescheduling and the navigation are keyed on openNoteId.
        // handleNoteFollowUpReminderClick therefore processes every active follow-up of that note,
        // not just the one that fired.
        if (fromNoteFollowUpReminder && openNoteId > 0) {
            handleNoteFollowUpReminderClick(openNoteId)
            requestNav(PendingNav.OpenNote(openNoteId))
        }

        // 从提醒通知点击进入 → 通过 StateFlow 请求跳转到联系人跟进
        if (fromReminderNotification && contactId > 0) {
            // Navigation uses the contactId extra, while the notification cancel above uses
            // openFollowUpId. A follow-up intent needs both extras for both steps to run.
            requestNav(PendingNav.OpenContactFollowUp(contactId))
        }
        // 从生日通知点击进入 → 跳转到联系人详情
        if (fromBirthdayNotification && openContactId > 0) {
            // Birthday notifications use openContactId for both the cancel and the navigation
            // target.
            requestNav(PendingNav.OpenContact(openContactId))
        }

    }
    
    /**
     * 停止通知声音
     */
    private fun stopNotificationSound() {
        // Fetches a Ringtone for the default notification sound and calls stop on it. If no
        // default URI exists, nothing happens. Any exception is logged and swallowed so intent
        // handling continues.
        try {
            val notificationUri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION)
            val ringtone = if (notificationUri != null) {
                android.media.RingtoneManager.getRingtone(applicationContext, notificationUri)
            } else null
            ringtone?.stop()
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "停止通知声音失败: ${e.message}")
        }
    }
    
    /**
     * 取消提醒通知
     */
    private fun cancelReminderNotification(notificationId: Int) {
        // Non-positive ids are ignored. getSystemService can return null, which the safe call
        // turns into a no-op.
        if (notificationId <= 0) return
        try {
            val notificationManager = getSystemService(android.app.NotificationManager::class.java)
            notificationManager?.cancel(notificationId)
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "取消通知失败: ${e.message}")
        }
    }
    
    /**
     * 取消闹铃
     */
    private fun cancelAlarm(followUpId: Int) {
        if (followUpId <= 0) return
        try {
            ReminderScheduler.cancelReminder(this, followUpId)
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "取消闹铃失败: ${e.message}")
        }
    }

    /**
     * 处理笔记提醒点击事件 - 重新安排下一次提醒
     */
    private fun handleNoteReminderClick(noteId: Int) {
        // Cancels the note's alarm on the calling thread, then loads every reminder row for the
        // note on Dispatchers.IO and decides per row whether to re-arm it at its stored time,
        // advance it to the next occurrence, or mark it done.
        try {
            // 1. 先取消笔记提醒
            NoteReminderScheduler.cancelNoteReminder(this, noteId)

            // A new scope is created on each call and is not tied to the activity lifecycle, so
            // the database work runs even if the activity is finished meanwhile.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // Box of ObjectBox reminder entities, with ids stored as Long, so the Int
                    // noteId is widened for the query.
                    val reminderBox = ObjectBoxDatabase.getInstance(this@MainActivity).boxFor(NoteReminderObx::class.java)

                    val reminders = reminderBox.query()
                        .equal(NoteReminderObx_.noteId, noteId.toLong())
                        .build().find()

                    // Inactive reminders are skipped and stay cancelled, because the alarm was
                    // removed above.
                    reminders.forEach { obxReminder ->
                        if (obxReminder.isActiveReminder) {
                            // Copies the entity into the NoteReminder model that the scheduler
                            // takes, narrowing the Long ids to Int.
                            val reminder = NoteReminder(
                                id = obxReminder.id.toInt(),
                                noteId = obxReminder.noteId.toInt(),
                                reminderDate = obxReminder.reminderDate,
                                isReminded = obxReminder.isReminded,
                                reminderType = obxReminder.reminderType,
                                reminderInterval = obxReminder.reminderInterval,
                                reminderIntervalUnit = obxReminder.reminderIntervalUnit,
                                reminderWeekDays = obxReminder.reminderWeekDays,
                                reminderMonthDays = obxReminder.reminderMonthDays,
                                reminderYearMonth = obxReminder.reminderYearMonth,
                                reminderYearDay = obxReminder.reminderYearDay,
                                reminderYearStartYear = obxReminder.reminderYearStartYear,
                                reminderTime = obxReminder.reminderTime,
                                isActiveReminder = obxReminder.isActiveReminder,
                                createdAt = obxReminder.createdAt
                            )

                            // Type 1 is one-shot, 2 to 5 are recurring, and any other type is left
                            // cancelled with no database change.
                            if (reminder.reminderType == 1) {
                                // 单次提醒
                                if (reminder.reminderDate != null && reminder.reminderDate <= System.currentTimeMillis()) {
                                    // A one-shot whose time has passed is only flagged as
                                    // reminded. A null date falls to the else branch and is handed
                                    // to the scheduler unchanged.
                                    obxReminder.isReminded = true
                                    reminderBox.put(obxReminder)
                                } else {
                                    NoteReminderScheduler.scheduleNoteReminder(this@MainActivity, reminder)
                                }
                            } else if (reminder.reminderType in 2..5) {
                                // For recurring types, a stored time still ahead is kept as is. A
                                // past or null time is replaced by the calculator result.
                                if (reminder.reminderDate != null && reminder.reminderDate > System.currentTimeMillis()) {
                                    // 提醒时间尚未到达，按原时间安排
                                    NoteReminderScheduler.scheduleNoteReminder(this@MainActivity, reminder)
                                } else {
                                    // 2. 计算下一次提醒时间
                                    val nextReminderTime = calculateNextNoteReminderTime(reminder)
                                    // A null result means the recurrence fields could not produce
                                    // a time. The row is then left unchanged and no alarm is set.
                                    if (nextReminderTime != null) {
                                        obxReminder.reminderDate = nextReminderTime
                                        obxReminder.isReminded = false
                                        reminderBox.put(obxReminder)
                                        // The scheduler gets a copy carrying the new date,
                                        // matching what was just written to the box.
                                        val updatedReminder = reminder.copy(reminderDate = nextReminderTime, isReminded = false)
                                        NoteReminderScheduler.scheduleNoteReminder(this@MainActivity, updatedReminder)
                                    }
                                }
                            }
                        }
                    }

                } catch (e: Exception) {
                    android.util.Log.e("MainActivity", "处理笔记提醒重新安排失败: ${e.message}", e)
                }
            }
        } catch (e: Exception) {
            // Catches only failures from the synchronous cancel or from launching the coroutine.
            // Errors inside the coroutine are caught and logged by the inner handler.
            android.util.Log.e("MainActivity", "取消笔记闹铃失败: ${e.message}", e)
        }
    }
    
    /**
     * 处理笔记跟进提醒点击事件 - 重新安排下一次提醒
     */
    private fun handleNoteFollowUpReminderClick(noteId: Int) {
        // Loads every note follow-up row whose noteId matches on Dispatchers.IO. For each active
        // one, it cancels the alarm and then re-arms, advances or marks it done by the same rules
        // used for note reminders.
        try {
            // A separate scope per call, not bound to the activity lifecycle.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val followUpBox = ObjectBoxDatabase.getInstance(this@MainActivity).boxFor(NoteFollowUpObx::class.java)

                    val followUps = followUpBox.query()
                        .equal(NoteFollowUpObx_.noteId, noteId.toLong())
                        .build().find()

                    // Inactive follow-ups are not touched, and their alarms are not cancelled here
                    // either.
                    followUps.forEach { obxFollowUp ->
                        if (obxFollowUp.isActiveReminder) {
                            // The follow-up's own id keys its alarm, so it is cancelled first and
                            // re-armed only if a time is chosen below.
                            val followUpId = obxFollowUp.id.toInt()

                            // 1. 取消提醒
                            NoteReminderScheduler.cancelFollowUpReminder(this@MainActivity, followUpId)

                            // Mirrors the entity into the NoteFollowUp model used by the
                            // scheduler. Unlike note reminders, there is no createdAt to carry.
                            val followUp = NoteFollowUp(
                                id = obxFollowUp.id.toInt(),
                                noteId = obxFollowUp.noteId.toInt(),
                                content = obxFollowUp.content,
                                followDate = obxFollowUp.followDate,
                                reminderDate = obxFollowUp.reminderDate,
                                isReminded = obxFollowUp.isReminded,
                                reminderType = obxFollowUp.reminderType,
                                reminderInterval = obxFollowUp.reminderInterval,
                                reminderIntervalUnit = obxFollowUp.reminderIntervalUnit,
                                reminderWeekDays = obxFollowUp.reminderWeekDays,
                                reminderMonthDays = obxFollowUp.reminderMonthDays,
                                reminderYearMonth = obxFollowUp.reminderYearMonth,
                                reminderYearDay = obxFollowUp.reminderYearDay,
                                reminderYearStartYear = obxFollowUp.reminderYearStartYear,
                                reminderTime = obxFollowUp.reminderTime,
                                isActiveReminder = obxFollowUp.isActiveReminder
                            )

                            // Type 1 is one-shot. Types 2 to 5 with a future date fall to the next
                            // branch; everything else reaches the calculator.
                            if (followUp.reminderType == 1) {
                                // 单次提醒
                                if (followUp.reminderDate != null && followUp.reminderDate <= System.currentTimeMillis()) {
                                    // Past one-shots are marked reminded. A null date goes to the
                                    // scheduler as is.
                                    obxFollowUp.isReminded = true
                                    followUpBox.put(obxFollowUp)
                                } else {
                                    NoteReminderScheduler.scheduleFollowUpReminder(this@MainActivity, followUp)
                                }
                            } else if (followUp.reminderType in 2..5 && followUp.reminderDate != null && followUp.reminderDate > System.currentTimeMillis()) {
                                // 提醒时间尚未到达，按原时间安排
                                NoteReminderScheduler.scheduleFollowUpReminder(this@MainActivity, followUp)
                            } else {
                                // 2. 计算下一次提醒时间
                                val nextReminderTime = calculateNextNoteFollowUpReminderTime(followUp)
                                // As with note reminders, a recurring type whose stored time is
                                // still ahead keeps it; otherwise it is recomputed here. Types
                                // outside 2..5 get null and stay cancelled.
                                if (nextReminderTime != null) {
                                    // The new time is persisted with isReminded cleared before the
                                    // alarm is set, so the stored row and the armed alarm agree.
                                    obxFollowUp.reminderDate = nextReminderTime
                                    obxFollowUp.isReminded = false
                                    followUpBox.put(obxFollowUp)
                                    val updatedFollowUp = followUp.copy(reminderDate = nextReminderTime, isReminded = false)
                                    NoteReminderScheduler.scheduleFollowUpReminder(this@MainActivity, updatedFollowUp)
                                }
                            }
                        }
                    }

                } catch (e: Exception) {
                    android.util.Log.e("MainActivity", "处理笔记跟进提醒重新安排失败: ${e.message}", e)
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "处理笔记跟进提醒点击失败: ${e.message}", e)
        }
    }
    
    /** 计算笔记提醒的下一次提醒时间 */
    private fun calculateNextNoteReminderTime(reminder: NoteReminder): Long? {
        // Returns the next epoch time in milliseconds after now, or null when the type is not 2 to
        // 5 or its fields are missing or malformed. Calendar.getInstance uses the device's default
        // time zone and locale, so weekday, month-day and yearly results are in local time.
        val currentTime = System.currentTimeMillis()
        
        return when (reminder.reminderType) {
            2 -> { // 周期性提醒
                // reminderIntervalUnit is not read here, so the interval is added to epoch
                // milliseconds as a raw millisecond count.
                val interval = reminder.reminderInterval
                val baseDate = reminder.reminderDate
                
                // Steps forward from the last stored time until it passes now. Example: base 1000,
                // interval 300, now 1750 gives 1300, 1600, then 1900, which is returned.
                if (interval != null && baseDate != null) {
                    // 计算下一次提醒时间：基于上次提醒时间加上间隔
                    var newReminderDate = baseDate + interval
                        
                    // 如果计算出的时间已经过去，继续加间隔直到未来时间
                    while (newReminderDate <= currentTime) {
                        newReminderDate += interval
                    }
                    newReminderDate
                } else {
                    null
                }
            }
            3 -> { // 星期性提醒
                val weekDays = reminder.reminderWeekDays
                val reminderTimeStr = reminder.reminderTime
                
                if (reminderTimeStr == null) return null
                
                // The time must be exactly two colon-separated integers. "9:05" gives 9 and 5,
                // while "9" or "9:05:00" return null.
                val timeParts = reminderTimeStr.split(":")
                if (timeParts.size != 2) return null
                val hour = timeParts[0].toIntOrNull() ?: return null
                val minute = timeParts[1].toIntOrNull() ?: return null
                
                if (weekDays == null || weekDays.isBlank()) return null
                // Unparseable entries are dropped, so "1, x,3" yields [1, 3]. Only a list with
                // nothing usable returns null.
                val targetDays = weekDays.split(",").mapNotNull { it.trim().toIntOrNull() }
                if (targetDays.isEmpty()) return null
                
                // 计算最近的提醒日期
                val calendar = Calendar.getInstance()
                // Calendar weekdays run from Sunday = 1 to Saturday = 7.
                val today = calendar.get(Calendar.DAY_OF_WEEK)
                // Sentinel that survives only when no entry maps to a weekday.
                var daysToAdd = Int.MAX_VALUE
                
                for (day in targetDays) {
                    // 将自定义星期格式（1=周一，7=周日）转换为 Calendar 星期格式
                    // Calendar: 1=周日, 2=周一, 3=周二, 4=周三, 5=周四, 6=周五, 7=周六
                    val calendarDay: Int = when (day) {
                        // Stored weekdays use 1 = Monday to 7 = Sunday. Values outside 1..7 hit
                        // the else branch and are skipped.
                        1 -> Calendar.MONDAY      // 周一 = 2
                        2 -> Calendar.TUESDAY     // 周二 = 3
                        3 -> Calendar.WEDNESDAY   // 周三 = 4
                        4 -> Calendar.THURSDAY    // 周四 = 5
                        5 -> Calendar.FRIDAY      // 周五 = 6
                        6 -> Calendar.SATURDAY    // 周六 = 7
                        7 -> Calendar.SUNDAY      // 周日 = 1
                        else -> continue
                    }
                    
                    // A delta of zero or below wraps forward a week, so today's weekday gives 7
                    // and the result is never today, whatever the time. Example: on Wednesday (4)
                    // with targets Monday (2) and Friday (6), the deltas are -2 → 5 and 2 → 2, so
                    // Friday is chosen.
                    val delta = calendarDay - today
                    val days = if (delta <= 0) delta + 7 else delta
                    if (days < daysToAdd) {
                        daysToAdd = days
                    }
                }
                
                // Every entry was outside 1..7.
                if (daysToAdd == Int.MAX_VALUE) return null
                
                // 添加天数到当前日期
                calendar.add(Calendar.DAY_OF_YEAR, daysToAdd)
                // 设置具体时间
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                // After moving the date, the clock is set to the stored hour and minute with zero
                // seconds and milliseconds.
                calendar.set(Calendar.MINUTE, minute)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                
                calendar.timeInMillis
            }
            4 -> { // 月期性提醒
                val monthDays = reminder.reminderMonthDays
                val reminderTimeStr = reminder.reminderTime
                
                // Month days and the time are both required. Unlike the weekly case, a blank day
                // list is caught by the empty check below.
                if (monthDays == null || reminderTimeStr == null) return null
                
                val timeParts = reminderTimeStr.split(":")
                if (timeParts.size != 2) return null
                val hour = timeParts[0].toIntOrNull() ?: return null
                val minute = timeParts[1].toIntOrNull() ?: return null
                
                val targetDays = monthDays.split(",").mapNotNull { it.trim().toIntOrNull() }
                if (targetDays.isEmpty()) return null
                
                // 计算最近的提醒日期
                val calendar = Calendar.getInstance()
                val today = calendar.get(Calendar.DAY_OF_MONTH)
                // The current hour and minute decide whether a target equal to today is still
                // upcoming.
                val todayHour = calendar.get(Calendar.HOUR_OF_DAY)
                val todayMinute = calendar.get(Calendar.MINUTE)
                
                // 找出当前月中未到或今天未到的日期，以及已过的日期
                val upcomingDays = mutableListOf<Int>()
                val passedDays = mutableListOf<Int>()
                for (day in targetDays) {
                    // A day equal to today counts as upcoming while the current time is before
                    // hour:minute. Worked example: at 14:00 on the 15th with days "1,20",
                    // 20 is upcoming and chosen. On the 25th both have passed, so the 1st of next
                    // month is used.
                    val dayThisMonth = minOf(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                    if (dayThisMonth > today || (dayThisMonth == today && (todayHour < hour || (todayHour == hour && todayMinute < minute)))) {
                        upcomingDays.add(dayThisMonth)
                    } else {
                        // The raw day is kept so it can be clamped again against next month's
                        // length.
                        passedDays.add(day)
                    }
                }
                
                // 优先使用当前月中未到的日期，如果没有则使用下个月中最早的日期
                val targetDay = if (upcomingDays.isNotEmpty()) {
                    // The earliest upcoming day wins; otherwise the earliest listed day is used
                    // next month.
                    upcomingDays.minOrNull()
                } else {
                    passedDays.minOrNull()
                }
                
                if (targetDay == null) return null
                
                // 如果是当前月中未到的日期，直接设置日期即可
                if (upcomingDays.isNotEmpty()) {
                    // The upcoming day was already clamped, so it is valid for the current month.
                    calendar.set(Calendar.DAY_OF_MONTH, targetDay)
                } else {
                    // 如果需要使用下个月的日期，先添加一个月
                    calendar.add(Calendar.MONTH, 1)
                    // The day is clamped to the new month's length. Example: on 31 January with
                    // target 31, adding a month gives February, and the day becomes 28 or 29.
                    calendar.set(Calendar.DAY_OF_MONTH, minOf(targetDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)))
                }
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                
                calendar.timeInMillis
            }
            5 -> { // 年期性提醒
                val month = reminder.reminderYearMonth
                val day = reminder.reminderYearDay
                val reminderTimeStr = reminder.reminderTime
                
                // Month is 1 to 12 and day is the day of month. A null in any of the three fields
                // returns null.
                if (month == null || day == null || reminderTimeStr == null) return null
                
                val timeParts = reminderTimeStr.split(":")
                if (timeParts.size != 2) return null
                val hour = timeParts[0].toIntOrNull() ?: return null
                val minute = timeParts[1].toIntOrNull() ?: return null
                
                val calendar = Calendar.getInstance()
                // Calendar.MONTH is zero-based, so 1 is added to compare with the stored month.
                val currentMonth = calendar.get(Calendar.MONTH) + 1
                val currentDay = calendar.get(Calendar.DAY_OF_MONTH)
                
                // 如果当前月份大于目标月份，或者同月但当前日期大于目标日期，或者同月同日但当前时间已过，则使用明年
                if (month > currentMonth || 
                    (month == currentMonth && day > currentDay) ||
                    (month == currentMonth && day == currentDay && 
                     (calendar.get(Calendar.HOUR_OF_DAY) < hour || 
                      (calendar.get(Calendar.HOUR_OF_DAY) == hour && calendar.get(Calendar.MINUTE) < minute)))) {
                    // 使用当前年份
                    calendar.set(Calendar.MONTH, month - 1)
                    // Chosen when the target date and time are still ahead this year. Example: on
                    // 10 March at 08:00 with target 3/10 at 09:00, this year's 10 March at 09:00
                    // is used.
                    calendar.set(Calendar.DAY_OF_MONTH, day)
                } else {
                    // 使用明年
                    calendar.add(Calendar.YEAR, 1)
                    // Otherwise the year is advanced first. Example: on 10 March at 14:00 with
                    // target 3/10 at 09:00, next year's 10 March is used.
                    calendar.set(Calendar.MONTH, month - 1)
                    calendar.set(Calendar.DAY_OF_MONTH, day)
                }
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                
                // Seconds and milliseconds were zeroed above, so results fall exactly on the
                // minute.
                calendar.timeInMillis
            }
            else -> null
        }
    }
    
    /**
     * 计算笔记跟进提醒的下一次提醒时间
     */
    private fun calculateNextNoteFollowUpReminderTime(followUp: NoteFollowUp): Long? {
        // Same contract as calculateNextNoteReminderTime: epoch milliseconds, or null for other
        // types and for missing or malformed fields. The weekly, monthly and yearly branches
        // follow the same rules; only type 2 differs in method.
        val currentTime = System.currentTimeMillis()
        
        return when (followUp.reminderType) {
            2 -> { // 周期性提醒
                val interval = followUp.reminderInterval
                val baseDate = followUp.reminderDate

                if (interval != null && baseDate != null) {
                    // 计算下一次提醒时间：基于上次提醒时间加上间隔
                    val timeSinceBase = currentTime - baseDate
                    // Jumps straight to the first period after now instead of looping. Example:
                    // base 1000, interval 300, now 1750 gives 750 / 300 = 2 periods, so 1000 + 3 ×
                    // 300 = 1900.
                    val periodsPassed = timeSinceBase / interval
                    // If now is before the base date, the negative difference divides toward zero;
                    // for example, -100 / 300 is 0, which gives base + interval.
                    baseDate + ((periodsPassed + 1) * interval)
                } else {
                    null
                }
            }
            3 -> { // 星期性提醒
                val weekDays = followUp.reminderWeekDays
                val reminderTimeStr = followUp.reminderTime
                
                if (reminderTimeStr == null) return null
                
                val timeParts = reminderTimeStr.split(":")
                if (timeParts.size != 2) return null
                val hour = timeParts[0].toIntOrNull() ?: return null
                val minute = timeParts[1].toIntOrNull() ?: return null
                
                if (weekDays == null || weekDays.isBlank()) return null
                // Unparseable weekday entries are dropped, as in the note calculator.
                val targetDays = weekDays.split(",").mapNotNull { it.trim().toIntOrNull() }
                if (targetDays.isEmpty()) return null
                
                // 计算最近的提醒日期
                val calendar = Calendar.getInstance()
                val today = calendar.get(Calendar.DAY_OF_WEEK)
                var daysToAdd = Int.MAX_VALUE
                
                for (day in targetDays) {
                    // 将自定义星期格式（1=周一，7=周日）转换为 Calendar 星期格式
                    // Calendar: 1=周日, 2=周一, 3=周二, 4=周三, 5=周四, 6=周五, 7=周六
                    val calendarDay: Int = when (day) {
                        // Stored 1 = Monday to 7 = Sunday is mapped to Calendar constants, and
                        // out-of-range values are skipped.
                        1 -> Calendar.MONDAY      // 周一 = 2
                        2 -> Calendar.TUESDAY     // 周二 = 3
                        3 -> Calendar.WEDNESDAY   // 周三 = 4
                        4 -> Calendar.THURSDAY    // 周四 = 5
                        5 -> Calendar.FRIDAY      // 周五 = 6
                        6 -> Calendar.SATURDAY    // 周六 = 7
                        7 -> Calendar.SUNDAY      // 周日 = 1
                        else -> continue
                    }
                    
                    val delta = calendarDay - today
                    // Today's weekday wraps to 7 days ahead, so the result is never today.
                    val days = if (delta <= 0) delta + 7 else delta
                    if (days < daysToAdd) {
                        daysToAdd = days
                    }
                }
                
                // No entry mapped to a weekday, so there is no next time.
                if (daysToAdd == Int.MAX_VALUE) return null
                
                // 添加天数到当前日期
                calendar.add(Calendar.DAY_OF_YEAR, daysToAdd)
                // 设置具体时间
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                
                calendar.timeInMillis
            }
            4 -> { // 月期性提醒
                val monthDays = followUp.reminderMonthDays
                val reminderTimeStr = followUp.reminderTime
                
                if (monthDays == null || reminderTimeStr == null) return null
                
                val timeParts = reminderTimeStr.split(":")
                if (timeParts.size != 2) return null
                val hour = timeParts[0].toIntOrNull() ?: return null
                val minute = timeParts[1].toIntOrNull() ?: return null
                
                // A day list with no parseable entries returns null.
                val targetDays = monthDays.split(",").mapNotNull { it.trim().toIntOrNull() }
                if (targetDays.isEmpty()) return null
                
                // 计算最近的提醒日期
                val calendar = Calendar.getInstance()
                val today = calendar.get(Calendar.DAY_OF_MONTH)
                val todayHour = calendar.get(Calendar.HOUR_OF_DAY)
                val todayMinute = calendar.get(Calendar.MINUTE)
                
                // 找出当前月中未到或今天未到的日期，以及已过的日期
                val upcomingDays = mutableListOf<Int>()
                val passedDays = mutableListOf<Int>()
                for (day in targetDays) {
                    // Clamps to the current month's length for the comparison, while the raw day
                    // is kept for next month.
                    val dayThisMonth = minOf(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                    // A day equal to today counts as upcoming only while the current time is
                    // before hour:minute.
                    if (dayThisMonth > today || (dayThisMonth == today && (todayHour < hour || (todayHour == hour && todayMinute < minute)))) {
                        upcomingDays.add(dayThisMonth)
                    } else {
                        passedDays.add(day)
                    }
                }
                
                // 优先使用当前月中未到的日期，如果没有则使用下个月中最早的日期
                val targetDay = if (upcomingDays.isNotEmpty()) {
                    // Picks the earliest day still ahead this month, or the earliest day overall
                    // for next month.
                    upcomingDays.minOrNull()
                } else {
                    passedDays.minOrNull()
                }
                
                if (targetDay == null) return null
                
                // 如果是当前月中未到的日期，直接设置日期即可
                if (upcomingDays.isNotEmpty()) {
                    calendar.set(Calendar.DAY_OF_MONTH, targetDay)
                } else {
                    // 如果需要使用下个月的日期，先添加一个月
                    calendar.add(Calendar.MONTH, 1)
                    // Adds a month, then clamps to that month's last day.
                    calendar.set(Calendar.DAY_OF_MONTH, minOf(targetDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)))
                }
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                
                calendar.timeInMillis
            }
            5 -> { // 年期性提醒
                val month = followUp.reminderYearMonth
                val day = followUp.reminderYearDay
                val reminderTimeStr = followUp.reminderTime
                
                if (month == null || day == null || reminderTimeStr == null) return null
                
                val timeParts = reminderTimeStr.split(":")
                if (timeParts.size != 2) return null
                val hour = timeParts[0].toIntOrNull() ?: return null
                val minute = timeParts[1].toIntOrNull() ?: return null
                
                val calendar = Calendar.getInstance()
                // Zero-based Calendar month shifted to 1 to 12.
                val currentMonth = calendar.get(Calendar.MONTH) + 1
                val currentDay = calendar.get(Calendar.DAY_OF_MONTH)
                
                // 如果当前月份大于目标月份，或者同月但当前日期大于目标日期，或者同月同日但当前时间已过，则使用明年
                if (month > currentMonth || 
                    (month == currentMonth && day > currentDay) ||
                    (month == currentMonth && day == currentDay && 
                     (calendar.get(Calendar.HOUR_OF_DAY) < hour || 
                      (calendar.get(Calendar.HOUR_OF_DAY) == hour && calendar.get(Calendar.MINUTE) < minute)))) {
                    // 使用当前年份
                    calendar.set(Calendar.MONTH, month - 1)
                    // The target is still ahead this year, so only month and day are set.
                    calendar.set(Calendar.DAY_OF_MONTH, day)
                } else {
                    // 使用明年
                    calendar.add(Calendar.YEAR, 1)
                    // The target has passed this year or is now, so it moves to next year.
                    calendar.set(Calendar.MONTH, month - 1)
                    calendar.set(Calendar.DAY_OF_MONTH, day)
                }
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                
                // Local-time epoch milliseconds, with seconds and milliseconds zeroed.
                calendar.timeInMillis
            }
            else -> null
        }
    }

    /**
     * Navigation targets posted through pendingNav. They are data classes, so two targets with the
     * same id compare equal.
     */
    sealed class PendingNav {
        data class OpenNote(val noteId: Int) : PendingNav()
        data class OpenContact(val contactId: Int) : PendingNav()
        data class OpenContactFollowUp(val contactId: Int) : PendingNav()
    }

    /**
     * The base context is wrapped before super, so every resource lookup for this activity,
     * including in onCreate, goes through the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(FontScalePrefs.wrapContext(newBase))
    }
    
    /**
     * Startup order matters: storage init precedes the launch records, reminders are re-armed on
     * each creation, preferences are assigned before the permission check, and content is set
     * last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        
        // 初始化激活码存储管理器
        ActivationStorage.init(this)
        
        // 首次启动时保存时间戳
        ActivationStorage.saveFirstLaunchTime()
        // Both calls rely on ActivationStorage.init having run just above.
        ActivationStorage.recordLaunchTime()
        
        // 生成设备指纹
        DeviceFingerprint.generate(this)
        
        // 重新安排所有提醒
        ReminderScheduler.rescheduleAllReminders(this)
        
        // 初始化SharedPreferences
        sharedPreferences = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

        // 处理启动时的Intent（如点击通知跳转）
        if (savedInstanceState == null) {
            // Skipped when restoring from saved state, so a configuration change does not repeat
            // the notification cleanup or re-post navigation for the original intent.
            handleIntent(intent)
        }
        
        // 检查并请求通知权限
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // The permission prompt is shown at most once per install. Afterward, only the current
            // grant state is checked.
            val hasRequestedPermission = sharedPreferences.getBoolean("notification_permission_requested", false)
            if (!hasRequestedPermission) {
                // The result arrives later through notificationPermissionLauncher's callback.
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                // The flag is written right after launching, before the user answers, so a
                // dismissed or interrupted prompt is not requested again.
                sharedPreferences.edit().putBoolean("notification_permission_requested", true).apply()
            } else {
                // On later launches, a missing grant shows the in-app guide dialog instead of the
                // system prompt.
                if (!PermissionUtils.hasPermission(this, Manifest.permission.POST_NOTIFICATIONS)) {
                    // 显示权限引导对话框
                    showPermissionGuideDialog = true
                }
            }
        }
        
        // Content is composed after the intent has been handled, so a pending navigation target is
        // already in pendingNav when the UI first reads it.
        setContent {
            好用通讯录Theme {
                OnCreateContent()
            }
        }
    }
    
    /**
     * 启动提醒服务（空实现）
     */
    private fun startReminderService() {
    }

    /**
     * Held in the companion, so the pending target outlives any single activity instance and is
     * shared by the whole process.
     */
    companion object {
        /**
         * Holds one target at a time; a newer request replaces an unconsumed one.
         */
        private val _pendingNav = MutableStateFlow<PendingNav?>(null)
        val pendingNav: StateFlow<PendingNav?> = _pendingNav
        /**
         * StateFlow skips values equal to the current one. Posting OpenNote(5) twice without
         * consumeNav in between notifies collectors only once.
         */
        fun requestNav(nav: PendingNav) { _pendingNav.value = nav }
        /**
         * Resetting to null lets the same target be requested again later and be seen as a new
         * value.
         */
        fun consumeNav() { _pendingNav.value = null }
    }
}
