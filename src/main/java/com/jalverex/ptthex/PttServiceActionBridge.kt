/*
 * Holds process-wide state that links native PTT events to Dart: Dart registers callbacks for
 * action names and raw key events, and native code pushes actions through emitOrStore or
 * emitIfAttached. Every action first passes a filter that pairs hotkeyDown with hotkeyUp by owner
 * and rate-limits SOS. When no action callback is attached, emitOrStore keeps the latest
 * non-hotkey action until consumePendingAction takes it.
 */
package com.jalverex.ptthex

import android.content.Intent
import android.view.KeyEvent

object PttServiceActionBridge {
    const val CHANNEL = "ptthex/ptt_session_service"
    const val EXTRA_SERVICE_ACTION = "com.jalverex.ptthex.extra.SERVICE_ACTION"

    const val ACTION_OPEN_SESSION = "com.jalverex.ptthex.action.OPEN_PTT_SESSION"
    const val ACTION_HOTKEY_DOWN = "com.jalverex.ptthex.action.PTT_HOTKEY_DOWN"
    const val ACTION_HOTKEY_UP = "com.jalverex.ptthex.action.PTT_HOTKEY_UP"
    const val ACTION_LEAVE_CHANNEL = "com.jalverex.ptthex.action.LEAVE_CHANNEL"

    private const val DART_OPEN_SESSION = "openSession"
    private const val DART_HOTKEY_DOWN = "hotkeyDown"
    private const val DART_HOTKEY_UP = "hotkeyUp"
    private const val DART_LEAVE_CHANNEL = "leaveChannel"
    private const val DART_SOS_HOTKEY = "sosHotkey"

    @Volatile
    private var actionSink: ((String) -> Unit)? = null

    @Volatile
    private var hardwareKeySink: ((KeyEvent, String, String) -> Unit)? = null

    /**
     * There is only one slot, so a newer stored action replaces an older one.
     */
    @Volatile
    private var pendingAction: String? = null

    @Volatile
    private var flutterUiForeground = false

    @Volatile
    private var keyCaptureActive = false

    @Volatile
    private var serviceHotkeyDown = false

    /**
     * Null when the press had no owner, in which case any release ends it.
     */
    @Volatile
    private var serviceHotkeyOwner: String? = null

    @Volatile
    private var lastSosHotkeyAtMillis = 0L

    fun registerSink(sink: (String) -> Unit) {
        actionSink = sink
    }

    fun clearSink() {
        actionSink = null
    }

    fun registerHardwareKeySink(sink: (KeyEvent, String, String) -> Unit) {
        hardwareKeySink = sink
    }

    fun clearHardwareKeySink() {
        hardwareKeySink = null
    }

    fun emitHardwareKeyIfAttached(
        event: KeyEvent,
        captureSource: String = "ptt_service_bridge",
        transport: String = "android_keyevent",
    ): Boolean {
        val sink = hardwareKeySink ?: return false
        sink.invoke(event, captureSource, transport)
        return true
    }

    fun emitOrStore(action: String, owner: String? = null): Boolean {
        // Suppressed actions count as handled. The down/up state has already changed at this
        // point, even if no sink then receives the action.
        if (!shouldEmitAction(action, owner)) return true
        val sink = actionSink
        if (sink == null) {
            // Hotkey presses are dropped rather than stored, so they are never replayed after Dart
            // attaches.
            if (action != DART_HOTKEY_DOWN && action != DART_HOTKEY_UP) {
                pendingAction = action
            }
            return false
        }
        sink.invoke(action)
        return true
    }

    fun emitIfAttached(action: String, owner: String? = null): Boolean {
        if (!shouldEmitAction(action, owner)) return true
        val sink = actionSink ?: return false
        sink.invoke(action)
        return true
    }

    fun markFlutterUiForeground(foreground: Boolean) {
        flutterUiForeground = foreground
    }

    fun isFlutterUiForeground(): Boolean = flutterUiForeground

    fun setKeyCaptureActive(active: Boolean) {
        keyCaptureActive = active
    }

    fun isKeyCaptureActive(): Boolean = keyCaptureActive

    fun resetServiceHotkeyState() {
        serviceHotkeyDown = false
        serviceHotkeyOwner = null
    }

    // Suppresses repeated presses, releases from a different owner and SOS presses within two seconds.
    private fun shouldEmitAction(action: String, owner: String?): Boolean {
        // Other actions always pass. SOS example: one accepted at 10_000 ms, one at 11_500 is
        // dropped without moving the timestamp, and one at 12_000 passes; the zero start lets the
        // first SOS through.
        when (action) {
            DART_HOTKEY_DOWN -> {
                if (serviceHotkeyDown) return false
                serviceHotkeyDown = true
                serviceHotkeyOwner = owner?.takeIf { it.isNotBlank() }
            }
            DART_HOTKEY_UP -> {
                if (!serviceHotkeyDown) return false
                val normalizedOwner = owner?.takeIf { it.isNotBlank() }
                // A release is refused only when both owners are known and differ; a refused
                // release leaves the press held.
                if (serviceHotkeyOwner != null &&
                    serviceHotkeyOwner!!.isNotBlank() &&
                    normalizedOwner != null &&
                    normalizedOwner != serviceHotkeyOwner
                ) {
                    return false
                }
                serviceHotkeyDown = false
                serviceHotkeyOwner = null
            }
            DART_SOS_HOTKEY -> {
                val now = System.currentTimeMillis()
                if (now - lastSosHotkeyAtMillis < 2_000L) return false
                lastSosHotkeyAtMillis = now
            }
        }
        return true
    }

    fun rememberIntent(intent: Intent?) {
        // An intent with no known action leaves the earlier pending one in place; unlike
        // emitOrStore, this stores hotkey actions too.
        pendingAction = actionFromIntent(intent) ?: return
    }

    fun consumePendingAction(): String? {
        val action = pendingAction
        pendingAction = null
        return action
    }

    fun actionFromIntent(intent: Intent?): String? {
        // The extra wins over the intent's action; a null intent or an unknown name gives null,
        // and no intent maps to sosHotkey.
        val nativeAction = intent?.getStringExtra(EXTRA_SERVICE_ACTION) ?: intent?.action
        return when (nativeAction) {
            ACTION_OPEN_SESSION -> DART_OPEN_SESSION
            ACTION_HOTKEY_DOWN -> DART_HOTKEY_DOWN
            ACTION_HOTKEY_UP -> DART_HOTKEY_UP
            ACTION_LEAVE_CHANNEL -> DART_LEAVE_CHANNEL
            else -> null
        }
    }
}
