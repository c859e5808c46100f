/*
 * Checks that the notification's button intents, handled by NotificationService.onStartCommand,
 * move the shared Player.FM through the radios and toggle or stop playback. Playback starts on the
 * second of three radios, so both next and previous have a radio to reach.
 */
package team.ggc.batr.global.radio.notification

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import team.ggc.batr.global.radio.chooseCountryWithRadios
import team.ggc.batr.global.radio.item
import team.ggc.batr.global.radio.openGrid
import team.ggc.batr.global.radio.player.Player

@RunWith(RobolectricTestRunner::class)
class NotificationButtonsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theNotificationsButtonsActOnThePlayer() {
        chooseCountryWithRadios().use {
            openGrid().second.item(1).performClick()
            val service = Robolectric.buildService(NotificationService::class.java).create().get()
            // Builds the intent the way a notification button would, with the enum constant's name
            // as the action string.
            fun press(action: Notification.Actions) = service.onStartCommand(Intent(app, NotificationService::class.java).setAction(action.name), 0, 1)

            press(Notification.Actions.NEXT)
            assertEquals("Gamma Rock", Player.FM.radio.name)
            press(Notification.Actions.PREV)
            assertEquals("Beta Jazz", Player.FM.radio.name)
            press(Notification.Actions.PLAYPAUSE)
            assertFalse(Player.FM.isPlaying)
            press(Notification.Actions.PLAYPAUSE)
            assertTrue(Player.FM.isPlaying)
            // STOPFOREGROUND also stops playback.
            press(Notification.Actions.STOPFOREGROUND)
            assertFalse(Player.FM.isPlaying)
        }
    }
}
