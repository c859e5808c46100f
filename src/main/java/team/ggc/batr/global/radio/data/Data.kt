/*
 * Keeps the chosen country's radios and the country list in memory for the screens to read, filter
 * and reorder. Init and InitCountries fill the two lists from Store or Api and then call the
 * listener they were given. Init also keeps its listener, so MoveRadioFromPosition can call it
 * after a reorder. The chosen country is read from the Paper book "country" on each use, so
 * NewCountrySelected takes effect at the next Init. Every change of order goes through saveOrder,
 * which renumbers the positions and writes the list to Store.
 */
package team.ggc.batr.global.radio.data

import io.paperdb.Paper
import team.ggc.batr.global.radio.data.models.Country
import team.ggc.batr.global.radio.data.models.Radio

class Data {

    companion object {
        /**
         * The one shared instance, so state that one screen or test sets through Data.source is
         * seen by all others in the process.
         */
        val source = Data()
    }

    interface OnDataChanged {
        operator fun invoke()
    }

    interface OnDataCountriesChanged {
        operator fun invoke()
    }

    private var allRadios = mutableListOf<Radio>()
    private var allCountries = mutableListOf<Country>()
    /**
     * Set only by Init; until then MoveRadioFromPosition reorders and saves but notifies no one.
     */
    private var radiosListener: OnDataChanged? = null

    /**
     * Each read is a new list: the adapters' swap() clears its own list before adding the given one.
     */
    val radios: MutableList<Radio> get() = allRadios.toMutableList()
    val countries: MutableList<Country> get() = allCountries.toMutableList()

    /**
     * Read anew on each access; when nothing has been chosen, Paper returns the default Country().
     */
    private val country: Country get() = Paper.book("country").read("chosen", Country()) as Country

    /**
     * The chosen country's saved radios, else those fetched from its json link, which are saved.
     * The listener hears what there is at once and again when a fetch ends.
     */
    fun Init(listener: OnDataChanged) {
        radiosListener = listener
        val country = country
        allRadios = Store.service.getRadios(country.prefix).toMutableList()
        listener()
        // Only an empty store leads to a fetch, so once an order is saved it wins over the json on
        // later calls.
        if (allRadios.isEmpty()) {
            Api.service.getRadios(country.json) { items ->
                if (items != null) {
                    allRadios = items.toMutableList()
                    saveOrder(country.prefix)
                }
                listener()
            }
        }
    }

    fun InitCountries(listener: OnDataCountriesChanged) {
        Api.service.getCountries { items ->
            if (items != null) allCountries = items.toMutableList()
            listener()
        }
    }

    fun IsCountryCodeSet(): Boolean = Paper.book("country").contains("chosen")

    fun NewCountrySelected(country: Country) {
        Paper.book("country").write("chosen", country)
    }

    fun ChooseCountryTitleToString(): String = country.let { "${it.emoji} ${it.name}" }

    fun ZeroRadios() {
        allRadios = mutableListOf()
    }

    fun Filter(text: String): List<Radio> = allRadios.filter { it.name.contains(text, ignoreCase = true) }

    fun FilterCountries(text: String): List<Country> = allCountries.filter { it.name.contains(text, ignoreCase = true) }

    /**
     * Moves a radio, from a drag in the grid or to the first place as a favourite, keeps each
     * position equal to its index, saves the order and hands it to the grid.
     */
    fun MoveRadioFromPosition(from: Int, to: Int, favourite: Boolean = false) {
        // Indices out of range are ignored and nothing is saved. Example: with A, B, C, a move
        // from 2 to 0 removes C and inserts it first, giving C, A, B with positions 0, 1, 2.
        if (from !in allRadios.indices || to !in allRadios.indices) return
        allRadios.add(to, allRadios.removeAt(from))
        saveOrder(country.prefix)
        radiosListener?.invoke()
    }

    /**
     * Keeps each radio's position equal to its index, as Player's next and previous need, and saves
     * the order.
     */
    private fun saveOrder(countryCode: String) {
        allRadios.forEachIndexed { index, radio -> radio.position = index }
        Store.service.saveRadios(allRadios, countryCode)
    }
}
