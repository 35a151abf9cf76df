/*
 * Runs a one-to-one chat with the user passed in the launching intent. onCreate builds a room id
 * from the two user names and subscribes to ApiFun.getPrivateChat, which adds incoming messages to
 * the messages list and redraws it. It also starts ApiFun.isUserBlocked to keep the blocked flag
 * current. send() checks that flag first, then a two-second send window, before handing the text
 * to three ApiFun calls. Both listeners are stored so onDestroy can detach them, and the companion
 * username holds the partner's name while the screen exists.
 */
package com.britetia.marhaba.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.britetia.marhaba.R
import com.britetia.marhaba.chat.adapters.ChatAdapter
import com.britetia.marhaba.utilities.FirebaseHelper
import com.britetia.marhaba.utilities.SPHelper
import com.britetia.marhaba.utilities.Utilities
import com.britetia.marhaba.utilities.dialog.DialogType
import com.britetia.marhaba.utilities.dialog.ErrorDialog
import com.britetia.marhaba.utilities.network.ApiFun
import com.britetia.marhaba.utilities.network.modles.Message
import com.britetia.marhaba.utilities.network.modles.User
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.ValueEventListener
import java.util.Timer
import kotlin.concurrent.schedule

class PrivateChatActivity : AppCompatActivity() {

    /**
     * Read from SPHelper in onCreate; the !! uses below require that a current user is stored.
     */
    var currentUser: User? = null
    /**
     * Updated asynchronously by the isUserBlocked callback and false until the first result
     * arrives, so a send before then is not refused.
     */
    private var isUserBlocked = false
    var otherUser: User? = null
    private var roomId = ""
    /**
     * Grows by one for each non-null message the chat listener delivers and is never cleared.
     */
    val messages = mutableListOf<Message>()
    private var chatListener: ChildEventListener? = null
    private var blockedListener: ValueEventListener? = null

    var canSend = true;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_private_chat)

        Utilities.setFontFor(window.decorView.findViewById(android.R.id.content), this)

        setSupportActionBar(findViewById(R.id.toolbar))
        title = ""
        // The cast throws if the "user" extra is missing or is not a User; the companion intent()
        // always puts one.
        otherUser = intent.getSerializableExtra("user") as User
        currentUser = SPHelper.getCurrentUser(this)
        // Published through the companion field until onDestroy clears it.
        username = otherUser!!.name
        // order the two names so both users end up in the same room
        if (currentUser!!.name.compareTo(otherUser!!.name) > 0) {
            // For the names "sara" and "ali", both sides compute "sara-ali" because the greater
            // name always comes first. Equal names fall through to the last branch, which gives
            // the same form as this one.
            roomId = currentUser!!.name + "-" + otherUser!!.name
        } else if (otherUser!!.name.compareTo(currentUser!!.name) > 0) {
            roomId = otherUser!!.name + "-" + currentUser!!.name
        } else {
            roomId = currentUser!!.name + "-" + otherUser!!.name
        }

        findViewById<TextView>(R.id.activityTitle).text = otherUser!!.name

        val layoutManager = LinearLayoutManager(this)
        // stackFromEnd anchors the list to the bottom, so the newest messages stay in view.
        layoutManager.stackFromEnd = true

        findViewById<RecyclerView>(R.id.chatRecyclerView).layoutManager = layoutManager
        // Each callback adds a non-null message and then sets a new ChatAdapter over the whole
        // list, so the list is rebuilt for every message. A null callback still rebuilds without
        // adding anything. The item click handler does nothing.
        chatListener = ApiFun.getPrivateChat(roomId) {

            if (it != null) {
                messages.add(it)
            }
            findViewById<RecyclerView>(R.id.chatRecyclerView).adapter =
                ChatAdapter(this, messages) { message, position ->

                }
        }

        findViewById<Button>(R.id.send).setOnClickListener {
            send()
        }

        checkIsBlocked()
    }


    /**
     * The blocked check comes before the rate limit, so a blocked user's press neither starts the
     * timer nor clears the text field.
     */
    fun send() {
        val message = findViewById<EditText>(R.id.txtMessage).text.toString()
        if (isUserBlocked) {
            ErrorDialog("لقد تم حظرك , تحدث مع الادمن لمعرفة السبب", DialogType.singleOk) {

            }.show(this)
            return
        }
        if (canSend) {
            Log.e("xxx", "xxxx2")

            // The first send closes the window, and the timer reopens it after 2000 ms and ends its
            // thread. Presses in between only show a dialog. An empty message still closes the
            // window, but nothing is sent.
            canSend = false
            val timer = Timer("delay", false)
            timer.schedule(2000) {
                canSend = true
                timer.cancel()
            }

            if (message.isEmpty() && message == "") {
                return
            }
            // The field is cleared first, then ApiFun receives the text three times: with roomId,
            // with the partner's name, and with the sender's name and the partner's id for the
            // notification.
            findViewById<EditText>(R.id.txtMessage).setText("")
            ApiFun.sendPrivateMessage(this, message, roomId)
            ApiFun.addPrivateMessageToUser(this, message, otherUser!!.name)
            ApiFun.sendNotification(this,message,currentUser!!.name,otherUser!!.id)
        } else {
            Log.e("xxx", "xxxx1")

            // Shown for any press while the two-second window is closed; the typed text stays in
            // the field.
            ErrorDialog("نعتذر ... يمكنك ارسال رسالة كل ثانيتين", DialogType.singleOk) {

            }.show(this)
        }


    }

    /**
     * Keeps the returned listener for onDestroy; the callback only copies the result into
     * isUserBlocked.
     */
    fun checkIsBlocked() {
        blockedListener = ApiFun.isUserBlocked(this) {
            isUserBlocked = it
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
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

    override fun onDestroy() {
        super.onDestroy()
        // Clears the companion field set in onCreate.
        username = null
        // The chat and the block list stop calling back into this closed screen.
        chatListener?.let { FirebaseHelper.ref.child("private-chats_marhaba/$roomId").removeEventListener(it) }
        blockedListener?.let { FirebaseHelper.ref.child("blocked_user_marhaba").removeEventListener(it) }
    }

    companion object {

        /**
         * In this code, set only in onCreate to the partner's name and cleared in onDestroy.
         */
        var username: String? = null

        /**
         * Passes the whole User as a serializable extra, which onCreate casts back.
         */
        fun intent(user: User, context: Context): Intent {
            val intent = Intent(context, PrivateChatActivity::class.java)
            intent.putExtra("user", user)
            return intent
        }
    }

}
