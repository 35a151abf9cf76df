/*
 * Builds the slide menu from a fixed list of four entries held inside the adapter, so callers
 * supply only the click listener. Each entry is shown as a slidemenu_item row with an icon and a
 * title, and a click passes the entry and its position to the listener.
 */
package com.britetia.marhaba.main.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.britetia.marhaba.R
import com.britetia.marhaba.utilities.Utilities
import com.britetia.marhaba.utilities.network.modles.SlideMenuItem

class SlideMenuAdapter( val listener: (SlideMenuItem,Int)->Unit) : RecyclerView.Adapter<SlideMenuAdapter.ViewHolder>(){
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position],position,listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.slidemenu_item,null)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view){
        fun bind(item: SlideMenuItem, position: Int, listener: (SlideMenuItem, Int) -> Unit) {
            // Here image is already a resource id, so it is set directly rather than looked up by
            // name.
            itemView.findViewById<ImageView>(R.id.imgSlideItem).setImageResource(item.image)
            itemView.findViewById<TextView>(R.id.txtSlideMenuTitle).text = item.title
            Utilities.setFontFor(itemView.findViewById<TextView>(R.id.txtSlideMenuTitle),itemView.context)
            itemView.setOnClickListener { listener(item,position) }
        }
    }

    /**
     * The four entries are fixed, so positions run from 0 to 3. Each one pairs a drawable with an
     * Arabic title.
     */
    val items = arrayOf(
        SlideMenuItem(R.drawable.item1, "البلدان"),
        SlideMenuItem(R.drawable.item2, "كلم الادمن"),
        SlideMenuItem(R.drawable.item3, "احصل على هدية"),
        SlideMenuItem(R.drawable.item4, "المحظورين")
    )
}
