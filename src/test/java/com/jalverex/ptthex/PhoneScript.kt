/*
 * Reads script lines, skipping blank ones and those starting with #, and splits each into at most
 * four words. The first word picks a command: call, listen or cancel on a Dart channel; change a
 * device setting; broadcast; wait; deliver an intent to the service or MainActivity; dispatch a
 * key; or show the visible state. After each command the main looper is idled and every message
 * sent toward Dart is printed. main supplies the script path through a system property.
 */
package com.jalverex.ptthex

import android.app.KeyguardManager
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.os.Vibrator
import android.os.VibratorManager
import android.view.KeyCharacterMap
import android.view.KeyEvent
import java.io.File
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command: starts MainActivity under Robolectric and plays the Dart side and the phone
 * from the script file named on the command line, one line each, printing what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class PhoneScript {
    /**
     * Each instance starts a fresh activity and service through Phone.
     */
    private val phone = Phone()
    private val app = phone.app
    private val activity = phone.activity
    private val dart = phone.dart
    /**
     * Kept across show commands, so the last activity seen is still reported when none has started
     * since.
     */
    private var lastStarted: Intent? = null
    /**
     * Phone started the service with id 1, so the intent command uses 2, 3 and on through
     * pre-increment.
     */
    private var startId = 1

    @Test
    fun run() {
        for (raw in File(System.getProperty(SCRIPT)).readLines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            // The limit of 4 keeps the rest of the line as one word. For example, call <channel>
            // setKeyCaptureActive {"active": true} passes the whole JSON as words[3]. A line with
            // too few words for its command throws on the missing index and fails the run.
            println("  " + perform(line.split(Regex("\\s+"), limit = 4)))
            // Idled after each command, so posted work has run before the messages to Dart are
            // printed.
            shadowOf(Looper.getMainLooper()).idle()
            dart.takeSent().forEach { println("  $it") }
        }
    }

    /**
     * A call's optional fourth word is parsed as JSON and turned into plain maps and lists. wait
     * advances the clock in one-second steps through Phone.pass.
     */
    private fun perform(words: List<String>): String = when (words[0]) {
        "call" -> dart.call(words[1], words[2], words.getOrNull(3)?.let { plain(JSONTokener(it).nextValue()) }).toString()
        "listen" -> if (dart.listen(words[1], null)) "listening" else "no such event channel"
        "cancel" -> if (dart.cancel(words[1], null)) "cancelled" else "no such event channel"
        "set" -> set(words[1], words[2])
        "broadcast" -> app.sendBroadcast(Intent(words[1])).let { "sent" }
        "wait" -> Phone.pass(words[1].toLong()).let { "waited" }
        "intent" -> phone.service.withIntent(Intent(app, PttForegroundService::class.java).setAction(words[1]))
            .startCommand(0, ++startId).let { "delivered to the service" }
        "open" -> phone.screen.newIntent(Intent(app, MainActivity::class.java)
            .putExtra(PttServiceActionBridge.EXTRA_SERVICE_ACTION, words[1])).let { "delivered to MainActivity" }
        "key" -> if (activity.dispatchKeyEvent(key(words))) "consumed" else "passed on"
        "show" -> show()
        else -> "unknown command"
    }

    private fun set(what: String, value: String): String {
        // A ringer value other than silent or vibrate sets normal. locked and exempt use
        // toBoolean, so anything but "true" in any case means false.
        when (what) {
            "ringer" -> (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode = when (value) {
                "silent" -> AudioManager.RINGER_MODE_SILENT
                "vibrate" -> AudioManager.RINGER_MODE_VIBRATE
                else -> AudioManager.RINGER_MODE_NORMAL
            }
            "locked" -> shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(value.toBoolean())
            "exempt" -> shadowOf(app.getSystemService(PowerManager::class.java))
                .setIgnoringBatteryOptimizations(app.packageName, value.toBoolean())
            else -> return "unknown setting"
        }
        return "$what=$value"
    }

    private fun key(words: List<String>): KeyEvent {
        val now = SystemClock.uptimeMillis()
        // Any word but "up" gives a down. The third word is the key code and an optional fourth is
        // the scan code, for example "key down 131 59".
        val action = if (words[1] == "up") KeyEvent.ACTION_UP else KeyEvent.ACTION_DOWN
        return KeyEvent(now, now, action, words[2].toInt(), 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, words.getOrNull(3)?.toInt() ?: 0)
    }

    private fun show(): String {
        // Empties the queue of started activities, keeping the last one.
        while (true) lastStarted = shadowOf(app).nextStartedActivity ?: break
        val vibrator: Vibrator = app.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        // Null when the service has shown no foreground notification, which leaves the
        // notification lines reading null.
        val shown = shadowOf(phone.service.get()).lastForegroundNotification
        return "showWhenLocked=${shadowOf(activity).showWhenLocked} turnScreenOn=${shadowOf(activity).turnScreenOn}" +
            " vibrating=${shadowOf(vibrator).isVibrating}" +
            " lastActivity=${lastStarted?.let { "${it.action} ${it.data}" }}" +
            "\n  notification: ${shown?.extras?.getCharSequence(Notification.EXTRA_TITLE)}" +
            " / ${shown?.extras?.getCharSequence(Notification.EXTRA_TEXT)}" +
            "\n  tap -> ${shown?.contentIntent?.let { leadsTo(it) }}" +
            shown?.actions.orEmpty().joinToString("") { "\n  ${it.title} -> ${leadsTo(it.actionIntent)}" }
    }

    /**
     * Reports whether the pending intent opens an activity or starts a service, with its target
     * class, action and service-action extra.
     */
    private fun leadsTo(pending: PendingIntent): String {
        val intent = shadowOf(pending).savedIntent
        val kind = if (shadowOf(pending).isActivity) "activity" else "service"
        return "$kind ${intent.component?.shortClassName} action=${intent.action}" +
            " extra=${intent.getStringExtra(PttServiceActionBridge.EXTRA_SERVICE_ACTION)}"
    }

    /**
     * Converts recursively, so {"active":true} becomes mapOf("active" to true) and JSON null
     * becomes null. Strings, numbers and booleans pass through unchanged.
     */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    companion object {
        /**
         * The system property through which main hands the script path to run.
         */
        const val SCRIPT = "ptthex.script"
    }
}

fun main(args: Array<String>) {
    // Without a first argument the program stops with a usage error.
    System.setProperty(PhoneScript.SCRIPT, args.firstOrNull() ?: error("usage: PhoneScript SCRIPT_FILE"))
    val result = JUnitCore().run(Request.method(PhoneScript::class.java, "run"))
    result.failures.forEach { println(it.trace) }
    // Prints each failure's trace, then exits with 0 on success and 1 otherwise.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
