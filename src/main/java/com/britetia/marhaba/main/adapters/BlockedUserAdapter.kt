/*
 * Shows a list of users in a RecyclerView, one blocked_user_item row each, with an avatar, a name
 * and a click callback. onCreateViewHolder inflates a row, onBindViewHolder passes the user at
 * that position to ViewHolder.bind, and bind fills the views and sets the click handler. The
 * listener gets the user together with the position it was bound at.
 */
package com.britetia.marhaba.main.adapters

import android.content.res.Resources
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.britetia.marhaba.R
import com.britetia.marhaba.utilities.Utilities
import com.britetia.marhaba.utilities.network.modles.User

/**
 * Both getItemCount and onBindViewHolder read the same users list, so a bound position indexes a
 * user within it.
 */
class BlockedUserAdapter(val users:List<User>, val listener:(User,Int)->Unit) : RecyclerView.Adapter<BlockedUserAdapter.ViewHolder>(){
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(users[position],position,listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):ViewHolder {
        // The row is inflated with no parent and is not attached here; RecyclerView adds it to the
        // list itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.blocked_user_item,null)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return users.size
    }

    class ViewHolder(view : View) : RecyclerView.ViewHolder(view){

        /**
         * user.avatar names a drawable in this package: getIdentifier returns 0 for an unknown
         * name, getDrawable(0) then throws Resources.NotFoundException, and def_man is shown.
         */
        fun bind(user: User, position: Int, listener: (User, Int) -> Unit) {
            //we set item image to imgUser
            val drawable = try {
                // On API 21 and later the drawable is resolved against the current theme; older
                // versions use the one-argument call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    itemView.resources.getDrawable(itemView.resources.getIdentifier(user.avatar, "drawable", itemView.context.packageName), itemView.context.theme)
                } else {
                    itemView.resources.getDrawable(itemView.resources.getIdentifier(user.avatar, "drawable", itemView.context.packageName))
                }
            } catch (ex: Resources.NotFoundException) {
                // The fallback uses the one-argument call on every API level, so def_man is loaded
                // without a theme.
                itemView.resources.getDrawable(R.drawable.def_man)
            }
            itemView.findViewById<ImageView>(R.id.imgUser).setImageDrawable(drawable)

            //we set item title to txtUserName and apply font on it
            itemView.findViewById<TextView>(R.id.txtUserName).text = user.name
            Utilities.setFontFor(itemView.findViewById(R.id.txtUserName),itemView.context)

            //here we apply click listener
            itemView.setOnClickListener { listener(user,position) }

        }
    }
}
