/*
 * Runs the push-to-talk session as a foreground service: every start command re-posts the ongoing
 * notification and forwards any recognised intent action to the bridge, while a main-thread
 * runnable polls the shared session's watchdog each second. Key events are logged, then sent to
 * Dart as raw keys during key capture or turned by HotkeyBindings into hotkey actions. Each hotkey
 * action is tagged with an owner string that the bridge uses to pair each release with its press.
 */
package com.jalverex.ptthex

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent

/**
 * Keeps the PTT session in the foreground with one ongoing notification, hands the PTT intents to
 * Dart through PttServiceActionBridge, and checks the session's watchdog once a second.
 */
class PttForegroundService : Service() {

    private val main = Handler(Looper.getMainLooper())
    /**
     * Reposts itself after each run, so the check repeats every second until onDestroy removes it;
     * a null result from checkWatchdog means there is nothing to report.
     */
    private val watchdog = object : Runnable {
        override fun run() {
            session.checkWatchdog()?.let { VoiceServiceActionBridge.say(it.toFlutterMap()) }
            main.postDelayed(this, WATCHDOG_PERIOD_MILLIS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        main.postDelayed(watchdog, WATCHDOG_PERIOD_MILLIS)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, notification())
        // After a START_STICKY restart the intent may be null; actionFromIntent then gives null
        // and nothing is emitted.
        PttServiceActionBridge.actionFromIntent(intent)?.let { PttServiceActionBridge.emitOrStore(it) }
        return START_STICKY
    }

    override fun onDestroy() {
        main.removeCallbacks(watchdog)
        // Clears any unfinished press so the next hotkeyDown is not suppressed as a repeat.
        PttServiceActionBridge.resetServiceHotkeyState()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun notification(): Notification {
        // Distinct request codes 0 and 1 keep the two PendingIntents apart; the leave action
        // restarts this service, and onStartCommand turns it into leaveChannel.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java)
                .putExtra(PttServiceActionBridge.EXTRA_SERVICE_ACTION, PttServiceActionBridge.ACTION_OPEN_SESSION),
            pendingIntentFlags(),
        )
        val leave = PendingIntent.getService(
            this, 1,
            Intent(this, PttForegroundService::class.java).setAction(PttServiceActionBridge.ACTION_LEAVE_CHANNEL),
            pendingIntentFlags(),
        )
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(NOTIFICATION_CHANNEL, "Push to talk", NotificationManager.IMPORTANCE_LOW),
            )
            Notification.Builder(this, NOTIFICATION_CHANNEL)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        return builder
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("Push to talk")
            .setContentText("Connected: tap to open the session")
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(Notification.Action.Builder(null, "Leave channel", leave).build())
            .build()
    }

    companion object {
        const val NOTIFICATION_ID = 1
        const val NOTIFICATION_CHANNEL = "ptt_session"
        private const val WATCHDOG_PERIOD_MILLIS = 1_000L

        /** The app's one PTT session, on the phone's clock. */
        val session = PttSession(now = SystemClock::elapsedRealtime)
    }
}

/**
 * Builds the owner string compared between hotkeyDown and hotkeyUp. With fingerprint, protocol and
 * media command all null it reads |t|||79|226|257 for transport t, key 79, scan 226 and source
 * 257.
 */
internal fun hotkeyOwnerFor(context: Context, event: KeyEvent, transport: String, captureSource: String): String {
    val unified = UnifiedAccessoryInputEngine.fromKeyEvent(context, captureSource, transport, event)
    return "${unified.deviceStableFingerprint.orEmpty()}|${unified.transport}|${unified.protocol.orEmpty()}|${unified.mediaCommand.orEmpty()}|${event.keyCode}|${event.scanCode}|${event.source}"
        .trim()
        .lowercase()
        .replace(Regex("\\s+"), " ")
}

/**
 * A key the app sees: logged, then handed to Dart as `hardwareKey` while key capture is on, else
 * turned into the hotkey action its bindings give. True when the key was used.
 */
internal fun handleHotkeyEvent(context: Context, event: KeyEvent, captureSource: String): Boolean {
    val transport = UnifiedAccessoryInputEngine.TRANSPORT_ANDROID_KEY_EVENT
    UnifiedAccessoryInputEngine.logKeyEvent(context, captureSource, transport, event)
    // Bindings are skipped while capture is on; with no hardware-key sink attached the result is
    // false and the key stays unconsumed.
    if (PttServiceActionBridge.isKeyCaptureActive()) {
        return PttServiceActionBridge.emitHardwareKeyIfAttached(event, captureSource, transport)
    }
    // True is returned even when emitOrStore suppresses or stores the action.
    val action = HotkeyBindings.actionFor(context, event, transport) ?: return false
    PttServiceActionBridge.emitOrStore(action, hotkeyOwnerFor(context, event, transport, captureSource))
    return true
}

// Checks whether the stored "button:" identity matches this key under any of the transport aliases.
internal fun canonicalButtonMatches(
    expected: String,
    deviceFingerprint: String?,
    transport: String?,
    protocol: String?,
    keyCode: Int,
    scanCode: Int,
    androidSource: Int,
    mediaCommand: String?
): Boolean {
    if (expected.isBlank() || deviceFingerprint.isNullOrBlank()) return false
    val protocolKey = protocol ?: "unknown"
    // A null transport becomes unknown; only media_button gains a second alias, media_session,
    // since in the other cases the set drops the duplicate.
    val transportAliases = linkedSetOf(transport ?: "unknown", when (transport) {
        "media_button" -> "media_session"
        "android_keyevent" -> "android_keyevent"
        "volume_fallback" -> "volume_fallback"
        else -> transport ?: "unknown"
    })
    // Example: protocol hid, key 79, scan 226, source 257 gives 79|226|257|||79|, while
    // wired_media_button with play_pause and 85|0|257 gives play_pause|||85|0|257. A null protocol
    // becomes unknown and takes the second branch.
    val fingerprints = when (protocolKey) {
        "wired_media_button", "" -> listOf(
            mediaCommand.orEmpty(),
            if (protocolKey == "" && mediaCommand != null) mediaCommand else "",
            if (protocolKey == "" && mediaCommand != null) mediaCommand else "",
            "${keyCode}|${scanCode}|${androidSource}"
        )
        else -> listOf(
            "${keyCode}|${scanCode}|${androidSource}",
            "",
            "",
            keyCode.toString(),
            ""
        )
    }.joinToString("|").trim().lowercase().replace(Regex("\\s+"), " ")
    // Only the candidate is whitespace-collapsed; the stored value is just lowercased before
    // comparing.
    return transportAliases.any { transportKey ->
        val candidate = listOf(
            deviceFingerprint,
            transportKey,
            protocolKey,
            fingerprints
        ).joinToString("|").trim().lowercase().replace(Regex("\\s+"), " ")
        "button:$candidate" == expected.lowercase()
    }
}

/**
 * FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, and Android 12
 * and later require a mutability flag such as FLAG_IMMUTABLE.
 */
internal fun pendingIntentFlags(): Int =
    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
