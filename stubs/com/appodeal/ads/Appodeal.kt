// Stand-in for the Appodeal ad network, which is not rebuilt here: it shows no ad, keeps which
// ad types it was asked to show, and tells the interstitial callbacks, as the network would, that
// an interstitial asked for was shown.
package com.appodeal.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper

interface InterstitialCallbacks {
    fun onInterstitialLoaded(isPrecache: Boolean)
    fun onInterstitialFailedToLoad()
    fun onInterstitialShown()
    fun onInterstitialShowFailed()
    fun onInterstitialClicked()
    fun onInterstitialClosed()
    fun onInterstitialExpired()
}

object Appodeal {
    const val INTERSTITIAL = 3
    const val BANNER_BOTTOM = 8

    /** The ad types on show. */
    val shown = mutableSetOf<Int>()
    private var interstitialCallbacks: InterstitialCallbacks? = null

    /**
     * Ignores its arguments, whereas the SDK starts loading the given ad types.
     */
    fun initialize(activity: Activity, appKey: String, adTypes: Int) {}

    fun show(activity: Activity, adType: Int): Boolean {
        shown.add(adType)
        // The network shows an interstitial later, to the callbacks set by then
        if (adType == INTERSTITIAL) Handler(Looper.getMainLooper()).post { interstitialCallbacks?.onInterstitialShown() }
        return true
    }

    fun hide(activity: Activity, adType: Int) {
        shown.remove(adType)
    }

    fun destroy(adType: Int) {
        shown.remove(adType)
    }

    fun setInterstitialCallbacks(callbacks: InterstitialCallbacks?) {
        interstitialCallbacks = callbacks
    }
}
