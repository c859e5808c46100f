/*
 * Checks that typing in the toolbar search filters the grid without regard to letter case, and
 * that clearing the query brings every radio back.
 */
package team.ggc.batr.global.radio.screens

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import team.ggc.batr.global.radio.R
import team.ggc.batr.global.radio.chooseCountryWithRadios
import team.ggc.batr.global.radio.idle
import team.ggc.batr.global.radio.itemText
import team.ggc.batr.global.radio.openGrid

@RunWith(RobolectricTestRunner::class)
class SearchRadiosTest {

    @Test
    fun theGridShowsOnlyMatchingRadios() {
        chooseCountryWithRadios().use {
            val (activity, grid) = openGrid()
            // Runs pending main-looper work before the toolbar menu and its search view are looked
            // up.
            idle()
            val search = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView

            // Passing false changes the text without submitting, so the filter must react to text
            // changes. The mixed-case query still matches both Rock radios, leaving two of the
            // three.
            search.setQuery("rOCK", false)
            assertEquals(2, grid.adapter!!.itemCount)
            assertEquals("Gamma Rock", grid.itemText(1, R.id.radio_name))

            search.setQuery("", false)
            assertEquals(3, grid.adapter!!.itemCount)
        }
    }
}
