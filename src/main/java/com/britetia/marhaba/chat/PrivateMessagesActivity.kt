/*
 * Fetches the current user's private messages and lists them, one row each. Tapping a row looks up
 * the sender's profile and opens a private chat with them. A progress dialog covers the screen
 * while the list loads, and an error dialog appears when nothing comes back.
 */
package com.britetia.marhaba.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.britetia.marhaba.R
import com.britetia.marhaba.chat.adapters.PrivateMessageAdapters
import com.britetia.marhaba.utilities.Utilities
import com.britetia.marhaba.utilities.dialog.DialogType
import com.britetia.marhaba.utilities.dialog.ErrorDialog
import com.britetia.marhaba.utilities.dialog.ProgressDialog
import com.britetia.marhaba.utilities.network.ApiFun
import kotlinx.android.synthetic.main.activity_private_messages.*

class PrivateMessagesActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_private_messages)
    setSupportActionBar(toolbar)
    Utilities.setFontFor(window.decorView.findViewById(android.R.id.content), this)
    title = ""
    activityTitle.text = getString(R.string.messages)

    messagesRecyclerView.layoutManager = LinearLayoutManager(this)
    // The dialog is shown before the request starts. The callback dismisses it first, whatever the
    // result, so it never stays up after the response.
    ProgressDialog.show(this)
    ApiFun.getAllUserPrivateMessage(this) {
      ProgressDialog.dismiss()
      // A null result is the only case treated as having no messages. The recycler view then keeps
      // no adapter and shows nothing.
      if (it != null) {
        // Tapping a message fetches its sender's profile by name and opens the private chat with
        // it, so that the chat's id is the sender's device token.
        messagesRecyclerView.adapter =
          PrivateMessageAdapters(it) { msg, _ ->
            ApiFun.getUserProfile(msg.displayName) { u ->
              if (u != null) startActivity(PrivateChatActivity.intent(u, this))
            }
          }
      } else {
        Log.e("xxxxx", "no message")
        // The dialog's handler is empty, so the activity stays open behind it until the user
        // leaves.
        ErrorDialog("لا يوجد رسائل خاصة", DialogType.singleOk) {}.show(this)
      }
    }
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    // Inflate the menu; this adds items to the action bar if it is present.
    menuInflater.inflate(R.menu.chat, menu)
    // Returning true makes the inflated menu visible.
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      // The menu's back item closes this screen and returns to whatever launched it.
      R.id.back -> {
        finish()
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }


  companion object {
    /**
     * The intent carries no extras, because the activity loads everything it needs itself.
     */
    fun intent(context: Context): Intent {
      return Intent(context, PrivateMessagesActivity::class.java)
    }
  }
}
