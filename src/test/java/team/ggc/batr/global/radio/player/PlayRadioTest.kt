/*
 * Checks one tap in the grid. It opens PlayerActivity, loads the tapped radio's stream into the
 * player and starts it, saves the radio as the last one, and turns the main screen's button to
 * pause.
 */
package team.ggc.batr.global.radio.player

import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import team.ggc.batr.global.radio.R
import team.ggc.batr.global.radio.chooseCountryWithRadios
import team.ggc.batr.global.radio.data.Store
import team.ggc.batr.global.radio.idleUntil
import team.ggc.batr.global.radio.item
import team.ggc.batr.global.radio.openGrid
import team.ggc.batr.global.radio.screens.PlayerActivity

@RunWith(RobolectricTestRunner::class)
class PlayRadioTest {

    @Test
    fun aTapInTheGridPlaysTheRadioAndOpensThePlayer() {
        chooseCountryWithRadios().use { server ->
            val (activity, grid) = openGrid()

            grid.item(1).performClick()

            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals(PlayerActivity::class.java.name, next.component?.className)
            // The second radio's stream is /stream1.mp3, because chooseCountryWithRadios numbers
            // its paths from zero.
            assertEquals(server.url("/stream1.mp3"), Player.FM.player.currentMediaItem!!.localConfiguration!!.uri.toString())
            assertTrue(Player.FM.isPlaying && Player.FM.player.playWhenReady)
            assertEquals("Beta Jazz", Store.service.getLastRadio().name)
            assertEquals(R.drawable.ic_pause, shadowOf(activity.findViewById<FloatingActionButton>(R.id.fab).drawable).createdFromResId)
            // The player fetches on its own threads, so this waits until the request reaches the
            // server.
            idleUntil { "/stream1.mp3" in server.requests }
        }
    }
}
