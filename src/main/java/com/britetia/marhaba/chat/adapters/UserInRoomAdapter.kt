/*
 * Lists users in a RecyclerView, using a single row layout with each user's avatar and name.
 * onBindViewHolder passes the user, its position and the listener to ViewHolder.bind. bind
 * resolves the avatar name to a drawable, falling back to def_man, sets the name in the app font
 * and forwards row taps to the listener.
 */
package com.britetia.marhaba.chat.adapters

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.britetia.marhaba.R
import com.britetia.marhaba.utilities.Utilities
import com.britetia.marhaba.utilities.network.modles.User

class UserInRoomAdapter(val users: List<User> , val listener: (User, Int) -> Unit) : RecyclerView.Adapter<UserInRoomAdapter.ViewHolder>() {


    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(user: User, position: Int, listener: (User, Int) -> Unit) {

            val img: Drawable

            with(itemView) {
                img = try {
                   // user.avatar is used as the name of a drawable in the app package. A name with
                   // no match yields id 0, whose lookup throws and lands in the catch.
                   if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) resources.getDrawable(resources.getIdentifier(user.avatar, "drawable", context.packageName),
                            context.theme)
                   else resources.getDrawable(resources.getIdentifier(user.avatar, "drawable", context.packageName))
                }catch (ex: Resources.NotFoundException){
                    // The avatar name that had no drawable is logged before the default image
                    // replaces it.
                    Log.e("xxxxw" , user.avatar)
                 resources.getDrawable(R.drawable.def_man)
                }
                findViewById<ImageView>(R.id.imgUser).setImageDrawable(img)
                findViewById<TextView>(R.id.txtUserName).text = user.name
                Utilities.setFontFor(findViewById<TextView>(R.id.txtUserName) , context)

                // The listener gets the user and the position captured when this row was bound.
                setOnClickListener { listener(user, position) }
            }

        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.user_item , null)
        return ViewHolder(view)
    }

    override fun getItemCount() = users.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(users[position], position , listener)
    }
}
