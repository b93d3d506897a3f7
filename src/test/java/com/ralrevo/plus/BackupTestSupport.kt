package com.ralrevo.plus

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.ContactObx
import com.ralrevo.plus.receiver.AutoBackupReceiver
import com.ralrevo.plus.utils.DatabaseBackupUtils
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** Seeds and reads the store, makes backups with the app's own code, answers pickers, finds the backup alarm. */
internal object BackupTestSupport {
    val context: Application get() = ApplicationProvider.getApplicationContext()

    fun contact(name: String, phone: String? = null, categoryId: Long? = null): Long =
        ObjectBoxDatabase.getInstance(context).boxFor(ContactObx::class.java).put(ContactObx(name = name, phone = phone, categoryId = categoryId))

    fun names(): List<String> = ObjectBoxDatabase.getInstance(context).boxFor(ContactObx::class.java).all.map { it.name }.sorted()

    fun backupTo(file: File): File = file.also { check(runBlocking { DatabaseBackupUtils.backupDatabaseToFile(context, it) }) }

    /** The public Downloads/业务通讯录备份 folder (the media stand-in keeps its files there). */
    val downloadsBackups: File get() = File(Environment.getExternalStorageDirectory(), "Download/业务通讯录备份")

    /** Answers the document picker (file or folder) the activity launched. */
    fun answerPicker(activity: Activity, uri: Uri): Intent {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        return request.intent
    }

    /** The pending AutoBackupReceiver alarm the given context armed. */
    fun backupAlarm(owner: Context = context): ShadowAlarmManager.ScheduledAlarm? =
        shadowOf(owner.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .firstOrNull { shadowOf(it.operation).savedIntent.component?.className == AutoBackupReceiver::class.java.name }
}
