/*
 * Shows another user's profile and offers to message or block them. The User passed in the intent
 * is shown at first, then replaced by a fresh copy fetched by name. That copy fills in the avatar,
 * the location and the name. The `user` field is shared: sendMessage and block use whichever copy
 * is current when tapped. Blocking adds the user to a blocked list kept in local preferences.
 */
package com.britetia.marhaba.chat

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.britetia.marhaba.R
import com.britetia.marhaba.utilities.SPHelper
import com.britetia.marhaba.utilities.Utilities
import com.britetia.marhaba.utilities.dialog.DialogType
import com.britetia.marhaba.utilities.dialog.ErrorDialog
import com.britetia.marhaba.utilities.dialog.ProgressDialog
import com.britetia.marhaba.utilities.network.ApiFun
import com.britetia.marhaba.utilities.network.modles.User
import kotlinx.android.synthetic.main.activity_user_profile.*

class UserProfileActivity : AppCompatActivity() {
  // Null only until onCreate assigns the intent's extra. Later taps rely on it being set, through
  // the `!!` uses.
  var user: User? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_user_profile)
    Utilities.setFontFor(window.decorView.findViewById(android.R.id.content), this)
    title = ""
    // The cast throws if the extra is missing, so this screen must be started through intent().
    user = intent.getSerializableExtra("user") as User

    ProgressDialog.show(this)
    // The profile is looked up by name, not by id.
    ApiFun.getUserProfile(user!!.name) {
      ProgressDialog.dismiss()
      // On a null response the views keep their layout defaults, and `user` stays the copy from
      // the intent.
      if (it != null) {
        user = it
        Log.e("xxxx", it.id)
        // avatar holds a drawable resource name; the overload taking a theme exists only from
        // Lollipop. A name with no drawable shows def_man.
        val res: Drawable = try {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            resources.getDrawable(resources.getIdentifier(it.avatar, "drawable", packageName), theme)
          } else {
            resources.getDrawable(resources.getIdentifier(it.avatar, "drawable", packageName))
          }
        } catch (ex: Resources.NotFoundException) {
          resources.getDrawable(R.drawable.def_man)
        }
        imgUserProfile.setImageDrawable(res)
        txtCountryAndCity.text = "${it.city} - ${it.country}"
        txtUserName.text = it.name
      }
    }
  }

  // Each of these three handlers takes a View, the signature that click handlers named in layout
  // XML need.
  fun sendMessage(view: View) {
    startActivity(PrivateChatActivity.intent(user!!, this))
  }

  fun block(view: View) {
    ErrorDialog("هل تريد حظر المستخدم ؟", DialogType.okCancel) {
      // Any non-zero result counts as confirmation. A zero result closes the dialog and changes
      // nothing.
      if (it != 0) {
        // The whole stored list is read, added to and written back. There is no duplicate check,
        // so blocking the same user twice stores them twice.
        val users = SPHelper.getBlockedUsers(this)
        users.add(user!!)
        SPHelper.setBlockedUsers(users, this)
        // The screen closes only after this second dialog's handler runs.
        ErrorDialog("تم حظر المستخدم", DialogType.singleOk) {
          finish()
        }.show(this)
      }
    }.show(this)
  }

  fun exit(view: View) {
    finish()
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    // Inflate the menu; this adds items to the action bar if it is present.
    menuInflater.inflate(R.menu.chat, menu)
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      R.id.back -> {
        finish()
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }

  companion object {
    fun intent(user: User, context: Context): Intent {
      return Intent(context, UserProfileActivity::class.java).apply {
        // User must be Serializable, since onCreate reads it back with getSerializableExtra under
        // the same "user" key.
        putExtra("user", user)
      }
    }
  }
}
