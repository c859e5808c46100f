/*
 * Saves app state in Paper books: radio lists go in one book per country code, and ads, buffer
 * size and the last radio each have their own book. Theme and icon options come from the default
 * shared preferences. Each getter returns a fixed default when nothing has been stored: an empty
 * list, false, 5 seconds or Player.DEFAULT_RADIO. Paper.init in App.onCreate must run first.
 */
package team.ggc.batr.global.radio.data

import android.preference.PreferenceManager
import io.paperdb.Paper
import team.ggc.batr.global.radio.App
import team.ggc.batr.global.radio.data.models.Radio
import team.ggc.batr.global.radio.player.Player

class Store {
    var wereSettingsChanged = false

    companion object {
        val service = Store()
    }

    fun saveRadios(radios: List<Radio>, country_code: String) {
        Paper.book(country_code).write("radios", radios)
    }

    fun getRadios(country_code: String): List<Radio> = Paper.book(country_code).read("radios", listOf<Radio>()) as List<Radio>

    fun saveAdsDisabled(adsDisabled: Boolean) {
        Paper.book("ads").write("disabled", adsDisabled)
    }

    fun getAdsDisabled(): Boolean {
        return Paper.book("ads").read("disabled", false) as Boolean
    }

    fun saveBufferSize(seconds: Int) {
        Paper.book("buffer").write("size", seconds)
    }

    fun getBufferSize() = Paper.book("buffer").read("size", 5) as Int

    /**
     * Reads through App.ctx, which is set only once App.onCreate has run.
     */
    fun isDarkThemeActivated() = PreferenceManager.getDefaultSharedPreferences(App.ctx).getBoolean("dark_theme", false)
    fun isIconsMinimized() = PreferenceManager.getDefaultSharedPreferences(App.ctx).getBoolean("icons_minimized", false)

    fun saveLastRadio(r: Radio) {
        Paper.book("radio").write("last", r)
    }

    fun getLastRadio() = Paper.book("radio").read("last", Player.DEFAULT_RADIO) as Radio
}
