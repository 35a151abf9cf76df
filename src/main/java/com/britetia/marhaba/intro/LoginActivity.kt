/*
 * Validates a chosen display name and registers it with the server as the first sign-up step.
 * login reads the name field and runs local checks that each overwrite a single error message,
 * then shows only that message in an ErrorDialog if any check failed. Otherwise it shows
 * ProgressDialog, asks ApiFun.registerUser whether the name is free, and on success calls
 * ApiFun.addUser, saves the User through SPHelper and opens PrivacyPolicyActivity.
 */
package com.britetia.marhaba.intro

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import com.britetia.marhaba.R
import com.britetia.marhaba.utilities.LoginStatus
import com.britetia.marhaba.utilities.SPHelper
import com.britetia.marhaba.utilities.Utilities
import com.britetia.marhaba.utilities.dialog.DialogType
import com.britetia.marhaba.utilities.dialog.ErrorDialog
import com.britetia.marhaba.utilities.dialog.ProgressDialog
import com.britetia.marhaba.utilities.network.ApiFun
import com.britetia.marhaba.utilities.network.modles.User
import java.util.regex.Matcher
import java.util.regex.Pattern

class LoginActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val contentView = window.decorView.findViewById<View>(android.R.id.content)
        Utilities.setFontFor(contentView, this)
    }

    companion object {
        fun intent(context: Context) = Intent(context, LoginActivity::class.java)
    }

    /**
     * Left empty so Back does nothing on this screen.
     */
    override fun onBackPressed() {
    }

    fun login(view: View) {
        var username = findViewById<EditText>(R.id.username).text.toString()
        var messageError = ""
        // Later checks overwrite earlier ones, so only the last failing check is reported: an
        // empty name sets enter_your_name, then length 0 < 3 replaces it with
        // name_must_be_more_than_three.
        if (username == "")
            messageError = getString(R.string.enter_your_name)
        if (username.length < 3)
            messageError = getString(R.string.name_must_be_more_than_three)
        if (username.length > 15)
            messageError = getString(R.string.name_less_than_15)

        // Matching ignores case, so "Admin" or "ADMIN" anywhere in the name is rejected.
        if (username.contains("admin", true))
            messageError = getString(R.string.name_contanin_admin)

        if (username.contains("Admin\uD83D\uDC51", true))
            messageError = getString(R.string.name_contanin_admin)

        if (username.contains("."))
            messageError = getString(R.string.name_without_dots)

        // Connection is checked after the name rules, so when offline the connection message
        // replaces any name error, while a pattern match below replaces it again.
        if (!Utilities.isConnected(this)) {
            messageError = getString(R.string.check_internet)
        }

        val pattern: Pattern = Pattern.compile("([\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee])")
        val matcher: Matcher = pattern.matcher(username)
        // Each match sets the same message, so the result depends only on whether any match
        // exists.
        while (matcher.find())
            messageError = getString(R.string.name_not_contain_sympole)


        username = username.replace("[\n\r]", "")
        username = username.replace("\n", "")
        username = username.replace("\r", "")



        if (messageError.isNotEmpty()) {
            ErrorDialog(messageError, DialogType.singleOk, {}).show(this)
            return
        }

        ProgressDialog.show(this)

        // The server answers "exists" for a taken name and "error" when it could not check.
        // addUser runs only for a free name, then the user is stored and the privacy step is
        // recorded before moving on.
        ApiFun.registerUser(username) {
            ProgressDialog.dismiss()

            if (it == "error") {
                ErrorDialog(getString(R.string.error_connect_server), DialogType.singleOk, {}).show(this)
                return@registerUser
            }

            if (it == "exists") {
                val error = getString(R.string.name_exist)
                ErrorDialog(error, DialogType.singleOk, {}).show(this)
                return@registerUser
            }

            ApiFun.addUser(username) {
                val user = User()
                user.name = username
                SPHelper.setCurrentUser(user, this)

                SPHelper.setLoginStatus(LoginStatus.privacy, this)
                startActivity(PrivacyPolicyActivity.intent(this))
            }
        }
    }

}
