/*
 * Shows one chat room's messages in a scrolling list and posts new ones to it. onCreate reads the
 * room id that newInstance stored in the arguments. onCreateView then registers a room listener
 * through ApiFun.getChat, whose callback drops senders on the locally stored block list, appends
 * to messages and rebinds the adapter; it also starts a block-status listener. send checks the
 * blocked and throttle flags before passing the text to ApiFun.sendMessage, and onDestroyView
 * removes both listeners.
 */
package com.britetia.marhaba.chat.fragments

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.britetia.marhaba.R
import com.britetia.marhaba.chat.UserProfileActivity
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
import kotlinx.android.synthetic.main.fragment_chat.view.*
import java.util.Timer
import java.util.TimerTask

class ChatFragment : Fragment() {
    private var roomId = ""
    private var mListener: OnFragmentInteractionListener? = null
    val messages = mutableListOf<Message>()
    private var chatListener: ChildEventListener? = null
    private var blockedListener: ValueEventListener? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing room argument falls back to a fixed room id; if there are no arguments at
            // all, roomId stays empty.
            roomId = it.getString(ARG_PARAM1) ?: "kolalarab"
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_chat, container, false)
        Utilities.setFontFor(view, activity!!)
        val mLayoutManager = LinearLayoutManager(activity)
        // stackFromEnd keeps the list anchored at the bottom, so the newest messages are the ones
        // in view.
        mLayoutManager.stackFromEnd = true

        view.chatRecyclerView.layoutManager = mLayoutManager



        chatListener = ApiFun.getChat(roomId) {
            // A response, a message or an error, can arrive after the fragment has left its
            // activity, so it is dropped then.
            if (activity == null) return@getChat
            if (it != null) {
                val blockedUsers = SPHelper.getBlockedUsers(activity!!)
                // Blocking matches on display name, not sender id: with a blocked user named "a",
                // every incoming message whose displayName is "a" is skipped.
                val blocked = blockedUsers.filter { bu -> bu.name == it.displayName }
                if (blocked.isEmpty()) {
                    messages.add(it)
                }
            }
            // A fresh adapter over the whole list is set on every callback, null ones included.
            // Tapping a message from another display name opens that sender's profile, built from
            // the message's name, sender id and image; tapping your own message does nothing.
            view.chatRecyclerView.adapter = ChatAdapter(activity!!, messages) { message, _ ->
                if (message.displayName != SPHelper.getCurrentUser(activity!!)!!.name) {
                    var user = User()
                    user.name = message.displayName
                    user.id=message.senderId
                    user.avatar = message.image
                    startActivity(UserProfileActivity.intent(user, activity!!))
                }
            }


        }
        view.send.setOnClickListener { send() }
        checkIsBlocked()
        return view
    }

    /**
     * Set asynchronously by the block-status listener, so it stays false until that listener first
     * reports.
     */
    private var isUserBlocked = false

    // Cleared for two seconds after each send to throttle messages
    var canSend = true

    fun send() {

        val messageStr = requireView().txtMessage.text.toString()
        // The blocked check runs before the throttle check, so a blocked user gets that error and
        // the throttle is not started.
        if (isUserBlocked) {
            ErrorDialog("لقد تم حظرك , تحدث مع الادمن لمعرفة السبب", DialogType.singleOk) {}.show(activity!!)
            return
        }
        if (!canSend) {
            ErrorDialog("نعتذر ... يمكنك ارسال رسالة كل ثانيتين", DialogType.singleOk) {}.show(activity!!)
            return
        }
        Log.e("xxx", "xxxx2")
        // The throttle starts before the empty-text check, so pressing send with an empty box also
        // starts the two-second wait.
        canSend = false
        // A non-daemon timer thread resets the flag after 2000 ms, then the timer is cancelled so
        // that its thread ends.
        val timer = Timer("delay", false)
        timer.schedule(object : TimerTask() {
            override fun run() {
                canSend = true
                timer.cancel()
            }
        }, 2000)
        // Empty input returns here, so the box is not cleared and nothing is sent.
        if (messageStr.isEmpty() || messageStr == "") return
        requireView().txtMessage.setText("")
        ApiFun.sendMessage(activity!!, messageStr, roomId)
    }

    fun checkIsBlocked() {
        activity?.let {
            // The listener is kept so onDestroyView can remove it. If there is no activity,
            // nothing is registered and the flag stays false.
            blockedListener = ApiFun.isUserBlocked(it) {
                isUserBlocked = it
            }
        }
    }

    /**
     * This does nothing unless the host activity implemented the interface when onAttach ran.
     */
    fun onButtonPressed(uri: Uri) {
        if (mListener != null) {
            mListener!!.onFragmentInteraction(uri)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The room's chat and the block list stop calling back into the view that is gone.
        chatListener?.let { FirebaseHelper.ref.child("chats_marhaba/$roomId").removeEventListener(it) }
        blockedListener?.let { FirebaseHelper.ref.child("blocked_user_marhaba").removeEventListener(it) }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        /**
         * The key under which newInstance stores the room id and onCreate reads it back.
         */
        private var ARG_PARAM1 = "param1"

        fun newInstance(roomId: String): ChatFragment {
            val fragment = ChatFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, roomId)
            fragment.arguments = args
            return fragment
        }
    }
}
