/*
 * Shows a searchable list of countries and lets the user pick the one whose radios the app plays.
 * On creation it builds the adapter over the current `Data.source.countries`, then registers a
 * callback with `InitCountries` that refreshes the list whenever it fires. A progress HUD stays up
 * while the country list is empty. Picking a country resets the player and the radio data, then
 * restarts `MainActivity` in a new task. Typing in the search box swaps the adapter's contents for
 * the result of `FilterCountries`.
 */
package team.ggc.batr.global.radio.screens

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.kaopiz.kprogresshud.KProgressHUD
import org.jetbrains.anko.intentFor
import team.ggc.batr.global.radio.R
import team.ggc.batr.global.radio.data.Data
import team.ggc.batr.global.radio.player.Player
import team.ggc.batr.global.radio.screens.adapters.CountriesListAdapter

class CountriesActivity : AppCompatActivity()
{
    /**
     * The HUD currently on screen, or null before the first one is shown. `hideHUD` relies on the
     * safe call so it does nothing when null.
     */
    private var mHUD : KProgressHUD? = null
    /**
     * Assigned in `configureListView`. Both the data callback and the search listener call `swap`
     * on it, and a lateinit read before that assignment throws.
     */
    private lateinit var mAdapter : CountriesListAdapter

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_countries)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        configureInitState()
    }

    private fun configureInitState()
    {
        // The list view must be built first, because the data callback in `configureDataFlow` uses
        // `mAdapter`.
        configureListView()
        configureDataFlow()
    }

    private fun configureListView()
    {
        // Sets the HUD from the data already loaded: on a first launch with no countries yet the
        // spinner shows until the callback reports data.
        when(Data.source.countries.isEmpty())
        {
            true -> showHUD()
            false -> hideHUD()
        }

        // On a selection the player is switched to its default radio, the new country is recorded
        // and the radios are cleared, all before `MainActivity` starts, so it begins from the new
        // choice.
        mAdapter = CountriesListAdapter(Data.source.countries, {
            Player.FM.changeRadioToDefault()
            Data.source.NewCountrySelected(it)
            Data.source.ZeroRadios()
            // Restart the radio list as a fresh task for the newly chosen country
            startActivity(intentFor<MainActivity>().apply {
                // Together these flags finish this activity and any existing task, so Back does
                // not return to the country list.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            })
        })
        findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this)
    }

    private fun configureDataFlow()
    {
        Data.source.InitCountries(object : Data.OnDataCountriesChanged {
            override operator fun invoke()
            {
                // The check runs on every callback, so the HUD follows the list through empty and
                // filled states.
                when(Data.source.countries.isEmpty())
                {
                    true -> showHUD()
                    false -> hideHUD()
                }
                // Swaps in the full country list, which replaces any filtered result the search
                // box is currently showing.
                mAdapter.swap(Data.source.countries)
            }
        })
    }

    private fun showHUD()
    {
        // A second empty callback, after a failed load, replaces the HUD rather than stacking one.
        hideHUD()
        // A spinning, indeterminate HUD that only lightly dims the screen (dim amount 0.1).
        mHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setAnimationSpeed(2)
                .setDimAmount(0.1f)

        mHUD?.show()
    }

    private fun hideHUD() { mHUD?.dismiss() }

    override fun onDestroy()
    {
        // Dismisses the HUD so its dialog does not outlive the activity's window.
        hideHUD()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean
    {
        menuInflater.inflate(R.menu.menu_countries, menu)

        val searchView : SearchView = menu.findItem(R.id.action_search).actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean
            {
                // Returning false leaves the submit action to the SearchView's default handling.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean
            {
                // Filtering runs on each keystroke, and returning true marks the change as
                // handled.
                val list = Data.source.FilterCountries(newText)
                mAdapter.swap(list)
                return true
            }
        })
        return true
    }
}
