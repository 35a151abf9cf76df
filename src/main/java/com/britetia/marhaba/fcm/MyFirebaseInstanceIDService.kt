/*
 * Receives each new Firebase messaging token, logs it, stores it under the "token" key through
 * SPHelper and sends it with ApiFun.addToken, ignoring the reply.
 */
package com.britetia.marhaba.fcm

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.britetia.marhaba.utilities.SPHelper
import com.britetia.marhaba.utilities.network.ApiFun

open class MyFirebaseInstanceIDService : FirebaseMessagingService() {

    override fun onNewToken(refreshedToken: String) {
        super.onNewToken(refreshedToken)
        Log.d("xxxx", "Refreshed token: $refreshedToken")
        SPHelper.saveData("token", refreshedToken, this)
        ApiFun.addToken(this,refreshedToken){}
    }
}
