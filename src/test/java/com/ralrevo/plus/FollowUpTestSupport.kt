package com.ralrevo.plus

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.data.model.FollowUp
import com.ralrevo.plus.data.model.FollowUpObx
import com.ralrevo.plus.di.ServiceLocator
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** Seeds through the app's repositories, reads the store and the alarm manager the host keeps. */
internal object FollowUpTestSupport {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    fun contact(name: String): Int = runBlocking {
        ServiceLocator.getContactRepository(context).insertContact(Contact(name = name, phone = "13800138000")).toInt()
    }

    fun followUp(followUp: FollowUp): Int = runBlocking {
        ServiceLocator.getFollowUpRepository(context).insertFollowUp(followUp).toInt()
    }

    fun stored(contactId: Int): List<FollowUpObx> =
        ObjectBoxDatabase.getInstance(context).boxFor(FollowUpObx::class.java).all.filter { it.contactId == contactId.toLong() }

    /** The host keeps alarms per context: the screens arm theirs through the activity. */
    fun alarm(requestCode: Int, owner: Context = context): ShadowAlarmManager.ScheduledAlarm? =
        shadowOf(owner.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .firstOrNull { shadowOf(it.operation).requestCode == requestCode }

    /** Lets the receivers' background work finish (they run on their own threads). */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** From the contact list: open the contact, then its 事项 tab. */
    fun activityOf(scenario: ActivityScenario<MainActivity>): Activity {
        var activity: Activity? = null
        scenario.onActivity { activity = it }
        return activity!!
    }

    fun openFollowUpTab(compose: ComposeTestRule, name: String) {
        compose.onNodeWithText(name).performClick()
        compose.onNodeWithText("事项").performClick()
        compose.waitForIdle()
    }
}
