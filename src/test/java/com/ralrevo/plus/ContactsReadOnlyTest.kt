/*
 * Checks that once the trial is over, MainActivity still shows contacts but blocks adding and
 * saving them. A contact is inserted first so the list has something to open, and then the clock
 * is moved eight days ahead with ShadowSystemClock. The utils package is instrumented by
 * Robolectric, so the time that code reads goes through the shadowed clock.
 */
package com.ralrevo.plus

import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.di.ServiceLocator
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/** After the trial, contacts can still be viewed but not added or saved. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.ralrevo.plus.utils"])
class ContactsReadOnlyTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun readOnlyBlocksAddingAndSaving() {
        TestHost.assumeStoreLoads()
        runBlocking { ServiceLocator.getContactRepository(context).insertContact(Contact(name = "吴十", phone = "13300000000")) }
        // The test expects eight days to be past the trial.
        ShadowSystemClock.advanceBy(Duration.ofDays(8))
        ActivityScenario.launch(MainActivity::class.java).use {
            // Dismisses the activation prompt that appears at launch, so the list can be reached.
            compose.onNodeWithText("暂不激活").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("吴十").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("添加联系人").performClick()
            // Instead of opening the form, the add button shows this toast.
            assertEquals("试用期已结束，请激活后再添加联系人", ShadowToast.getTextOfLatestToast())
            compose.waitForIdle()
            // After idling, the absence of a "姓名" field shows that the form never opened.
            assertTrue(compose.onAllNodesWithText("姓名").fetchSemanticsNodes().isEmpty())

            compose.onNodeWithText("吴十").performClick()
            compose.onNodeWithContentDescription("更多操作").performClick()
            compose.onNodeWithText("编辑").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("保存").fetchSemanticsNodes().isNotEmpty() }
            // The edit form still opens, but its Save button stays disabled.
            compose.onNodeWithText("保存").assertIsNotEnabled()
        }
    }
}
