/*
 * Shows a list of countries in a RecyclerView, one country_item row each, with a flag, a title and
 * a click callback. onBindViewHolder hands the country at each position to ViewHolder.bind, which
 * looks up the flag by name, sets the title and passes the country and its position to the
 * listener on a click.
 */
package com.britetia.marhaba.main.adapters

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.britetia.marhaba.R
import com.britetia.marhaba.utilities.Utilities
import com.britetia.marhaba.utilities.network.modles.Country

/**
 * countries is a var, and getItemCount and onBindViewHolder both read whichever list it holds when
 * RecyclerView calls them.
 */
class CountriesAdapter(var countries: List<Country>, val listener: (Country,Int)->Unit) : RecyclerView.Adapter<CountriesAdapter.ViewHolder>(){
    override fun getItemCount(): Int {
        return countries.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.country_item,null)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(countries[position],position,listener)
    }

    class ViewHolder(view : View) : RecyclerView.ViewHolder(view){

        fun bind(item: Country, position: Int, listener: (Country,Int) -> Unit){
            // item.image must name a drawable in this package, because this lookup has no fallback
            // for an unknown name.
            val drawable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                itemView.resources.getDrawable(itemView.resources.getIdentifier(item.image, "drawable", itemView.context.packageName), itemView.context.theme)
            } else {
                itemView.resources.getDrawable(itemView.resources.getIdentifier(item.image, "drawable", itemView.context.packageName))
            }
            itemView.findViewById<ImageView>(R.id.imgCountryFlag).setImageDrawable(drawable)
            itemView.findViewById<TextView>(R.id.txtCountryTitle).text = item.title
            Utilities.setFontFor(itemView.findViewById(R.id.txtCountryTitle),itemView.context)

            // The position captured here is the one from this bind, not a fresh lookup at click
            // time.
            itemView.setOnClickListener { listener(item,position) }

        }
    }
}
