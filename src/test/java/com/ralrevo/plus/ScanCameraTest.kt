/*
 * Drives the camera branch of the card scan end to end on MainActivity. The test waits for the
 * image-capture intent the screen starts and plays the camera by drawing the card into the output
 * Uri that intent names. It answers with a bare RESULT_OK and passes the crop through unchanged.
 * It then waits for the recognition review, continues to the pre-filled form and saves. Finally it
 * polls the ObjectBox box until the contact appears and checks how each card line was stored.
 */
package com.ralrevo.plus

import android.Manifest
import android.app.Application
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.ContactObx
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A card photographed with the camera is cropped, recognised, reviewed and fills the new contact. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp")
class ScanCameraTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun photographedCardFillsTheForm() {
        TestHost.assumeStoreLoads()
        // Granted up front so the camera intent is started without a runtime permission request
        // being answered first.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val box = ObjectBoxDatabase.getInstance(app).boxFor(ContactObx::class.java)
        ScanSteps.scan(compose) {
            openAddContactMenu("拍照识别名片")
            val camera = started(MediaStore.ACTION_IMAGE_CAPTURE)
            // The screen chooses where the photo goes; writing the card there is what a camera app
            // would do, and the !! fails the test if the intent carries no EXTRA_OUTPUT.
            write(camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!,
                "王小明", "销售经理", "远航科技有限公司", "手机: 13800138000", "电话: 010-88886666",
                "wang@example.com", "www.example.com", "地址: 上海市浦东新区世纪大道100号")
            // No result data, as a camera gives with EXTRA_OUTPUT: the screen must read the
            // picture from the Uri it supplied itself.
            answer(camera, null)
            crop()
            // Text recognition on the host machine can take long, hence two minutes rather than
            // the default ten seconds.
            waitFor("识别结果", 120_000)
            compose.onNodeWithText("继续").performClick()
            // hasSetTextAction limits the match to editable fields, so this waits for the form to
            // be filled, not for the name shown in the review.
            compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction() and hasText("王小明")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("保存").performClick()
            // Saving finishes asynchronously; until idles the main thread between reads of the
            // box.
            until { box.all.any { it.name == "王小明" } }
        }
        with(box.all.first { it.name == "王小明" }) {
            // Numbers are stored as digits only and joined with "; ", so "010-88886666" becomes
            // "01088886666"; labels are joined in the same order.
            assertEquals("13800138000; 01088886666" to "手机; 电话", phone to phoneLabels)
            // The website has no field of its own and ends up in remark with the "网址: " prefix.
            assertEquals(listOf("远航科技有限公司", "销售经理", "wang@example.com", "上海市浦东新区世纪大道100号", "网址: www.example.com"),
                listOf(company, position, email, address, remark))
        }
    }
}
