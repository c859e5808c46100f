/*
 * Main screen: a grid of radios for the chosen country, or a redirect to `CountriesActivity` when
 * no country code is set. `configureInitState` wires the theme colours, a drag-and-drop grid
 * adapter, the data callback, the floating play button, a player listener, and the ad and rating
 * helpers. Tapping a radio, or the button before anything has played, initialises `Player.FM`,
 * switches the radio, counts an interstitial show and opens `PlayerActivity`. Player events redraw
 * the grid or update the button. `onResume` reapplies the theme and column count after a settings
 * change, and `onDestroy` unregisters the listener and dismisses the HUD.
 */
package team.ggc.batr.global.radio.screens

import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.NinePatchDrawable
import android.os.Build
import android.os.Bundle
import android.view.Menu
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager
import com.kaopiz.kprogresshud.KProgressHUD
import com.yarolegovich.lovelydialog.LovelyInfoDialog
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import team.ggc.batr.global.radio.R
import team.ggc.batr.global.radio.data.Data
import team.ggc.batr.global.radio.data.Store
import team.ggc.batr.global.radio.helpers.Rate
import team.ggc.batr.global.radio.helpers.appodeal.Appo
import team.ggc.batr.global.radio.player.Player
import team.ggc.batr.global.radio.screens.adapters.SimpleListAdapter

class MainActivity : AppCompatActivity()
{
    private var mHUD : KProgressHUD? = null
    /**
     * Holds the unwrapped adapter, so `swap` and `notifyDataSetChanged` can be called on it; the
     * RecyclerView itself holds the drag manager's wrapper.
     */
    private var mAdapter : SimpleListAdapter? = null
    /**
     * Kept so `onDestroy` can remove the same listener instance that was added.
     */
    private var mPlayerListener : Player.OnActionsChanged? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Without a chosen country the user is sent to pick one first
        when(Data.source.IsCountryCodeSet())
        {
            // On this path `configureInitState` never runs, so `mAdapter` and `mPlayerListener`
            // stay null; the safe calls in the search listener and `onDestroy` allow for that.
            false -> startActivity(intentFor<CountriesActivity>().apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            })
            true -> configureInitState()
        }
    }

    private fun configureInitState()
    {
        // `configureListView` must assign `mAdapter` before `configureDataFlow` registers the
        // callback that swaps data into it.
        configureUI()
        configureListView()
        configureDataFlow()
        configureFabButton()
        configurePlayerListener()
        configureAppodeal()
        configureRateApp()
        configureAdviceDialog()
    }

    private fun configureUI()
    {
        supportActionBar?.title = Data.source.ChooseCountryTitleToString()
        when(Store.service.isDarkThemeActivated())
        {
            true -> findViewById<RecyclerView>(R.id.recycler_view).setBackgroundColor(resources.getColor(R.color.colorPrimary))
            false -> findViewById<RecyclerView>(R.id.recycler_view).setBackgroundColor(resources.getColor(R.color.bg_list))
        }
    }

    private fun configureRecyclerViewUpdated()
    {
        // Rebuilds only the layout manager, keeping the adapter and the drag manager. For example,
        // minimized icons in landscape give 4 + 1 = 5 columns.
        var columns = when(Store.service.isIconsMinimized())
        {
            false -> 3
            true -> 4
        }

        // One extra column in landscape
        columns += when(resources.configuration.orientation)
        {
            Configuration.ORIENTATION_LANDSCAPE -> 1
            Configuration.ORIENTATION_PORTRAIT -> 0
            else -> 0
        }

        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = GridLayoutManager(this, columns, GridLayoutManager.VERTICAL, false)
    }

    private fun configureCurrentlyPlayingRadio()
    {
        // Rebinds every item after a radio change, leaving it to the adapter to decide how each
        // one shows.
        mAdapter?.notifyDataSetChanged()
    }

    private fun configureListView()
    {
        // On a tap the player is initialised before the radio changes, one interstitial show is
        // counted, and the player screen opens.
        mAdapter = SimpleListAdapter(Data.source.radios, {
            Player.FM.Init()
            Player.FM.changeRadio(it)
            Appo.deal.incrementNumberOfInterstitialAdShows()
            startActivity<PlayerActivity>()
        })

        // A drag starts only on a long press of 300 ms, not on movement alone. The dragged item is
        // drawn at 80% opacity, 1.3× scale and rotated 10 degrees.
        val manager = RecyclerViewDragDropManager()
        manager.setDraggingItemShadowDrawable(ContextCompat.getDrawable(this, R.drawable.material_shadow_z3) as NinePatchDrawable?)
        manager.setInitiateOnLongPress(true)
        manager.setInitiateOnMove(false)
        manager.setLongPressTimeout(300)
        manager.dragStartItemAnimationDuration = 250

        manager.draggingItemAlpha = 0.8f
        manager.draggingItemScale = 1.3f
        manager.draggingItemRotation = 10.0f
        val dragMngAdapter = manager.createWrappedAdapter(mAdapter!!)

        val animator = DraggableItemAnimator()

        // Three columns normally, four with minimized icons, plus one in landscape: a normal grid
        // in landscape gets 4.
        var columns = when(Store.service.isIconsMinimized())
        {
            false -> 3
            true -> 4
        }

        // One extra column in landscape
        columns += when(resources.configuration.orientation)
        {
            Configuration.ORIENTATION_LANDSCAPE -> 1
            Configuration.ORIENTATION_PORTRAIT -> 0
            else -> 0
        }

        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = GridLayoutManager(this, columns, GridLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = dragMngAdapter
        findViewById<RecyclerView>(R.id.recycler_view).itemAnimator = animator

        // Below Lollipop, views have no elevation, so shadows are drawn by an item decoration
        // instead.
        if(!supportsViewElevation())
        {
            findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(ItemShadowDecorator(ContextCompat.getDrawable(this, R.drawable.material_shadow_z1) as NinePatchDrawable))
        }

        manager.attachRecyclerView(findViewById<RecyclerView>(R.id.recycler_view))
    }

    private fun configureDataFlow()
    {
        Data.source.Init(object : Data.OnDataChanged {
            override operator fun invoke()
            {
                when(Data.source.radios.isEmpty())
                {
                    true -> showHUD()
                    false -> hideHUD()
                }
                // Swaps in the full radio list, which replaces any filtered result shown from the
                // search box.
                mAdapter?.swap(Data.source.radios)
            }
        })
    }

    private fun configureFabButton()
    {
        updateFabAppearance()
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            // Only before the first playback does the button initialise the player with
            // `Player.FM.radio`; after that it just opens the player screen.
            if(!Player.FM.alreadyPlayed)
            {
                Player.FM.Init()
                Player.FM.changeRadio(Player.FM.radio)
                Appo.deal.incrementNumberOfInterstitialAdShows()
            }
            startActivity<PlayerActivity>()
        }
    }

    private fun updateFabAppearance()
    {
        findViewById<FloatingActionButton>(R.id.fab).visibility = Player.FM.fabVisibility()
        findViewById<FloatingActionButton>(R.id.fab).setImageResource(Player.FM.fabPlayingState())
        // `setPadding` takes raw pixels, so this 12 px left offset does not scale with screen
        // density.
        findViewById<FloatingActionButton>(R.id.fab).setPadding(12, 0, 0, 0)
    }

    private fun configurePlayerListener()
    {
        // Only radio changes and play/pause react here; the alarm, metadata and bitmap events are
        // ignored.
        mPlayerListener = object : Player.OnActionsChanged {
            override fun radioChanged() { configureCurrentlyPlayingRadio() }
            override fun playPressed() { updateFabAppearance() }
            override fun pausePressed() { updateFabAppearance() }
            override fun alarmSecondsDown() {}
            override fun metaDataChanged() {}
            override fun bitmapChanged() {}
        }

        Player.FM.addListener(mPlayerListener!!)
    }

    private fun configureAppodeal()
    {
        // The activity is handed over before `Init`, which runs with it already set.
        Appo.deal.activity = this
        Appo.deal.Init()
    }

    private fun configureRateApp()
    {
        Rate.myApp.ShowIfNeeded(this)
    }

    private fun configureAdviceDialog()
    {
        // The hint dialog appears only when the launch number is exactly 5, not on earlier or
        // later launches.
        if(Rate.myApp.AppLaunchNumber(this) == 5)
        {
            LovelyInfoDialog(this)
                    .setTopColorRes(R.color.colorGradient1)
                    .setIcon(R.drawable.ic_done)
                    .setMessage(getString(R.string.prefs_inside_advices_hint_info))
                    .show()
        }
    }

    private fun showHUD()
    {
        // A second empty callback, after a failed load, replaces the HUD rather than stacking one.
        hideHUD()
        mHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setAnimationSpeed(2)
                .setDimAmount(0.1f)

        mHUD?.show()
    }

    private fun hideHUD() { mHUD?.dismiss() }

    override fun onCreateOptionsMenu(menu: Menu): Boolean
    {
        menuInflater.inflate(R.menu.menu_main, menu)

        menu.findItem(R.id.action_settings).setOnMenuItemClickListener {
            startActivity<SettingsActivity>()
            // Returning true consumes the click.
            true
        }

        val searchView : SearchView = menu.findItem(R.id.action_search).actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean { return false }

            override fun onQueryTextChange(newText: String): Boolean
            {
                // Each keystroke replaces the grid's contents with the filtered list.
                val list = Data.source.Filter(newText)
                mAdapter?.swap(list)
                return true
            }
        })
        return true
    }

    override fun onDestroy()
    {
        // Unregistering stops `Player.FM` from calling back into a destroyed activity; the
        // listener is null when `onCreate` redirected to the country list.
        if(mPlayerListener != null) { Player.FM.removeListener(mPlayerListener!!) }
        hideHUD()
        super.onDestroy()
    }

    override fun onResume()
    {
        when(Store.service.wereSettingsChanged)
        {
            true ->
            {
                // The flag is cleared first, so later resumes skip the rebuild until settings
                // change again.
                Store.service.wereSettingsChanged = false
                configureUI()
                configureRecyclerViewUpdated()
            }
            false -> {}
        }
        super.onResume()
    }

    private fun supportsViewElevation() : Boolean
    {
        // Elevation requires API 21 (Lollipop) or newer.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    }
}
