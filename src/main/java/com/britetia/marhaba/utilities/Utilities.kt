package com.britetia.marhaba.utilities

import android.content.Context
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

object Utilities {

    /**
     * The app's font, read from the assets on first use.
     */
    private var font: Typeface? = null

    /**
     * True when the device has an active network that is connected.
     */
    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    /**
     * Gives the app's font to the view if it is a TextView, or to every TextView under it.
     */
    fun setFontFor(view: View, context: Context) {
        val typeface = font ?: Typeface.createFromAsset(context.assets, "fonts/DejaVuSans.ttf").also { font = it }
        when (view) {
            is TextView -> view.typeface = typeface
            is ViewGroup -> for (i in 0 until view.childCount) setFontFor(view.getChildAt(i), context)
        }
    }
}
