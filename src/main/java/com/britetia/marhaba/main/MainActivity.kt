/*
 * Hosts the drawer-based main screen. onCreate sets up the toolbar, the drawer toggle and the
 * slide menu, then shows the first section. Slide menu taps go through addFragment, which maps a
 * position to a fragment swapped into fragmentcontaner; position 1 instead launches an outside
 * viewer. Every swap is added to the back stack, and onBackPressed closes an open drawer before
 * back navigation unwinds those entries. The options menu's setting item opens AvatarActivity.
 */
package com.britetia.marhaba.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.britetia.marhaba.R
import com.britetia.marhaba.intro.AvatarActivity
import com.britetia.marhaba.main.adapters.SlideMenuAdapter
import com.britetia.marhaba.main.fragments.BlockedUserFragment
import com.britetia.marhaba.main.fragments.CountriesFragment
import com.britetia.marhaba.main.fragments.GiftsFragment
import com.britetia.marhaba.utilities.Utilities
import com.britetia.marhaba.utilities.network.modles.SlideMenuItem

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {


    companion object {
        fun intent(context: Context) = Intent(context, MainActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Utilities.setFontFor(window.decorView.findViewById(android.R.id.content), this)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Clearing the activity title leaves the custom mainActivityTitle view as the only visible
        // title in the toolbar.
        title = ""
        findViewById<TextView>(R.id.mainActivityTitle).text = """البلدان"""
        val toggle = ActionBarDrawerToggle(
            this,
            findViewById<DrawerLayout>(R.id.drawer_layout),
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        // syncState runs after the listener is added, so the toggle icon matches the drawer's
        // current open or closed state.
        toggle.syncState()
        // Position 0 also goes through addFragment, so the first fragment is put on the back stack
        // too. Pressing back from it pops to an empty container before the activity closes.
        addFragment(0)
        findViewById<RecyclerView>(R.id.slideRecyclerView).layoutManager = LinearLayoutManager(this)
        // For position 1 the title is left unchanged, because that position opens an outside view
        // and does not replace the fragment.
        val adapter = SlideMenuAdapter { item: SlideMenuItem, i: Int ->
            if (i != 1) findViewById<TextView>(R.id.mainActivityTitle).text = item.title
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.LEFT, true)
            addFragment(i)
        }
        findViewById<RecyclerView>(R.id.slideRecyclerView).adapter = adapter


    }

    fun addFragment(position: Int) {
        // Position 1 and any position outside 0 to 3 give null, so the block below commits nothing
        // for them.
        val fragment: Fragment? = when (position) {
            0 -> CountriesFragment()
            1 -> {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://m.facebook.com/example.page/")
                )
                // This is handed to whichever app handles ACTION_VIEW for the address.
                startActivity(intent)
                null
            }
            2 -> {
                GiftsFragment()
            }
            3 -> {
                BlockedUserFragment()
            }
            else -> null
        }


        // run makes the fragment the receiver, so `this` inside the block is the new fragment, not
        // the activity.
        fragment?.run {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.fragmentcontaner, this)
            // No back-stack name is given. Each tap adds one entry, so selecting the same section
            // again stacks another copy that back must pop.
            transaction.addToBackStack(null)
            transaction.commit()
        }

    }

    /**
     * Closes an open drawer; with the drawer closed, back pops the fragment back stack and then
     * leaves.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
// Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {

            R.id.setting -> {
                // Returning true marks the setting item as handled. Any other id falls through to
                // the superclass.
                startActivity(AvatarActivity.intent(true, this))
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }

    }

    /**
     * This only closes the drawer and reports the item as handled. Section changes come through
     * the SlideMenuAdapter callback set up in onCreate.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }
}
