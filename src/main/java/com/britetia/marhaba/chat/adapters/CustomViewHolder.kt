/*
 * Base holder that ChatAdapter binds through. Its bind does nothing, so each row type overrides it
 * to fill views and set the click.
 */
package com.britetia.marhaba.chat.adapters

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.britetia.marhaba.utilities.network.modles.Message

open class CustomViewHolder(view : View) :RecyclerView.ViewHolder(view){

    open fun bind(message: Message , position : Int , listener: (Message, Int) -> Unit){
        with(itemView){

        }
    }
}
