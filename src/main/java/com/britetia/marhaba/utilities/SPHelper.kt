/*
 * Persists small values in SharedPreferences: plain strings under caller-chosen keys, the login
 * stage, the current user and a blocked-user list. User objects are stored as Gson JSON strings
 * and parsed back on read. Writes use apply, so the disk write is queued in the background while
 * later reads in the same process see the new value at once.
 */
package com.britetia.marhaba.utilities

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.britetia.marhaba.utilities.network.modles.User

object SPHelper {

    /**
     * Each key gets its own preferences file named after the key, so getData and saveData must be
     * given the same key to meet.
     */
    fun getData(key:String, defaultValue: String, context: Context):String{
        val prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE)
        return prefs.getString(key, defaultValue)?:defaultValue
    }

    fun saveData(key:String, value:String, context: Context){
        val prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE).edit()
        prefs.putString(key, value)
        prefs.apply()
    }


    fun getLoginStatus(context: Context):LoginStatus{
        val prefs = context.getSharedPreferences("loginStatus", Context.MODE_PRIVATE)
        // A stored name that matches no constant makes valueOf throw IllegalArgumentException.
        return LoginStatus.valueOf(prefs.getString("status", LoginStatus.notlogin.toString())?:LoginStatus.notlogin.toString())
    }

    fun setLoginStatus(loginStatus: LoginStatus, context: Context){
        val prefs = context.getSharedPreferences("loginStatus", Context.MODE_PRIVATE).edit()
        prefs.putString("status", loginStatus.toString())
        prefs.apply()
    }

    fun setCurrentUser(user: User, context: Context){
        val prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE).edit()
        prefs.putString("user" ,Gson().toJson(user))
        prefs.apply()
    }

    fun getCurrentUser(context: Context):User?{
        val prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE)
        // With nothing saved, the empty string parses to null, so callers get null before the
        // first setCurrentUser.
        return Gson().fromJson(prefs.getString("user" , ""), User::class.java)
    }

    fun getBlockedUsers(context: Context):MutableList<User>{
        val prefs = context.getSharedPreferences("blocked_user", Context.MODE_PRIVATE)
        val out : MutableList<User>? =
            Gson().fromJson(prefs.getString("blocked_user",""),
                object : TypeToken<MutableList<User>>() {}.type)
        return out ?: ArrayList()
    }

    fun setBlockedUsers(users: List<User>, context: Context){
        val prefs = context.getSharedPreferences("blocked_user", Context.MODE_PRIVATE).edit()
        prefs.putString("blocked_user" , Gson().toJson(users, object : TypeToken<List<User>>() {}.type))
        prefs.apply()
    }
}
