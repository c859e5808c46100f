/*
 * Checks, under Robolectric, that the grid for the chosen country lists the radios fetched from
 * the test server in three columns. It also checks that the toolbar carries the country, that the
 * loading dialog is hidden once loading ends, and that the radios end up in Store.
 * chooseCountryWithRadios gives a closeable server whose requests the test reads, and use closes
 * it when the block ends. A landscape activity must get four columns.
 */
package team.ggc.batr.global.radio.screens

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import team.ggc.batr.global.radio.R
import team.ggc.batr.global.radio.chooseCountryWithRadios
import team.ggc.batr.global.radio.data.Store
import team.ggc.batr.global.radio.itemText
import team.ggc.batr.global.radio.openGrid

@RunWith(RobolectricTestRunner::class)
class RadioGridTest {

    @Test
    fun showsTheChosenCountrysRadiosFetchedThenSaved() {
        chooseCountryWithRadios().use { server ->
            val (activity, grid) = openGrid()

            assertEquals("Beta Jazz", grid.itemText(1, R.id.radio_name))
            assertEquals(3, (grid.layoutManager as GridLayoutManager).spanCount)
            assertEquals("\uD83C\uDDFA\uD83C\uDDE6 Ukraine", activity.findViewById<Toolbar>(R.id.toolbar).title)
            // single() fails if any other dialog was shown, so the loading dialog must be the only
            // one, and isShowing false means it was already dismissed.
            val hud = ShadowDialog.getShownDialogs().single()
            assertTrue(!hud.isShowing)
            assertEquals(3, Store.service.getRadios("ua").size)
            // A single request means the grid's load was the only fetch, and reading Store did not
            // fetch again.
            assertEquals(listOf("/ua.json"), server.requests)

            // +land adds the landscape qualifier to the running configuration, so only an activity
            // built after this line picks landscape resources.
            RuntimeEnvironment.setQualifiers("+land")
            val landscape = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.recycler_view)
            assertEquals(4, (landscape.layoutManager as GridLayoutManager).spanCount)
        }
    }
}
