/*
 * Exposes Ringer to Dart over one method channel that is registered when the plugin attaches to
 * the engine. Each call reads its arguments, fills in defaults for missing ones and forwards them
 * with the application context saved at attach time. onAttachedToEngine must therefore run before
 * any call is handled.
 */
package com.jalverex.ptthex.ringer

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class PtthexRingerPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private lateinit var channel: MethodChannel
    private lateinit var appContext: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is cleared here, so a ring in progress and its auto-stop timer keep
        // running.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "ring" -> {
                // A missing tone becomes an empty string, and Ringer.toneUri maps that to the
                // system default ringtone.
                val tone = call.argument<String>("tone").orEmpty()
                val vibrate = call.argument<Boolean>("vibrate") ?: true
                // Ringer clamps this value to 5..300 seconds, so the default of 60 passes through
                // and 1000 becomes 300.
                val holdFor = call.argument<Int>("holdForSeconds") ?: 60
                result.success(Ringer.start(appContext, tone, vibrate, holdFor))
            }
            "stop" -> {
                Ringer.stop(appContext)
                result.success(true)
            }
            "chime" -> {
                val tone = call.argument<String>("tone").orEmpty()
                // Unlike ring, a chime vibrates only when vibrate is sent as true.
                val vibrate = call.argument<Boolean>("vibrate") ?: false
                result.success(Ringer.chime(appContext, tone, vibrate))
            }
            "isRinging" -> result.success(Ringer.isRinging)
            else -> result.notImplemented()
        }
    }

    companion object {
        const val CHANNEL = "com.jalverex.ptthex/ringer"
    }
}
