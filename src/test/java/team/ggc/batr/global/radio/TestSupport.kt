/*
 * Shared fixtures for the Robolectric tests. It provides a loopback HTTP server that stands for
 * the remote data and the streams, a way to run the main looper while other threads work, and
 * shortcuts that open screens and reach into their views. A test usually calls
 * chooseCountryWithRadios, whose server it must close, and then openGrid, which waits until the
 * three radios are in the grid. After that it calls openPlayer or openSettings. Radio URLs point
 * back at the same server, so requests shows whether the player asked for a stream.
 */
package team.ggc.batr.global.radio

import android.app.Activity
import android.os.Looper
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import team.ggc.batr.global.radio.data.Data
import team.ggc.batr.global.radio.data.models.Country
import team.ggc.batr.global.radio.screens.MainActivity
import team.ggc.batr.global.radio.screens.PlayerActivity
import team.ggc.batr.global.radio.screens.SettingsActivity
import team.ggc.batr.global.radio.screens.fragments.SettingsFragment
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Serves the given bodies on the loopback address and records the paths asked for.
 */
class LocalServer : AutoCloseable {
    /**
     * Keyed by request path, such as /ua.json. Tests write it and the server's threads read it,
     * hence the concurrent map.
     */
    val files = ConcurrentHashMap<String, String>()
    val requests = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system pick a free port; url() reads the one chosen.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/") { exchange ->
            requests += exchange.requestURI.path
            val body = files[exchange.requestURI.path]?.toByteArray()
            // A length of -1 means no response body.
            if (body == null) exchange.sendResponseHeaders(404, -1) else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        server.start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}

/**
 * Runs the main looper until done() holds, for work that other threads finish.
 */
fun idleUntil(done: () -> Boolean) {
    // Ten seconds, in nanoseconds.
    val end = System.nanoTime() + 10_000_000_000
    while (!done()) {
        check(System.nanoTime() < end) { "timed out" }
        // Runs what other threads posted to the main thread; without it their results would never
        // be delivered.
        idle()
        Thread.sleep(20)
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).runToEndOfTasks()

/**
 * A server with three radios for Ukraine, which becomes the chosen country.
 */
fun chooseCountryWithRadios(): LocalServer {
    val server = LocalServer()
    val radios = listOf("Alpha Rock", "Beta Jazz", "Gamma Rock").mapIndexed { i, name ->
        """{"id": ${i + 1}, "name": "$name", "imageUrl": "", "url": "${server.url("/stream$i.mp3")}", "position": $i}"""
    }
    server.files["/ua.json"] = """{"items": [${radios.joinToString()}]}"""
    // The country's json link is the server's /ua.json, so Data's fetch gets the body above. The
    // prefix ua is also the key the radios are saved under.
    Data.source.NewCountrySelected(Country("ua", "Ukraine", "\uD83C\uDDFA\uD83C\uDDE6", server.url("/ua.json")))
    return server
}

/**
 * The item view at position, after a layout pass of the list.
 */
fun RecyclerView.item(position: Int): View {
    // A fixed 1000 by 2000 measure and layout makes the list bind its holders. A position with no
    // bound holder makes the !! throw.
    measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1000, 2000)
    return findViewHolderForAdapterPosition(position)!!.itemView
}

fun RecyclerView.itemText(position: Int, id: Int): String = item(position).findViewById<TextView>(id).text.toString()

/**
 * Main screen with the three radios of chooseCountryWithRadios loaded.
 */
fun openGrid(): Pair<MainActivity, RecyclerView> {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val grid = activity.findViewById<RecyclerView>(R.id.recycler_view)
    // Waits for the fetch from the local server and fails after ten seconds if three items never
    // show.
    idleUntil { grid.adapter!!.itemCount == 3 }
    return activity to grid
}

/**
 * The player screen of the grid's radio at position.
 */
fun openPlayer(grid: RecyclerView, position: Int): PlayerActivity {
    grid.item(position).performClick()
    // Robolectric does not follow the intent that the click started, so the player activity is
    // built here.
    return Robolectric.buildActivity(PlayerActivity::class.java).setup().get().also { idle() }
}

fun openSettings(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { idle() }

fun SettingsActivity.row(key: String): Preference =
    (supportFragmentManager.findFragmentById(R.id.prefs_container) as SettingsFragment).findPreference(key)

fun Activity.clickMenuItem(id: Int) = findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)

fun View.hasText(text: String) = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()
