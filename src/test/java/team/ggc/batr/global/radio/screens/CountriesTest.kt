/*
 * Checks the country screen, which is given a countries.json in the folder named by the
 * firestore.dir property. With two countries, it lists them and closes its dialog, and search
 * filters without regard to case. A choice resets the player, empties the radios, saves the
 * country and starts MainActivity as a new task. With no file, it lists nothing and the dialog
 * stays up.
 */
package team.ggc.batr.global.radio.screens

import android.content.Intent
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import team.ggc.batr.global.radio.R
import team.ggc.batr.global.radio.data.Data
import team.ggc.batr.global.radio.idle
import team.ggc.batr.global.radio.idleUntil
import team.ggc.batr.global.radio.item
import team.ggc.batr.global.radio.itemText
import team.ggc.batr.global.radio.player.Player

@RunWith(RobolectricTestRunner::class)
class CountriesTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun listsFiltersAndChoosesACountry() {
        folder.newFile("countries.json").writeText("""[
            {"prefix": "de", "name": "Germany", "emoji": "DE", "json": "http://localhost/de.json"},
            {"prefix": "fr", "name": "France", "emoji": "FR", "json": "http://localhost/fr.json"}]""")
        System.setProperty("firestore.dir", folder.root.path)
        val activity = Robolectric.buildActivity(CountriesActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        idleUntil { list.adapter!!.itemCount == 2 }
        // The only dialog shown is the hud, and it is closed once the list has arrived.
        assertTrue(!ShadowDialog.getShownDialogs().single().isShowing)
        assertEquals("FR", list.itemText(1, R.id.emoji))
        assertEquals("France", list.itemText(1, R.id.name))

        // Lets pending main-thread work finish before the menu is read.
        idle()
        val search = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView
        // GER in capitals still matches Germany; false sets the query without submitting it.
        search.setQuery("GER", false)
        assertEquals(1, list.adapter!!.itemCount)
        list.item(0).performClick()

        // A choice swaps the player back to its default radio and empties the radio list, so the
        // next Init loads the new country's radios.
        assertSame(Player.DEFAULT_RADIO, Player.FM.radio)
        assertEquals("DE Germany", Data.source.ChooseCountryTitleToString())
        assertTrue(Data.source.radios.isEmpty())
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // The two flags clear the existing tasks, so back from MainActivity does not return to the
        // country list.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
    }

    @Test
    fun aMissingCountriesFileKeepsTheHudUp() {
        System.setProperty("firestore.dir", folder.root.path)
        val activity = Robolectric.buildActivity(CountriesActivity::class.java).setup().get()
        idle()
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
