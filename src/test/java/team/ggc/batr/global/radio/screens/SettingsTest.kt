/*
 * Drives the settings screen row by row under Robolectric, checking what each click does: which
 * activity or chooser starts, which dialog opens, what Store saves and how row titles update. The
 * second test changes the theme and icon size while the grid activity is stopped, then restarts it
 * to see the grid restyle. Started intents are taken one at a time from the shadow application's
 * queue, so each check reads the intent its own click started.
 */
package team.ggc.batr.global.radio.screens

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.graphics.drawable.ColorDrawable
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import team.ggc.batr.global.radio.R
import team.ggc.batr.global.radio.chooseCountryWithRadios
import team.ggc.batr.global.radio.data.Store
import team.ggc.batr.global.radio.hasText
import team.ggc.batr.global.radio.idle
import team.ggc.batr.global.radio.openSettings
import team.ggc.batr.global.radio.row
import team.ggc.batr.global.radio.idleUntil

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()


    /**
     * Takes the oldest activity start Robolectric recorded and removes it from the queue, giving
     * null when none is left.
     */
    private fun startedIntent(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun eachRowDoesWhatItSays() {
        chooseCountryWithRadios().use {
            val settings = openSettings()
            assertEquals("\uD83C\uDDFA\uD83C\uDDE6 Ukraine", settings.row("choose_country").title)
            settings.row("choose_country").performClick()
            // The component's class name shows the row opened the country list directly, with no
            // chooser.
            assertEquals(CountriesActivity::class.java.name, startedIntent().component?.className)

            assertEquals("Buffer size: 5 seconds", settings.row("buffer_size").title)
            settings.row("buffer_size").performClick()
            // Lets the choice dialog appear before getLatestDialog reads it.
            idle()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // Picks the option at position 2, which must be the 15-second one: the title goes from
            // 5 seconds to 15.
            dialog.listView.performItemClick(dialog.listView, 2, 2)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // After OK, idle lets the save and the title refresh run before both are asserted.
            idle()
            assertEquals(15, Store.service.getBufferSize())
            assertEquals("Buffer size: 15 seconds", settings.row("buffer_size").title)

            settings.row("advices_hint").performClick()
            assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.hasText(settings.getString(R.string.prefs_inside_advices_hint_info)))

            settings.row("share_app").performClick()
            // The row starts a chooser, so the share intent itself travels as the chooser's
            // EXTRA_INTENT.
            val share = startedIntent().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, share.action)
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("id=team.ggc.batr.global.radio"))

            settings.row("email_developers").performClick()
            val email = startedIntent().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals("mailto:" + settings.getString(R.string.email_address), email.dataString)

            settings.row("leave_a_review").performClick()
            // Activity checks are off by default, so Robolectric records the market intent even
            // though no app handles it.
            assertEquals("market://details?id=team.ggc.batr.global.radio", startedIntent().dataString)
            // Without a store app, the web page opens
            val web = "http://play.google.com/store/apps/details?id=team.ggc.batr.global.radio"
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
            // With a browser registered for the web link and checks now on, starting the market
            // link fails, and the row must fall back to the web page.
            shadowOf(app).checkActivities(true)
            settings.row("leave_a_review").performClick()
            assertEquals(web, startedIntent().dataString)
        }
    }

    @Test
    fun darkThemeAndSmallIconsReachTheGrid() {
        chooseCountryWithRadios().use {
            // setup runs create, start and resume, and idleUntil then waits until all three radios
            // are in the adapter.
            val main = Robolectric.buildActivity(MainActivity::class.java).setup()
            val grid = main.get().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view)
            idleUntil { grid.adapter!!.itemCount == 3 }
            // Stopping leaves the activity alive, so restarting it later shows how it reacts to
            // settings changed meanwhile.
            main.pause().stop()

            val settings = openSettings()
            // Each click toggles its row, and Store is read back to prove that both changes were
            // saved.
            settings.row("dark_theme").performClick()
            settings.row("icons_minimized").performClick()
            assertTrue(Store.service.isDarkThemeActivated() && Store.service.isIconsMinimized())
            // With the dark theme on, the settings container's own background must turn
            // colorPrimary at once.
            assertEquals(settings.getColor(R.color.colorPrimary), (settings.findViewById<FrameLayout>(R.id.prefs_container).background as ColorDrawable).color)

            // restart runs onRestart and onStart, then resume. The grid found before is the same
            // view, so it must restyle in place: colorPrimary background, and four columns instead
            // of three from minimized icons.
            main.restart().resume()
            assertEquals(settings.getColor(R.color.colorPrimary), (grid.background as ColorDrawable).color)
            assertEquals(4, (grid.layoutManager as GridLayoutManager).spanCount)
        }
    }
}
