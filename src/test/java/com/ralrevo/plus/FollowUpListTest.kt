/*
 * Checks the order of follow-ups on the contact detail tab, and the follow_up/{contactId} route on
 * its own screen. The first test stores two follow-ups one day apart. It reads the top edge of
 * each on screen, first newest-first and then after the order toggle. The second test places
 * FollowUpDestination in its own NavHost and adds a one-time reminder and an every-2-hours
 * reminder. It then checks the stored fields, the scheduled alarm times, the newest-first order
 * and the back button.
 */
package com.ralrevo.plus

import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ActivityScenario
import com.ralrevo.plus.FollowUpTestSupport.alarm
import com.ralrevo.plus.FollowUpTestSupport.stored
import com.ralrevo.plus.FollowUpTestSupport.waitUntil
import com.ralrevo.plus.data.model.FollowUp
import com.ralrevo.plus.navigation.Screen
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class FollowUpListTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The top edge of the node's bounds within the root. A smaller value is higher on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test fun detailTabListsFollowUpsNewestFirstAndFlipsTheOrder() {
        TestHost.assumeStoreLoads()
        val id = FollowUpTestSupport.contact("张三")
        val now = System.currentTimeMillis()
        FollowUpTestSupport.followUp(FollowUp(contactId = id, content = "早的记录", followDate = now - 86_400_000))
        FollowUpTestSupport.followUp(FollowUp(contactId = id, content = "晚的记录", followDate = now))
        ActivityScenario.launch(MainActivity::class.java).use {
            FollowUpTestSupport.openFollowUpTab(compose, "张三")
            compose.waitUntil(5_000) { compose.onAllNodesWithText("早的记录").fetchSemanticsNodes().isNotEmpty() }
            assertTrue(top("晚的记录") < top("早的记录"))
            // The toggle's label changes from 倒序 to 正序, and the two rows swap places.
            compose.onNodeWithText("倒序").performClick()
            compose.onNodeWithText("正序").assertExists()
            assertTrue(top("早的记录") < top("晚的记录"))
        }
    }

    /** The follow_up/{contactId} route (FollowUpDestination → FollowUpScreen): add with a once and an every-N reminder. */
    @Test fun followUpRouteAddsOnceAndIntervalRemindersAndListsThemNewestFirst() {
        TestHost.assumeStoreLoads()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val id = FollowUpTestSupport.contact("钱二")
        val format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        // Truncated to the minute so that the value typed in the yyyy-MM-dd HH:mm format matches
        // it exactly.
        val once = LocalDateTime.now().plusDays(1).truncatedTo(ChronoUnit.MINUTES)
        val start = LocalDateTime.now().minusDays(1).truncatedTo(ChronoUnit.MINUTES)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                activity.setContent {
                    val navController = rememberNavController()
                    NavHost(navController, startDestination = "start") {
                        // The empty start destination gives the back button somewhere to return
                        // to.
                        composable("start") {}
                        composable(Screen.FollowUp.route, arguments = listOf(navArgument("contactId") { type = NavType.IntType })) {
                            FollowUpDestination(navController)(this, it)
                        }
                    }
                    // Navigates once, on first composition, to the route for the stored contact.
                    androidx.compose.runtime.LaunchedEffect(Unit) { navController.navigate(Screen.FollowUp.createRoute(id)) }
                }
            }
            val activity = FollowUpTestSupport.activityOf(scenario)
            compose.onNodeWithText("钱二").assertExists()
            compose.onNodeWithText("添加跟进记录").performClick()
            // Confirm stays disabled until content has been entered.
            compose.onNodeWithText("确定").assertIsNotEnabled()
            compose.onNodeWithText("跟进内容").performTextInput("单次记录")
            compose.onNodeWithText("▼").performClick()
            compose.onNodeWithText("单次提醒").performClick()
            compose.onNodeWithText("提醒时间").performTextInput(once.format(format))
            compose.onNodeWithText("确定").performClick()
            waitUntil("once reminder armed") { stored(id).size == 1 && alarm(300000 + stored(id)[0].id.toInt(), activity) != null }
            val onceRow = stored(id)[0]
            val onceMillis = once.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            assertEquals(1, onceRow.reminderType)
            assertEquals(onceMillis, onceRow.reminderDate)
            // Type 1 is the one-time reminder, and its alarm fires exactly at the entered time.
            assertEquals(onceMillis, alarm(300000 + onceRow.id.toInt(), activity)!!.triggerAtTime)

            compose.onNodeWithText("添加跟进记录").performClick()
            compose.onNodeWithText("跟进内容").performTextInput("间隔记录")
            compose.onNodeWithText("▼").performClick()
            compose.onNodeWithText("间隔提醒").performClick()
            compose.onNodeWithText("开始时间").performTextInput(start.format(format))
            compose.onNodeWithText("间隔").performTextInput("2")
            // Index 1 is the second dropdown, the interval unit.
            compose.onAllNodesWithText("▼")[1].performClick()
            compose.onNodeWithText("小时").performClick()
            compose.onNodeWithText("确定").performClick()
            waitUntil("interval reminder armed") { stored(id).size == 2 && stored(id).all { alarm(300000 + it.id.toInt(), activity) != null } }
            val every = stored(id).first { it.reminderType == 2 }
            val startMillis = start.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            // Stepped from the start by 2 hours to the first time not in the past.
            assertEquals(2 * 3_600_000L, every.reminderInterval)
            assertEquals("小时", every.reminderIntervalUnit)
            val armed = every.reminderDate!!
            assertEquals(0L, (armed - startMillis) % (2 * 3_600_000L))
            // The scheduled time is a whole number of steps from the start. It is no more than a
            // minute in the past, and one step earlier is already past. For example, a start at
            // 10:00 yesterday with the time now 13:30 gives 14:00 today.
            assertTrue(armed >= System.currentTimeMillis() - 60_000 && armed - 2 * 3_600_000L < System.currentTimeMillis())
            assertEquals(armed, alarm(300000 + every.id.toInt(), activity)!!.triggerAtTime)

            compose.waitUntil(5_000) { compose.onAllNodesWithText("间隔记录").fetchSemanticsNodes().isNotEmpty() }
            // The newer interval entry is listed above the one-time entry.
            assertTrue(top("间隔记录") < top("单次记录"))
            compose.onNodeWithText("<").performClick()
            // After back, the empty start destination is shown, so the add button is gone.
            compose.onNodeWithText("添加跟进记录").assertDoesNotExist()
        }
    }
}
