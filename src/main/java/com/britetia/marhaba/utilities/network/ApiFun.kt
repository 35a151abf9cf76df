/*
 * Wraps the Firebase Realtime Database reads and writes of a chat app: user records, room
 * membership, public and private chats, per-user inbox entries, announcements, countries and a
 * block list. One-off reads use single-value listeners that answer the callback once. Live feeds
 * attach persistent listeners and return them so the caller can detach them later. Writes go
 * through updateChildren with a map keyed by a path from the root, often under a key made by
 * push(). Users are found by their name field through getUserKeyByName, and the current user comes
 * from SPHelper, so methods using !! need a stored user before they are called.
 */
package com.britetia.marhaba.utilities.network

import android.content.Context
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.britetia.marhaba.utilities.FirebaseHelper
import com.britetia.marhaba.utilities.SPHelper
import com.britetia.marhaba.utilities.network.modles.Country
import com.britetia.marhaba.utilities.network.modles.Message
import com.britetia.marhaba.utilities.network.modles.User

object ApiFun {

    /**
     * Reads the version node once. Whole numbers come back from Firebase as Long, so only that
     * case reaches the callback; a missing node, a cancelled read or a value of any other type all
     * give null.
     */
    fun checkAppVersion(completion: (Long?) -> Unit){
        FirebaseHelper.ref.child("version")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    if (snapshot.exists()){
                        when(val version = snapshot.value){
                            is Long -> completion(version)
                            else -> completion(null)
                        }
                    } else{
                        completion(null)
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    completion(null)
                }
            })
    }


    /**
     * Only checks whether the name is taken and writes nothing; addUser does the writing. The
     * callback gets exactly one of "exists", "notExists" or "error".
     */
    fun registerUser(username: String, completion: (String) -> Unit) {
        FirebaseHelper.ref.child("users_marhaba")
            .orderByChild("name").equalTo(username).addListenerForSingleValueEvent(object :
                ValueEventListener {
                // An error is not an answer on the name, so it is not reported as free.
                override fun onCancelled(error: DatabaseError) {
                    completion("error")
                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    if (snapshot.exists()) {
                        completion("exists")
                    } else {
                        completion("notExists")
                    }
                }

            })
    }

    /**
     * push() makes a new unique child key on the device, and the record holds only the name field.
     * The callback runs as soon as the write is issued and does not wait for the server to confirm
     * it.
     */
    fun addUser(username: String, completion: () -> Unit){
        val itemKey = FirebaseHelper.ref.child("users_marhaba").push().key
        val user = hashMapOf("name" to username)

        // A path key with a slash makes updateChildren write just that location, so the other user
        // records under users_marhaba stay as they are.
        val map = hashMapOf("users_marhaba/$itemKey" to user)
        FirebaseHelper.ref.updateChildren(map as Map<String, Any>)

        completion()
    }

    /**
     * Throws if no current user is stored. After the key lookup by name, only the five listed
     * fields are merged into the record, so chats and other children are kept. The token comes
     * from SPHelper with "non" as its default. The callback runs whether or not a record was
     * found.
     */
    fun changeAvatar(context: Context, image: String, city: String, country: String, number: String, completion: () -> Unit){
        val user = SPHelper.getCurrentUser(context)!!
        getUserKeyByName(user.name){key->
            val map = hashMapOf("avatar" to image, "city" to city, "country" to country, "number" to number, "token" to SPHelper.getData("token", "non", context))
            // With no record found there is no key to write under.
            if (key != null) FirebaseHelper.ref.child("users_marhaba/$key").updateChildren(map as Map<String, Any>)
            completion()
        }
    }

    /**
     * With no stored user, nothing is written and the callback is never called.
     */
    fun addToken(context: Context, token: String, completion: () -> Unit) {
        val user = SPHelper.getCurrentUser(context)
        if (user != null){
            getUserKeyByName(user.name) { key ->
                val map = hashMapOf("token" to token)
                // Only the token field is replaced; the rest of the record is left as it is.
                if (key != null) FirebaseHelper.ref.child("users_marhaba/$key").updateChildren(map as Map<String, Any>)
                completion()
            }
        }
    }

    /**
     * The query result is the users_marhaba parent holding every child whose name matches. If
     * several records share a name, only one key is returned. No match or a cancelled read gives
     * null.
     */
    fun getUserKeyByName(name: String, completion: (String?) -> Unit) {
        FirebaseHelper.ref.child("users_marhaba").orderByChild("name").equalTo(name)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    if (snapshot.exists()) {
                        // The keys of this map are push keys, so a result of {"-Nab": {name:
                        // "sam"}} yields "-Nab".
                        val map = snapshot.value as Map<String, Any>
                        completion(map.keys.first())
                    } else {
                        completion(null)
                    }

                }

                override fun onCancelled(error: DatabaseError) {
                    completion(null)
                }
            })
    }

    /** Returns the listener, for the caller to remove from anna_marhaba when it is done. */
    fun getAnnouncement(completion: (String?, String?) -> Unit): ValueEventListener {
        // This is a persistent listener. It fires once with the current value and again on every
        // change until it is removed. The node must be a map of strings, and a missing title or
        // link is passed on as null.
        return FirebaseHelper.ref.child("anna_marhaba")
            .addValueEventListener(object : ValueEventListener{
                override fun onDataChange(snapshot: DataSnapshot) {
                    if (snapshot.exists()){
                        if (snapshot.value != null) {
                            val map = snapshot.value as Map<String, String>
                            val title = map["title"]
                            val link = map["link"]
                            completion(title, link)
                        } else completion(null, null)
                    } else completion(null, null)
                }

                override fun onCancelled(error: DatabaseError) {
                    completion(null, null)
                }

            })
    }

    /**
     * Each child of countries_marhaba must hold id, image, name and count as strings, or the cast
     * throws. peopleCount is always set to "0", and title comes from the name field.
     */
    fun getCountries(completion: (List<Country>?) -> Unit) {
        FirebaseHelper.ref.child("countries_marhaba")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    if (snapshot.exists()) {
                        val countryList = ArrayList<Country>()
                        val countries = snapshot.value as Map<String, Map<String, Any>>
                        for (country in countries) {
                            val map = country.value
                            val countryModel = Country()
                            countryModel.id = map["id"] as String
                            countryModel.image = map["image"] as String
                            countryModel.title = map["name"] as String
                            countryModel.peopleCount = "0"
                            countryModel.roomCount = map["count"] as String
                            countryList.add(countryModel)
                        }
                        // The list is sorted by count as a number, ascending, and the reverse
                        // below then makes it descending. For example, "3", "10", "7" sort to 3,
                        // 7, 10 and end up as 10, 7, 3. A count that is not a number makes toInt
                        // throw. A list with one entry comes out the same with or without the
                        // sort.
                        if (countryList.size > 1) {
                            countryList.sortBy {
                                it.roomCount.toInt()
                            }
                        }
                        countryList.reverse()
                        completion(countryList)
                    } else {
                        completion(null)
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    completion(null)
                }

            })
    }

    /** Returns the listener, for the caller to remove from the room's users_in_room when it is done. */
    fun getUserInRoom(context: Context, roomId: String, completion: (MutableList<User>?) -> Unit): ValueEventListener {
        // The live list of room members is rebuilt from scratch on every change. Each entry needs
        // avatar, name, city, country and number as strings, and a missing time counts as 0. The
        // order is set by the sort below, not taken from the query.
        return FirebaseHelper.ref.child("rooms_marhaba/$roomId/users_in_room").orderByChild("time")
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    if (snapshot.exists()) {
                        val userList = arrayListOf<User>()
                        val map = snapshot.value as Map<String, Map<String, Any>>

                        for (use in map) {
                            val user = use.value

                            val userModel = User()
                            userModel.avatar = user["avatar"] as String
                            userModel.name = user["name"] as String
                            userModel.city = user["city"] as String
                            userModel.country = user["country"] as String
                            userModel.number = user["number"] as String
                            userModel.time = (user["time"] as Long?)
                                ?: 0
                            // Users blocked locally are left out of the room list
                            val blockList = SPHelper.getBlockedUsers(context).filter { it.name == userModel.name }
                            if (blockList.isEmpty()){
                                userList.add(userModel)
                            }
                        }

                        // Newest first, one entry per name
                        userList.sortBy {
                            it.time
                        }
                        userList.reverse()
                        // distinctBy keeps the first entry for each name, so after the descending
                        // sort the entry with the latest time wins. For example, times 5, 9 and 2
                        // sort to 2, 5, 9 and reverse to 9, 5, 2.
                        completion(userList.distinctBy { it.name }.toMutableList())
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    completion(null)
                }
            })
    }

    /**
     * Takes the first record whose name matches. Missing fields fall back to "def_man" for the
     * avatar, "unknown" for the name and an empty string for the rest. The id is filled from the
     * stored token, not from the record key.
     */
    fun getUserProfile(username: String, completion: (User?) -> Unit){
        FirebaseHelper.ref.child("users_marhaba").orderByChild("name").equalTo(username)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    if (snapshot.exists()) {
                        val map = snapshot.value as Map<String, Map<String, Any>>
                        val user = map.values.first()

                        val userModel = User()
                        userModel.avatar = user["avatar"] as String? ?: "def_man"
                        userModel.name = user["name"] as String? ?: "unknown"
                        userModel.city = user["city"] as String? ?: ""
                        userModel.country = user["country"] as String? ?: ""
                        userModel.number = user["number"] as String? ?: ""
                        userModel.id = user["token"] as String? ?: ""
                        completion(userModel)
                    } else completion(null)
                }

                override fun onCancelled(error: DatabaseError) {
                    completion(null)
                }

            })

    }

    /**
     * Throws if no current user is stored. The caller supplies the entry key, so calling again
     * with the same key overwrites that entry instead of adding a second one.
     */
    fun addUserToRoom(context: Context, roomId: String, key: String) {
        val userModel = SPHelper.getCurrentUser(context)!!
        val user = mapOf(
            "name" to userModel.name,
            "avatar" to userModel.avatar,
            "city" to userModel.city,
            "country" to userModel.country,
            "number" to userModel.number,
            "time" to ServerValue.TIMESTAMP
        )

        val map = hashMapOf("rooms_marhaba/$roomId/users_in_room/$key" to user)
        FirebaseHelper.ref.updateChildren(map as Map<String, Any>)
    }

    /** Returns the listener, for the caller to remove from the room's chat when it is done. */
    fun getChat(roomId: String, completion: (Message?) -> Unit): ChildEventListener {
        // The callback fires once for each of the last 20 messages by time and then once for each
        // new message. Every message needs image, text and name as strings. Both the sender id and
        // the display name are taken from name, so senders are told apart by name. Edits, removals
        // and moves are ignored.
        return FirebaseHelper.ref.child("chats_marhaba/$roomId")
            .limitToLast(20)
            .orderByChild("time")
            .addChildEventListener(object : ChildEventListener {
                override fun onCancelled(error: DatabaseError) {
                    completion(null)
                }

                override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                    if (snapshot.exists()) {
                        val messageObj = snapshot.value as Map<String, Any>

                        val message = Message()
                        message.image = messageObj["image"] as String
                        message.text = messageObj["text"] as String
                        message.displayName = messageObj["name"] as String
                        message.senderId = messageObj["name"] as String

                        completion(message)
                    }
                }

                override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {

                }

                override fun onChildRemoved(snapshot: DataSnapshot) {

                }

                override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {

                }


            })
    }

    /** Returns the listener, for the caller to remove from the private chat when it is done. */
    fun getPrivateChat(roomId: String, completion: (Message?) -> Unit): ChildEventListener {
        // Same as getChat but reads private-chats_marhaba. The caller chooses roomId and uses the
        // same value when sending with sendPrivateMessage.
        return FirebaseHelper.ref.child("private-chats_marhaba/$roomId")
            .limitToLast(20)
            .orderByChild("time")
            .addChildEventListener(object : ChildEventListener {
                override fun onCancelled(error: DatabaseError) {
                    completion(null)
                }

                override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                    if (snapshot.exists()) {
                        val messageObj = snapshot.value as Map<String, Any>

                        val message = Message()
                        message.image = messageObj["image"] as String
                        message.text = messageObj["text"] as String
                        message.displayName = messageObj["name"] as String
                        message.senderId = messageObj["name"] as String

                        completion(message)
                    }
                }

                override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                }

                override fun onChildRemoved(snapshot: DataSnapshot) {
                }

                override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
                }


            })
    }

    /**
     * Throws if no current user is stored. After the key lookup, the whole user record is read
     * once and only its chats child is used. The result keeps map order and is not sorted. If the
     * record has no chats, the callback gets null.
     */
    fun getAllUserPrivateMessage(context: Context, completion: (List<Message>?) -> Unit) {
        val user = SPHelper.getCurrentUser(context)!!
        getUserKeyByName(user.name) { key ->
            FirebaseHelper.ref.child("users_marhaba/$key").orderByChild("time").addListenerForSingleValueEvent(object :
                    ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        if (snapshot.exists()){
                            when(val data = snapshot.value as? Map<String, Any>){
                                is Map<String, Any> -> {

                                    val messageList = ArrayList<Message>()
                                    // addPrivateMessageToUser keys chats by the sender's name, so
                                    // each entry here is the latest message from one sender.
                                    val chats = data["chats"] as? Map<String, Any>
                                    if (chats != null) {
                                        for (c in chats) {
                                            val chatMap = c.value as Map<String, Any>

                                            val chat = Message()
                                            chat.image = chatMap["avatar"] as String
                                            chat.text = chatMap["text"] as String
                                            chat.displayName = chatMap["name"] as String
                                            chat.senderId = chatMap["name"] as String
                                            // Each entry needs avatar, text and name as strings
                                            // and time as a Long, or the cast throws.
                                            chat.time = chatMap["time"] as Long

                                            messageList.add(chat)

                                        }
                                        completion(messageList)
                                    }
                                    else completion(null)
                                }
                                else -> completion(null)
                            }
                        }else completion(null)
                    }

                    override fun onCancelled(error: DatabaseError) {
                        completion(null)
                    }

                })
        }
    }

    /** Returns the listener, for the caller to remove from blocked_user_marhaba when it is done. */
    fun isUserBlocked(context: Context, completion: (Boolean) -> Unit): ValueEventListener {
        // Throws if no current user is stored. The listener stays live, so the callback fires
        // again whenever a matching entry is added to or removed from blocked_user_marhaba.
        val user = SPHelper.getCurrentUser(context)!!
        val name = user.name
        return FirebaseHelper.ref.child("blocked_user_marhaba").orderByChild("name").equalTo(name)
            .addValueEventListener(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    completion(false)
                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    if (snapshot.exists()){
                        // One or more entries with the user's name count as blocked. A cancelled
                        // read is reported as not blocked.
                        completion(true)
                    } else completion(false)
                }

            })
    }

    /**
     * Throws if no current user is stored. The fields written match what getChat reads, with the
     * avatar in image. No callback is given, so the caller cannot tell when the write has
     * finished.
     */
    fun sendMessage(context: Context, message: String, roomId: String){
        val currentUser = SPHelper.getCurrentUser(context)!!
        val chat = mapOf(
            "image" to currentUser.avatar,
            "name" to currentUser.name,
            "text" to message,
            "time" to ServerValue.TIMESTAMP
        )
        // push() keys sort in creation order, and the server timestamp supplies the time field
        // that getChat orders by.
        val itemKey = FirebaseHelper.ref.child("chats_marhaba/$roomId").push().key
        val map = hashMapOf("chats_marhaba/$roomId/$itemKey" to chat)
        FirebaseHelper.ref.updateChildren(map as Map<String, Any>)
    }

    /**
     * Same as sendMessage but writes under private-chats_marhaba, where getPrivateChat reads.
     */
    fun sendPrivateMessage(context: Context, message: String, roomId: String){
        val currentUser = SPHelper.getCurrentUser(context)!!
        val chat = mapOf(
            "image" to currentUser.avatar,
            "name" to currentUser.name,
            "text" to message,
            "time" to ServerValue.TIMESTAMP
        )
        val itemKey = FirebaseHelper.ref.child("private-chats_marhaba/$roomId").push().key
        val map = hashMapOf("private-chats_marhaba/$roomId/$itemKey" to chat)
        FirebaseHelper.ref.updateChildren(map as Map<String, Any>)
    }

    /**
     * Throws if no current user is stored. This writes one inbox entry into the recipient's
     * record. Because the path ends in the sender's name, each new message from the same sender
     * replaces the previous one. If no recipient record is found, nothing is written.
     */
    fun addPrivateMessageToUser(context: Context, text: String, username: String) {
        val currentUserObj = SPHelper.getCurrentUser(context)!!
        val currentUser = currentUserObj.name
        val currentUserImage = currentUserObj.avatar
        getUserKeyByName(username) { userKey ->
            val chat = hashMapOf(
                "avatar" to currentUserImage,
                "name" to currentUser,
                "text" to text,
                "time" to ServerValue.TIMESTAMP
            )
            // The path is built before the null check, but it is only written when a key was
            // found.
            val map = hashMapOf("users_marhaba/$userKey/chats/$currentUser" to chat)
            if (userKey != null) FirebaseHelper.ref.updateChildren(map as Map<String, Any>)
        }
    }

    /**
     * Passes body, title, context and id to SendNotification and starts it with execute(). What is
     * sent and to whom is decided there.
     */
    fun sendNotification(context: Context, body: String, title: String, id: String){
        val task = SendNotification(body, title, context, id)
        task.execute()
    }


}
