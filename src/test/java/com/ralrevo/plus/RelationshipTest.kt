/*
 * Drives a contact's relationship screens, starting from the contact list. The first test adds a
 * relationship, changes its type, creates a custom type and deletes a relationship. The second
 * checks the graph view's legend and that tapping a contact in it opens that contact. Each test
 * starts with three contacts inserted through the contact repository, and their ids are kept for
 * seeding relationships directly. openRelationships goes from the list to Center's detail and into
 * the relationship screen. stored() reads the relationship box directly to confirm what the UI
 * saved.
 */
package com.ralrevo.plus

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.data.model.Relationship
import com.ralrevo.plus.data.model.RelationshipObx
import com.ralrevo.plus.di.ServiceLocator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A contact's relationships, opened from the contact's detail: list, types, graph. */
@RunWith(RobolectricTestRunner::class)
class RelationshipTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The application context is typed as Application because the repositories and
     * ObjectBoxDatabase take it.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private var ids = listOf<Int>()

    @Before fun setUp() {
        TestHost.assumeStoreLoads()
        ids = runBlocking {
            val repo = ServiceLocator.getContactRepository(context)
            // The ids keep the insert order, so ids[0] is Center, ids[1] is Friend and ids[2] is
            // Mentor.
            listOf("Center", "Friend", "Mentor").map { repo.insertContact(Contact(name = it, phone = "1380000000${it.length}")).toInt() }
        }
    }

    /**
     * Reads every RelationshipObx row straight from the box, without going through the repository.
     */
    private fun stored() = ObjectBoxDatabase.getInstance(context).boxFor(RelationshipObx::class.java).all

    private fun openRelationships(hint: String) {
        compose.waitForText("Center")
        compose.onNodeWithText("Center").performClick()
        compose.waitForText("基本信息")
        // Finds the detail's vertically scrolling lazy list, using its scroll-to-index action and
        // vertical range, and scrolls until the 人际关系 section is composed.
        compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performScrollToNode(hasText("人际关系"))
        // The entry text depends on the data: it is the empty-state hint when Center has no
        // relationships and 查看人际关系 when it has some.
        compose.waitForText(hint)
        compose.onNodeWithText(hint).performClick()
        compose.waitForText("Center的关系")
    }

    private fun save(contact: String, type: String) {
        compose.onNodeWithText(contact).performClick()
        compose.onNodeWithText(type).performScrollTo().performClick() // the type chips scroll sideways
        compose.onNodeWithText("保存").performClick()
        compose.waitForIdle()
    }

    @Test fun addsEditsDeletesRelationshipsWithCustomTypesAndOpensTheRelatedContact() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // No relationships are seeded in this test, so the entry is the empty-state hint.
            openRelationships("暂无关系，点击添加")
            compose.onNodeWithContentDescription("添加关系").performClick()
            save("Friend", "朋友")
            compose.waitForText("朋友")
            compose.onNodeWithContentDescription("编辑").performClick()
            compose.onNodeWithText("同事").performClick()
            compose.onNodeWithText("保存").performClick()
            // Editing replaces the type on the existing row; the box still holds a single
            // relationship.
            compose.waitFor { stored().map { it.relationshipType } == listOf("同事") }

            compose.onNodeWithContentDescription("管理关系类型").performClick()
            // Limiting the match to nodes inside a dialog leaves out any other text field on the
            // screen.
            compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("导师")
            compose.onNodeWithText("添加").performClick()
            // 添加 puts 导师 into the type list and 保存 closes the dialog, so the 导师 chip is offered
            // when the next relationship is saved.
            compose.onNodeWithText("保存").performClick()
            compose.onNodeWithContentDescription("添加关系").performClick()
            save("Mentor", "导师")
            compose.waitFor { stored().size == 2 }

            compose.onAllNodes(hasContentDescription("删除"))[0].performClick() // the first row: Friend
            // onNodeWithText needs a single match, so this must be the confirm dialog's 删除 text.
            compose.onNodeWithText("删除").performClick()
            compose.waitFor { stored().map { it.relationshipType } == listOf("导师") }
            // The list drops the row before the next tap, so the tap lands on Mentor's row.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Friend").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("Mentor").performClick()
            // The 'Center的关系' title disappearing shows the tap has left the relationship screen;
            // the next wait checks that Mentor's page is showing.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Center的关系").fetchSemanticsNodes().isEmpty() }
            compose.waitForText("Mentor")
        }
    }

    /**
     * The tall 400×1200 dp screen leaves room for the graph canvas below its toolbar.
     */
    @Test @Config(qualifiers = "w400dp-h1200dp") fun graphShowsLegendAndOpensTappedContact() {
        runBlocking {
            val repo = ServiceLocator.getRelationshipRepository(context)
            // Center is contactId1 in one relationship and contactId2 in the other, so edges in
            // both directions meet at Center.
            repo.insertRelationship(Relationship(contactId1 = ids[0], contactId2 = ids[1], relationshipType = "朋友"))
            repo.insertRelationship(Relationship(contactId1 = ids[2], contactId2 = ids[0], relationshipType = "同事"))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            openRelationships("查看人际关系")
            // The text 关系网络图 matches more than one node, so the first one is tapped.
            compose.onAllNodesWithText("关系网络图")[0].performClick()
            compose.waitForText("环形布局")
            compose.waitForText("朋友") // legend
            compose.onNodeWithText("+").performClick() // zoom in
            // The ring layout puts the centre contact in the middle of the canvas, below the toolbar.
            val top = compose.onNodeWithText("全屏").fetchSemanticsNode().boundsInRoot.bottom
            val bottom = compose.onRoot().fetchSemanticsNode().boundsInRoot.bottom
            // Taps at the horizontal centre, halfway down the space between the toolbar's bottom
            // and the root's bottom.
            compose.onRoot().performTouchInput { click(Offset(centerX, (top + bottom) / 2)) }
            compose.waitForText("查看详情")
            compose.onNodeWithText("查看详情").performClick()
            // Leaving the relationship screen and then finding Center shows that the tapped node
            // opened Center's detail.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Center的关系").fetchSemanticsNodes().isEmpty() }
            compose.waitForText("Center")
        }
    }
}
