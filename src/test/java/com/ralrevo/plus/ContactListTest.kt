/*
 * Tests the contact list from MainActivity's start. Contacts are seeded with a set creation year,
 * category and favourite flag. The list is read back by the on-screen order of the names (shown)
 * and by the stored ObjectBox rows (stored). The tests cover sorting and how it persists in the
 * sort_prefs SharedPreferences across two launches, the favourite, search and category filters
 * with their 共 N 人 totals, the filter menu's counts, the empty state, paging through 130 contacts,
 * and the long-press menu's favourite, move and delete actions.
 */
package com.ralrevo.plus

import android.content.Context
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.Category
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.data.model.ContactObx
import com.ralrevo.plus.di.ServiceLocator
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The contact list's own rules, driven from the app's start as a user would. */
@RunWith(RobolectricTestRunner::class)
class ContactListTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so the repository is fetched from ServiceLocator at each use.
     */
    private val contacts get() = ServiceLocator.getContactRepository(context)

    @Before fun store() = TestHost.assumeStoreLoads()

    private fun category(name: String) =
        runBlocking { ServiceLocator.getCategoryRepository(context).insertCategory(Category(name = name)).toInt() }

    /**
     * createdAt is 1 January of the given year, so the year alone decides newest-added order.
     */
    private fun add(name: String, year: Int = 2020, categoryId: Int? = null, favourite: Boolean = false) = runBlocking {
        contacts.insertContact(
            Contact(name = name, categoryId = categoryId, isFavorite = favourite, createdAt = LocalDateTime.of(year, 1, 1, 0, 0))
        )
    }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun waitGone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** The names shown, top to bottom. */
    private fun shown(vararg names: String): List<String> {
        // Names not on screen are dropped. The rest are ordered by their top edge, so the result
        // is the visible list from top to bottom.
        compose.waitForIdle()
        return names.filter { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
            .sortedBy { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
    }

    /**
     * Returns null once no stored contact has that name, which is how deletion is checked.
     */
    private fun stored(name: String) = ObjectBoxDatabase.getInstance(context).boxFor(ContactObx::class.java).all.find { it.name == name }

    @Test fun sortsFiltersAndSearches() {
        val customers = category("客户")
        add("Alice", 2020, customers)
        add("Bob", 2022, favourite = true)
        add("Carol", 2021, customers)
        val all = arrayOf("Alice", "Bob", "Carol")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Alice")
            // Before any sort is chosen, the names read Alice, Bob, Carol.
            assertEquals(listOf("Alice", "Bob", "Carol"), shown(*all))
            // A new sort type starts newest first; tapping it again turns it round, and it is remembered.
            compose.onNodeWithText("最新添加").performClick()
            // By year, Bob is 2022, Carol 2021 and Alice 2020, so newest first is Bob, Carol,
            // Alice. The second tap reverses this.
            compose.waitUntil(10_000) { shown(*all) == listOf("Bob", "Carol", "Alice") }
            compose.onNodeWithText("最新添加").performClick()
            compose.waitUntil(10_000) { shown(*all) == listOf("Alice", "Carol", "Bob") }
            val prefs = context.getSharedPreferences("sort_prefs", Context.MODE_PRIVATE)
            // After the second tap, the prefs hold sort_type 1 and ascending true. The defaults
            // passed to get differ from both, so the check passes only if both values were
            // written.
            assertEquals(1 to true, prefs.getInt("sort_type", 0) to prefs.getBoolean("sort_ascending", false))

            // Only Bob is a favourite. A second tap on 收藏 turns the filter off again.
            compose.onNodeWithText("收藏").performClick()
            waitGone("Alice")
            assertEquals(listOf("Bob"), shown(*all))
            compose.onNodeWithText("收藏").performClick()
            waitFor("Alice")

            // Search on "aro" matches only Carol, and the total follows the filtered list.
            compose.onNode(hasSetTextAction()).performTextInput("aro")
            waitGone("Alice")
            assertEquals(listOf("Carol"), shown(*all))
            compose.onNodeWithText("共 1 人").assertExists()
            compose.onNodeWithContentDescription("清除").performClick()
            waitFor("Alice")

            compose.onNodeWithText("全部").performClick()
            // Menu entries carry counts: 客户 has Alice and Carol.
            compose.onNodeWithText("客户 (2)").performClick()
            waitGone("Bob")
            assertEquals(listOf("Alice", "Carol"), shown(*all))
            compose.onNodeWithText("共 2 人").assertExists()
            // Once a category is chosen, the chip shows its name and reopens the menu. 未归类 holds
            // only Bob.
            compose.onNodeWithText("客户").performClick()
            compose.onNodeWithText("未归类 (1)").performClick()
            waitGone("Alice")
            assertEquals(listOf("Bob"), shown(*all))
        }
        // The next start keeps the sort.
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Alice")
            // All three names are back, so the category filter from the first launch is not
            // restored, while the oldest-first sort is.
            assertEquals(listOf("Alice", "Carol", "Bob"), shown(*all))
        }
    }

    @Test fun filterMenuCountsFollowAContactAddedFromTheForm() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("全部")
            compose.onNodeWithContentDescription("添加联系人").performClick()
            waitFor("姓名")
            // The name field is found by its 姓名 label text.
            compose.onNode(hasSetTextAction() and hasText("姓名")).performTextInput("Erin")
            compose.onNodeWithText("保存").performClick()
            waitFor("Erin")
            compose.onNodeWithText("全部").performClick()
            // The new contact has no category, so 未归类 counts it.
            waitFor("未归类 (1)")
        }
    }

    @Test fun searchWithNoContactsAtAllShowsTheEmptyState() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("暂无联系人")
            // With no contacts at all, search text keeps the same empty text and shows no other
            // message.
            compose.onNode(hasSetTextAction()).performTextInput("aro")
            compose.waitForIdle()
            compose.onNodeWithText("暂无联系人").assertExists()
        }
    }

    @Test fun pagesThroughTheWholeListWithItsTotal() {
        // Names are zero-padded to three digits (P000 to P129), so text order matches number
        // order.
        runBlocking { contacts.insertContacts((0 until 130).map { Contact(name = "P%03d".format(it)) }) }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("P000")
            // The total covers all 130 contacts, not just the first page loaded.
            compose.onNodeWithText("共 130 人").assertExists()
            // Only the first page of 100 is loaded until the list is scrolled to its end.
            compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("P099"))
            compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("P129"))
            compose.onNodeWithText("P129").assertExists()
        }
    }

    @Test fun longPressMenuFavouritesMovesAndDeletes() {
        val colleagues = category("同事")
        add("Dave")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Dave")
            compose.onNodeWithText("Dave").performTouchInput { longClick() }
            // 收藏 is also the filter chip's text, and onLast takes the menu item.
            compose.onAllNodesWithText("收藏").onLast().performClick()
            compose.waitUntil(10_000) { stored("Dave")?.isFavorite == true }

            compose.onNodeWithText("Dave").performTouchInput { longClick() }
            compose.onNodeWithText("添加到分组").performClick()
            compose.onNodeWithText("同事").performClick()
            // The stored categoryId is a Long, so the Int id is widened before comparing.
            compose.waitUntil(10_000) { stored("Dave")?.categoryId == colleagues.toLong() }

            compose.onNodeWithText("Dave").performTouchInput { longClick() }
            // Once the contact has a category, the menu entry reads 移动到分组 instead of 添加到分组.
            compose.onNodeWithText("移动到分组").assertExists()
            compose.onNodeWithText("删除").performClick()
            compose.onNodeWithText("确认删除").assertExists()
            // 删除 now appears both in the menu and in the confirmation, and onLast takes the
            // confirmation's button.
            compose.onAllNodesWithText("删除").onLast().performClick()
            // The row must be gone from the store first, then from the screen.
            compose.waitUntil(10_000) { stored("Dave") == null }
            waitGone("Dave")
        }
    }
}
