/*
 * Tests category management from MainActivity's start. Categories and contacts are seeded through
 * the repositories, and the screen is reached through the contact list's filter menu. Results are
 * read back both from the UI (cards, counts, dialog rows) and straight from the ObjectBox boxes.
 * The helpers build on one another: card finds a category card by its title outside any dialog,
 * count counts that card's children with a given text, pick scrolls a dialog's list and taps a
 * row, and moveTo picks a target and then confirms twice. Store checks sit inside waitUntil,
 * because a write started by a tap is not assumed finished when performClick returns.
 */
package com.ralrevo.plus

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.Category
import com.ralrevo.plus.data.model.CategoryObx
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.data.model.ContactObx
import com.ralrevo.plus.di.ServiceLocator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Category management, driven from the app's start as a user would. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CategoriesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so each use fetches the instance again instead of holding one from construction.
     */
    private val store get() = ObjectBoxDatabase.getInstance(context)

    @Before fun store() = TestHost.assumeStoreLoads()

    /**
     * Returns the new category's id as an Int for use as a contact's categoryId. sortOrder sets
     * its place among the others.
     */
    private fun category(name: String, order: Int) = runBlocking {
        ServiceLocator.getCategoryRepository(context).insertCategory(Category(name = name, sortOrder = order)).toInt()
    }

    /**
     * A null categoryId leaves the contact uncategorized, so it counts under 未分组.
     */
    private fun add(name: String, categoryId: Int? = null) =
        runBlocking { ServiceLocator.getContactRepository(context).insertContact(Contact(name = name, categoryId = categoryId)) }

    /**
     * Reads the persisted categories in sortOrder order, independent of what the screen shows.
     */
    private fun categories() = store.boxFor(CategoryObx::class.java).all.sortedBy { it.sortOrder }
    /**
     * single throws if no contact, or more than one, has that name. The stored categoryId is
     * converted to Int? so it compares directly with category's ids, and null means uncategorized.
     */
    private fun categoryOf(name: String) = store.boxFor(ContactObx::class.java).all.single { it.name == name }.categoryId?.toInt()

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Limits matches to nodes inside a dialog, so a dialog button is not confused with the same
     * text on the screen behind it.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /** The card of a category (or of the total / uncategorized), by its title. */
    private fun card(title: String): SemanticsNodeInteraction = compose.onNode(hasText(title) and !hasAnyAncestor(isDialog())).onParent()

    /**
     * Only the node's direct children are searched, and hasText matches the whole text by default.
     * So "2人" does not match "12人".
     */
    private fun SemanticsNodeInteraction.count(text: String) =
        onChildren().filter(hasText(text)).fetchSemanticsNodes().size

    /** From the contact list's filter menu to category management. */
    private fun openManager(first: String) {
        // The 全部 filter chip opens a menu whose 分组管理 entry leads to the manager. Waiting on a
        // known category shows the screen has loaded.
        waitFor("全部")
        compose.onNodeWithText("全部").performClick()
        compose.onNodeWithText("分组管理").performClick()
        waitFor(first)
    }

    /** Scrolls the open dialog's list to the row and taps it. */
    private fun pick(text: String) {
        // Scrolls the dialog's own list first, because rows off screen may not be composed and
        // could not be tapped.
        compose.onNode(hasScrollToIndexAction() and hasAnyAncestor(isDialog())).performScrollToNode(hasText(text))
        inDialog(text).performClick()
    }

    /** Picks the target in an open move dialog, then confirms twice. */
    private fun moveTo(target: String) {
        // 移动 only asks for confirmation. The move is carried out after 确定.
        pick(target)
        inDialog("移动").performClick()
        inDialog("确定").performClick()
        compose.waitForIdle()
    }

    /**
     * A 320 × 470 dp screen, narrow enough to test the name-and-count layout below.
     */
    @Test @Config(qualifiers = "w320dp-h470dp") fun showsEachCountTheTotalAndTheUncategorized() {
        val customers = category("客户", 0)
        category("同事", 1)
        add("Alice", customers); add("Bob", customers); add("Carol")
        ActivityScenario.launch(MainActivity::class.java).use {
            openManager("客户")
            // Worked counts: the total is 3 (Alice, Bob, Carol), 未分组 is 1 (Carol), 客户 is 2 and 同事
            // is 0.
            compose.waitUntil(10_000) { card("全部联系人").count("3人") == 1 }
            assertEquals(1, card("未分组").count("1人"))
            assertEquals(1, card("客户").count("2人"))
            assertEquals(1, card("同事").count("0人"))
            // On a 320 dp wide screen the name keeps one line beside its count.
            val (name, count) = listOf("客户", "2人").map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot }
            // The name ends before the count starts and both have the same height, so they sit
            // side by side with no wrapped line.
            assertTrue(name.right <= count.left && name.height == count.height)
        }
    }

    @Test fun addsAndEditsNameAndColourAndRefusesAnEmptyName() {
        category("客户", 0)
        ActivityScenario.launch(MainActivity::class.java).use {
            openManager("客户")
            compose.onNodeWithContentDescription("添加分组").performClick()
            inDialog("保存").assertIsNotEnabled()
            // Whitespace alone keeps 保存 disabled. The next input goes after it, so the field holds
            // "   供应商 ", which must be stored trimmed as 供应商.
            compose.onNode(hasSetTextAction()).performTextInput("   ")
            inDialog("保存").assertIsNotEnabled()
            compose.onNode(hasSetTextAction()).performTextInput("供应商 ")
            // Colours are picked by their hex string, which is also the value stored in the
            // category.
            compose.onNodeWithContentDescription("#4DABF7").performClick()
            inDialog("保存").assertIsEnabled().performClick()
            waitFor("供应商")
            // The new category goes last, and the seeded one reads #FF6B6B.
            compose.waitUntil(10_000) { categories().size == 2 }
            // The new one is trimmed and goes after the last one.
            assertEquals(listOf("客户" to "#FF6B6B", "供应商" to "#4DABF7"), categories().map { it.name to it.color })

            // Each card has its own 编辑 icon, and onFirst takes the one on this card. Clearing the
            // name disables 保存 again.
            card("供应商").onChildren().filter(hasContentDescription("编辑")).onFirst().performClick()
            compose.onNode(hasSetTextAction()).performTextClearance()
            inDialog("保存").assertIsNotEnabled()
            compose.onNode(hasSetTextAction()).performTextInput("渠道")
            compose.onNodeWithContentDescription("#69DB7C").performClick()
            inDialog("保存").performClick()
            waitFor("渠道")
            compose.waitUntil(10_000) { categories().last().name == "渠道" }
            assertEquals("#69DB7C", categories().last().color)
            // Editing renames and recolours in place: there are still two categories, and the
            // edited one keeps the last position.
            assertEquals(2, categories().size)
        }
    }

    @Test fun deleteAsksFirstAndLeavesItsContactsUncategorized() {
        val customers = category("客户", 0)
        val colleagues = category("同事", 1)
        add("Alice", customers); add("Bob", customers); add("Dave", colleagues)
        ActivityScenario.launch(MainActivity::class.java).use {
            openManager("客户")
            // The first 删除 tap only opens a confirmation. 取消 leaves both categories stored.
            card("客户").onChildren().filter(hasContentDescription("删除")).onFirst().performClick()
            inDialog("取消").performClick()
            assertEquals(2, categories().size)
            card("客户").onChildren().filter(hasContentDescription("删除")).onFirst().performClick()
            inDialog("删除").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("客户").fetchSemanticsNodes().isEmpty() }
            assertEquals(listOf("同事"), categories().map { it.name })
            // Contacts of the deleted category become uncategorized, Dave keeps 同事, and no contact
            // is deleted.
            assertEquals(listOf(null, null, colleagues), listOf("Alice", "Bob", "Dave").map(::categoryOf))
            // 未分组 now counts Alice and Bob, and the total stays 3.
            compose.waitUntil(10_000) { card("未分组").count("2人") == 1 }
            assertEquals(1, card("全部联系人").count("3人"))
        }
    }

    @Test fun dragReordersSavesAndTheListFilterFollows() {
        listOf("甲", "乙", "丙").forEachIndexed { i, name -> category(name, i) }
        ActivityScenario.launch(MainActivity::class.java).use {
            openManager("甲")
            // Long-press the first category, drag it one row down and let go.
            val row = card("甲").fetchSemanticsNode().size.height * 1.1f
            compose.onNodeWithText("甲").performTouchInput {
                down(center)
                // Eight zero-length moves of 100 ms hold the pointer still for about 800 ms before
                // it moves down.
                repeat(8) { moveBy(Offset.Zero, delayMillis = 100) }
                moveBy(Offset(0f, row), delayMillis = 100)
                up()
            }
            // The new order is checked in the stored sortOrder, not only on screen.
            compose.waitUntil(10_000) { categories().map { it.name } == listOf("乙", "甲", "丙") }
            compose.onNodeWithContentDescription("返回").performClick()
            compose.onNodeWithText("全部").performClick()
            // Filter-menu entries read "name (count)", with 0 contacts in each. Sorting them by
            // top edge must give the new order.
            val menu = listOf("乙 (0)", "甲 (0)", "丙 (0)")
            compose.waitUntil(10_000) { menu.all { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
            assertEquals(menu, menu.sortedBy { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top })
        }
    }

    @Test fun movesAllContactsOfACategoryAndAllUncategorized() {
        val customers = category("客户", 0)
        val colleagues = category("同事", 1)
        add("Alice", customers); add("Bob", customers); add("Carol")
        ActivityScenario.launch(MainActivity::class.java).use {
            openManager("客户")
            // onFirst picks this card's own 移动全部联系人 icon. The move sends both of 客户's contacts to
            // 同事.
            card("客户").onChildren().filter(hasContentDescription("移动全部联系人")).onFirst().performClick()
            moveTo("同事")
            compose.waitUntil(10_000) { categoryOf("Alice") == colleagues }
            // Carol, who had no category, is untouched by a move from 客户.
            assertEquals(listOf(colleagues, null), listOf("Bob", "Carol").map(::categoryOf))
            compose.waitUntil(10_000) { card("同事").count("2人") == 1 }

            // The 未分组 card offers a 全部移动 text button and no icon.
            card("未分组").onChildren().filter(hasText("全部移动")).onFirst().performClick()
            moveTo("客户")
            compose.waitUntil(10_000) { categoryOf("Carol") == customers }
            // 客户 now holds only Carol, because Alice and Bob left it in the first move.
            compose.waitUntil(10_000) { card("未分组").count("0人") == 1 }
            assertEquals(1, card("客户").count("1人"))
        }
    }

    @Test fun batchMovesTheSelectedContacts() {
        val customers = category("客户", 0)
        val colleagues = category("同事", 1)
        add("Alice", customers); add("Bob", customers); add("Carol")
        ActivityScenario.launch(MainActivity::class.java).use {
            openManager("客户")
            // From all contacts: Alice and Carol to 同事.
            card("全部联系人").onChildren().filter(hasText("批量移动")).onFirst().performClick()
            waitFor("Alice")
            pick("Alice")
            pick("Carol")
            moveTo("同事")
            compose.waitUntil(10_000) { categoryOf("Carol") == colleagues }
            // Bob was not picked and stays in 客户.
            assertEquals(listOf(colleagues, customers), listOf("Alice", "Bob").map(::categoryOf))

            // From one category: its picked contact out of any category.
            card("同事").onChildren().filter(hasContentDescription("选择联系人移动")).onFirst().performClick()
            // Opened from 同事, the picker lists only its members, Alice and Carol, so Bob must not
            // appear.
            waitFor("Alice")
            assertEquals(0, compose.onAllNodesWithText("Bob").fetchSemanticsNodes().size)
            pick("Alice")
            // Choosing 未分组 as the target clears the picked contact's category.
            moveTo("未分组")
            compose.waitUntil(10_000) { categoryOf("Alice") == null }
            assertEquals(listOf(customers, colleagues), listOf("Bob", "Carol").map(::categoryOf))
            // 未分组 counts only Alice.
            compose.waitUntil(10_000) { card("未分组").count("1人") == 1 }
        }
    }

    /**
     * Categories can also be managed from the add-contact form. A category created there must
     * appear in the form's picker when the form is shown again.
     */
    @Test fun theAddFormsPickerShowsANewCategory() {
        category("客户", 0)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("全部")
            compose.onNodeWithContentDescription("添加联系人").performClick()
            waitFor("姓名")
            // 未分类 is the picker's value for a new contact. The form scrolls to it because it may
            // lie below the visible area.
            compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("未分类"))
            compose.onNodeWithText("未分类").performClick()
            compose.onNodeWithText("管理分类").performClick()
            compose.onNodeWithContentDescription("添加分组").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("供应商")
            inDialog("保存").performClick()
            waitFor("供应商")
            compose.onNodeWithContentDescription("返回").performClick()
            waitFor("添加联系人")
            compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("未分类"))
            compose.onNodeWithText("未分类").performClick()
            waitFor("供应商")
            compose.onNodeWithText("供应商").performClick()
            // After picking, the picker shows 供应商 as its value.
            compose.onNodeWithText("供应商").assertExists()
        }
    }
}
