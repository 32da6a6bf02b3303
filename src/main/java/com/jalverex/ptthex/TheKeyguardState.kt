package com.jalverex.ptthex

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/**
 * Tells Dart whether the keyguard is locked.
 *
 * Poll it with [locked] through [METHODS], or listen for changes through [EVENTS]; the event channel
 * re-reads the state on screen on/off, user present and user unlocked broadcasts.
 */
class TheKeyguardState(private val context: Context) {

    private val keyguard: KeyguardManager? =
        context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
    private val main = Handler(Looper.getMainLooper())

    /**
     * Non-null only between onListen and onCancel. Events sent outside that window are dropped.
     */
    private var sink: EventChannel.EventSink? = null
    private var watching: BroadcastReceiver? = null

    /**
     * Without a KeyguardManager, the keyguard reads as unlocked.
     */
    fun locked(): Boolean = keyguard?.isKeyguardLocked ?: false

    fun attach(messenger: BinaryMessenger) {
        MethodChannel(messenger, METHODS).setMethodCallHandler { call, result ->
            when (call.method) {
                "isLocked" -> result.success(locked())
                else -> result.notImplemented()
            }
        }

        EventChannel(messenger, EVENTS).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                sink = events
                startWatching()
                // Dart gets the current state as soon as it listens.
                events.success(locked())
            }
            override fun onCancel(arguments: Any?) {
                stopWatching()
                sink = null
            }
        })
    }

    /** Push the freshly read state to Dart on the main thread. */
    fun tell() {
        // The state is read when the broadcast arrives but delivered later on the main thread. If
        // the stream is cancelled in between, the sink is null and the value is lost.
        val now = locked()
        main.post { sink?.success(now) }
    }

    private fun startWatching() {
        // A second listen reuses the existing receiver instead of registering it twice.
        if (watching != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                tell()
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_UNLOCKED)
        }
        // Everything we listen for is a protected system broadcast action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Only API 33 and later take the export flag. Older versions use the two-argument
            // form.
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
        watching = receiver
    }

    private fun stopWatching() {
        watching?.let {
            try {
                // The reference is cleared below even if unregistering throws, so the next listen
                // registers afresh.
                context.unregisterReceiver(it)
            } catch (_: IllegalArgumentException) {
                // Weren't registered. Fine.
            }
        }
        watching = null
    }

    companion object {
        /** Dart asks this, whenever it needs the value right away. */
        const val METHODS = "ptthex/keyguard"

        /** Tells Dart which way the state went every time a watched broadcast arrives. */
        const val EVENTS = "ptthex/keyguard_events"
    }
}
