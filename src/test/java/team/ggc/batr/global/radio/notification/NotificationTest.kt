/*
 * Checks the foreground notification and the media session while a radio plays. A click in the
 * grid plays a radio and starts NotificationService through intents that Robolectric only queues.
 * runService hands those intents over and reads the notification posted under the foreground id.
 * The transport-control callback is taken by reflection and called directly, standing in for the
 * system's media buttons. Last, an audio-becoming-noisy broadcast must pause playback.
 */
package team.ggc.batr.global.radio.notification

import android.app.Notification as AndroidNotification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.support.v4.media.session.MediaSessionCompat
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import team.ggc.batr.global.radio.R
import team.ggc.batr.global.radio.chooseCountryWithRadios
import team.ggc.batr.global.radio.idle
import team.ggc.batr.global.radio.item
import team.ggc.batr.global.radio.openGrid
import team.ggc.batr.global.radio.player.Player
import team.ggc.batr.global.radio.player.PlayerMedia

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Hands the service every intent that the app started it with, as the system would. */
    private val service by lazy { Robolectric.buildService(NotificationService::class.java).create().get() }

    private fun runService(): AndroidNotification {
        while (true) {
            // Handles every queued start, oldest first, so the notification read below reflects
            // the latest state of the player.
            val intent = shadowOf(app).nextStartedService ?: break
            service.onStartCommand(intent, 0, 1)
        }
        // Each update replaces the notification under this id, so this is the current one.
        return shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(Notification.FOREGROUND_SERVICE)
    }

    /**
     * What the media session hands the system's transport controls to. Robolectric's session
     * forwards none from a controller, so this reaches into it.
     */
    private fun transportControls(): MediaSessionCompat.Callback {
        // The private names connector, mImpl and getCallback are used as they stand; if one is
        // renamed, this throws.
        val connector = PlayerMedia::class.java.getDeclaredField("connector").apply { isAccessible = true }.get(PlayerMedia.session) as MediaSessionConnector
        val impl = MediaSessionCompat::class.java.getDeclaredField("mImpl").apply { isAccessible = true }.get(connector.mediaSession)
        return impl.javaClass.getMethod("getCallback").apply { isAccessible = true }.invoke(impl) as MediaSessionCompat.Callback
    }

    @Test
    fun aForegroundNotificationAndTheMediaSessionFollowThePlayer() {
        chooseCountryWithRadios().use {
            openGrid().second.item(0).performClick()
            var notification = runService()
            // The service entered the foreground with the same title that the manager holds.
            assertEquals("Alpha Rock", shadowOf(service).lastForegroundNotification.extras.getString(AndroidNotification.EXTRA_TITLE))
            assertEquals("Alpha Rock", notification.extras.getString(AndroidNotification.EXTRA_TITLE))
            assertEquals("Live", notification.extras.getString(AndroidNotification.EXTRA_TEXT))
            assertEquals(listOf("Previous", "PlayPause", "Next", "Close"), notification.actions.map { it.title })
            // The middle action's icon shows pause while playing and play while paused.
            assertEquals(R.drawable.ic_pause, notification.actions[1].icon)

            val controls = transportControls()
            controls.onPause()
            assertFalse(Player.FM.isPlaying)
            notification = runService()
            assertEquals(R.drawable.ic_play, notification.actions[1].icon)

            controls.onPlay()
            // Skipping from the first radio lands on the second, and playback continues.
            controls.onSkipToNext()
            assertTrue(Player.FM.isPlaying)
            assertEquals("Beta Jazz", Player.FM.radio.name)

            app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            // The broadcast reaches its receiver only once the main looper runs.
            idle()
            assertFalse(Player.FM.isPlaying)
        }
    }
}
