/*
 * Shows a list of messages in one row layout, with the sender's image, display name and text.
 * onCreateViewHolder inflates user_message_item for every row and ignores viewType.
 * onBindViewHolder hands the message at that position, the position and the listener to
 * ViewHolder.bind. bind fills the views, applies the app font through Utilities.setFontFor and
 * makes a tap on the row call the listener.
 */
package com.britetia.marhaba.chat.adapters

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.britetia.marhaba.R
import com.britetia.marhaba.utilities.Utilities
import com.britetia.marhaba.utilities.network.modles.Message

class PrivateMessageAdapters(val messages: List<Message> , val listener: (Message, Int) -> Unit) : RecyclerView.Adapter<PrivateMessageAdapters.ViewHolder>() {

    class ViewHolder(view : View) : RecyclerView.ViewHolder(view){

        fun bind(message: Message, position: Int, listener: (Message, Int) -> Unit ){
            val img: Drawable
            with(itemView){
                // An unknown image name gives id 0 and getDrawable throws NotFoundException; the
                // catch then shows def_man.
                img = try {
                    // From API 21 the drawable is resolved with the context's theme. Older
                    // versions use the overload without a theme.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) resources.getDrawable(resources.getIdentifier(message.image,"drawable",context.packageName),context.theme)
                    else resources.getDrawable(resources.getIdentifier(message.image,"drawable",context.packageName))
                } catch (ex: Resources.NotFoundException) {
                    resources.getDrawable(R.drawable.def_man)
                }
                findViewById<ImageView>(R.id.imgUser).setImageDrawable(img)
                findViewById<TextView>(R.id.txtUsername).text = message.displayName
                findViewById<TextView>(R.id.txtMessage).text = message.text
                Utilities.setFontFor(findViewById<TextView>(R.id.txtUsername) , context)
                Utilities.setFontFor(findViewById<TextView>(R.id.txtMessage) , context)
                // The position passed to the listener is the one at bind time, so it can differ
                // from the row's position after the list changes.
                setOnClickListener { listener(message , position) }
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(messages[position], position , listener)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.user_message_item , null)
        return ViewHolder(view)
    }

    override fun getItemCount() = messages.size
}
