/*
 * Checks the dialogs that depend on launches on the main screen. On the fifth launch the advice
 * dialog shows. On the seventh launch nothing new shows while fewer than seven days have passed.
 * Once the first launch is moved a week back, the rating dialog shows.
 */
package team.ggc.batr.global.radio.helpers

import android.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import team.ggc.batr.global.radio.R
import team.ggc.batr.global.radio.chooseCountryWithRadios
import team.ggc.batr.global.radio.hasText
import team.ggc.batr.global.radio.openGrid
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RateTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theAdviceOnTheFifthLaunchAndTheRatingOnceDue() {
        chooseCountryWithRadios().use {
            // App counted this launch; four more
            repeat(4) { Rate.myApp.Init() }
            openGrid()
            assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.hasText(app.getString(R.string.prefs_inside_advices_hint_info)))
            // Counts the dialogs so far, so the next check can tell that none was added.
            val shown = ShadowDialog.getShownDialogs().size

            // Seven launches, but not yet seven days
            repeat(2) { Rate.myApp.Init() }
            openGrid()
            assertEquals(shown, ShadowDialog.getShownDialogs().size)

            // The first launch, which the rate counter keeps, was a week ago
            app.getSharedPreferences("rate_this_app", 0).edit().putLong("first_launch", System.currentTimeMillis() - Duration.ofDays(7).toMillis()).commit()
            openGrid()
            // The cast fails if the latest dialog is not an android.app.AlertDialog.
            val rate = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(rate.isShowing && rate.window!!.decorView.hasText(app.getString(R.string.rate_app_title)))
        }
    }
}
