/*
 * Drives CallOverlayService end to end. A saved contact and one follow-up are stored, and the
 * overlay options are switched on through OverlayUtils. The service that setOverlayEnabled starts
 * is then built with Robolectric and started by hand. Phone-state and outgoing-call broadcasts go
 * to the application, and the views attached to the service's window manager show whether a card
 * appeared, which fields it fills and how copy, close and hang-up behave. The outgoing-call option
 * is switched on only midway, so the same outgoing broadcast is tried once with it off and once
 * with it on.
 */
package com.ralrevo.plus

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.data.model.FollowUp
import com.ralrevo.plus.di.ServiceLocator
import com.ralrevo.plus.service.CallOverlayService
import com.ralrevo.plus.utils.OverlayUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The caller overlay: turned on as the settings switch does, it shows a saved contact's card on a ringing call. */
@RunWith(RobolectricTestRunner::class)
class CallOverlayTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Sends the broadcast, then idles the main looper up to 100 times, 20 ms apart, and returns as
     * soon as the view count equals expected. It never fails by itself: if the count is not
     * reached within about 2 seconds, it just returns and the assertion after it decides.
     */
    private fun call(intent: Intent, views: () -> List<View>, expected: Int) {
        app.sendBroadcast(intent)
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (views().size == expected) return
            Thread.sleep(20)
        }
    }

    /**
     * Builds the broadcast the system sends for a ringing call, carrying the caller's number.
     */
    private fun ringing(number: String) = Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
        .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number)

    @Test
    fun ringingCallOfSavedContactShowsOverlay() {
        TestHost.assumeStoreLoads()
        // insertContact returns the new id as a Long. The follow-up below needs it as an Int to
        // tie itself to this contact.
        val contactId = runBlocking {
            ServiceLocator.getContactRepository(app).insertContact(
                Contact(name = "张三", phone = "13800138000", company = "示例公司", address = "北京路1号", remark = "老客户")
            )
        }
        runBlocking { ServiceLocator.getFollowUpRepository(app).insertFollowUp(FollowUp(contactId = contactId.toInt(), content = "约下周见面")) }
        // Overlay permission is granted through the shadow settings before the overlay is switched
        // on.
        ShadowSettings.setCanDrawOverlays(true)
        OverlayUtils.setShowCompanyEnabled(app, true)
        OverlayUtils.setShowRemarkEnabled(app, true)
        OverlayUtils.setShowFollowUpEnabled(app, true)
        OverlayUtils.setOverlayAlpha(app, 0.8f)
        OverlayUtils.setOverlayEnabled(app, true)

        // Switching the overlay on is what starts the service. The test takes that exact intent
        // and runs create and startCommand on it, so the service is running before the first
        // broadcast.
        val started = shadowOf(app).nextStartedService
        assertEquals(CallOverlayService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(CallOverlayService::class.java, started).create().startCommand(0, 1).get()
        val windowManager = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE))

        // A number that is no saved contact's shows nothing; an outgoing call shows nothing while that setting is off.
        call(ringing("10086"), { windowManager.views }, 1)
        // Here expected = 1 only governs how long call waits. With no card, it waits the full ~2
        // s, and the assertion below confirms that nothing was attached.
        call(Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "13800138000"), { windowManager.views }, 1)
        assertTrue(windowManager.views.isEmpty())

        // A dashed number still finds the contact stored as 13800138000. The card shows the number
        // as it came in the broadcast.
        call(ringing("138-0013-8000"), { windowManager.views }, 1)
        val view = windowManager.views.single()
        // Returns null for any field that is not VISIBLE. So null means hidden, as for the
        // address, which is stored but not shown in this setup.
        fun text(id: Int) = view.findViewById<TextView>(id)!!.let { if (it.visibility == View.VISIBLE) it.text.toString() else null }
        assertEquals("来电", text(R.id.tvCallLabel))
        assertEquals("张三", text(R.id.tvCallerName))
        assertEquals("138-0013-8000", text(R.id.tvCallerPhone))
        assertEquals("公司：示例公司", text(R.id.tvCallerCompany))
        assertEquals(null, text(R.id.tvCallerAddress))
        assertEquals("备注：老客户", text(R.id.tvCallerRemark))
        assertEquals("最新跟进：约下周见面", text(R.id.tvCallerFollowUp))
        // The 0.8 from setOverlayAlpha reaches the window's layout params.
        assertEquals(0.8f, (view.layoutParams as WindowManager.LayoutParams).alpha)

        // Copy puts the number as displayed, dashes included, on the clipboard.
        view.findViewById<View>(R.id.btnCopyPhone)!!.performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("138-0013-8000", clipboard.primaryClip?.getItemAt(0)?.text)
        // Close removes the card at once, with no broadcast needed.
        view.findViewById<View>(R.id.btnClose)!!.performClick()
        assertTrue(windowManager.views.isEmpty())

        // With outgoing calls on, dialling the contact shows the card; hanging up removes it.
        OverlayUtils.setShowOutgoingEnabled(app, true)
        call(Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "13800138000"), { windowManager.views }, 1)
        assertEquals("去电", windowManager.views.single().findViewById<TextView>(R.id.tvCallLabel)!!.text.toString())
        // An IDLE phone state removes the card. Here expected = 0 lets call return as soon as the
        // window manager holds no views.
        call(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE), { windowManager.views }, 0)
        assertTrue(windowManager.views.isEmpty())
    }
}
