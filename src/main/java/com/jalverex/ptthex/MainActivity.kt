/*
 * Joins the Flutter engine to the push-to-talk service. Calls on the service channel become either
 * PttSession decisions, which are answered as maps, or bridge and binding operations. Sinks
 * registered with the bridges push actions, hardware-key maps and voice state back out over the
 * same engine's channels. The sinks live from configureFlutterEngine until cleanUpFlutterEngine,
 * so actions produced while no engine is attached cannot reach Dart through them.
 */
package com.jalverex.ptthex

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import com.jalverex.ptthex.ringer.PtthexRingerPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The app's start: attaches every channel to the engine and hands the launching and new intents,
 * and the UI's foreground state, to PttServiceActionBridge.
 */
class MainActivity : FlutterActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The launching intent goes to the bridge here; later intents arrive through onNewIntent.
        PttServiceActionBridge.rememberIntent(intent)
        val service = Intent(this, PttForegroundService::class.java)
        // startForegroundService exists only from API 26 (O), so older releases fall back to
        // startService. The Phone test helper takes this intent as the next started service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(service) else startService(service)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // RingerTest reaches this plugin over the com.jalverex.ptthex/ringer channel.
        flutterEngine.plugins.add(PtthexRingerPlugin())
        // As AppChannelsTest shows, allow and refuse on ptthex/over_keyguard set or clear both
        // show-when-locked and turn-screen-on for this activity, and ptthex/keyguard answers
        // isLocked.
        TheAppOverTheKeyguard(this).attach(messenger)
        TheKeyguardState(this).attach(messenger)
        MethodChannel(messenger, TheBatteryLimitsOnThisApp.CHANNEL).setMethodCallHandler { call, result ->
            TheBatteryLimitsOnThisApp.handle(this, call.method, result)
        }

        val service = MethodChannel(messenger, PttServiceActionBridge.CHANNEL)
        service.setMethodCallHandler { call, result -> onServiceCall(call, result) }
        // Each bridge action string becomes the Dart method name, sent with no arguments, for
        // example hotkeyDown or leaveChannel.
        PttServiceActionBridge.registerSink { action -> service.invokeMethod(action, null) }
        // Capture source and transport pass straight into the map, so a key caught in onKeyDown
        // reaches Dart with captureSource activity_on_key_down.
        PttServiceActionBridge.registerHardwareKeySink { event, captureSource, transport ->
            service.invokeMethod(
                "hardwareKey",
                UnifiedAccessoryInputEngine.fromKeyEvent(this, captureSource, transport, event).toFlutterMap(),
            )
        }

        val voice = MethodChannel(messenger, VoiceServiceActionBridge.CHANNEL)
        // Voice state goes out as the argument of the single method state; ServiceTest reads a
        // watchdog reason from it.
        VoiceServiceActionBridge.registerSink { state -> voice.invokeMethod("state", state) }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // The sinks are cleared before super, so the bridges stop invoking channels of the engine
        // being torn down. The voice bridge is emptied by registering null.
        PttServiceActionBridge.clearSink()
        PttServiceActionBridge.clearHardwareKeySink()
        VoiceServiceActionBridge.registerSink(null)
        super.cleanUpFlutterEngine(flutterEngine)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // When actionFromIntent gives null, the intent is ignored.
        PttServiceActionBridge.actionFromIntent(intent)?.let { PttServiceActionBridge.emitOrStore(it) }
    }

    /**
     * handleHotkeyEvent gets the first chance at the key. Only when it returns false does the
     * framework's onKeyDown run, which HotkeyTest checks with an unbound back key.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        handleHotkeyEvent(this, event, "activity_on_key_down") || super.onKeyDown(keyCode, event)

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        handleHotkeyEvent(this, event, "activity_on_key_up") || super.onKeyUp(keyCode, event)

    override fun onResume() {
        super.onResume()
        PttServiceActionBridge.markFlutterUiForeground(true)
    }

    override fun onPause() {
        PttServiceActionBridge.markFlutterUiForeground(false)
        super.onPause()
    }

    private fun onServiceCall(call: MethodCall, result: MethodChannel.Result) {
        // Session methods are tried first. A non-null decision is answered as its map, and the
        // when below is skipped.
        sessionDecision(call)?.let { return result.success(it.toFlutterMap()) }
        when (call.method) {
            "consumePendingAction" -> result.success(PttServiceActionBridge.consumePendingAction())
            "setKeyCaptureActive" -> {
                // A missing active argument counts as false.
                PttServiceActionBridge.setKeyCaptureActive(call.argument<Boolean>("active") ?: false)
                result.success(true)
            }
            "resetHotkeyState" -> {
                PttServiceActionBridge.resetServiceHotkeyState()
                result.success(true)
            }
            "setHotkeyBindings" -> {
                // A missing json argument is stored as an empty string.
                HotkeyBindings.write(this, call.argument<String>("json").orEmpty())
                result.success(true)
            }
            "boundCodes" -> result.success(HotkeyBindings.boundCodes(this))
            "diagnostics" -> result.success(UnifiedAccessoryInputEngine.diagnostics(this))
            "mayPublish" -> result.success(PttForegroundService.session.mayPublish(call.long("generation")))
            else -> result.notImplemented()
        }
    }

    /**
     * Every session transition goes to the service's shared session. The generation is read for
     * every call, and is 0 when absent, though only the route, floor and sound callbacks use it.
     * Methods outside this list give null, so onServiceCall handles them.
     */
    private fun sessionDecision(call: MethodCall): PttDecision? {
        val session = PttForegroundService.session
        val generation = call.long("generation")
        return when (call.method) {
            "arm" -> session.arm(call.long("epoch"))
            "disarm" -> call.argument<String>("reason")?.let { session.disarm(it) } ?: session.disarm()
            "reconnect" -> session.onReconnect(call.long("epoch"))
            "enterLearning" -> session.enterLearning()
            "exitLearning" -> session.exitLearning(call.argument<Boolean>("armed") ?: false)
            "applyRevision" -> session.applyRevision(call.long("revision"))
            "start" -> session.onStartIntent()
            "stop" -> session.onStopIntent()
            "routeReady" -> session.onRouteReady(generation)
            "floorGranted" -> session.onFloorGranted(generation)
            "floorLost" -> session.onFloorLost(generation)
            "startSoundFinished" -> session.onStartSoundFinished(generation)
            "endSoundFinished" -> session.onEndSoundFinished(generation)
            else -> null
        }
    }

    /**
     * Dart integers may arrive as Int or Long depending on their size, so any Number is accepted
     * and widened. An absent key gives 0; ServiceTest's epoch 7 arrives as an Int and becomes 7L.
     */
    private fun MethodCall.long(key: String): Long = argument<Number>(key)?.toLong() ?: 0L
}
