/*
 * Sets up Appodeal interstitial and bottom-banner ads, and keeps a persisted counter in the
 * appodeal_ad preferences that decides when an interstitial is due.
 * incrementNumberOfInterstitialAdShows counts calls and raises the shouldShowInterstitialAd flag
 * on every third one. Callers read the flag with shouldShowInterstitialAd and set or clear it with
 * newShouldShowInterstitialAd. All writes go through one editor held by the shared instance deal.
 */
package team.ggc.batr.global.radio.helpers.appodeal

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences

import com.appodeal.ads.Appodeal

import team.ggc.batr.global.radio.App

class Appo {
    lateinit var activity: Activity

    private val prefs = App.ctx.getSharedPreferences("appodeal_ad", Context.MODE_PRIVATE)
    /**
     * One editor is reused, so values put by one method are committed by whichever commit comes
     * next.
     */
    private val editor = prefs.edit()

    private var alreadyInited = false

    companion object {
        val deal = Appo()

        val RESULT_GDPR = "result_gdpr"

        val PUBLISHERS_IDS = arrayOf(
                "YOUR_ADMOB_APP_ID"
        )

        val APP_KEY = "YOUR_APPODEAL_APP_KEY"
        val shouldShowAd = true
    }

    /**
     * activity must be assigned first, or the lateinit access throws. Only interstitial and
     * bottom banner types are set up.
     */
    fun Init() {
        Appodeal.initialize(activity, APP_KEY, Appodeal.INTERSTITIAL or Appodeal.BANNER_BOTTOM)
    }

    fun shouldShowInterstitialAd(): Boolean {
        return prefs.getBoolean("shouldShowInterstitialAd", false)
    }

    fun newShouldShowInterstitialAd(newValue: Boolean): Boolean {
        editor.putBoolean("shouldShowInterstitialAd", newValue)

        // commit writes synchronously and returns false if the write failed.
        return editor.commit()
    }

    fun incrementNumberOfInterstitialAdShows(): Boolean {
        var numberOfInterstitialAdShows = prefs.getInt("numberOfInterstitialAdShows", 0)

        // Every third call enables the interstitial and restarts the count
        if (++numberOfInterstitialAdShows >= 3) {
            newShouldShowInterstitialAd(true)

            // With a stored count of 2, the next call reaches 3, sets the flag and stores 0, so
            // the call after that starts again from 1.
            numberOfInterstitialAdShows = 0
        }

        editor.putInt("numberOfInterstitialAdShows", numberOfInterstitialAdShows)

        return editor.commit()
    }

    private fun forceShowConsentDialog() {
    }

    private fun synchroniseConsent() {
    }
}
