/*
 * Shows a group chat room: it reads the room id and title from the launching intent, hosts a
 * ChatFragment for that room, and fills a side drawer with the room's members from
 * ApiFun.getUserInRoom. onCreate creates one push key under the room's users_in_room node.
 * onResume passes the room id and that key to ApiFun.addUserToRoom, and onPause removes the child
 * at that key, so the same key is reused each time the screen comes back to the foreground. The
 * member listener is kept in a field so onDestroy can detach it.
 */
package com.britetia.marhaba.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.database.ValueEventListener
import com.britetia.marhaba.R
import com.britetia.marhaba.chat.adapters.UserInRoomAdapter
import com.britetia.marhaba.chat.fragments.ChatFragment
import com.britetia.marhaba.utilities.FirebaseHelper
import com.britetia.marhaba.utilities.SPHelper
import com.britetia.marhaba.utilities.Utilities
import com.britetia.marhaba.utilities.network.ApiFun
import com.britetia.marhaba.utilities.network.modles.Country

class ChatActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set from the "roomId" extra in onCreate and empty until then, so every other method relies
     * on onCreate having run first.
     */
    var roomId = ""
    /**
     * Made once per activity instance from push(); if push gives no key, a fixed literal is used
     * instead.
     */
    var key = ""
    /**
     * Held only so onDestroy can detach it.
     */
    private var usersListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        Utilities.setFontFor(window.decorView.findViewById(android.R.id.content), this)

        //drawer
        setSupportActionBar(findViewById(R.id.toolbar))
        title = ""
        //data
        roomId = intent.getStringExtra("roomId")!!
        val name = intent.getStringExtra("roomName")
        findViewById<TextView>(R.id.chatActivityTitle).text = name

        //drawer
        val toggle = ActionBarDrawerToggle(
            this,
            findViewById(R.id.drawer_layout),
            findViewById(R.id.toolbar),
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        // With the default indicator off and a custom icon in its place, the toggle no longer
        // opens the drawer itself, so the click listener below opens it explicitly.
        toggle.isDrawerIndicatorEnabled = false
        toggle.setHomeAsUpIndicator(R.drawable.ic_groub)
        toggle.setToolbarNavigationClickListener {
            findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        }
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()

        // Needs only roomId, so it can run before the key and fragment exist.
        initUserInRoom()

        // push().key only generates a unique child name locally and writes nothing; the entry is
        // handed to addUserToRoom in onResume.
        key = FirebaseHelper.ref.child("rooms/$roomId/users_in_room").push().key
            ?: ("kolalarab")

        addFragment()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including after returning from a profile screen, and reuses the
        // key that onPause cleared.
        ApiFun.addUserToRoom(this, roomId, key)
    }

    /**
     * Adds a new ChatFragment for roomId into the container; commit schedules the transaction
     * instead of running it at once.
     */
    fun addFragment() {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        val myFragment: ChatFragment = ChatFragment.newInstance(roomId)

        fragmentTransaction.add(
            R.id.chatFragmentContaner,
            myFragment
        ) // give your fragment container id in first parameter
        fragmentTransaction.commit()
    }

    fun initUserInRoom() {
        findViewById<RecyclerView>(R.id.userInRoomRecyclerView).layoutManager =
            LinearLayoutManager(this)
        // Each callback with a non-null list replaces the adapter with a new one, and a null list
        // leaves the previous adapter showing. Tapping a member opens their profile unless the
        // name equals the stored current user's name, and the !! requires that a current user is
        // stored.
        usersListener = ApiFun.getUserInRoom(this, roomId) { users ->
            if (users != null) {
                findViewById<RecyclerView>(R.id.userInRoomRecyclerView).adapter =
                    UserInRoomAdapter(users) { user, pos ->
                        if (user.name != SPHelper.getCurrentUser(this)!!.name) {
                            startActivity(UserProfileActivity.intent(user, this))
                        }
                    }
            }
        }

    }


    /**
     * Back first closes an open drawer, and only a second press leaves the screen.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.chat, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The menu's back item just finishes the activity, with no drawer check.
            R.id.back -> {
                finish()
                true
            }


            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Every drawer item only closes the drawer and is reported as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        Log.e("xxxx", "xxxx3")

        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    override fun onPause() {
        super.onPause()
        FirebaseHelper.ref.child("rooms_marhaba/$roomId/users_in_room/$key").removeValue()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The member list stops following the room once this screen is gone.
        usersListener?.let { FirebaseHelper.ref.child("rooms_marhaba/$roomId/users_in_room").removeEventListener(it) }
    }

    companion object {
        /**
         * Builds the intent with the two extras onCreate reads: the country's id as roomId and its
         * title as roomName.
         */
        fun intent(context: Context, country: Country): Intent {
            val intent = Intent(context, ChatActivity::class.java)
            intent.putExtra("roomId", country.id)
            intent.putExtra("roomName", country.title)
            return intent
        }
    }

}
