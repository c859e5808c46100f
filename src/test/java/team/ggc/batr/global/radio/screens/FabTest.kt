/*
 * Checks the main screen's floating button before anything has played. It is visible with a play
 * icon, and a click plays the last radio that Store holds, turns the icon to pause and opens the
 * player.
 */
package team.ggc.batr.global.radio.screens

import android.view.View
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
import team.ggc.batr.global.radio.data.models.Radio
import team.ggc.batr.global.radio.idleUntil
import team.ggc.batr.global.radio.openGrid
import team.ggc.batr.global.radio.player.Player

@RunWith(RobolectricTestRunner::class)
class FabTest {

    @Test
    fun beforeAnythingPlayedTheFabStartsTheLastRadio() {
        chooseCountryWithRadios().use { server ->
            Store.service.saveLastRadio(Radio(7, "Last One", "", server.url("/last.mp3"), 1))
            val fab = openGrid().first.findViewById<FloatingActionButton>(R.id.fab)
            assertEquals(View.VISIBLE, fab.visibility)
            assertEquals(R.drawable.ic_play, shadowOf(fab.drawable).createdFromResId)

            fab.performClick()

            assertTrue(Player.FM.isPlaying)
            assertEquals("Last One", Player.FM.radio.name)
            assertEquals(R.drawable.ic_pause, shadowOf(fab.drawable).createdFromResId)
            assertEquals(PlayerActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component?.className)
            // Waits until the player requests the stream.
            idleUntil { "/last.mp3" in server.requests }
        }
    }
}
