/*
 * Runs as a foreground service that listens for call broadcasts for as long as it lives. onCreate
 * creates the channel, enters the foreground and registers callReceiver. A ringing state hands the
 * number to showCaller, and so does an outgoing call when that setting is on. showCaller looks the
 * contact up on the IO dispatcher and then builds the overlay on the main thread. The idle state
 * cancels the lookup and removes the view. overlayView and lookupJob are the shared state. A new
 * call cancels any earlier lookup, and showOverlay removes any earlier view before adding its own.
 * onDestroy unregisters the receiver, removes the overlay and cancels the scope, in that order.
 */
package com.ralrevo.plus.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.telephony.TelephonyManager
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.ralrevo.plus.R
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.di.ServiceLocator
import com.ralrevo.plus.utils.OverlayUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 来电悬浮窗服务（前台服务）：来电响铃时（开启「外呼提醒」后去电时也显示），号码属于已保存的联系人，
 * 就在悬浮窗中显示其姓名、公司、地址、备注和最新跟进（按悬浮窗设置显示），可关闭、可复制号码；挂断后移除。
 */
class CallOverlayService : Service() {

    /**
     * Both helpers target this service class with an explicit Intent, so callers need not build
     * one.
     */
    companion object {
        /**
         * This id both creates the channel and builds the notification in onCreate. The two uses
         * must stay equal.
         */
        private const val CHANNEL_ID = "call_overlay_channel"
        private const val NOTIFICATION_ID = 2001

        /**
         * startForegroundService obliges the service to call startForeground shortly after it
         * starts. onCreate does that right after creating the channel.
         */
        fun startService(context: Context) {
            // 应用在后台被拉起时（Android 12+）不允许启动前台服务：不显示悬浮窗，下次在前台启动时再开启
            try {
                ContextCompat.startForegroundService(context, Intent(context, CallOverlayService::class.java))
            } catch (e: IllegalStateException) {
                Log.w("CallOverlayService", "start not allowed now", e)
            }
        }

        fun stopService(context: Context) {
            context.stopService(Intent(context, CallOverlayService::class.java))
        }
    }

    /**
     * The Main dispatcher makes showOverlay, which touches views and WindowManager, run on the
     * main thread after each IO lookup. SupervisorJob keeps one failed lookup from cancelling the
     * scope for later calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Holds the view attached to the window, or null. removeOverlay uses it to avoid removing a
     * view twice.
     */
    private var overlayView: View? = null
    /**
     * Holds the latest lookup. It is cancelled by the next call and by the idle state, so a lookup
     * still running at hang-up does not go on to show the overlay.
     */
    private var lookupJob: Job? = null

    // 来电状态（响铃 / 挂断）与去电
    private val callReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                TelephonyManager.ACTION_PHONE_STATE_CHANGED -> when (intent.getStringExtra(TelephonyManager.EXTRA_STATE)) {
                    // 无读取通话记录权限时号码为空，此时不显示
                    TelephonyManager.EXTRA_STATE_RINGING ->
                        intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)?.let { showCaller(it, true) }
                    // The job is cancelled before the view is removed, so a pending lookup cannot
                    // add a view after removeOverlay has run.
                    TelephonyManager.EXTRA_STATE_IDLE -> {
                        lookupJob?.cancel()
                        removeOverlay()
                    }
                }
                // The setting is read on every broadcast, so turning it off takes effect without
                // restarting the service. incoming=false switches the label and the icon.
                Intent.ACTION_NEW_OUTGOING_CALL -> if (OverlayUtils.isShowOutgoingEnabled(context)) {
                    intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER)?.let { showCaller(it, false) }
                }
            }
        }
    }

    /**
     * Binding is not supported; the service is only started and stopped.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "来电显示", NotificationManager.IMPORTANCE_MIN)
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("来电显示已开启")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .build()
        // On Q and above the phone-call foreground type is declared. Below Q, 0 is passed, since
        // foreground service types begin at Q.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL else 0
        )
        val filter = IntentFilter().apply {
            addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            addAction(Intent.ACTION_NEW_OUTGOING_CALL)
        }
        // Exported so that system telephony broadcasts reach the receiver. It is unregistered in
        // onDestroy, which pairs each onCreate with one unregistration.
        ContextCompat.registerReceiver(this, callReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. onCreate then
     * enters the foreground and registers the receiver again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        // Unregistering first means no new broadcast can start a lookup during teardown.
        // Cancelling the scope last stops any lookup still in flight.
        unregisterReceiver(callReceiver)
        removeOverlay()
        scope.cancel()
        super.onDestroy()
    }

    // 按号码查找已保存的联系人，找到则显示悬浮窗
    private fun showCaller(number: String, incoming: Boolean) {
        // Only spaces and dashes are stripped, so "010-1234 5678" becomes "01012345678". Any other
        // characters, such as + or parentheses, reach the lookup unchanged.
        val cleanNumber = number.replace(" ", "").replace("-", "")
        // A number made only of spaces and dashes stops here, and any earlier lookup keeps
        // running.
        if (cleanNumber.isEmpty()) return
        lookupJob?.cancel()
        lookupJob = scope.launch {
            // A number with no saved contact ends the coroutine here, and no overlay appears.
            val contact = withContext(Dispatchers.IO) {
                ServiceLocator.getContactRepository(this@CallOverlayService).findContactByPhone(cleanNumber)
            } ?: return@launch
            // The follow-up query runs only when that row is enabled. Otherwise null is passed,
            // and setField hides the row anyway.
            val latestFollowUp = if (OverlayUtils.isShowFollowUpEnabled(this@CallOverlayService)) {
                withContext(Dispatchers.IO) {
                    ServiceLocator.getFollowUpRepository(this@CallOverlayService).getLatestFollowUpByContact(contact.id)?.content
                }
            } else null
            // The raw number, not cleanNumber, is what gets shown and copied.
            showOverlay(contact, number, incoming, latestFollowUp)
        }
    }

    private fun showOverlay(contact: Contact, number: String, incoming: Boolean, latestFollowUp: String?) {
        // Without overlay permission this returns before touching any overlay already shown.
        if (!OverlayUtils.hasOverlayPermission(this)) return
        // Removing first keeps a single overlay attached when a second call arrives before the
        // first one has cleared.
        removeOverlay()
        val view = LayoutInflater.from(this).inflate(R.layout.layout_call_overlay, null)
        view.findViewById<TextView>(R.id.tvCallLabel)!!.text = if (incoming) "来电" else "去电"
        view.findViewById<ImageView>(R.id.ivCallIcon)!!.setImageResource(
            if (incoming) android.R.drawable.sym_call_incoming else android.R.drawable.sym_call_outgoing
        )
        view.findViewById<TextView>(R.id.tvCallerName)!!.text = contact.name
        view.findViewById<TextView>(R.id.tvCallerPhone)!!.text = number
        // Each optional row follows its own setting. The follow-up row checks the same setting
        // that decided whether to query it.
        setField(view.findViewById<TextView>(R.id.tvCallerCompany)!!, "公司", contact.company, OverlayUtils.isShowCompanyEnabled(this))
        setField(view.findViewById<TextView>(R.id.tvCallerAddress)!!, "地址", contact.address, OverlayUtils.isShowAddressEnabled(this))
        setField(view.findViewById<TextView>(R.id.tvCallerRemark)!!, "备注", contact.remark, OverlayUtils.isShowRemarkEnabled(this))
        setField(view.findViewById<TextView>(R.id.tvCallerFollowUp)!!, "最新跟进", latestFollowUp, OverlayUtils.isShowFollowUpEnabled(this))
        view.findViewById<View>(R.id.btnClose)!!.setOnClickListener { removeOverlay() }
        view.findViewById<View>(R.id.btnCopyPhone)!!.setOnClickListener {
            (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("phone", number))
            Toast.makeText(this, "已复制: $number", Toast.LENGTH_SHORT).show()
        }
        // The overlay is full width and as tall as its content. FLAG_NOT_FOCUSABLE leaves key
        // input with the window underneath.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT
        ).apply {
            // The overlay is pinned to the top, y pixels down. Its alpha comes from the overlay
            // settings each time it is shown.
            gravity = Gravity.TOP
            y = 200
            alpha = OverlayUtils.getOverlayAlpha(this@CallOverlayService)
        }
        (getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(view, params)
        // The view is recorded only after addView returns, so removeOverlay never removes a view
        // that was not added.
        overlayView = view
    }

    // 设置关闭或内容为空时隐藏该行
    private fun setField(textView: TextView, label: String, value: String?, enabled: Boolean) {
        // A row is hidden when disabled or when its value is null, empty or blank. Its text is
        // still set: label 公司 with a null value gives "公司：" on a hidden row.
        textView.visibility = if (enabled && !value.isNullOrBlank()) View.VISIBLE else View.GONE
        textView.text = "$label：${value ?: ""}"
    }

    private fun removeOverlay() {
        // removeView runs only when a view is recorded, and the field is cleared afterwards. That
        // lets close, idle and onDestroy each call this in any order.
        overlayView?.let { (getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(it) }
        overlayView = null
    }
}
