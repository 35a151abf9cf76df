/*
 * Shows the privacy policy step of sign-up and keeps SPHelper's login status in step with where
 * the user goes. Opening the screen records privacy, accepting opens AvatarActivity and records
 * avatar, rejecting closes it and records notlogin, and Back or Up return to LoginActivity.
 */
package com.britetia.marhaba.intro

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.britetia.marhaba.R
import com.britetia.marhaba.utilities.LoginStatus
import com.britetia.marhaba.utilities.SPHelper
import com.britetia.marhaba.utilities.Utilities

class PrivacyPolicyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)

        val contentView = window.decorView.findViewById<View>(android.R.id.content)
        Utilities.setFontFor(contentView,this)
        setupToolbar()

        // Recording privacy on each onCreate lets SplashActivity route a restarted app back to
        // this screen.
        SPHelper.setLoginStatus(LoginStatus.privacy, this)

    }

    fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.title = ""
        findViewById<TextView>(R.id.activityTitle).text = "ULA"
    }

    override fun onSupportNavigateUp(): Boolean {
        // back() runs before the default Up handling, so LoginActivity is started and notlogin
        // stored whatever super returns.
        back()

        return super.onSupportNavigateUp()
    }

    companion object {
        fun intent(context: Context) = Intent(context, PrivacyPolicyActivity::class.java)
    }

    override fun onBackPressed() {
        back()
    }

    /**
     * Back and Up both reopen LoginActivity and store LoginStatus.notlogin, the step whose screen it is.
     */
    fun back() {
        startActivity(LoginActivity.intent(this))
        SPHelper.setLoginStatus(LoginStatus.notlogin, this)
    }

    fun accept(view: View) {
        startActivity(AvatarActivity.intent(false, this))
        SPHelper.setLoginStatus(LoginStatus.avatar, this)
    }

    fun reject(view: View) {
        // With notlogin stored, the next launch through SplashActivity starts at LoginActivity.
        finish()
        SPHelper.setLoginStatus(LoginStatus.notlogin, this)
    }
}
