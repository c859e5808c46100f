/*
 * Checks ad removal by subscription on the settings screen. Unpaid, the ads stay on; a product
 * that is listed and owned can be bought; and restore picks up an owned purchase.
 * BillingProcessor.listing and purchases set what the billing side offers and owns. Billing.data
 * and Store each hold an ads flag.
 */
package team.ggc.batr.global.radio.helpers

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.SkuDetails
import com.appodeal.ads.Appodeal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import team.ggc.batr.global.radio.R
import team.ggc.batr.global.radio.chooseCountryWithRadios
import team.ggc.batr.global.radio.data.Store
import team.ggc.batr.global.radio.idle
import team.ggc.batr.global.radio.openSettings
import team.ggc.batr.global.radio.row
import team.ggc.batr.global.radio.openGrid
import team.ggc.batr.global.radio.openPlayer

@RunWith(RobolectricTestRunner::class)
class BillingTest {


    @Before
    fun unpaid() {
        BillingProcessor.listing.clear()
        BillingProcessor.purchases.clear()
        Billing.data.adsDisabled = false
        Store.service.saveAdsDisabled(false)
    }

    @Test
    fun unpaidTheAdsStayOn() {
        val settings = openSettings()
        // With nothing listed, the row keeps its loading title and stays disabled.
        assertEquals(settings.getString(R.string.billing_data_loading), settings.row("ads_content").title)
        assertFalse(settings.row("ads_content").isEnabled)

        // A subscribe and a restore with no listing and no purchase must leave both flags false.
        Billing.data.bp.subscribe(settings, Billing.PRODUCT_ID_ADS_REMOVAL)
        settings.row("ads_content_restore").performClick()

        assertFalse(Billing.data.adsDisabled || Store.service.getAdsDisabled())
    }

    @Test
    fun aListedSubscriptionCanBeBoughtAndTheBannerGoes() {
        BillingProcessor.listing += SkuDetails(Billing.PRODUCT_ID_ADS_REMOVAL, "Remove ads", 0.99, "USD")
        BillingProcessor.purchases += Billing.PRODUCT_ID_ADS_REMOVAL
        val settings = openSettings()
        // The title is built from the listed title, price and currency.
        assertEquals("Remove ads (0.99 USD)", settings.row("ads_content").title)
        assertTrue(settings.row("ads_content").isEnabled)

        settings.row("ads_content").performClick()
        idle()

        assertTrue(Billing.data.adsDisabled && Store.service.getAdsDisabled())
        assertEquals("Remove ads: subscribed", settings.row("ads_content").title)
        assertFalse(settings.row("ads_content").isEnabled)
        // With ads removed, opening the player shows nothing, not even the banner.
        chooseCountryWithRadios().use {
            Appodeal.shown.clear()
            openPlayer(openGrid().second, 0)
            assertTrue(Appodeal.shown.isEmpty())
        }
    }

    @Test
    fun restoreReadsOwnedPurchases() {
        BillingProcessor.listing += SkuDetails(Billing.PRODUCT_ID_ADS_REMOVAL, "Remove ads", 0.99, "USD")
        BillingProcessor.purchases += Billing.PRODUCT_ID_ADS_REMOVAL
        val settings = openSettings()

        settings.row("ads_content_restore").performClick()
        idle()

        assertTrue(Billing.data.adsDisabled && Store.service.getAdsDisabled())
        assertEquals("Remove ads: subscribed", settings.row("ads_content").title)
    }
}
