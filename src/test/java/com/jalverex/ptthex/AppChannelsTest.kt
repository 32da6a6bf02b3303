/*
 * Drives the small platform channels through the messenger of a started Phone: the lock-screen
 * switches, the keyguard state with its event stream, the battery-optimisation exemption, and the
 * diagnostics lists on the service channel. Each test checks the Android side through Robolectric
 * shadows and settings it flips on them.
 */
package com.jalverex.ptthex

import android.app.KeyguardManager
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppChannelsTest {
    private val phone = Phone()
    private val app = phone.app
    private val activity = phone.activity
    private val dart: BinaryMessenger = phone.dart

    @Test
    fun allowAndRefuseSetAndClearBothLockScreenSwitches() {
        assertEquals(true, dart.call("ptthex/over_keyguard", "allow", null).value)
        // Idled so that work queued on the main thread has run before the shadows are read.
        ShadowLooper.idleMainLooper()
        assertTrue(shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)

        dart.call("ptthex/over_keyguard", "refuse", null)
        ShadowLooper.idleMainLooper()
        assertFalse(shadowOf(activity).showWhenLocked || shadowOf(activity).turnScreenOn)
    }

    @Test
    fun keyguardStateNowAndAfterAScreenOffBroadcast() {
        assertEquals(false, dart.call("ptthex/keyguard", "isLocked", null).value)
        dart.listen("ptthex/keyguard_events", null)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        ShadowLooper.idleMainLooper()

        // The false is the state sent when listening starts. The screen-off broadcast, sent after
        // the keyguard is locked, sends true.
        assertEquals(listOf(false, true), dart.takeSent().map { it.arguments })
        assertEquals(true, dart.call("ptthex/keyguard", "isLocked", null).value)
    }

    @Test
    fun exemptAndAskOpensTheRequestScreen() {
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        assertEquals(false, dart.call("ptthex/battery_limits", "exempt", null).value)
        // While the app is not exempt, ask answers true and opens the system request screen for
        // this package.
        assertEquals(true, dart.call("ptthex/battery_limits", "ask", null).value)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.action)
        assertEquals("package:com.jalverex.ptthex", started.dataString)

        power.setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(true, dart.call("ptthex/battery_limits", "exempt", null).value)
        // Once the app is exempt, ask answers false instead.
        assertEquals(false, dart.call("ptthex/battery_limits", "ask", null).value)
    }

    @Test
    fun diagnosticsAnswersTheThreeDeviceLists() {
        val answer = dart.call("ptthex/ptt_session_service", "diagnostics", null).value as Map<*, *>
        // Each of the three keys must hold a list; their contents are not checked.
        for (key in listOf("inputDevices", "audioDevices", "usbDevices")) assertTrue(answer[key] is List<*>)
    }
}
