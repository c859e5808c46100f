/*
 * Hosts the settings screen: it applies the light or dark theme read from Store, sets up a toolbar
 * with up navigation, colours the preferences container and places a fresh SettingsFragment in it.
 * It also creates the billing processor kept in the shared Billing.data holder. Once that
 * processor is initialized, it fetches the ad-removal subscription details and stores a title in
 * Billing.data. The fragment is then rebuilt on the UI thread so it picks up that title. A
 * purchase of that product marks ads as disabled both in memory and in Store, and refreshes the
 * title and fragment the same way.
 */
package team.ggc.batr.global.radio.screens

import android.os.Bundle
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.PurchaseInfo
import com.anjlab.android.iab.v3.SkuDetails

import team.ggc.batr.global.radio.App
import team.ggc.batr.global.radio.R
import team.ggc.batr.global.radio.data.Store
import team.ggc.batr.global.radio.helpers.Billing
import team.ggc.batr.global.radio.screens.fragments.SettingsFragment

class SettingsActivity : AppCompatActivity(), BillingProcessor.IBillingHandler {

    companion object {
        const val APP_THEME_SWITCH : String = "dark_theme"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so that the inflated layout
        // uses the theme's attributes.
        if (Store.service.isDarkThemeActivated()){
            setTheme(R.style.AppTheme_PrefsSettings_Dark)
        } else{
            setTheme(R.style.AppTheme_PrefsSettings)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        configureToolbar()
        configureUI()
        // Billing is set up before the first fragment is placed, but the details arrive later, so
        // the fragment placed here shows whatever title Billing.data already holds until
        // onBillingInitialized replaces it.
        configureBillingProcessor()
        updateFragment()
    }

    fun configureUI(){
        if (Store.service.isDarkThemeActivated()){
            setTheme(R.style.AppTheme_PrefsSettings_Dark)
            // The dark theme uses colorPrimary behind the preferences and the light theme uses
            // bg_list.
            findViewById<FrameLayout>(R.id.prefs_container).setBackgroundColor(resources.getColor(R.color.colorPrimary))
        } else{
            setTheme(R.style.AppTheme_PrefsSettings)
            findViewById<FrameLayout>(R.id.prefs_container).setBackgroundColor(resources.getColor(R.color.bg_list))
        }
        updateFragment()
    }

    private fun configureToolbar(){
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
    }

    fun updateFragment(){
        // Each call builds a new SettingsFragment, so the screen is redrawn from the current
        // Billing.data and Store values; commit runs the transaction asynchronously.
        this.supportFragmentManager.beginTransaction().replace(R.id.prefs_container, SettingsFragment()).commit()
    }

    private fun configureBillingProcessor() {
        // The processor lives in the shared Billing.data holder rather than in this activity, and
        // its callbacks come back to this activity.
        Billing.data.bp = BillingProcessor.newBillingProcessor(this, Billing.LICENSE_KEY, this)
        Billing.data.bp.initialize()
    }

    override fun onBillingInitialized() {
        // Kept so the anonymous listener below can reach the activity, because `this` inside it
        // refers to the listener.
        val activity = this
        Billing.data.bp.getSubscriptionListingDetailsAsync(Billing.PRODUCT_ID_ADS_REMOVAL, object : BillingProcessor.ISkuDetailsResponseListener {
            override fun onSkuDetailsResponse(products: List<SkuDetails>?) {
                // Only the first returned SKU is used; a null or empty result takes the else
                // branch instead.
                if(products != null && products.size > 0){
                    val subscriptionInfo = products[0]
                    // Once ads are disabled only the title is passed; otherwise the price is
                    // converted to Double and passed with the currency.
                    if (Billing.data.adsDisabled){
                        Billing.data.changeAdsTitle(subscriptionInfo.title)
                    } else{
                        Billing.data.changeAdsTitle(subscriptionInfo.title, subscriptionInfo.priceValue.toDouble() ,subscriptionInfo.currency)
                    }
                    // The response may arrive off the main thread, so the fragment transaction is
                    // posted to the UI thread.
                    activity.runOnUiThread {
                        activity.updateFragment()
                    }
                }
                else{
                    Billing.data.adsTitle = App.ctx.getString(R.string.billing_data_loading)
                }
            }

            override fun onSkuDetailsError(error: String?) {}
        })
    }

    override fun onProductPurchased(productId: String, details: PurchaseInfo?) {
        val activity = this
        // Purchases of any other product ID are ignored.
        if (productId == Billing.PRODUCT_ID_ADS_REMOVAL){
            Billing.data.adsDisabled = true
            // The flag is written both to the in-memory holder and to Store, so it is still known
            // after a restart.
            Store.service.saveAdsDisabled(true)
            Billing.data.bp.getSubscriptionListingDetailsAsync(Billing.PRODUCT_ID_ADS_REMOVAL, object : BillingProcessor.ISkuDetailsResponseListener {
                override fun onSkuDetailsResponse(products: List<SkuDetails>?) {
                    if(products != null && products.size > 0){
                        val subscriptionInfo = products[0]
                        // No price is passed here, matching the ads-disabled branch used in
                        // onBillingInitialized.
                        Billing.data.changeAdsTitle(subscriptionInfo.title)
                        activity.runOnUiThread {
                            activity.updateFragment()
                        }
                    }
                }
                override fun onSkuDetailsError(error: String?) {}
            })
        }
    }

    /**
     * Billing errors and restored purchase history cause no action on this screen.
     */
    override fun onBillingError(errorCode: Int, error: Throwable?) { }

    override fun onPurchaseHistoryRestored() { }

    override fun onDestroy() {
        // release is only called on a processor that reports itself initialized.
        if (Billing.data.bp.isInitialized){
            Billing.data.bp.release()
        }
        super.onDestroy()
    }
}
