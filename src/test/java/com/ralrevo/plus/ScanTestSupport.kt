package com.ralrevo.plus

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import java.io.OutputStream
import org.robolectric.Shadows.shadowOf

/** The add-contact screen's card scan, with the camera, gallery and cropper answered as the host's activities. */
class ScanSteps(private val compose: ComposeTestRule, private val scenario: ActivityScenario<MainActivity>) {
    private val resolver get() = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>().contentResolver

    fun waitFor(text: String, millis: Long = 10_000) =
        compose.waitUntil(millis) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Contact list → "+" → the add screen's ⋮ menu (the rightmost button of the top bar) → [item]. */
    fun openAddContactMenu(item: String) {
        waitFor("通讯录")
        compose.onNodeWithContentDescription("添加联系人").performClick()
        waitFor("姓名")
        val buttons = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))
        val nodes = buttons.fetchSemanticsNodes()
        val top = nodes.minOf { it.boundsInRoot.top }
        buttons[nodes.indices.filter { nodes[it].boundsInRoot.top == top }.maxBy { nodes[it].boundsInRoot.right }].performClick()
        compose.onNodeWithText(item).performClick()
    }

    /** The activity the screen starts for a result with [action] (or, with none, the cropper), once it has. */
    fun started(action: String? = null): Intent {
        var intent: Intent? = null
        compose.waitUntil(60_000) {
            scenario.onActivity { activity ->
                generateSequence { shadowOf(activity).nextStartedActivityForResult?.intent }
                    .firstOrNull { if (action != null) it.action == action else it.component?.className == UCropActivity::class.java.name }
                    ?.let { intent = it }
            }
            intent != null
        }
        return intent!!
    }

    fun answer(request: Intent, result: Intent?, code: Int = Activity.RESULT_OK) =
        scenario.onActivity { shadowOf(it).receiveResult(request, code, result) }

    /** The cropper keeps the whole picture: it copies its input to its output and returns that. */
    fun crop() {
        val request = started()
        val input = request.getParcelableExtra<Uri>(UCrop.EXTRA_INPUT_URI)!!
        val output = request.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
        resolver.openInputStream(input)!!.use { from -> resolver.openOutputStream(output)!!.use { from.copyTo(it) } }
        answer(request, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output))
    }

    fun write(uri: Uri, vararg lines: String) = resolver.openOutputStream(uri)!!.use { card(it, *lines) }

    companion object {
        /**
         * Runs [block] on MainActivity composed as on a device, by its own recomposer on the main thread. The test
         * rule's recomposer runs the screen's coroutines unconfined, so after withContext(Dispatchers.IO) they would go
         * on on an IO thread (toasts and launches from there fail); the rule still finds the nodes and waits.
         */
        @OptIn(InternalComposeUiApi::class)
        fun scan(compose: ComposeTestRule, block: ScanSteps.() -> Unit) =
            WindowRecomposerPolicy.withFactory(WindowRecomposerFactory.LifecycleAware) {
                ActivityScenario.launch(MainActivity::class.java).use { ScanSteps(compose, it).block() }
            }

        /** A white card with black lines of text, drawn with Canvas (@GraphicsMode(NATIVE)) and written as PNG. */
        fun card(out: OutputStream, vararg lines: String) {
            val bitmap = Bitmap.createBitmap(1000, 100 + 80 * lines.size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)
            val paint = Paint().apply { color = Color.BLACK; textSize = 46f; isAntiAlias = true }
            lines.forEachIndexed { i, line -> canvas.drawText(line, 40f, 90f + 80f * i, paint) }
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        }
    }
}
