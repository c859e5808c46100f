/*
 * Holds the state for the ad-removal purchase: the text shown on the purchase button and whether
 * ads are already disabled. The single shared instance lives in the companion as data.
 */
package team.ggc.batr.global.radio.helpers

import com.anjlab.android.iab.v3.BillingProcessor

import team.ggc.batr.global.radio.App
import team.ggc.batr.global.radio.R
import team.ggc.batr.global.radio.data.Store

class Billing {

    lateinit var bp: BillingProcessor
    var adsTitle: String = App.ctx.getString(R.string.billing_data_loading)
    var adsDisabled: Boolean = Store.service.getAdsDisabled()

    /**
     * The button stays disabled while the title still equals the loading or loading-error text, or
     * once ads are disabled. Either changeAdsTitle overload moves the title off those texts.
     */
    fun isButtonEnabled(): Boolean = adsTitle != App.ctx.getString(R.string.billing_data_loading) &&
            adsTitle != App.ctx.getString(R.string.billing_data_loading_error) && !adsDisabled

    /**
     * Fills the template with the product title, price and currency for an offer that is not yet
     * bought.
     */
    fun changeAdsTitle(title: String, price: Double, currency: String) {
        adsTitle = App.ctx.getString(R.string.billing_data_ads_content_template).format(title, price, currency)
    }

    fun changeAdsTitle(title: String) {
        adsTitle = App.ctx.getString(R.string.billing_data_ads_content_subscribed_template).format(title)
    }

    companion object {
        val LICENSE_KEY = "YOUR_LICENSE_KEY"
        val PRODUCT_ID_ADS_REMOVAL = "team.ggc.batr.global.radio_ads_disable"
        val data = Billing()
    }
}
