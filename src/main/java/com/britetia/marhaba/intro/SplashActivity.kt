/*
 * Decides the first screen at launch: it fetches the required version code and sends the user to
 * UpdateActivity when offline, when the fetch gives null or when the installed build is older, and
 * otherwise opens the screen for the stored login step.
 */
package com.britetia.marhaba.intro

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.britetia.marhaba.R
import com.britetia.marhaba.main.MainActivity
import com.britetia.marhaba.utilities.LoginStatus
import com.britetia.marhaba.utilities.SPHelper
import com.britetia.marhaba.utilities.Utilities
import com.britetia.marhaba.utilities.network.ApiFun

class SplashActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        if (Utilities.isConnected(this)) {

            ApiFun.checkAppVersion {
                if (it != null)
                    checkAppVersion(it)
                else
                    startActivity(UpdateActivity.intent(this, getString(R.string.error_connect_server)))
            }

        } else {
            startActivity(UpdateActivity.intent(this, getString(R.string.error_connect_server)))
        }

    }

    fun checkAppVersion(appVersion: Long) {

        val pInfo = packageManager.getPackageInfo(packageName, 0)

        // API 28 and later expose the full long version code; older releases only have the int
        // versionCode, widened to Long for the comparison.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            pInfo.longVersionCode
        else
            pInfo.versionCode.toLong()

        // Equal counts as current: installed 12 against required 12 goes on, while 11 against 12
        // shows the update_App message.
        if (versionCode >= appVersion) {
            nextPage()
        } else {
            startActivity(UpdateActivity.intent(this, getString(R.string.update_App)))
        }
    }

    fun nextPage() {

        var c: Class<*>? = null
        // Each stored LoginStatus resumes its own step, so privacy reopens PrivacyPolicyActivity
        // and login goes straight to MainActivity.
        when (SPHelper.getLoginStatus(this)) {
            LoginStatus.notlogin -> c = LoginActivity::class.java
            LoginStatus.privacy -> c = PrivacyPolicyActivity::class.java
            LoginStatus.avatar -> c = AvatarActivity::class.java
            LoginStatus.login -> c = MainActivity::class.java
        }

        startActivity(Intent(this, c))
    }
}
