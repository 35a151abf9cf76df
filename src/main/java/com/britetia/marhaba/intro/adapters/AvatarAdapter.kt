/*
 * Lists avatar drawables by resource name in a RecyclerView and highlights the current choice.
 * Each row resolves its name to a drawable at bind time, shows a badge on every entry after the
 * first three, and passes clicks to the listener with the name and position. The adapter never
 * changes selectedItem itself, so the caller must update it and rebind for the highlight to move.
 */
package com.britetia.marhaba.intro.adapters

import android.graphics.Color
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.britetia.marhaba.R

class AvatarAdapter(val listener: (String, Int) -> Unit) :
    RecyclerView.Adapter<AvatarAdapter.ViewHolder>() {

    /**
     * Each entry is a drawable resource name resolved with getIdentifier. A name with no matching
     * drawable gives id 0, and getDrawable then throws Resources.NotFoundException.
     */
    var items: Array<String> = arrayOf(
        "def_man",
        "def_weman",
        "logo_blue",
        "av_vip1",
        "av_vip2",
        "av_vip3",
        "av_vip4",
        "av_vip5",
        "av_vip6"
    )


    /**
     * bind compares this string with each item, so it must match one entry exactly for any row to
     * be highlighted.
     */
    var selectedItem: String = "def_man"
    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.avatar_item, null)
        )
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) =
        holder.bind(items[position], position, selectedItem, listener)


    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {


        fun bind(item: String, position: Int, selectedItem: String, listener: (String, Int) -> Unit) = with(itemView) {
            val image = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                itemView.resources.getDrawable(
                    itemView.resources.getIdentifier(item, "drawable", itemView.context.packageName),
                    itemView.context.theme
                )
            else
                itemView.resources.getDrawable(
                    itemView.resources.getIdentifier(item, "drawable", itemView.context.packageName)
                )
            // Positions 0 to 2 hide the badge, and position 3 and above show it. INVISIBLE still
            // keeps the badge's space, so every row has the same layout size.
            if (position <= 2) {
                findViewById<ImageView>(R.id.badge).visibility = View.INVISIBLE
            } else {
                findViewById<ImageView>(R.id.badge).visibility = View.VISIBLE
            }
            // Both branches set the background, so a recycled view that was highlighted for an
            // earlier item is reset to white.
            if (selectedItem == item) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    itemView.setBackgroundColor(
                        itemView.resources.getColor(
                            R.color.colorPrimary,
                            itemView.context.theme
                        )
                    )
                } else {
                    @Suppress("DEPRECATION")
                    itemView.setBackgroundColor(itemView.resources.getColor(R.color.colorPrimary))
                }
            } else {
                itemView.setBackgroundColor(Color.WHITE)
            }
            findViewById<ImageView>(R.id.imgAvatar).setImageDrawable(image)
            // The lambda captures this bind's item and position and replaces any listener left
            // from an earlier bind of the recycled view.
            setOnClickListener {
                listener(item, position)
            }
        }

    }

}
