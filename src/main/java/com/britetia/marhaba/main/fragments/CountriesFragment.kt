/*
 * Builds the room list screen. It inflates the layout and applies the app font. It fills the list
 * from ApiFun.getCountries and opens ChatActivity for a tapped room. It also registers an
 * announcement listener that shows or hides the banner and opens its link, and keeps that listener
 * in a field so that onDestroyView can detach it.
 */
package com.britetia.marhaba.main.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.britetia.marhaba.R
import com.britetia.marhaba.chat.ChatActivity
import com.britetia.marhaba.chat.PrivateMessagesActivity
import com.britetia.marhaba.main.adapters.CountriesAdapter
import com.britetia.marhaba.utilities.FirebaseHelper
import com.britetia.marhaba.utilities.Utilities
import com.britetia.marhaba.utilities.network.ApiFun
import com.google.firebase.database.ValueEventListener

/**
 * Lists the rooms, shows the announcement and leads to the private messages.
 */
class CountriesFragment : Fragment() {
    /**
     * Holds what getAnnouncement returned. It stays null until onCreateView runs, and in that case
     * onDestroyView removes nothing.
     */
    private var announcementListener: ValueEventListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_countries, container, false)
        Utilities.setFontFor(view, activity!!)
        val countries = view.findViewById<RecyclerView>(R.id.countriesRecyclerView)
        countries.layoutManager = LinearLayoutManager(activity)
        // The adapter is set only when the callback gives a non-null list. On null the list keeps
        // no adapter and shows no rooms.
        ApiFun.getCountries { list ->
            if (list != null) {
                countries.adapter = CountriesAdapter(list) { country, _ ->
                    startActivity(ChatActivity.intent(activity!!, country))
                }
            }
        }

        val txtAnna = view.findViewById<TextView>(R.id.txtAnna)
        announcementListener = ApiFun.getAnnouncement { title, link ->
            txtAnna.text = title
            // A null title hides the banner. The link is checked separately when the banner is
            // tapped, so a banner with a title but a null link is shown but does nothing on a tap.
            txtAnna.visibility = if (title == null) View.GONE else View.VISIBLE
            txtAnna.setOnClickListener {
                link?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
            }
        }

        view.findViewById<Button>(R.id.messages).setOnClickListener {
            startActivity(PrivateMessagesActivity.intent(activity!!))
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listener is removed from the anna_marhaba child, so it only comes off if
        // getAnnouncement registered it on that same path.
        announcementListener?.let { FirebaseHelper.ref.child("anna_marhaba").removeEventListener(it) }
    }
}
