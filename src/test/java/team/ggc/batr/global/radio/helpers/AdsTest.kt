/*
 * Checks when ads appear around the player. The first opening shows a bottom banner, and the third
 * radio played brings an interstitial instead. After that, opening the player gives the banner
 * again. Appodeal.shown is cleared between steps, so each check sees only what that step showed.
 */
package team.ggc.batr.global.radio.helpers

import com.appodeal.ads.Appodeal
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import team.ggc.batr.global.radio.chooseCountryWithRadios
import team.ggc.batr.global.radio.helpers.appodeal.Appo
import team.ggc.batr.global.radio.idle
import team.ggc.batr.global.radio.item
import team.ggc.batr.global.radio.openGrid
import team.ggc.batr.global.radio.openPlayer

@RunWith(RobolectricTestRunner::class)
class AdsTest {

    @Test
    fun aBannerAndOnEveryThirdRadioOneInterstitial() {
        chooseCountryWithRadios().use {
            val grid = openGrid().second
            openPlayer(grid, 0)
            assertEquals(setOf(Appodeal.BANNER_BOTTOM), Appodeal.shown)

            Appodeal.shown.clear()
            // A plain click plays the second radio without opening its screen; openPlayer on the
            // third makes it the third radio played.
            grid.item(1).performClick()
            openPlayer(grid, 2)
            assertEquals(setOf(Appodeal.INTERSTITIAL), Appodeal.shown)
            idle()
            assertEquals(false, Appo.deal.shouldShowInterstitialAd())

            Appodeal.shown.clear()
            openPlayer(grid, 0)
            assertEquals(setOf(Appodeal.BANNER_BOTTOM), Appodeal.shown)
        }
    }
}
