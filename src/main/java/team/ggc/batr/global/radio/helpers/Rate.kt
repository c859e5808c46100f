/*
 * Wraps the RateThisApp library. Init records the start with the application context and sets the
 * dialog's title, message and button texts. ShowIfNeeded then leaves it to the library whether to
 * prompt, and AppLaunchNumber reads the launch count the library keeps. Init has to run before
 * ShowIfNeeded so the config is in place.
 */
package team.ggc.batr.global.radio.helpers

import android.content.Context

import com.kobakei.ratethisapp.RateThisApp

import team.ggc.batr.global.radio.App
import team.ggc.batr.global.radio.R

class Rate {

    companion object {
        val myApp = Rate()
    }

    fun Init() {
        RateThisApp.onCreate(App.ctx)
        val config = RateThisApp.Config(7, 7)
        config.setTitle(R.string.rate_app_title)
        config.setMessage(R.string.rate_app_message)
        config.setYesButtonText(R.string.rate_app_yes_button)
        config.setNoButtonText(R.string.rate_app_no_button)
        config.setCancelButtonText(R.string.rate_app_cancel_button)
        RateThisApp.init(config)
    }

    fun ShowIfNeeded(ctx: Context) {
        RateThisApp.showRateDialogIfNeeded(ctx)
    }

    fun AppLaunchNumber(ctx: Context): Int {
        return RateThisApp.getLaunchCount(ctx)
    }
}
