/*
 * Sends one push notification to a single device by an HTTP POST to Firebase Cloud Messaging, run
 * on a background thread as an AsyncTask. doInBackground builds a JSON payload holding a
 * registration_ids array and a notification object. It writes the payload, then reads and logs the
 * whole response. An IOException is only logged, and the task returns null.
 */
package com.britetia.marhaba.utilities.network

import android.content.Context
import android.os.AsyncTask
import android.util.Log

import com.britetia.marhaba.utilities.SPHelper

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Scanner

import org.json.JSONArray
import org.json.JSONObject

class SendNotification(val body: String, val title: String, val context: Context, val id: String) : AsyncTask<Void, Void, Void>() {

    override fun doInBackground(vararg p0: Void?): Void? {
        try {
            val jGcmData = JSONObject()
            val jData = JSONObject()
            jData.put("body", body)
            jData.put("title", title)
            // Needs a stored current user: if getCurrentUser returns null, !! throws a
            // NullPointerException, which the IOException catch below does not handle.
            jData.put("user_id", SPHelper.getCurrentUser(context)!!.name)
            jData.put("vibrate", "1")
            jData.put("sound", "1")

            var jIDs = JSONArray()
            // Trimming removes whitespace around the target id, and the array holds exactly this
            // one target.
            jIDs.put(id.trim())

            jGcmData.put("registration_ids", jIDs)

            jGcmData.put("notification", jData)

            val url = URL(SPHelper.getData("fcm_url", "https://fcm.googleapis.com/fcm/send", context))
            val con = (url.openConnection() as HttpURLConnection).apply {
                setRequestProperty("Authorization","key=YOUR_FCM_SERVER_KEY")
                setRequestProperty("Content-Type", "application/json")
                requestMethod = "POST"
                doOutput = true
            }

            // The body is written and closed before inputStream is read; reading it gets the
            // response, and an HTTP error status throws IOException into the catch.
            val os = con.outputStream
            os.write(jGcmData.toString().toByteArray())
            os.close()


            Log.e("xxx", jGcmData.toString())
            val inputStream = con.inputStream
            // "\\A" as delimiter reads the whole response in one token
            val s = Scanner(inputStream).useDelimiter("\\A")
            val result = if (s.hasNext()) s.next() else ""
            s.close()
            con.disconnect()
            Log.e("xxx", result)

            Log.e(
                "xxx",
                "Check your device/emulator for notification or logcat for " + "confirmation of the receipt of the GCM message."
            )

        } catch (e: IOException) {
            Log.e("xxx", "Unable to send GCM message.")
            e.printStackTrace()

        }
        return null
    }
}
