/*
 * Builds the settings screen from a preference XML and attaches a click handler to each entry.
 * Buffer-size choices come back from a dialog, are parsed from their label and are saved to
 * Store.service. Other handlers start share, mail and store intents, or drive Billing purchase and
 * restore flows. Theme and icon changes set a Store flag that other code can read.
 */
package team.ggc.batr.global.radio.screens.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.SkuDetails
import com.yarolegovich.lovelydialog.LovelyInfoDialog

import team.ggc.batr.global.radio.App
import team.ggc.batr.global.radio.R
import team.ggc.batr.global.radio.data.Data
import team.ggc.batr.global.radio.data.Store
import team.ggc.batr.global.radio.helpers.Billing
import team.ggc.batr.global.radio.screens.CountriesActivity
import team.ggc.batr.global.radio.screens.SettingsActivity

class SettingsFragment : PreferenceFragmentCompat() {

    /**
     * The preferences must be inflated before the listeners are configured, because configuration
     * looks each entry up by key.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Устанавливаем значения в настройках
        addPreferencesFromResource(R.xml.app_preferences)
        // Настраиваем слушатели для элементов "меню"
        configureOnPreferencesClickedListeners()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * В методе настраиваются слушатели для элементов "меню".
     */
    private fun configureOnPreferencesClickedListeners() {
        // Each key must exist in app_preferences. The results are held as non-null Preference, so
        // a missing key fails here.
        val choose_country_pref: Preference = findPreference("choose_country")
        val buffer_size_pref: Preference = findPreference("buffer_size")
        val advices_pref: Preference = findPreference("advices_hint")
        val share_app_pref: Preference = findPreference("share_app")
        val remove_ads_pref: Preference = findPreference("ads_content")
        val restore_ads_pref: Preference = findPreference("ads_content_restore")
        val email_developers_pref: Preference = findPreference("email_developers")
        val leave_a_review_pref: Preference = findPreference("leave_a_review")
        val change_theme_pref: Preference = findPreference("dark_theme")
        val minimize_icons_pref: Preference = findPreference("icons_minimized")

        choose_country_pref.title = Data.source.ChooseCountryTitleToString()
        choose_country_pref.setOnPreferenceClickListener {
            startActivity(Intent(App.ctx, CountriesActivity::class.java))
            true
        }
        // The format string receives a single value, first the stored buffer size and later the
        // newly chosen one.
        val bufferSizeTitleFormat = toRString(R.string.prefs_inside_buffer_size_title)
        val bufferSizeTitle = String.format(bufferSizeTitleFormat, Store.service.getBufferSize())
        buffer_size_pref.title = bufferSizeTitle
        buffer_size_pref.setOnPreferenceClickListener {
            // A new dialog is made on each click. Its selection therefore always starts at index 0
            // rather than at the saved size.
            val fragment = BufferSizeChoiceDialog()
            fragment.setAddButtonClickedListener {
                // The leading number is read from the label at the chosen position. For example,
                // an entry such as "10 sec" splits to "10", which becomes 10. A label without a
                // numeric first word makes toInt throw.
                val secondsArray = this.resources.getStringArray(R.array.seconds_for_buffer_size)
                val seconds = secondsArray[it]
                val bufferSize = seconds.split(" ")[0].toInt()
                // Zero or negative values are not saved, but the title is still rewritten with
                // them.
                if (bufferSize > 0)
                    Store.service.saveBufferSize(bufferSize)
                buffer_size_pref.title = String.format(bufferSizeTitleFormat, bufferSize)
            }
            // This repeats the OK handling on each tap, but only while isDarkThemeActivated
            // returns true.
            fragment.setItemClickedListener {
                if (Store.service.isDarkThemeActivated()) {
                    val secondsArray = this.resources.getStringArray(R.array.seconds_for_buffer_size)
                    val seconds = secondsArray[it]
                    val bufferSize = seconds.split(" ")[0].toInt()
                    if (bufferSize > 0)
                        Store.service.saveBufferSize(bufferSize)
                    buffer_size_pref.title = String.format(bufferSizeTitleFormat, bufferSize)
                }
            }
            // If the fragment has no activity, the dialog is not shown. The click is still
            // reported as handled.
            this.activity?.supportFragmentManager?.let { fragment.show(it, "bufferSizePicker") }
            true
        }
        advices_pref.setOnPreferenceClickListener {
            LovelyInfoDialog(context)
                .setTopColorRes(R.color.colorGradient1)
                .setIcon(R.drawable.ic_done)
                .setMessage(toRString(R.string.prefs_inside_advices_hint_info))
                .show()

            true
        }

        share_app_pref.setOnPreferenceClickListener {
            // The Play Store link is built from this app's package name and sent as plain text
            // through a chooser.
            val appPackageURL = "https://play.google.com/store/apps/details?id=${context?.packageName}"

            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, toRString(R.string.share_app_subject_text))
            shareIntent.putExtra(Intent.EXTRA_TEXT, appPackageURL)
            startActivity(Intent.createChooser(shareIntent, toRString(R.string.prefs_inside_advices_hint_share_app_title)))
            true
        }

        // The enabled state and title are read from Billing.data only when the listeners are set
        // up. They change on screen only after the fragment is rebuilt.
        remove_ads_pref.isEnabled = Billing.data.isButtonEnabled()
        remove_ads_pref.title = Billing.data.adsTitle
        remove_ads_pref.setOnPreferenceClickListener {
            // Starts the subscription flow for the ads-removal product, using the hosting
            // activity.
            Billing.data.bp.subscribe(activity, Billing.PRODUCT_ID_ADS_REMOVAL)
            true
        }
        restore_ads_pref.setOnPreferenceClickListener {
            // Any exception thrown while starting the restore request is caught, and the click
            // still counts as handled.
            try {
                Billing.data.bp.loadOwnedPurchasesFromGoogleAsync(
                    object : BillingProcessor.IPurchasesResponseListener {
                        override fun onPurchasesSuccess() {
                            // After owned purchases load, whether ads removal is owned is stored
                            // both in memory and in Store.
                            val removeAdsPurchased = Billing.data.bp.isPurchased(Billing.PRODUCT_ID_ADS_REMOVAL)
                            Billing.data.adsDisabled = removeAdsPurchased
                            Store.service.saveAdsDisabled(removeAdsPurchased)
                            // A second async call fetches the product's listing details. Only the
                            // first returned product's title is used. A null or empty list leaves
                            // the title unchanged.
                            Billing.data.bp.getSubscriptionListingDetailsAsync(Billing.PRODUCT_ID_ADS_REMOVAL, object : BillingProcessor.ISkuDetailsResponseListener {
                                override fun onSkuDetailsResponse(products: List<SkuDetails>?) {
                                    if (products != null && products.count() > 0) {
                                        val product = products[0]
                                        // The new title is applied by asking SettingsActivity to
                                        // rebuild this fragment. This cast requires the fragment
                                        // to be hosted by SettingsActivity.
                                        Billing.data.changeAdsTitle(product.title)
                                        // Tell activity that we need to update UI
                                        (activity as SettingsActivity).updateFragment()
                                    }
                                }

                                // Errors from both the details call and the purchase load are
                                // ignored, leaving the stored state as it was.
                                override fun onSkuDetailsError(error: String?) {}
                            })
                        }

                        override fun onPurchasesError() {}
                    })
            } catch (e: Exception) {
            }
            true
        }

        email_developers_pref.setOnPreferenceClickListener {
            // The recipient comes from a string resource. The subject and body go in as extras,
            // and the mailto URI is set as the intent data.
            val uriText = "mailto:" + toRString(R.string.email_address)

            val uri = Uri.parse(uriText)

            val sendIntent = Intent(Intent.ACTION_SENDTO)
            sendIntent.type = "text/plain"
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, toRString(R.string.email_subject))
            sendIntent.putExtra(Intent.EXTRA_TEXT, toRString(R.string.email_text))
            sendIntent.data = uri

            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(Intent.createChooser(sendIntent, toRString(R.string.email_chooser_title)))
            true
        }

        leave_a_review_pref.setOnPreferenceClickListener {
            // Opens the store app's details page through the market scheme.
            val uri = Uri.parse("market://details?id=" + context?.packageName)
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            // These flags open the store in its own document task, which is kept out of history,
            // so leaving it returns to this app.
            goToMarket.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            )
            // If the market intent cannot be started, for example when no app handles it, the same
            // page opens through a web URL instead.
            try {
                startActivity(goToMarket)
            } catch (e: Throwable) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + context?.packageName)
                    )
                )
            }
            true
        }

        // The hosting SettingsActivity reapplies its UI. The changed flag is then set so that
        // other code can see the settings were modified.
        change_theme_pref.setOnPreferenceClickListener {
            (activity as SettingsActivity).configureUI()
            Store.service.wereSettingsChanged = true
            true
        }

        // Only the changed flag is set here. The preference's own value is saved by the preference
        // framework.
        minimize_icons_pref.setOnPreferenceClickListener {
            Store.service.wereSettingsChanged = true
            true
        }
    }

    /**
     * Reads through the fragment's resources, so it must only be called while the fragment is
     * attached.
     */
    private fun toRString(id: Int): String {
        return resources.getString(id)
    }
}
