/*
 * Runs the add-contact screen's CSV import from start to finish under Robolectric. A contact is
 * stored first, then two CSV files are written to the cache directory and each is passed to the
 * file picker in turn. The first file has no name column, so starting the import must be refused
 * with a toast. The second file is mapped, given a prefix, previewed and imported, and the test
 * checks the result dialog's three counts and the stored row. tap is used for buttons that may sit
 * below the visible part of the scrolling form.
 */
package com.ralrevo.plus

import android.app.Application
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.di.ServiceLocator
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** CSV import from the add-contact screen: pick, detect columns, prefix, preview, import with a result. */
@RunWith(RobolectricTestRunner::class)
class CsvImportTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Before fun store() = TestHost.assumeStoreLoads()

    /**
     * Writes the text to a file in the cache directory and returns that File, so answerPicker can
     * hand it back as the picked file.
     */
    private fun csv(name: String, text: String) = File(context.cacheDir, name).apply { writeText(text) }

    /**
     * Scrolls the scrollable container until a node with this text is composed, then clicks it and
     * waits for idle. Without the scroll, a button further down the form might not be in the tree
     * yet, and onNodeWithText would fail.
     */
    private fun tap(text: String) {
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    @Test fun importsMappedRowsSkippingKnownNumbersAndRefusesFileWithoutNameColumn() {
        // The phone number is stored before launch, so the CSV row with the same number counts as
        // already known and is skipped.
        runBlocking { ServiceLocator.getContactRepository(context).insertContact(Contact(name = "Dan", phone = "13900000009")) }
        // The header row has 电话 but no 姓名, so no name column can be mapped.
        val noName = csv("no_name.csv", "电话,备注\n13800000001,x\n")
        // There are three data rows: the dashed number, the number already stored, and 123. The
        // expected counts are 3 in the preview, then 1 imported, 2 skipped and 0 failed.
        val good = csv("good.csv", "姓名,手机号,公司\nAlice,138-0000-0001,ACME\nEve,13900000009,\nFrank,123,\n")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithContentDescription("添加联系人").performClick()
            compose.waitForText("添加联系人")
            compose.tapTopBarIcon("添加联系人", 3)
            compose.onNodeWithText("选择CSV/Excel文件").performClick()
            answerPicker(scenario, noName)
            compose.waitForText("列映射配置")
            tap("开始导入")
            // The refusal happens before any import, as a toast rather than a result dialog.
            assertEquals("请先选择姓名列和电话列", ShadowToast.getTextOfLatestToast())

            tap("重新选择文件")
            answerPicker(scenario, good)
            compose.waitForText("手机号") // the new headers are read and mapped
            // The prefix typed into the dialog's text field is put in front of each imported name,
            // so the row named Alice is stored as VIPAlice.
            compose.onNodeWithText("前缀").performClick()
            compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("VIP")
            compose.onNodeWithText("确定").performClick()
            tap("预览数据")
            compose.waitForText("预览（共 3 条）")
            tap("开始导入")
            compose.waitForText("导入结果")
            compose.onNodeWithText("成功导入：1 条").assertExists()
            compose.onNodeWithText("跳过：2 条").assertExists()
            compose.onNodeWithText("失败：0 条").assertExists()
            val alice = storedContacts(context).single { it.name == "VIPAlice" }
            // The dashes are stripped from the number, and the 公司 column lands in company.
            assertEquals("13800000001" to "ACME", alice.phone to alice.company)
        }
    }
}
