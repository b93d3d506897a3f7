/*
 * Resolves the launcher intent from the package manager and starts it through ActivityScenario, so
 * no activity class is named here. The activity-less compose rule then attaches to whatever that
 * activity composes. Once the UI is idle, the semantics tree is walked depth-first to print its
 * text, and the window's decor view is drawn into a bitmap on the main thread.
 */
package com.ralrevo.plus

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on this machine (README): Robolectric launches the manifest's launcher activity with
 * the real ContactApplication, waits until the first screen is composed, prints the text on screen and
 * writes a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    /**
     * An empty rule is used because ActivityScenario, not the rule, owns the activity's launch.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The !! fails the test at once if the manifest declares no launcher activity for this
        // package.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<Activity>(launch).use { scenario ->
            compose.waitForIdle()
            println("== screen text ==")
            // The unmerged tree keeps each Text node separate, so merged buttons still print every
            // label they hold.
            printTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // createBitmap needs a decor view that has already been laid out with a nonzero
                // width and height.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The system property "screenshot" overrides the default output path.
                val file = File(System.getProperty("screenshot", "target/start-screen.png"))
                file.parentFile?.mkdirs()
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("== screenshot: ${file.absolutePath} ==")
            }
        }
    }

    /**
     * Prints each node before its children: plain text as is, editable text in brackets and
     * content descriptions in parentheses.
     */
    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("($it)") }
        node.children.forEach { printTexts(it) }
    }
}
