/*
 * Runs PttForegroundService and the service channel together inside a started Phone. The tests
 * cover the foreground notification and where its tap and its action lead, and service actions
 * reaching Dart. They also check an open-session action waiting while no engine is attached, a
 * full press driven over the channel, the watchdog ending a transmission at 120 seconds, and the
 * bridge dropping repeated or foreign hotkeys and rapid SOS.
 */
package com.jalverex.ptthex

import android.app.Notification
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val phone = Phone()
    private val dart = phone.dart

    private fun session(method: String, args: Map<String, Any?>? = null) =
        dart.call(PttServiceActionBridge.CHANNEL, method, args).value

    /**
     * Reuses the running service's controller with a new intent under start id 2.
     */
    private fun serviceGets(action: String) {
        phone.service.withIntent(Intent(phone.app, PttForegroundService::class.java).setAction(action)).startCommand(0, 2)
    }

    /**
     * Each message sent toward Dart is flattened to "channel method" for comparison.
     */
    private fun sentToDart() = dart.takeSent().map { "${it.channel} ${it.method}" }

    @Test
    fun notificationTapOpensTheSessionAndItsActionLeavesTheChannel() {
        val shown = shadowOf(phone.service.get()).lastForegroundNotification
        assertTrue(shown.flags and Notification.FLAG_ONGOING_EVENT != 0)

        // Tapping the notification opens MainActivity with the open-session extra.
        val tap = shadowOf(shown.contentIntent)
        assertTrue(tap.isActivity)
        assertEquals(MainActivity::class.java.name, tap.savedIntent.component?.className)
        assertEquals(PttServiceActionBridge.ACTION_OPEN_SESSION,
            tap.savedIntent.getStringExtra(PttServiceActionBridge.EXTRA_SERVICE_ACTION))

        // The notification's only action, Leave channel, starts the service with the leave-channel
        // action.
        val leave = shown.actions.single()
        assertEquals("Leave channel", leave.title)
        assertTrue(shadowOf(leave.actionIntent).isService)
        assertEquals(PttServiceActionBridge.ACTION_LEAVE_CHANNEL, shadowOf(leave.actionIntent).savedIntent.action)
    }

    @Test
    fun theFourIntentsReachDart_openSessionWaitsWhileDartIsAway() {
        // Resets the hotkey state and takes any pending action so only this test's messages are
        // counted.
        session("resetHotkeyState")
        session("consumePendingAction")
        dart.takeSent()
        serviceGets(PttServiceActionBridge.ACTION_HOTKEY_DOWN)
        serviceGets(PttServiceActionBridge.ACTION_HOTKEY_UP)
        serviceGets(PttServiceActionBridge.ACTION_LEAVE_CHANNEL)
        // Reaches the bridge through onNewIntent.
        phone.screen.newIntent(Intent().putExtra(PttServiceActionBridge.EXTRA_SERVICE_ACTION, PttServiceActionBridge.ACTION_OPEN_SESSION))
        val channel = PttServiceActionBridge.CHANNEL
        assertEquals(listOf("$channel hotkeyDown", "$channel hotkeyUp", "$channel leaveChannel", "$channel openSession"), sentToDart())

        // Destroying the activity clears the sinks, so the next open-session action is held rather
        // than sent.
        phone.screen.pause().stop().destroy()
        serviceGets(PttServiceActionBridge.ACTION_OPEN_SESSION)
        assertEquals(emptyList<String>(), sentToDart())
        // A second Phone's engine takes the held action through consumePendingAction.
        assertEquals("openSession", Phone().dart.call(channel, "consumePendingAction", null).value)
    }

    @Test
    fun aWholePressOverTheChannel() {
        session("arm", mapOf("epoch" to 7))
        val start = session("start") as Map<*, *>
        assertEquals(true, start["requestFloor"])
        // The generation comes back from the channel as a Long.
        val generation = start["generation"] as Long
        session("routeReady", mapOf("generation" to generation))
        // The floor grant asks for the start sound, and the end of that sound moves the session to
        // TRANSMITTING.
        assertEquals(true, (session("floorGranted", mapOf("generation" to generation)) as Map<*, *>)["playStartSound"])
        assertEquals("TRANSMITTING", (session("startSoundFinished", mapOf("generation" to generation)) as Map<*, *>)["state"])
        assertEquals(true, session("mayPublish", mapOf("generation" to generation)))

        // Stop closes publishing, plays the end sound and releases the floor for that generation;
        // after it, mayPublish answers false.
        val stop = session("stop") as Map<*, *>
        assertEquals(true, stop["closePublication"])
        assertEquals(true, stop["playEndSound"])
        assertEquals(generation, stop["releaseFloorForGeneration"])
        assertEquals(false, session("mayPublish", mapOf("generation" to generation)))
    }

    @Test
    fun theWatchdogStopsATransmissionPast120Seconds() {
        session("arm", mapOf("epoch" to 1))
        val generation = (session("start") as Map<*, *>)["generation"]
        session("routeReady", mapOf("generation" to generation))
        session("floorGranted", mapOf("generation" to generation))
        session("startSoundFinished", mapOf("generation" to generation))
        dart.takeSent()

        // Nothing is sent at 119 seconds. The next second brings one voice state message with
        // reason watchdog, after which publishing is refused.
        Phone.pass(119_000)
        assertEquals(emptyList<String>(), sentToDart())
        Phone.pass(1_000)
        val said = dart.takeSent().single()
        assertEquals(VoiceServiceActionBridge.CHANNEL, said.channel)
        assertEquals("state", said.method)
        assertEquals("watchdog", (said.arguments as Map<*, *>)["reason"])
        assertFalse(session("mayPublish", mapOf("generation" to generation)) as Boolean)
    }

    @Test
    fun theBridgeDropsRepeatedDownsForeignUpsAndSosWithinTwoSeconds() {
        session("resetHotkeyState")
        dart.takeSent()
        // The repeated down from owner-a is dropped, and the up from owner-b is dropped while
        // owner-a holds the key. The second SOS falls within two seconds of the first and is
        // dropped.
        PttServiceActionBridge.emitOrStore("hotkeyDown", "owner-a")
        PttServiceActionBridge.emitOrStore("hotkeyDown", "owner-a")
        PttServiceActionBridge.emitOrStore("hotkeyUp", "owner-b")
        PttServiceActionBridge.emitOrStore("hotkeyUp", "owner-a")
        PttServiceActionBridge.emitOrStore("sosHotkey")
        PttServiceActionBridge.emitOrStore("sosHotkey")
        // The bridge reads the wall clock, which Robolectric leaves running.
        Thread.sleep(2_000)
        // More than two seconds after the first SOS, this one passes, giving the four methods
        // checked below.
        PttServiceActionBridge.emitOrStore("sosHotkey")
        assertEquals(listOf("hotkeyDown", "hotkeyUp", "sosHotkey", "sosHotkey"), dart.takeSent().map { it.method })
    }
}
