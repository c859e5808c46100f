/*
 * Checks the player's sleep timer. A duration chosen in the timer dialog must count down on screen
 * with a cancel item in the menu, and cancelling must stop playback and collapse the timer row. A
 * timer that reaches zero must pause the player. The asserts read Player.FM directly, as the state
 * the player screen and the timer share.
 */
package team.ggc.batr.global.radio.screens

import android.app.AlertDialog
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import team.ggc.batr.global.radio.R
import team.ggc.batr.global.radio.chooseCountryWithRadios
import team.ggc.batr.global.radio.clickMenuItem
import team.ggc.batr.global.radio.idle
import team.ggc.batr.global.radio.idleUntil
import team.ggc.batr.global.radio.openGrid
import team.ggc.batr.global.radio.openPlayer
import team.ggc.batr.global.radio.player.Player

@RunWith(RobolectricTestRunner::class)
class SleepTimerTest {

    @Test
    fun aChosenTimeCountsDownAndCancelPauses() {
        chooseCountryWithRadios().use {
            // Opens the player on the grid's first radio, which starts playback.
            val player = openPlayer(openGrid().second, 0)
            player.clickMenuItem(R.id.action_timer)
            idle()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // Position 1 must give a half-hour timer: idleUntil waits for the countdown text to
            // read 00:29: after ticking.
            dialog.listView.performItemClick(dialog.listView, 1, 1)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idleUntil { player.findViewById<TextView>(R.id.timer_text_view).text.startsWith("00:29:") }

            val cancel = player.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_timer_cancel)
            assertTrue(Player.FM.alarmTimerActive && cancel.isVisible)
            // A non-zero height means the timer row is shown; cancelling must collapse it to zero.
            assertTrue(player.findViewById<RelativeLayout>(R.id.alarm_layout).layoutParams.height != 0)
            player.clickMenuItem(R.id.action_timer_cancel)

            assertFalse(Player.FM.isPlaying || Player.FM.alarmTimerActive || cancel.isVisible)
            assertEquals(0, player.findViewById<RelativeLayout>(R.id.alarm_layout).layoutParams.height)
        }
    }

    @Test
    fun theTimerPausesAtZero() {
        chooseCountryWithRadios().use {
            openPlayer(openGrid().second, 0)
            // Sets a one-second timer straight on Player.FM, without the dialog, and idleUntil
            // runs the looper until the timer ends.
            Player.FM.addSecondsToAlarmTimer(1)
            assertTrue(Player.FM.isPlaying)
            idleUntil { !Player.FM.alarmTimerActive }
            assertFalse(Player.FM.isPlaying)
        }
    }
}
