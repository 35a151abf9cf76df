/*
 * Tests MainActivity for a signed-in user. It checks the slide menu and the fragment and title
 * each entry shows, the room list of CountriesFragment, the announcement banner and inbox button,
 * unblocking from the blocked list, and the points in GiftsFragment. Menu entries are tapped by
 * position after the slide list is laid out.
 */
package com.britetia.marhaba

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.britetia.marhaba.chat.ChatActivity
import com.britetia.marhaba.chat.PrivateMessagesActivity
import com.britetia.marhaba.main.MainActivity
import com.britetia.marhaba.main.fragments.BlockedUserFragment
import com.britetia.marhaba.main.fragments.CountriesFragment
import com.britetia.marhaba.main.fragments.GiftsFragment
import com.britetia.marhaba.utilities.SPHelper
import com.britetia.marhaba.utilities.network.modles.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainTest : AppTest() {

    /**
     * Every screen here has the signed-in user with avatar def_weman.
     */
    private fun main() = signIn().let { start(MainActivity::class.java) }

    private fun MainActivity.menu(position: Int) {
        findViewById<RecyclerView>(R.id.slideRecyclerView).item(position).performClick()
        idle()
    }

    private fun MainActivity.shown() = supportFragmentManager.findFragmentById(R.id.fragmentcontaner)

    private fun MainActivity.title() = findViewById<TextView>(R.id.mainActivityTitle).text.toString()

    @Test
    fun slideMenu() {
        val main = main()
        assertEquals(listOf("البلدان", "كلم الادمن", "احصل على هدية", "المحظورين"),
            main.findViewById<RecyclerView>(R.id.slideRecyclerView).texts(R.id.txtSlideMenuTitle))
        assertTrue(main.shown() is CountriesFragment)
        main.menu(2)
        assertTrue(main.shown() is GiftsFragment)
        assertEquals("احصل على هدية", main.title())
        main.menu(1)
        // Entry 1 only fires a view intent and leaves the title and fragment as they were.
        assertEquals(Intent.ACTION_VIEW, next(main)!!.action)
        assertEquals("احصل على هدية", main.title())
        main.menu(3)
        assertTrue(main.shown() is BlockedUserFragment)
        assertEquals("المحظورين", main.title())
        // Opening the blocked list with nobody blocked shows an ErrorDialog at once.
        assertEquals("لم تقم بحظر اي مستخدم", dialog(main))
        main.menu(0)
        assertTrue(main.shown() is CountriesFragment)
        assertEquals("البلدان", main.title())
        // Back returns to the blocked list, so each fragment switch adds a back stack entry.
        main.onBackPressed()
        idle()
        assertTrue(main.shown() is BlockedUserFragment)
    }

    private fun room(id: String, name: String, count: String, image: String) =
        "countries_marhaba/$id" to mapOf("id" to id, "name" to name, "count" to count, "image" to image)

    @Test
    fun roomsMostFirstAndTapOpensTheRoom() {
        // The counts are the strings 7, 12 and 3. The expected order 12, 7, 3 is numeric, where
        // string order would give 7, 3, 12.
        server(room("eg", "مصر", "7", "item1"), room("iq", "العراق", "12", "item3"), room("om", "عمان", "3", "item2"))
        val main = main()
        val rooms = main.findViewById<RecyclerView>(R.id.countriesRecyclerView)
        assertEquals(listOf("العراق", "مصر", "عمان"), rooms.texts(R.id.txtCountryTitle))
        assertEquals(R.drawable.item3, shadowOf(rooms.item(0).findViewById<ImageView>(R.id.imgCountryFlag).drawable).createdFromResId)
        rooms.item(1).performClick()
        val chat = next(main)!!
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        // The tapped room, eg at position 1, goes in the roomId extra.
        assertEquals("eg", chat.getStringExtra("roomId"))
    }

    @Test
    fun announcementAndInbox() {
        val main = main()
        val anna = main.findViewById<TextView>(R.id.txtAnna)
        // The banner starts hidden. Writing anna_marhaba later updates it live, without reopening
        // the screen.
        assertEquals(View.GONE, anna.visibility)
        server("anna_marhaba" to mapOf("title" to "عيد مبارك", "link" to "https://example.org/eid"))
        assertEquals(View.VISIBLE, anna.visibility)
        assertEquals("عيد مبارك", anna.text.toString())
        anna.performClick()
        assertEquals("https://example.org/eid", next(main)!!.dataString)
        main.findViewById<Button>(R.id.messages).performClick()
        assertEquals(PrivateMessagesActivity::class.java.name, next(main)!!.component!!.className)
    }

    @Test
    fun unblockAUser() {
        SPHelper.setBlockedUsers(listOf("omar", "ali").map { n -> User().apply { name = n; avatar = "av_$n" } }, app)
        val main = main()
        main.menu(3)
        val list = main.findViewById<RecyclerView>(R.id.blockedUserRecyclerView)
        assertEquals(listOf("omar", "ali"), list.texts(R.id.txtUserName))
        // Tapping the first row unblocks that user. It shows a dialog and updates both the stored
        // list and the shown list.
        list.item(0).performClick()
        idle()
        assertEquals("تم فك الحظر عن المستخدم", dialog(main))
        assertEquals(listOf("ali"), SPHelper.getBlockedUsers(app).map { it.name })
        assertEquals(listOf("ali"), list.texts(R.id.txtUserName))
    }

    private fun gifts() = main().apply { menu(2) }

    private fun MainActivity.points() = findViewById<TextView>(R.id.points).text.toString()

    @Test
    fun earnAndSpendPoints() {
        val main = gifts()
        assertEquals("النقاط 0", main.points())
        main.findViewById<Button>(R.id.likeOurPage).performClick()
        assertEquals(Intent.ACTION_VIEW, next(main)!!.action)
        (main.shown() as GiftsFragment).onRewarded(null)
        assertEquals("النقاط 11", main.points())
        SPHelper.saveData("points", "60", app)
        // With 60 stored, vip2 leaves 10, costing 50. The new avatar goes to both the server and
        // the stored user.
        main.findViewById<ImageView>(R.id.vip2).performClick()
        idle()
        assertEquals("النقاط 10", main.points())
        assertEquals("تم تحديث الصورة الشخصية", dialog(main))
        assertEquals("av_vip2", (read("users_marhaba/k_sara") as Map<*, *>)["avatar"])
        assertEquals("av_vip2", SPHelper.getCurrentUser(app)!!.avatar)
    }

    @Test
    fun pointsRules() {
        val main = gifts()
        // Two taps still give 10, so only the first like earns points.
        repeat(2) { main.findViewById<Button>(R.id.likeOurPage).performClick() }
        assertEquals("النقاط 10", main.points())
        main.findViewById<ImageView>(R.id.vip1).performClick()
        // With 10 points vip1 is refused, and both the points and the avatar stay unchanged.
        idle()
        assertEquals("لم تقم بجمع ٥٠ نقطة حتى تستطيع اختيار صورة شخصية", dialog(main))
        assertEquals("10", SPHelper.getData("points", "0", app))
        assertEquals("def_weman", (read("users_marhaba/k_sara") as Map<*, *>)["avatar"])
        main.findViewById<Button>(R.id.seeVideo).performClick()
        // Here seeVideo shows a dialog instead of adding points.
        idle()
        assertEquals("لا يوجد فيديو متوفر الان, يرجى المحاوله بعد ثواني", dialog(main))
    }
}
