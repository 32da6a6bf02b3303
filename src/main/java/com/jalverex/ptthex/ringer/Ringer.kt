/*
 * Keeps process-wide ringing state in a singleton: a looping ringtone player, a repeating
 * vibration, a separate one-shot chime player and a main-thread timer that ends the ring. start,
 * stop, chime and the isRinging getter synchronize on the object. The timer posted by start calls
 * stop, so a ring ends after its clamped hold time unless stop runs first. The ringer mode read on
 * each call decides the result: silent gives neither sound nor vibration, vibrate gives vibration
 * only, and normal also plays audio.
 */
package com.jalverex.ptthex.ringer

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Plays the looping ringtone with its vibration pattern, and one-shot chimes, using the native
 * MediaPlayer and Vibrator / VibratorManager. Honors the phone's ringer mode.
 */
internal object Ringer {

    /**
     * Non-null while a ringtone player exists, so isRinging is true even before prepareAsync has
     * finished.
     */
    private var player: MediaPlayer? = null
    /**
     * Set only after a waveform vibration started without throwing, and cleared by stop.
     */
    private var buzzer: Vibrator? = null
    /**
     * Holds only the latest chime. Its completion listener clears it, or the next chime replaces
     * it.
     */
    private var chimer: MediaPlayer? = null

    private val main = Handler(Looper.getMainLooper())
    /**
     * The pending auto-stop Runnable, kept so that a new start or a stop can remove it from the
     * handler.
     */
    private var stopper: Runnable? = null
    private var ringingSince = 0L

    val isRinging: Boolean
        @Synchronized get() = player != null || buzzer != null

    @Synchronized
    fun start(context: Context, tone: String, vibrate: Boolean, holdForSeconds: Int): Boolean {
        // A second start while ringing or buzzing keeps the current tone and timer, and reports
        // success.
        if (player != null || buzzer != null) return true   // Already ringing.

        val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // Without an AudioManager the mode counts as normal, so both vibration and sound are
        // attempted.
        val mode = audio?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL

        // Vibrate unless the phone is in silent mode.
        if (vibrate && mode != AudioManager.RINGER_MODE_SILENT) {
            startBuzzing(context)
        }

        // Only play audio in normal ringer mode.
        if (mode == AudioManager.RINGER_MODE_NORMAL) {
            val uri = toneUri(context, tone)
            var created: MediaPlayer? = null
            try {
                // created keeps the new player reachable if a setter throws inside apply, so the
                // catch can release it.
                player = MediaPlayer().also { created = it }.apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    )
                    setDataSource(context, uri)
                    isLooping = true
                    // Playback begins only when asynchronous preparation finishes, so start
                    // returns before any sound is heard.
                    setOnPreparedListener { it.start() }
                    prepareAsync()
                }
            } catch (_: Throwable) {
                runCatching { created?.release() }
                player = null
            }
        }

        ringingSince = System.currentTimeMillis()
        // Any older timer is removed before the new one is posted, so only one auto-stop is ever
        // pending.
        stopper?.let { main.removeCallbacks(it) }
        val timed = Runnable { stop(context) }
        stopper = timed
        // For example, a holdForSeconds of 2 becomes 5000 ms and 600 becomes 300000 ms.
        main.postDelayed(timed, holdForSeconds.coerceIn(5, 300) * 1000L)

        // Ringing counts as successful if audio started or the phone is in vibrate mode.
        return player != null || mode == AudioManager.RINGER_MODE_VIBRATE
    }

    // One short notification sound and/or buzz; nothing at all in silent mode.
    @Synchronized
    fun chime(context: Context, tone: String, vibrate: Boolean): Boolean {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val mode = audio?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL
        // Silent mode skips both the buzz and the sound, and reports false.
        if (mode == AudioManager.RINGER_MODE_SILENT) return false

        if (vibrate) buzzOnce(context)

        // In vibrate mode the optional buzz is all a chime does, and it still reports true.
        if (mode != AudioManager.RINGER_MODE_NORMAL) return true

        var created: MediaPlayer? = null
        return try {
            val c = MediaPlayer().also { created = it }.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                setDataSource(context, toneUri(context, tone))
                isLooping = false
                setOnCompletionListener { done ->
                    done.release()
                    // The identity check stops a finished older chime from clearing a newer chimer
                    // that has already replaced it.
                    synchronized(this@Ringer) { if (chimer === done) chimer = null }
                }
                setOnPreparedListener { it.start() }
                prepareAsync()
            }
            // A chime that is still playing is released, which cuts it off in favor of the new
            // one.
            chimer?.let { runCatching { it.release() } }
            chimer = c
            true
        } catch (_: Throwable) {
            runCatching { created?.release() }
            chimer = null
            false
        }
    }

    private fun buzzOnce(context: Context) {
        try {
            val v = vibratorOf(context) ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // One 120 ms buzz at the default strength.
                v.vibrate(VibrationEffect.createOneShot(120, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                v.vibrate(120)
            }
        } catch (_: Throwable) { /* best-effort */ }
    }

    @Synchronized
    fun stop(context: Context) {
        // Cancelling the timer here means a manual stop leaves no pending stop behind to end a
        // later ring early.
        stopper?.let { main.removeCallbacks(it) }
        stopper = null
        player?.let {
            try { it.stop() } catch (_: Throwable) { }
            try { it.release() } catch (_: Throwable) { }
        }
        player = null
        // cancel ends the repeating waveform that startBuzzing began.
        try { buzzer?.cancel() } catch (_: Throwable) { }
        buzzer = null
        ringingSince = 0L
    }

    /** tone resource name -> android.resource:// uri; not found -> system default ringtone. */
    private fun toneUri(context: Context, tone: String): Uri {
        val name = tone.trim()
        if (name.isNotEmpty()) {
            // getIdentifier looks up a raw resource by name in this package. An id of 0 means
            // there is no such resource, so the default ringtone below is used.
            val id = context.resources.getIdentifier(name, "raw", context.packageName)
            if (id != 0) {
                return Uri.parse("android.resource://${context.packageName}/$id")
            }
        }
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
    }

    /**
     * Android 12 and newer get the default vibrator from VibratorManager, and older versions use
     * the vibrator service directly.
     */
    private fun vibratorOf(context: Context): Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
            ?.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }

    private fun startBuzzing(context: Context) {
        val v = vibratorOf(context) ?: return
        // Buzz, pause, buzz, longer pause, repeat from the start
        val pattern = longArrayOf(0, 800, 900, 800, 1500)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The pattern alternates off and on times in ms, starting with a 0 ms wait: 800
                // on, 900 off, 800 on, 1500 off. That makes a 4000 ms cycle, which repeat index 0
                // loops until stop cancels it.
                v.vibrate(
                    VibrationEffect.createWaveform(pattern, 0),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
            } else {
                @Suppress("DEPRECATION")
                v.vibrate(pattern, 0)
            }
            // buzzer is set only when vibrate did not throw, so isRinging and start's
            // already-ringing check see only a vibration that actually began.
            buzzer = v
        } catch (_: Throwable) {
            buzzer = null
        }
    }
}
