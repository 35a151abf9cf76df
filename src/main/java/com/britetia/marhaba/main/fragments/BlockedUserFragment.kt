/*
 * Shows the locally stored blocked users in a vertical list and lets the user unblock them. The
 * list is read once from SPHelper when the view is created. Each unblock removes that user from
 * the same in-memory list, saves the whole list back, redraws the list and shows a confirmation
 * dialog. An empty list shows a dialog first but still gets an adapter.
 */
package com.britetia.marhaba.main.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.britetia.marhaba.R
import com.britetia.marhaba.main.adapters.BlockedUserAdapter
import com.britetia.marhaba.utilities.SPHelper
import com.britetia.marhaba.utilities.dialog.DialogType
import com.britetia.marhaba.utilities.dialog.ErrorDialog
import com.britetia.marhaba.utilities.network.modles.User

class BlockedUserFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_blocked_user,container,false)
        view.findViewById<RecyclerView>(R.id.blockedUserRecyclerView).layoutManager = LinearLayoutManager(activity)
        // activity!! throws if the fragment is not attached.
        val blockedUsers = SPHelper.getBlockedUsers(activity!!)
        if(blockedUsers.size == 0) {
            Log.e("xxxx","no blocked user")
            ErrorDialog("لم تقم بحظر اي مستخدم",DialogType.singleOk){}.show(activity!!)
        }
        // The callback ignores position and removes the user by value from blockedUsers, the same
        // list object passed to the adapter.
        view.findViewById<RecyclerView>(R.id.blockedUserRecyclerView).adapter = BlockedUserAdapter(blockedUsers){user,position ->
            blockedUsers.remove(user)
            // The whole remaining list is saved, replacing the stored one, before the list is
            // redrawn.
            SPHelper.setBlockedUsers(blockedUsers,activity!!)
            view.findViewById<RecyclerView>(R.id.blockedUserRecyclerView).adapter?.notifyDataSetChanged()
            ErrorDialog("تم فك الحظر عن المستخدم",DialogType.singleOk){}.show(activity!!)
        }
        return view
    }
}
