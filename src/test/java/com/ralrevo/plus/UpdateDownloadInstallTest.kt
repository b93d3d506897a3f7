/*
 * Runs the update flow from the settings check through download and install on MainActivity. The
 * update server serves the test's resource package as version 1.1. The test plays DownloadManager
 * by copying the request's address into its destination and setting size and status on the shadow
 * request. ticks moves the main looper and the compose clock on together, so the screen's progress
 * polling runs inside each wait. The test also checks that a cancelled download followed by a
 * retry ends in a single install intent.
 */
package com.ralrevo.plus

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ralrevo.plus.stubs.UpdateServerStandIn
import com.ralrevo.plus.utils.AppUpdateManager
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.Properties
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Check for update → dialog → download with progress → validate → install. The update server is a
 * stand-in serving this build's own package file as version 1.1; DownloadManager and the installer are
 * the host's: the test plays DownloadManager (fetches the request's address into its destination).
 */
@RunWith(RobolectricTestRunner::class)
class UpdateDownloadInstallTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The app takes its update address from this property; it is cleared so later tests do not
     * reach a server that is already closed.
     */
    @After fun clear() { System.clearProperty("update.info.url") }

    /** Lets the screen's 500 ms progress polling run: host main looper and compose clock move on. */
    private fun ticks() {
        // Each call moves 600 ms, so the 500 ms polling runs at least once per tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        compose.mainClock.advanceTimeBy(600)
        Thread.sleep(50)
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { ticks(); compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun checkDownloadValidateInstall() {
        TestHost.assumeStoreLoads()
        val config = Properties().apply {
            // Robolectric's test configuration names the resource package built for this test run,
            // which the server then serves.
            ClassLoader.getSystemResourceAsStream("com/android/tools/test_config.properties")!!.use { load(it) }
        }
        val apk = File(config.getProperty("android_resource_apk"))
        UpdateServerStandIn("1.1", 2, "修复若干问题", apk).use { server ->
            System.setProperty("update.info.url", server.versionInfoUrl)
            val activity = compose.activity
            // Lets the installer intent be started rather than a request to allow unknown sources.
            shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
            compose.openSettings()
            compose.tapSetting("检查更新")
            waitForText("发现新版本 v1.1")
            compose.onNodeWithText("修复若干问题").assertExists()
            val dm = activity.getSystemService(DownloadManager::class.java)!!
            // Robolectric's DownloadManager numbers downloads from 0, a device's from 1: use up 0.
            dm.enqueue(DownloadManager.Request(Uri.parse("http://127.0.0.1/")))
            compose.onNodeWithText("立即更新").performClick()
            // 取消下载, then 立即更新 again: one download, one install.
            compose.onNodeWithText("取消下载").performClick()
            // Cancelling resets the stored download id to -1, which shows the first download was
            // dropped before retrying.
            compose.waitUntil(10_000) { ticks(); AppUpdateManager.getCurrentDownloadId(activity) == -1L }
            compose.onNodeWithText("立即更新").performClick()

            // The shadow of the request that the second "立即更新" enqueued, found by the id the app
            // stored.
            val request = shadowOf(shadowOf(dm).getRequest(AppUpdateManager.getCurrentDownloadId(activity)))
            val destination = File(request.destination.path!!)
            destination.parentFile!!.mkdirs()
            // Fetches the served package into the destination, as DownloadManager would.
            URL(request.uri.toString()).openStream().use { input -> destination.outputStream().use { input.copyTo(it) } }
            // Equal total size and bytes received make the progress reach 100% while the status is
            // still running.
            request.totalSize = destination.length()
            request.bytesSoFar = destination.length()
            request.status = DownloadManager.STATUS_RUNNING
            waitForText("100%（")
            // Only after the 100% text was seen is success reported, so the progress display and
            // the completion path are both exercised.
            request.status = DownloadManager.STATUS_SUCCESSFUL

            // peek leaves the intent queued so it can be taken and checked below.
            compose.waitUntil(10_000) { ticks(); shadowOf(activity.application).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
            val install = shadowOf(activity.application).nextStartedActivity
            assertEquals("application/vnd.android.package-archive", install.type)
            // The package is handed to the installer through the app's FileProvider authority.
            assertEquals("com.ralrevo.plus.fileprovider", install.data!!.authority)
            // Extra polling rounds give a second install a chance to appear; none must, since the
            // cancelled download must not finish.
            repeat(5) { ticks() }
            assertNull(generateSequence { shadowOf(activity.application).nextStartedActivity }.find { it.action == Intent.ACTION_VIEW })
        }
    }
}
