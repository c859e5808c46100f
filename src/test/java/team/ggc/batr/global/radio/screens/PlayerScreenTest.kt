package team.ggc.batr.global.radio.screens

import android.content.ClipboardManager
import android.content.Context
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import team.ggc.batr.global.radio.R
import team.ggc.batr.global.radio.chooseCountryWithRadios
import team.ggc.batr.global.radio.idleUntil
import team.ggc.batr.global.radio.item
import team.ggc.batr.global.radio.player.Player

@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {

    @Test
    fun showsAndControlsThePlayingRadio() {
        chooseCountryWithRadios().use {
            val grid = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.recycler_view)
            idleUntil { grid.adapter!!.itemCount == 3 }
            grid.item(1).performClick()
            val player = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
            val title = player.findViewById<TextView>(R.id.radio_metadata)
            val fab = player.findViewById<FloatingActionButton>(R.id.fab)

            assertEquals("Beta Jazz", player.findViewById<Toolbar>(R.id.toolbar).title)
            assertEquals("Live", title.text.toString())

            fab.performClick()
            assertFalse(Player.FM.isPlaying)
            assertEquals(R.drawable.ic_play, shadowOf(fab.drawable).createdFromResId)
            fab.performClick()
            assertTrue(Player.FM.isPlaying)

            player.findViewById<android.view.View>(R.id.next_radio_button).performClick()
            assertEquals("Gamma Rock", player.findViewById<Toolbar>(R.id.toolbar).title)
            player.findViewById<android.view.View>(R.id.previous_radio_button).performClick()
            player.findViewById<android.view.View>(R.id.previous_radio_button).performClick()
            assertEquals("Alpha Rock", Player.FM.radio.name)

            title.performClick()
            val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            assertEquals("Live", clipboard.primaryClip!!.getItemAt(0).text)
            assertEquals(player.getString(R.string.clipboard_text_after), ShadowToast.getTextOfLatestToast())
        }
    }
}
