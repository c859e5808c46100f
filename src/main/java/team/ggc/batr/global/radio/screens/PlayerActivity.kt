/*
 * Shows the station currently held by the shared Player.FM object and keeps the screen in step
 * with it. onCreate starts the player, wires the toolbar, fills the views, registers a
 * Player.OnActionsChanged listener whose callbacks redraw the title, metadata, image, play button
 * and timer, and then sets up Appodeal ads unless Billing reports them disabled. The options menu
 * creates the timer menu items, which updateAlarmLayout touches only once they exist. onDestroy
 * removes the listener and clears the ad callbacks and banner, undoing what onCreate registered.
 */
package team.ggc.batr.global.radio.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat

import com.appodeal.ads.Appodeal
import com.appodeal.ads.InterstitialCallbacks
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.yarolegovich.lovelydialog.LovelyInfoDialog

import org.jetbrains.anko.runOnUiThread

import team.ggc.batr.global.radio.App
import team.ggc.batr.global.radio.R
import team.ggc.batr.global.radio.data.Data
import team.ggc.batr.global.radio.helpers.Billing
import team.ggc.batr.global.radio.helpers.appodeal.Appo
import team.ggc.batr.global.radio.helpers.show
import team.ggc.batr.global.radio.helpers.toDP
import team.ggc.batr.global.radio.player.Player
import team.ggc.batr.global.radio.screens.fragments.OneChoiceListDialog

class PlayerActivity : AppCompatActivity() {

    /**
     * Kept as a field so onDestroy can remove the exact instance that configurePlayerListener
     * added.
     */
    private lateinit var mPlayerListener: Player.OnActionsChanged
    /**
     * Assigned only in onCreateOptionsMenu, which may run after player callbacks have started, so
     * updateAlarmLayout checks isInitialized before using it.
     */
    private lateinit var alarmTimerCancelMenuItem: MenuItem
    private lateinit var alarmTimerMenuItem: MenuItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        setSupportActionBar(findViewById(R.id.toolbar))

        // Runs before the configure steps because they all read Player.FM state such as the
        // current radio, its metadata and the playing state.
        Player.FM.Init()

        configureToolbar()
        configureUI()
        configurePlayerListener()
        configureMetadataListener()
        configureAppodeal()

    }

    private fun configureToolbar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            // Hides the bottom banner before going back.
            Appodeal.hide(this, Appodeal.BANNER_BOTTOM)
            onBackPressed()
        }
    }

    private fun configureUI() {
        findViewById<CoordinatorLayout>(R.id.player_superview).background = ContextCompat.getDrawable(this, R.drawable.player_bg)
        updateActionBarTitle()
        updateRadioMetaData()
        updateRadioImage()
        // Besides the play or pause icon, this also sets the button's margins when ads are
        // disabled.
        updateFabAppearance()
        setControlButtonsListeners()
    }

    private fun configurePlayerListener() {
        mPlayerListener = object : Player.OnActionsChanged {
            override fun radioChanged() {
                // A station change triggers the full refresh, including the timer text and
                // visibility.
                updateUIRadioChanged()


            }

            override fun metaDataChanged() {
                updateRadioMetaData()
            }

            override fun playPressed() {
                updateFabAppearance()
            }

            override fun pausePressed() {
                updateFabAppearance()
            }

            override fun alarmSecondsDown() {
                updateAlarmLayout()
            }

            // Left empty because the station image is loaded by URL in updateRadioImage instead.
            override fun bitmapChanged() {}
        }
        Player.FM.addListener(mPlayerListener)
    }

    private fun configureMetadataListener() {
        findViewById<TextView>(R.id.radio_metadata).setOnClickListener {
            //Copy to clipboard
            val clipboard = App.ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies the same text that updateRadioMetaData puts in this view, under the clip
            // label "metadata_to_clipboard".
            val clip = ClipData.newPlainText("metadata_to_clipboard", Player.FM.meta.show)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, R.string.clipboard_text_after, Toast.LENGTH_SHORT).show()
        }
    }

    private fun configureAppodeal() {

        // When ads are disabled, no banner is shown and no interstitial callbacks are registered.
        if (!Billing.data.adsDisabled) {
            // Show regular banner at first
            Appodeal.show(this, Appodeal.BANNER_BOTTOM)

            //check if we should show an interstitial instead
            if (Appo.deal.shouldShowInterstitialAd()) {
                // The banner is hidden first so the interstitial is shown in its place rather than
                // alongside it.
                Appodeal.hide(this, Appodeal.BANNER_BOTTOM)
                Appodeal.show(this, Appodeal.INTERSTITIAL)
            }
            Appodeal.setInterstitialCallbacks(object : InterstitialCallbacks {

                override fun onInterstitialLoaded(isPrecache: Boolean) {
                }

                // If the interstitial cannot load, the banner shown earlier is brought back.
                override fun onInterstitialFailedToLoad() {
                    Appodeal.show(this@PlayerActivity, Appodeal.BANNER_BOTTOM)
                }

                override fun onInterstitialShowFailed() {
                }

                override fun onInterstitialShown() {
                    // Clears the flag once an interstitial has appeared, so
                    // shouldShowInterstitialAd no longer returns true until something sets it
                    // again.
                    Appo.deal.newShouldShowInterstitialAd(false)
                }

                override fun onInterstitialClicked() {
                }

                override fun onInterstitialClosed() {
                    // After the interstitial closes, the bottom banner returns.
                    Appodeal.show(this@PlayerActivity, Appodeal.BANNER_BOTTOM)
                }

                override fun onInterstitialExpired() {}
            })
            //restore banner if we open from notification
            if (intent.getBooleanExtra("from_notification", false)) Handler().postDelayed({ App.ctx.runOnUiThread { Appodeal.show(this@PlayerActivity, Appodeal.BANNER_BOTTOM) } }, 1000)

        }

    }

    /**
     * Repeats the whole configureUI refresh except the click listeners, and also refreshes the
     * alarm timer, which configureUI does not do.
     */
    private fun updateUIRadioChanged() {
        updateActionBarTitle()
        updateRadioMetaData()
        updateRadioImage()
        updateFabAppearance()
        updateAlarmLayout()
    }

    private fun updateActionBarTitle(){
        supportActionBar?.setTitle(Player.FM.radio.name)
    }

    /**
     * The metadata view is filled from Player.FM.meta.show, the same value the click handler
     * copies.
     */
    private fun updateRadioMetaData() = findViewById<TextView>(R.id.radio_metadata).setText(Player.FM.meta.show)

    private fun updateRadioImage() {
        // Loads through the application context rather than the activity and crops the image to a
        // circle.
        Glide.with(App.ctx)
                .load(Player.FM.radio.imageUrl)
                .apply(RequestOptions.circleCropTransform())
                .into(findViewById<ImageView>(R.id.radio_image))
    }

    private fun updateFabAppearance() {
        // The icon resource comes from Player.FM.fabPlayingState(), so it follows the player's
        // current play or pause state.
        findViewById<FloatingActionButton>(R.id.fab).setImageResource(Player.FM.fabPlayingState())
        // With ads off, the button gets new wrap-content params with 16 dp margins, converted by
        // toDP, and is anchored to the bottom end corner; with ads on, the layout's own params are
        // left unchanged.
        if (Billing.data.adsDisabled) {
            val marginInDp = 16f.toDP()
            val params = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.setMargins(marginInDp, marginInDp, marginInDp, marginInDp)
            params.gravity = Gravity.END or Gravity.BOTTOM
            findViewById<FloatingActionButton>(R.id.fab).layoutParams = params
        }
    }

    private fun updateAlarmLayout() {
        findViewById<TextView>(R.id.timer_text_view).setText(Player.FM.alarmSecondsLeftBeautified())
        // Before the menu exists, only the countdown text changes; the cancel item and
        // alarm_layout follow alarmTimerActive once the menu has been created.
        if (::alarmTimerCancelMenuItem.isInitialized) {
            alarmTimerCancelMenuItem.isVisible = Player.FM.alarmTimerActive
            findViewById<RelativeLayout>(R.id.alarm_layout).show(Player.FM.alarmTimerActive)
        }

    }

    private fun setControlButtonsListeners() {
        // One button toggles playback, choosing pause or play from isPlaying at the moment it is
        // tapped.
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener { if (Player.FM.isPlaying) Player.FM.pause() else Player.FM.play() }
        findViewById<ImageButton>(R.id.next_radio_button).setOnClickListener { Player.FM.changeToNextRadio() }
        findViewById<ImageButton>(R.id.previous_radio_button).setOnClickListener { Player.FM.changeToPrevRadio() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_player, menu)

        // Assigning the field here is what lets updateAlarmLayout start updating the cancel item
        // and the alarm layout.
        alarmTimerCancelMenuItem = menu.findItem(R.id.action_timer_cancel)
        alarmTimerCancelMenuItem.isVisible = Player.FM.alarmTimerActive
        alarmTimerCancelMenuItem.setOnMenuItemClickListener {
            Player.FM.destroyAlarmTimer()
            true
        }

        // Opens a list dialog, and the index of the chosen entry is then used to look up the
        // minutes_for_alarm array.
        alarmTimerMenuItem = menu.findItem(R.id.action_timer)
        alarmTimerMenuItem.setOnMenuItemClickListener {
            val myFragment = OneChoiceListDialog()
            myFragment.setAddButtonClickedListener {
                // Takes the first space-separated word of the chosen entry and multiplies it by
                // 60, so the value is in seconds: an entry starting with "15" gives 900. A first
                // word that is not an integer throws NumberFormatException, and a result of 0 or
                // less adds nothing to the timer.
                val seconds = resources.getStringArray(R.array.minutes_for_alarm)[it].split(" ")[0].toInt() * 60
                if (seconds > 0) Player.FM.addSecondsToAlarmTimer(seconds)
            }
            myFragment.show(supportFragmentManager, "timeDurationPicker")

            true
        }
        menu.findItem(R.id.add_to_favourite).setOnMenuItemClickListener {
            // Moves the current station from its position to index 0 of Data.source, then confirms
            // with a dialog.
            Data.source.MoveRadioFromPosition(Player.FM.radio.position, 0, true)
            //done icon and text after
            LovelyInfoDialog(this).setTopColorRes(R.color.colorGradient1).setIcon(R.drawable.ic_done)
                    .setMessage(App.ctx.getString(R.string.action_add_to_favourite_after)).show()
            true
        }

        // Called once both menu items are assigned, so the cancel item and alarm layout match the
        // timer state right away.
        updateAlarmLayout()

        return true
    }

    override fun onDestroy() {
        // Stops Player.FM from calling back into this activity after it is destroyed.
        Player.FM.removeListener(mPlayerListener)
        Appodeal.setInterstitialCallbacks(null)
        // Removes the bottom banner, after the interstitial callbacks that could show it again
        // have been cleared.
        Appodeal.destroy(Appodeal.BANNER_BOTTOM)
        super.onDestroy()
    }

}
