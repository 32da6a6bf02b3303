/*
 * Checks the ringer plugin over its channel. A ring plays and vibrates for a hold time that
 * defaults to 60 seconds and is clamped to between 5 and 300, and a second ring keeps the running
 * timer. The ringer mode decides the outcome: silent refuses both ring and chime, while vibrate
 * counts vibration alone. Time moves through Phone.pass one second at a time.
 */
package com.jalverex.ptthex

import android.content.Context
import android.media.AudioManager
import android.os.VibratorManager
import io.flutter.plugin.common.BinaryMessenger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RingerTest {
    private val phone = Phone()
    private val app = phone.app
    private val dart: BinaryMessenger = phone.dart

    /**
     * Stops any ring left running when a test ends.
     */
    @After fun stop() { call("stop") }

    private fun call(method: String, args: Map<String, Any?>? = null) =
        dart.call("com.jalverex.ptthex/ringer", method, args).value

    private fun ringerMode(mode: Int) {
        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode = mode
    }

    private fun vibrating() = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator).isVibrating

    /**
     * Converts seconds to milliseconds for Phone.pass.
     */
    private fun passSeconds(seconds: Long) = Phone.pass(seconds * 1_000)

    @Test
    fun ringsAndVibratesUntilItsHoldTime_silentModeGivesFalse() {
        assertEquals(true, call("ring", mapOf("tone" to "", "vibrate" to true, "holdForSeconds" to 20)))
        assertEquals(true, call("isRinging"))
        assertTrue(vibrating())
        // Still ringing at 19 seconds of a 20-second hold; the next second ends both the ring and
        // the vibration.
        passSeconds(19)
        assertEquals(true, call("isRinging"))
        passSeconds(1)
        assertEquals(false, call("isRinging"))
        assertFalse(vibrating())

        // In silent mode, ring and chime both answer false and nothing vibrates.
        ringerMode(AudioManager.RINGER_MODE_SILENT)
        assertEquals(false, call("ring"))
        assertFalse(vibrating())
        assertEquals(false, call("chime"))
    }

    @Test
    fun defaultsToSixtySecondsAndClampsTheHoldTo5To300() {
        call("ring")
        assertTrue(vibrating())
        passSeconds(59); assertEquals(true, call("isRinging"))
        passSeconds(1); assertEquals(false, call("isRinging"))

        // A hold of 1 is raised to 5, so the ring is still going at 4 seconds and ends at 5.
        call("ring", mapOf("holdForSeconds" to 1))
        passSeconds(4); assertEquals(true, call("isRinging"))
        passSeconds(1); assertEquals(false, call("isRinging"))

        // A hold of 1000 is lowered to 300, so the ring ends at 300 seconds.
        call("ring", mapOf("holdForSeconds" to 1000))
        passSeconds(299); assertEquals(true, call("isRinging"))
        passSeconds(1); assertEquals(false, call("isRinging"))
    }

    @Test
    fun aSecondRingWhileRingingKeepsTheFirstTimer() {
        call("ring", mapOf("holdForSeconds" to 10))
        passSeconds(5)
        // The second ring answers true, but its 60 seconds are ignored and the first 10-second
        // timer ends the ring.
        assertEquals(true, call("ring", mapOf("holdForSeconds" to 60)))
        passSeconds(5)
        assertEquals(false, call("isRinging"))
    }

    @Test
    fun chimeInVibrateModeBuzzesWithoutSound() {
        ringerMode(AudioManager.RINGER_MODE_VIBRATE)
        // A chime in vibrate mode buzzes but does not count as ringing.
        assertEquals(true, call("chime", mapOf("vibrate" to true)))
        assertTrue(vibrating())
        assertEquals(false, call("isRinging"))
        // Vibrate mode rings without sound: the vibration alone counts.
        assertEquals(true, call("ring", mapOf("vibrate" to false)))
        assertEquals(false, call("isRinging"))
    }
}
