/*
 * Exercises the path from a key event to the action name Dart receives. Bindings are saved as a
 * JSON list through setHotkeyBindings, then keys are either dispatched through MainActivity or
 * looked up with HotkeyBindings.actionFor. The cases cover the down/up pairing and key capture,
 * which sends raw keys instead of firing. They also cover SOS precedence, the fallback to older
 * preference keys, the fields that keep a binding from matching, and matching by device descriptor
 * or canonical fingerprint.
 */
package com.jalverex.ptthex

import android.content.Context
import android.hardware.input.InputManager
import android.view.KeyCharacterMap
import android.view.KeyEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.InputDeviceBuilder

@RunWith(RobolectricTestRunner::class)
class HotkeyTest {
    private val phone = Phone()
    private val dart = phone.dart
    private val channel = PttServiceActionBridge.CHANNEL
    private val down = KeyEvent.ACTION_DOWN
    private val up = KeyEvent.ACTION_UP

    /**
     * The bridge's hotkey state outlives a single test, so it is reset first and whatever the
     * reset sent is discarded.
     */
    init {
        dart.call(channel, "resetHotkeyState", null)
        dart.takeSent()
    }

    /**
     * Capture left on would turn the next test's keys into hardwareKey messages.
     */
    @After fun captureOff() { dart.call(channel, "setKeyCaptureActive", mapOf("active" to false)) }

    /**
     * Rows are joined into one JSON array, so two rows give "[row1,row2]".
     */
    private fun save(vararg rows: String) =
        dart.call(channel, "setHotkeyBindings", mapOf("json" to rows.joinToString(",", "[", "]")))

    /**
     * Down and event times are 0, with no repeat or meta state; the device defaults to the virtual
     * keyboard.
     */
    private fun key(action: Int, code: Int, scan: Int = 0, device: Int = KeyCharacterMap.VIRTUAL_KEYBOARD) =
        KeyEvent(0, 0, action, code, 0, 0, device, scan)

    /**
     * Asks the bindings directly, without dispatching, using the plain key-event transport unless
     * another is given.
     */
    private fun actionFor(event: KeyEvent, transport: String = UnifiedAccessoryInputEngine.TRANSPORT_ANDROID_KEY_EVENT) =
        HotkeyBindings.actionFor(phone.app, event, transport)

    @Test
    fun aBoundKeyGivesDartHotkeyDownThenUp_anUnboundKeyGoesOnToSuper() {
        save("""{"action":"ptt","enabled":true,"code":131}""")
        assertTrue(phone.activity.dispatchKeyEvent(key(down, 131)))
        assertTrue(phone.activity.dispatchKeyEvent(key(up, 131)))
        assertEquals(listOf("hotkeyDown", "hotkeyUp"), dart.takeSent().map { it.method })

        val back = key(down, KeyEvent.KEYCODE_BACK)
        assertTrue(phone.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        // The unbound back key passes on to super, which starts tracking it, and nothing reaches
        // Dart.
        assertTrue(back.flags and KeyEvent.FLAG_START_TRACKING != 0)
        assertEquals(0, dart.takeSent().size)
    }

    @Test
    fun keyCaptureSendsTheKeyAsHardwareKeyAndFiresNoHotkey() {
        save("""{"action":"ptt","enabled":true,"code":131}""")
        dart.call(channel, "setKeyCaptureActive", mapOf("active" to true))
        // Scan code 59 rides along so the hardwareKey map can be checked for it.
        phone.activity.dispatchKeyEvent(key(down, 131, 59))

        val sent = dart.takeSent().single()
        assertEquals("hardwareKey", sent.method)
        val map = sent.arguments as Map<*, *>
        assertEquals(131, map["keyCode"])
        assertEquals(59, map["scanCode"])
        assertEquals("activity_on_key_down", map["captureSource"])
        assertEquals(UnifiedAccessoryInputEngine.TRANSPORT_ANDROID_KEY_EVENT, map["transport"])
    }

    @Test
    fun sosWinsOverPttButNotOnKeyUp() {
        save("""{"action":"ptt","enabled":true,"code":131}""", """{"action":"sos","enabled":true,"code":131}""")
        // With SOS and PTT on the same code, a down gives sosHotkey while the up still gives
        // hotkeyUp.
        assertEquals("sosHotkey", actionFor(key(down, 131)))
        assertEquals("hotkeyUp", actionFor(key(up, 131)))
    }

    @Test
    fun theOldKeysServeUntilAListIsStored_anUnparsableListGivesNone() {
        // Writes the older single-key preferences. They answer while no list is stored; once an
        // unparsable list is stored, nothing fires even though they remain.
        phone.app.getSharedPreferences("ptthex_ptt_foreground_service", Context.MODE_PRIVATE).edit()
            .putInt("pttHotkeyCode", 131).putBoolean("pttHotkeyEnabled", true).commit()
        assertEquals("hotkeyDown", actionFor(key(down, 131)))
        dart.call(channel, "setHotkeyBindings", mapOf("json" to "[not json"))
        assertNull(actionFor(key(down, 131)))
    }

    @Test
    fun disabledUncodedAndVolumeFallbackBindingsNeverFire_aScanCodeMatches() {
        // The rows are: disabled; no key code but scan 59; volume_fallback transport; and code 133
        // with scan 61.
        save(
            """{"enabled":false,"code":131}""",
            """{"enabled":true,"code":-1,"scan":59}""",
            """{"enabled":true,"code":132,"transport":"volume_fallback"}""",
            """{"enabled":true,"code":133,"scan":61}""",
        )
        assertNull(actionFor(key(down, 131)))
        // Scan 59 alone does not match the row whose code is -1.
        assertNull(actionFor(key(down, 200, 59)))
        assertNull(actionFor(key(down, 132)))
        // The fourth row does not match when the event comes in through the volume fallback
        // transport.
        assertNull(actionFor(key(down, 133), UnifiedAccessoryInputEngine.TRANSPORT_VOLUME_FALLBACK))
        // Matches the fourth row by scan 61 even though the key code is 200.
        assertEquals("hotkeyDown", actionFor(key(down, 200, 61)))
    }

    @Test
    fun deviceBindingsMatchByDescriptorOrCanonicalFingerprint_phoneBindingsSkipExternalKeys() {
        // An external device with id 7, so keys built with device 7 come from it.
        val headset = InputDeviceBuilder.newBuilder().setId(7).setName("Headset").setDescriptor("Headset-1")
            .setExternal(true).build()
        shadowOf(phone.app.getSystemService(InputManager::class.java)).addInputDevice(headset)

        save("""{"owner":"headset","enabled":true,"code":131,"descriptor":"Headset-1"}""")
        assertEquals("hotkeyDown", actionFor(key(down, 131, 0, 7)))

        val event = key(down, 131, 59, 7)
        // The expected fingerprint joins the descriptor in lower case, the transport names, codes
        // 131 and 59 and the event's source with '|'. Scan 60 changes it, so the next key does not
        // match.
        val canonical = "button:device:input:headset-1|android_keyevent|key_event|131|59|${event.source}|||131|"
        save("""{"owner":"headset","enabled":true,"code":131,"canonical":"$canonical"}""")
        assertEquals("hotkeyDown", actionFor(event))
        assertNull(actionFor(key(down, 131, 60, 7)))

        // A binding without an owner ignores the external device's key but still matches the
        // virtual keyboard.
        save("""{"enabled":true,"code":131}""")
        assertNull(actionFor(key(down, 131, 0, 7)))
        assertEquals("hotkeyDown", actionFor(key(down, 131)))
    }
}
