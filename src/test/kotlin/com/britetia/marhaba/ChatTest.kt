/*
 * Drives the chat screens end to end against the database: room messages and members, the sending
 * rules, the user profile and blocking, private chats and the inbox. Each test writes server state
 * first, opens the screen, acts through send, click or answer, and then checks both the screen's
 * data and what read finds in the database. One test runs a local HTTP server on a free port and
 * points the stored fcm_url at it to capture the notification request.
 */
package com.britetia.marhaba

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.britetia.marhaba.chat.ChatActivity
import com.britetia.marhaba.chat.PrivateChatActivity
import com.britetia.marhaba.chat.PrivateMessagesActivity
import com.britetia.marhaba.chat.UserProfileActivity
import com.britetia.marhaba.chat.adapters.UserInRoomAdapter
import com.britetia.marhaba.chat.fragments.ChatFragment
import com.britetia.marhaba.utilities.SPHelper
import com.britetia.marhaba.utilities.dialog.ProgressDialog
import com.britetia.marhaba.utilities.network.modles.Country
import com.britetia.marhaba.utilities.network.modles.User
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class ChatTest : AppTest() {

    /**
     * Builds a message in the shape stored under chats_marhaba and private-chats_marhaba. time is
     * a Long, like the time the app writes for its own messages, which roomChat checks.
     */
    private fun message(name: String, text: String, time: Long) = mapOf("name" to name, "image" to "def_man", "text" to text, "time" to time)

    /**
     * Only the name is set on the blocked user, so the blocked user is given by name alone.
     */
    private fun blockLocally(name: String) = SPHelper.setBlockedUsers(listOf(User().apply { this.name = name }), app)

    /**
     * Opens room r1, the key under chats_marhaba and rooms_marhaba that the tests write to. It
     * returns the controller so that roomMembers can drive pause, stop and destroy.
     */
    private fun room() = Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.intent(app, Country().apply { id = "r1"; title = "مصر" })).setup().also { idle() }

    /**
     * Unchecked cast; it fails if the container holds another fragment.
     */
    private fun ChatActivity.chat() = supportFragmentManager.findFragmentById(R.id.chatFragmentContaner) as ChatFragment

    /** Types into the room's or the private chat's message field and taps send. */
    private fun Activity.send(text: String) {
        findViewById<EditText>(R.id.txtMessage).setText(text)
        findViewById<Button>(R.id.send).performClick()
        idle()
    }

    /**
     * Collects the text of each message under path. A missing path gives an empty list rather than
     * null, so asserts can compare it with listOf().
     */
    private fun sent(path: String) = (read(path) as Map<*, *>?)?.values?.map { (it as Map<*, *>)["text"] } ?: listOf<Any>()

    @Test
    fun roomChat() {
        signIn("sara")
        blockLocally("troll")
        // %02d pads the keys so that key order matches time order, m01 to m22 with times 1 to 22.
        // Together with m99, the newest twenty keys are m04 to m99.
        server(*(1..22).map { "chats_marhaba/r1/m%02d".format(it) to message("omar", "hi $it", it.toLong()) }.toTypedArray())
        server("chats_marhaba/r1/m99" to message("troll", "spam", 99L))
        val chat = room().get()
        // The expected hi 4 to hi 22, 19 messages, are those twenty keys minus the blocked user's
        // m99.
        assertEquals((4..22).map { "hi $it" }, chat.chat().messages.map { it.text })
        chat.send("salam")
        // single fails unless exactly one stored message has the text salam. That message must
        // carry the sender's name and avatar.
        val mine = (read("chats_marhaba/r1") as Map<*, *>).values.map { it as Map<*, *> }.single { it["text"] == "salam" }
        assertEquals(listOf("sara", "def_weman"), listOf(mine["name"], mine["image"]))
        assertTrue(mine["time"] is Long)
        assertEquals("salam", chat.chat().messages.last().text)
        // Tapping the first message opens UserProfileActivity with the sender, omar, as the
        // serialized user extra.
        chat.findViewById<RecyclerView>(R.id.chatRecyclerView).item(0).performClick()
        val profile = next(chat)!!
        assertEquals(UserProfileActivity::class.java.name, profile.component!!.className)
        assertEquals("omar", (profile.getSerializableExtra("user") as User).name)
    }

    @Test
    fun roomSendRules() {
        signIn("sara")
        val chat = room().get()
        chat.send("")
        chat.send("one")
        assertEquals("نعتذر ... يمكنك ارسال رسالة كل ثانيتين", dialog(chat))
        // The empty send and the immediate second send both leave nothing on the server. The
        // dialog check sees only the newest ErrorDialog.
        assertEquals(listOf<Any>(), sent("chats_marhaba/r1"))
        // A real sleep, so the test relies on the gap between sends being timed on the real clock
        // and being shorter than 2.5 seconds.
        Thread.sleep(2500)
        chat.send("two")
        assertEquals(listOf("two"), sent("chats_marhaba/r1"))
        // A block is any blocked_user_marhaba entry whose name matches the signed-in user. After
        // the wait, the next send is refused and only two remains on the server.
        server("blocked_user_marhaba/b1" to mapOf("name" to "sara"))
        Thread.sleep(2500)
        chat.send("three")
        assertEquals("لقد تم حظرك , تحدث مع الادمن لمعرفة السبب", dialog(chat))
        assertEquals(listOf("two"), sent("chats_marhaba/r1"))
    }

    private fun member(name: String, time: Long) =
        mapOf("name" to name, "avatar" to "def_man", "city" to "Cairo", "country" to "Egypt", "number" to "00", "time" to time)

    @Test
    fun roomMembers() {
        signIn("sara")
        blockLocally("troll")
        // omar appears twice, with times 10 and 20, and troll is blocked locally. The expected
        // list has the signed-in user first, then ali (time 30) and omar once, so duplicate names
        // collapse and the blocked member is left out.
        server("rooms_marhaba/r1/users_in_room/a" to member("omar", 10), "rooms_marhaba/r1/users_in_room/b" to member("ali", 30),
            "rooms_marhaba/r1/users_in_room/c" to member("omar", 20), "rooms_marhaba/r1/users_in_room/d" to member("troll", 40))
        val controller = room()
        val list = controller.get().findViewById<RecyclerView>(R.id.userInRoomRecyclerView)
        assertEquals(listOf("sara", "ali", "omar"), (list.adapter as UserInRoomAdapter).users.map { it.name })
        // Position 0 is the signed-in user, and tapping it starts nothing. Position 2 opens omar's
        // profile.
        list.item(0).performClick()
        assertEquals(null, next(controller.get()))
        list.item(2).performClick()
        assertEquals("omar", (next(controller.get())!!.getSerializableExtra("user") as User).name)
        // After pause the signed-in user leaves the adapter. The server node still holds exactly a
        // to d, so no entry for the signed-in user remains there.
        controller.pause()
        idle()
        assertEquals(listOf("ali", "omar"), (list.adapter as UserInRoomAdapter).users.map { it.name })
        assertEquals(setOf("a", "b", "c", "d"), (read("rooms_marhaba/r1/users_in_room") as Map<*, *>).keys)
        // Once the activity is destroyed, a member written to the server no longer reaches the
        // adapter, so the room's listener is gone.
        controller.stop().destroy()
        server("rooms_marhaba/r1/users_in_room/e" to member("huda", 50))
        assertEquals(listOf("ali", "omar"), (list.adapter as UserInRoomAdapter).users.map { it.name })
    }

    @Test
    fun userProfile() {
        signIn("sara")
        user("omar", "av_vip1", "tok-omar")
        // Only the name is passed in. The city, country, avatar and token checked below come from
        // the server record that user wrote.
        val profile = start(UserProfileActivity::class.java, UserProfileActivity.intent(User().apply { name = "omar" }, app))
        assertEquals("Cairo - Egypt", profile.findViewById<TextView>(R.id.txtCountryAndCity).text.toString())
        assertEquals("omar", profile.findViewById<TextView>(R.id.txtUserName).text.toString())
        assertEquals(R.drawable.av_vip1, shadowOf(profile.findViewById<ImageView>(R.id.imgUserProfile).drawable).createdFromResId)
        profile.click("ارسال رسالة")
        val chat = next(profile)!!
        assertEquals(PrivateChatActivity::class.java.name, chat.component!!.className)
        // The private chat gets omar's token as its id, read from the server.
        assertEquals("tok-omar", (chat.getSerializableExtra("user") as User).id)
        profile.click("حظر")
        assertEquals("هل تريد حظر المستخدم ؟", dialog(profile))
        // Cancel leaves the block list empty. Ok then adds omar and shows a second dialog, and its
        // singleOk button finishes the profile.
        profile.answer(R.id.cancel)
        assertEquals(listOf<User>(), SPHelper.getBlockedUsers(app))
        profile.click("حظر")
        profile.answer(R.id.ok)
        assertEquals("تم حظر المستخدم", dialog(profile))
        assertEquals(listOf("omar"), SPHelper.getBlockedUsers(app).map { it.name })
        profile.answer(R.id.singleOk)
        assertTrue(profile.isFinishing)
        // An avatar name with no matching drawable falls back to def_man.
        user("ali", "av_gone")
        val turned = Robolectric.buildActivity(UserProfileActivity::class.java, UserProfileActivity.intent(User().apply { name = "ali" }, app)).setup()
        idle()
        assertEquals(R.drawable.def_man, shadowOf(turned.get().findViewById<ImageView>(R.id.imgUserProfile).drawable).createdFromResId)
        ProgressDialog.show(profile)
        ProgressDialog.show(turned.get())
        idle()
        turned.recreate()
        idle()
        // After the shown progress dialogs, idle and the recreate, neither activity has a
        // ProgressDialog attached.
        assertEquals(listOf<Any>(), listOf(profile, turned.get()).flatMap { it.supportFragmentManager.fragments.filterIsInstance<ProgressDialog>() })
        // On the recreated screen, the exit button finishes the activity.
        turned.get().click("خروج")
        assertTrue(turned.get().isFinishing)
    }

    private fun privateChat(with: User) = start(PrivateChatActivity::class.java, PrivateChatActivity.intent(with, app))

    @Test
    fun privateChatStoresAndNotifies() {
        val posts = LinkedBlockingQueue<String>()
        // Port 0 lets the system pick a free port, which is read back from fcm.address.port.
        val fcm = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The handler answers 200 with the two bytes of {}, matching the length passed to
        // sendResponseHeaders. It then queues the method and body so that the test thread can wait
        // for a request made on the server's thread.
        fcm.createContext("/fcm/send") { exchange ->
            val post = exchange.requestMethod + " " + exchange.requestBody.readBytes().decodeToString()
            exchange.sendResponseHeaders(200, 2)
            exchange.responseBody.use { it.write("{}".toByteArray()) }
            posts.add(post)
        }
        fcm.start()
        try {
            // The URL is stored before the chat starts, so the notification request goes to this
            // server.
            SPHelper.saveData("fcm_url", "http://127.0.0.1:${fcm.address.port}/fcm/send", app)
            signIn("sara")
            val chat = privateChat(user("omar", token = "tok-omar"))
            chat.send("salam")
            // The message is stored under private-chats_marhaba/sara-omar. The recipient's record
            // under users_marhaba/k_omar/chats/sara holds the sender's name, avatar and last text.
            assertEquals(listOf("salam"), sent("private-chats_marhaba/sara-omar"))
            assertEquals(listOf("salam"), chat.messages.map { it.text })
            val record = read("users_marhaba/k_omar/chats/sara") as Map<*, *>
            assertEquals(listOf("sara", "def_weman", "salam"), listOf(record["name"], record["avatar"], record["text"]))
            // Waits up to 20 seconds. poll returns null on timeout, and the !! then fails the
            // test.
            val post = posts.poll(20, TimeUnit.SECONDS)!!
            assertTrue(post.startsWith("POST "))
            val payload = JSONObject(post.removePrefix("POST "))
            // The request addresses the recipient's token in registration_ids. It sends the text
            // as body and the sender's name as both title and user_id.
            assertEquals("tok-omar", payload.getJSONArray("registration_ids").getString(0))
            val notification = payload.getJSONObject("notification")
            assertEquals(listOf("salam", "sara", "sara"), listOf("body", "title", "user_id").map { notification.getString(it) })
        } finally {
            fcm.stop(0)
        }
    }

    @Test
    fun privateRoomIsSharedByBothNames() {
        server("private-chats_marhaba/sara-omar/m1" to message("omar", "hello", 1))
        // The same sara-omar node is read whichever of the two names is the current user.
        for ((me, other) in listOf("sara" to "omar", "omar" to "sara")) {
            SPHelper.setCurrentUser(User().apply { name = me }, app)
            assertEquals(listOf("hello"), privateChat(User().apply { name = other }).messages.map { it.text })
        }
        // The last loop pass leaves omar as the current user. This chat with sara is destroyed
        // before m2 is written, so it keeps only hello.
        val closed = Robolectric.buildActivity(PrivateChatActivity::class.java, PrivateChatActivity.intent(User().apply { name = "sara" }, app))
            .setup().also { idle() }.destroy().get()
        server("private-chats_marhaba/sara-omar/m2" to message("sara", "bye", 2))
        assertEquals(listOf("hello"), closed.messages.map { it.text })
    }

    @Test
    fun privateSendRules() {
        signIn("sara")
        val chat = privateChat(user("omar"))
        chat.send("")
        // The empty send and the quick second send store nothing and show a dialog.
        chat.send("one")
        assertEquals("نعتذر ... يمكنك ارسال رسالة كل ثانيتين", dialog(chat))
        server("blocked_user_marhaba/b1" to mapOf("name" to "sara"))
        // Right after a refused send, the block message still shows for a blocked user in the
        // private chat.
        chat.send("two")
        assertEquals("لقد تم حظرك , تحدث مع الادمن لمعرفة السبب", dialog(chat))
        assertEquals(listOf<Any>(), sent("private-chats_marhaba/sara-omar"))
    }

    @Test
    fun privateMessagesInbox() {
        signIn("sara")
        user("omar", token = "tok-omar")
        // With no chats under the user, the inbox shows an ErrorDialog at once.
        assertEquals("لا يوجد رسائل خاصة", dialog(start(PrivateMessagesActivity::class.java)))
        server("users_marhaba/k_sara/chats/omar" to mapOf("avatar" to "av_gone", "name" to "omar", "text" to "hi", "time" to 5L))
        val inbox = start(PrivateMessagesActivity::class.java)
        val list = inbox.findViewById<RecyclerView>(R.id.messagesRecyclerView)
        assertEquals(listOf("hi"), list.texts(R.id.txtMessage))
        // The chat record names avatar av_gone, which has no drawable, so the row falls back to
        // def_man.
        assertEquals(R.drawable.def_man, shadowOf(list.item(0).findViewById<ImageView>(R.id.imgUser).drawable).createdFromResId)
        list.item(0).performClick()
        idle()
        // The record holds no token. The opened chat gets tok-omar from omar's user record on the
        // server.
        assertEquals(listOf("omar", "tok-omar"), (next(inbox)!!.getSerializableExtra("user") as User).let { listOf(it.name, it.id) })
    }
}
