package com.jalverex.ptthex

import android.media.RingtoneManager
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Starts the app as the phone does, for the tests and the start command: MainActivity through
 * create, start and resume, then the service it asked for.
 */
class Phone {
    val app = RuntimeEnvironment.getApplication()
    val screen: ActivityController<MainActivity>
    val activity: MainActivity
    val dart: BinaryMessenger
    val service: ServiceController<PttForegroundService>

    init {
        // A real phone has a default ringtone and notification sound. Ten minutes outlasts the
        // longest ring, as Robolectric's player grows more work with each loop.
        for (type in listOf(RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION)) {
            ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(app, RingtoneManager.getDefaultUri(type)),
                ShadowMediaPlayer.MediaInfo(600_000, 0),
            )
        }
        screen = Robolectric.buildActivity(MainActivity::class.java).create().start().resume()
        activity = screen.get()
        dart = activity.flutterEngine.dartExecutor.binaryMessenger
        service = Robolectric.buildService(PttForegroundService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
    }

    companion object {
        /**
         * Moves the main looper's clock on by [millis], a second at a time: Robolectric moves the
         * clock to a jump's end before it runs what fell due, so a check repeated each second
         * needs the steps.
         */
        fun pass(millis: Long) {
            var left = millis
            while (left > 0) {
                val step = minOf(left, 1_000L)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
                left -= step
            }
        }
    }
}
