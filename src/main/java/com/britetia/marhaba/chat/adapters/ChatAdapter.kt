/*
 * Shows chat messages in a RecyclerView and picks one of two row layouts for each message. The
 * choice compares the message's senderId with the name of the user read through SPHelper when the
 * adapter is built. getItemViewType returns 1 or 2, onCreateViewHolder inflates the matching
 * layout and holder, and onBindViewHolder passes the message, its position and the click listener
 * to that holder's bind. Both holders fill the text views, apply the app font and forward row taps
 * to the listener.
 */
package com.britetia.marhaba.chat.adapters

import android.content.Context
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
import com.britetia.marhaba.utilities.SPHelper
import com.britetia.marhaba.utilities.Utilities
import com.britetia.marhaba.utilities.network.modles.Message
import com.britetia.marhaba.utilities.network.modles.User

class ChatAdapter(context: Context, val messages: List<Message>, val listener: (Message, Int) -> Unit) : RecyclerView.Adapter<CustomViewHolder>() {

    /**
     * This is read once, at construction. getItemViewType dereferences it with !!, so if it is
     * null the first layout pass throws.
     */
    val currentUser: User? = SPHelper.getCurrentUser(context)

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) = holder.bind(messages[position], position , listener)

    // 1 = message sent by the current user, 2 = message from someone else
    override fun getItemViewType(position: Int): Int {
        val senderId = messages[position].senderId
        // Example: a senderId equal to currentUser.name gives 1, the own-message layout. Any other
        // sender gives 2.
        return if (senderId == currentUser!!.name) 1 else 2
    }

    class CurrentUserViewHolder(view: View) : CustomViewHolder(view) {

        override fun bind(message: Message, position: Int, listener: (Message, Int) -> Unit) {
            with(itemView) {
                findViewById<TextView>(R.id.txtUsrText).text = message.text
                Utilities.setFontFor(findViewById<TextView>(R.id.txtUsrText) , context)
                // The listener receives the position captured at bind time, not the row's current
                // adapter position.
                setOnClickListener { listener(message , position) }
            }
        }
    }

    class AnotherUserViewHolder(view: View) : CustomViewHolder(view) {

        override fun bind(message: Message, position: Int, listener: (Message, Int) -> Unit) {
            val img: Drawable
            with(itemView) {

                // message.image is looked up by name as a drawable in the app package. An unknown
                // name gives id 0, which makes getDrawable throw, so the catch shows def_man
                // instead. On API 21 and up, the lookup also passes the context theme.
                img = try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) resources.getDrawable(resources.getIdentifier(message.image, "drawable", context.packageName),
                            context.theme)
                    else resources.getDrawable(resources.getIdentifier(message.image, "drawable", context.packageName))
                }catch (ex: Resources.NotFoundException) {
                    resources.getDrawable(R.drawable.def_man)
                }

                findViewById<ImageView>(R.id.imgUser).setImageDrawable(img)
                findViewById<TextView>(R.id.txtAntherUsrText).text = message.text
                findViewById<TextView>(R.id.txtUsernam).text = message.displayName
                Log.e("display xxxx", message.displayName)
                Utilities.setFontFor(findViewById<TextView>(R.id.txtAntherUsrText) , context)
                Utilities.setFontFor(findViewById<TextView>(R.id.txtUsernam) , context)
                setOnClickListener { listener(message , position) }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {

        // viewType comes from getItemViewType. Any value other than 1 gets the other-user layout
        // and holder.
        return when (viewType) {
            1 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.current_user_chat, null)
                CurrentUserViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.another_user_chat, null)
                AnotherUserViewHolder(view)
            }
        }
    }

    override fun getItemCount() = messages.size

}
