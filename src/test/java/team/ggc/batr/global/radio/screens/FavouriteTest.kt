/*
 * Checks that adding the playing radio to favourites in the player moves it to the top of the grid
 * and saves the new order with renumbered positions. A dialog then says so.
 */
package team.ggc.batr.global.radio.screens

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import team.ggc.batr.global.radio.R
import team.ggc.batr.global.radio.chooseCountryWithRadios
import team.ggc.batr.global.radio.clickMenuItem
import team.ggc.batr.global.radio.data.Store
import team.ggc.batr.global.radio.hasText
import team.ggc.batr.global.radio.idle
import team.ggc.batr.global.radio.itemText
import team.ggc.batr.global.radio.openGrid
import team.ggc.batr.global.radio.openPlayer

@RunWith(RobolectricTestRunner::class)
class FavouriteTest {

    @Test
    fun aFavouriteMovesToTheFirstPlaceAndSaysSo() {
        chooseCountryWithRadios().use {
            val (_, grid) = openGrid()
            val player = openPlayer(grid, 2)

            // The third radio, Gamma Rock, is the one playing, so it is the one moved.
            player.clickMenuItem(R.id.add_to_favourite)
            idle()

            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            assertTrue(dialog.window!!.decorView.hasText(player.getString(R.string.action_add_to_favourite_after)))
            assertEquals("Gamma Rock", grid.itemText(0, R.id.radio_name))
            assertEquals(listOf("Gamma Rock", "Alpha Rock", "Beta Jazz"), Store.service.getRadios("ua").map { it.name })
            // Gamma Rock went from position 2 to 0, and the other two moved down by one.
            assertEquals(listOf(0, 1, 2), Store.service.getRadios("ua").map { it.position })
        }
    }
}
