package com.ralrevo.plus

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import java.io.File
import java.io.OutputStream
import kotlinx.coroutines.CancellationException
import org.robolectric.Shadows.shadowOf

/** The add-contact screen's card scan, with the camera, gallery and cropper answered as the host's activities. */
class ScanSteps(private val compose: ComposeTestRule, private val scenario: ActivityScenario<MainActivity>) {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val resolver = context.contentResolver

    fun waitFor(text: String, millis: Long = 10_000) =
        compose.waitUntil(millis) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for [condition], letting the main thread run the screen's work in between. */
    fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    /** Contact list → "+" → ([onForm] on the form) → the add screen's ⋮ menu (the top bar's rightmost button) → [item]. */
    fun openAddContactMenu(item: String, onForm: () -> Unit = {}) {
        waitFor("通讯录")
        compose.onNodeWithContentDescription("添加联系人").performClick()
        waitFor("姓名")
        onForm()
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

    /** Add contact's menu → gallery, which gives a card with [lines]; the crop follows and the review dialog shows. */
    fun pickCard(vararg lines: String, onForm: () -> Unit = {}) {
        openAddContactMenu("从相册选择名片", onForm)
        val picker = started(Intent.ACTION_GET_CONTENT)
        val file = File(context.cacheDir, "gallery_card.png").apply { outputStream().use { card(it, *lines) } }
        answer(picker, Intent().setData(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)))
        crop()
        waitFor("识别结果", 120_000)
    }

    fun write(uri: Uri, vararg lines: String) = resolver.openOutputStream(uri)!!.use { card(it, *lines) }

    companion object {
        /**
         * Runs [block] on MainActivity composed as on a device, by its own recomposer on the main thread (infinite
         * animations off, as the test rule has them). The rule's recomposer runs the screen's coroutines unconfined:
         * after withContext(Dispatchers.IO) they would go on on an IO thread, where toasts and launches fail.
         */
        @OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
        fun scan(compose: ComposeTestRule, block: ScanSteps.() -> Unit) {
            val noInfiniteAnimations = object : InfiniteAnimationPolicy {
                override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = throw CancellationException()
            }
            // FileProvider keeps each authority's folders for the process; every Robolectric test has other folders
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            WindowRecomposerPolicy.withFactory({ it.createLifecycleAwareWindowRecomposer(noInfiniteAnimations) }) {
                ActivityScenario.launch(MainActivity::class.java).use { ScanSteps(compose, it).block() }
            }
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
