package com.jalverex.ptthex

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import io.flutter.plugin.common.MethodChannel

/**
 * Checks and requests the battery-optimization exemption for this app. First we ask Android directly
 * to put us on the don't-limit-me list; if that screen won't open, we show the general
 * battery-optimization settings and leave it to the human.
 */
class TheBatteryLimitsOnThisApp(private val context: Context) {

    /** Are we already on the don't-limit-me list? */
    fun exempt(): Boolean = try {
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Any failure, including a missing power service, reads as not exempt, so ask() will still
        // try to open a screen.
        power.isIgnoringBatteryOptimizations(context.packageName)
    } catch (_: Throwable) {
        false
    }

    /**
     * Ask Android to put us on the exception list. Returns true when we actually fired a settings intent.
     *
     * We try REQUEST_IGNORE_BATTERY_OPTIMIZATIONS first. If that won't open, we go to the broad
     * IGNORE_BATTERY_OPTIMIZATION_SETTINGS screen. If even that fails, we report false.
     */
    fun ask(): Boolean {
        // A false result here looks the same as both screens failing. Call exempt() to tell the
        // two cases apart.
        if (exempt()) return false  // already on the list — nothing to do

        val direct = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:" + context.packageName)
            // NEW_TASK lets this launch from a context that is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (start(direct)) return true

        val manual = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return start(manual)
    }

    private fun start(intent: Intent): Boolean = try {
        // True only means the screen was launched, not that the user granted the exemption.
        context.startActivity(intent); true
    } catch (_: Throwable) { false }

    companion object {
        const val CHANNEL = "ptthex/battery_limits"

        /** The MethodChannel handler for the "exempt" and "ask" calls. */
        fun handle(context: Context, method: String, result: MethodChannel.Result) {
            // A fresh instance for each call, since it holds no state of its own.
            val limits = TheBatteryLimitsOnThisApp(context)
            when (method) {
                "exempt" -> result.success(limits.exempt())
                "ask" -> result.success(limits.ask())
                else -> result.notImplemented()
            }
        }
    }
}
