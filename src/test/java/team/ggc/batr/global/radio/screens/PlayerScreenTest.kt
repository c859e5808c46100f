/*
 * Checks the player screen for the radio that plays. The toolbar names the radio, and the title
 * line shows Live until ICY metadata brings a title. The floating button toggles playback and its
 * icon, and next and previous step through the grid's radios. A click on the title copies it to
 * the clipboard and shows a toast. The local server sends no metadata, so icyTitle injects it by
 * reflection into the player's listener set.
 */
package team.ggc.batr.global.radio.screens

import android.content.ClipboardManager
import android.content.Context
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.exoplayer2.Player as ExoPlayer
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.exoplayer2.util.ListenerSet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import team.ggc.batr.global.radio.R
import team.ggc.batr.global.radio.chooseCountryWithRadios
import team.ggc.batr.global.radio.idle
import team.ggc.batr.global.radio.openGrid
import team.ggc.batr.global.radio.openPlayer
import team.ggc.batr.global.radio.player.Player

@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {

    /** Hands the player's listeners an ICY title, as a stream's metadata would. */
    @Suppress("UNCHECKED_CAST")
    private fun icyTitle(text: String) {
        // SimpleExoPlayer holds an inner player in a private field named player; the listener set
        // is taken from that player.
        val impl = SimpleExoPlayer::class.java.getDeclaredField("player").apply { isAccessible = true }.get(Player.FM.player)
        val listeners = impl.javaClass.getDeclaredField("listeners").apply { isAccessible = true }.get(impl) as ListenerSet<ExoPlayer.Listener>
        // An IcyInfo with empty raw bytes, a title and no URL; the screen shows the title as it
        // is.
        listeners.sendEvent(ExoPlayer.EVENT_METADATA) { it.onMetadata(Metadata(IcyInfo(ByteArray(0), text, null))) }
        idle()
    }

    @Test
    fun showsAndControlsThePlayingRadio() {
        chooseCountryWithRadios().use {
            val player = openPlayer(openGrid().second, 1)
            val title = player.findViewById<TextView>(R.id.radio_metadata)
            val fab = player.findViewById<FloatingActionButton>(R.id.fab)

            assertEquals("Beta Jazz", player.findViewById<Toolbar>(R.id.toolbar).title)
            assertEquals("Live", title.text.toString())
            icyTitle("Song - Artist")
            assertEquals("Song - Artist", title.text.toString())

            fab.performClick()
            assertFalse(Player.FM.isPlaying)
            assertEquals(R.drawable.ic_play, shadowOf(fab.drawable).createdFromResId)
            fab.performClick()
            assertTrue(Player.FM.isPlaying)

            player.findViewById<android.view.View>(R.id.next_radio_button).performClick()
            assertEquals("Gamma Rock", player.findViewById<Toolbar>(R.id.toolbar).title)
            // Two steps back from Gamma Rock reach Alpha Rock.
            player.findViewById<android.view.View>(R.id.previous_radio_button).performClick()
            player.findViewById<android.view.View>(R.id.previous_radio_button).performClick()
            assertEquals("Alpha Rock", Player.FM.radio.name)

            // Copies the text shown now, which is Live again because the new radio brought no
            // metadata.
            title.performClick()
            val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            assertEquals("Live", clipboard.primaryClip!!.getItemAt(0).text)
            assertEquals(player.getString(R.string.clipboard_text_after), ShadowToast.getTextOfLatestToast())
        }
    }
}
