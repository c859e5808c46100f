/*
 * Checks a first launch under Robolectric: the application is App, nothing is logged under the tag
 * APP ERROR, the rate counter holds one launch, and on a fresh start MainActivity hands over to
 * CountriesActivity.
 */
package team.ggc.batr.global.radio

import com.kobakei.ratethisapp.RateThisApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import team.ggc.batr.global.radio.screens.CountriesActivity
import team.ggc.batr.global.radio.screens.MainActivity

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun firstLaunchInitialisesTheAppAndOpensTheCountryList() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        // Prints every captured log line, so a failed check shows what was logged during start.
        ShadowLog.getLogs().forEach { println("LOG " + it.tag + " " + it.msg + " " + it.throwable) }
        assertTrue(ShadowLog.getLogsForTag("APP ERROR").isEmpty())
        assertEquals(1, RateThisApp.getLaunchCount(app))

        Robolectric.buildActivity(MainActivity::class.java).setup()

        assertEquals(CountriesActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
