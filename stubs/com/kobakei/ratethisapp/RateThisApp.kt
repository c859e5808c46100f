// Replacement for the RateThisApp library that Rate calls (not served here): counts launches,
// keeps the first launch's time, and once both thresholds are met asks for a rating.
package com.kobakei.ratethisapp

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri

object RateThisApp {
    private const val PREFS = "rate_this_app"
    private const val FIRST_LAUNCH = "first_launch"
    private const val LAUNCH_COUNT = "launch_count"
    private const val OPT_OUT = "opt_out"
    private const val DAY_MS = 24 * 60 * 60 * 1000L

    private lateinit var config: Config

    class Config(val days: Int, val launches: Int) {
        var title = 0; private set
        var message = 0; private set
        var yes = 0; private set
        var no = 0; private set
        var cancel = 0; private set

        fun setTitle(id: Int) { title = id }
        fun setMessage(id: Int) { message = id }
        fun setYesButtonText(id: Int) { yes = id }
        fun setNoButtonText(id: Int) { no = id }
        fun setCancelButtonText(id: Int) { cancel = id }
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun init(config: Config) {
        this.config = config
    }

    /**
     * Counts this launch; the first one also keeps its time.
     */
    fun onCreate(ctx: Context) {
        val prefs = prefs(ctx)
        prefs.edit()
            .putLong(FIRST_LAUNCH, prefs.getLong(FIRST_LAUNCH, System.currentTimeMillis()))
            .putInt(LAUNCH_COUNT, prefs.getInt(LAUNCH_COUNT, 0) + 1)
            .apply()
    }

    fun getLaunchCount(ctx: Context): Int = prefs(ctx).getInt(LAUNCH_COUNT, 0)

    /**
     * Rating or declining ends the asking; "later" asks again on a later launch.
     */
    fun showRateDialogIfNeeded(ctx: Context): Boolean {
        val prefs = prefs(ctx)
        val days = (System.currentTimeMillis() - prefs.getLong(FIRST_LAUNCH, System.currentTimeMillis())) / DAY_MS
        if (prefs.getBoolean(OPT_OUT, false) || days < config.days || getLaunchCount(ctx) < config.launches) return false
        AlertDialog.Builder(ctx)
            .setTitle(config.title)
            .setMessage(config.message)
            .setPositiveButton(config.yes) { _, _ ->
                prefs.edit().putBoolean(OPT_OUT, true).apply()
                try {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.packageName)))
                } catch (e: Exception) { }
            }
            .setNegativeButton(config.no) { _, _ -> prefs.edit().putBoolean(OPT_OUT, true).apply() }
            .setNeutralButton(config.cancel, null)
            .show()
        return true
    }
}
