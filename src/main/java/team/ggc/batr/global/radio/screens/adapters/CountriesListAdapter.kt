/*
 * Feeds a RecyclerView with countries, inflating item_country rows that show each country's emoji
 * and name. Tapping a row passes that row's Country to the itemClick lambda given at construction.
 * swap empties and refills the list passed to the constructor, then redraws every row.
 */
package team.ggc.batr.global.radio.screens.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import team.ggc.batr.global.radio.R
import team.ggc.batr.global.radio.data.models.Country

class CountriesListAdapter(
        private val countries: MutableList<Country>,
        private val itemClick: (Country) -> Unit
        ) : RecyclerView.Adapter<CountriesListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_country, parent, false)
        return ViewHolder(view, itemClick)
    }

    override fun getItemCount() = countries.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindCountry(countries[position])
    }

    class ViewHolder(view: View, private val itemClick: (Country) -> Unit) : RecyclerView.ViewHolder(view){
        fun bindCountry(country : Country){
            itemView.findViewById<TextView>(R.id.emoji).text = country.emoji
            itemView.findViewById<TextView>(R.id.name).text = country.name
            // The listener is set again on every bind, so a recycled row reports the country it
            // currently shows rather than an earlier one.
            itemView.setOnClickListener { itemClick(country) }
        }
    }

    fun swap(_countries: List<Country>) {
        // The list object given to the constructor is changed in place, so any other holder of
        // that list sees the new contents.
        countries.clear()
        countries.addAll(_countries)
        notifyDataSetChanged()
    }
}
