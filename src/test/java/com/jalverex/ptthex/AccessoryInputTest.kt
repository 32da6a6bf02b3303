/*
 * Checks that a play/pause media-button press, passed through UnifiedAccessoryInputEngine, reaches
 * Dart as an AVRCP play_pause command. The map must show down and up support, no device identity
 * and a confidence of 0.65.
 */
package com.jalverex.ptthex

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccessoryInputTest {

    @Test
    fun mediaKeyMapCarriesTheMendedFields() {
        // Built from action and code only, so the event carries no scan code.
        val event = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        val map = UnifiedAccessoryInputEngine.fromKeyEvent(
            RuntimeEnvironment.getApplication(), "test", UnifiedAccessoryInputEngine.TRANSPORT_MEDIA_BUTTON, event,
        ).toFlutterMap()

        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, map["rawCode"])
        assertEquals("avrcp", map["protocol"])
        assertEquals("play_pause", map["avrCpCommand"])
        assertEquals(true, map["supportsDown"])
        assertEquals(true, map["supportsUp"])
        assertEquals(false, map["supportsDeviceIdentity"])
        assertEquals(0.65, map["confidence"])
    }
}
