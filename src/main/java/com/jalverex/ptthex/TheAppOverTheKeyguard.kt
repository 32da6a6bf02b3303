/*
 * Lets Dart switch whether the host activity may appear on top of the lock screen and turn the
 * screen on. attach registers a method channel whose "allow" and "refuse" calls both go through
 * set and then reply true. set uses the per-activity calls on Android 8.1 and newer, and the
 * window flags on older versions.
 */
package com.jalverex.ptthex

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class TheAppOverTheKeyguard(private val activity: Activity) {

    fun attach(messenger: BinaryMessenger) {
        MethodChannel(messenger, METHODS).setMethodCallHandler { call, result ->
            when (call.method) {
                "allow" -> {
                    set(true)
                    result.success(true)
                }
                "refuse" -> {
                    set(false)
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }

    fun set(allowed: Boolean) {
        // Window and activity changes must run on the UI thread. When set is called from another
        // thread the change is posted, so the channel reply can go out before the change applies.
        activity.runOnUiThread {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                activity.setShowWhenLocked(allowed)
                activity.setTurnScreenOn(allowed)
            } else {
                @Suppress("DEPRECATION")
                if (allowed) {
                    activity.window.addFlags(
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    )
                } else {
                    activity.window.clearFlags(
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    )
                }
            }
        }
    }

    companion object {
        const val METHODS = "ptthex/over_keyguard"
    }
}
