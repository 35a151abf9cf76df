/*
 * Covers start-up: SplashActivity's version gate and its choice of the next screen from the stored
 * LoginStatus. It also covers the name rules and registration on LoginActivity, the privacy
 * policy, and AvatarActivity both as the last sign-up step and as settings opened from the menu,
 * including the purchase results. Screens are driven through their visible button text, then
 * checked by the next started intent, the newest ErrorDialog and the database.
 */
package com.britetia.marhaba

import android.content.Context
import android.net.ConnectivityManager
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.britetia.marhaba.intro.AvatarActivity
import com.britetia.marhaba.intro.LoginActivity
import com.britetia.marhaba.intro.PrivacyPolicyActivity
import com.britetia.marhaba.intro.SplashActivity
import com.britetia.marhaba.intro.UpdateActivity
import com.britetia.marhaba.main.MainActivity
import com.britetia.marhaba.utilities.LoginStatus
import com.britetia.marhaba.utilities.SPHelper
import com.britetia.marhaba.utilities.dialog.ErrorDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class IntroTest : AppTest() {

    /**
     * With no active network info, Utilities.isConnected returns false for the rest of the test.
     */
    private fun offline() = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

    /**
     * Returns the next screen's class name with its error extra appended, or the bare name when
     * there is none. Fails if the splash started nothing.
     */
    private fun splashOpens(): String = next(start(SplashActivity::class.java))!!.run { component!!.className + (getStringExtra("error") ?: "") }

    @Test
    fun currentVersionOpensTheStoredStep() {
        server("version" to 1L)
        // With version 1 stored, each LoginStatus opens its own screen.
        val screens = mapOf(LoginStatus.notlogin to LoginActivity::class.java, LoginStatus.privacy to PrivacyPolicyActivity::class.java,
            LoginStatus.avatar to AvatarActivity::class.java, LoginStatus.login to MainActivity::class.java)
        for ((step, screen) in screens) {
            SPHelper.setLoginStatus(step, app)
            assertEquals(screen.name, splashOpens())
        }
    }

    @Test
    fun versionGate() {
        val update = UpdateActivity::class.java.name
        // With no version on the server, and again when offline, the splash opens UpdateActivity
        // with the connection error string as its extra. A stored 2 asks for an update, while 0
        // and 1 let the app through.
        assertEquals(update + app.getString(R.string.error_connect_server), splashOpens())
        server("version" to 2L)
        assertEquals(update + app.getString(R.string.update_App), splashOpens())
        server("version" to 0L)
        assertEquals(LoginActivity::class.java.name, splashOpens())
        offline()
        assertEquals(update + app.getString(R.string.error_connect_server), splashOpens())
    }

    private fun login(name: String) = start(LoginActivity::class.java).apply {
        findViewById<EditText>(R.id.username).setText(name)
        click("دخول")
    }

    @Test
    fun freeNameIsRegistered() {
        val login = login("sara")
        // A free name writes one record that holds only the name, stores the current user and
        // moves the status to privacy.
        assertEquals(PrivacyPolicyActivity::class.java.name, next(login)!!.component!!.className)
        assertEquals(listOf(mapOf("name" to "sara")), (read("users_marhaba") as Map<*, *>).values.toList())
        assertEquals("sara", SPHelper.getCurrentUser(app)!!.name)
        assertEquals(LoginStatus.privacy, SPHelper.getLoginStatus(app))
    }

    @Test
    fun takenNameIsRefused() {
        // user writes k_sara first. The login then shows name_exist, adds no record and starts
        // nothing.
        user("sara")
        val login = login("sara")
        assertEquals(app.getString(R.string.name_exist), dialog(login))
        assertEquals(1, (read("users_marhaba") as Map<*, *>).size)
        assertEquals(null, next(login))
    }

    @Test
    fun nameRulesAndWhichMessageWins() {
        // Each name breaks one rule: empty and two letters are too short, sixteen letters too
        // long, theAdmin contains admin in another case, and admin.x also contains a dot but gets
        // the dot message, so the dot rule wins.
        val rules = listOf("" to R.string.name_must_be_more_than_three, "ab" to R.string.name_must_be_more_than_three,
            "abcdefghijklmnop" to R.string.name_less_than_15, "theAdmin" to R.string.name_contanin_admin,
            "admin.x" to R.string.name_without_dots, "sa\u263Ara" to R.string.name_not_contain_sympole)
        for ((name, message) in rules) assertEquals(name, app.getString(message), dialog(login(name)))
        offline()
        assertEquals(app.getString(R.string.check_internet), dialog(login("sa.ra")))
        assertEquals(app.getString(R.string.name_not_contain_sympole), dialog(login("sa\u263Ara")))
        assertEquals(null, read("users_marhaba"))
        // An ErrorDialog from an empty-name login is still among the fragments after recreate.
        val turned = Robolectric.buildActivity(LoginActivity::class.java).setup().also { it.get().click("دخول") }
        turned.recreate()
        assertTrue(turned.get().supportFragmentManager.fragments.any { it is ErrorDialog })
    }

    @Test
    fun privacyPolicy() {
        val accepted = start(PrivacyPolicyActivity::class.java)
        accepted.click("موافق")
        val avatar = next(accepted)!!
        assertEquals(AvatarActivity::class.java.name, avatar.component!!.className)
        // The default of true makes this pass only if the extra is present and false.
        assertEquals(false, avatar.getBooleanExtra("isFromMenu", true))
        assertEquals(LoginStatus.avatar, SPHelper.getLoginStatus(app))

        val back = start(PrivacyPolicyActivity::class.java)
        // Back and navigate-up both return to LoginActivity. They set the status to notlogin, as
        // reject does.
        back.onBackPressed()
        assertEquals(LoginActivity::class.java.name, next(back)!!.component!!.className)
        assertEquals(LoginStatus.notlogin, SPHelper.getLoginStatus(app))
        back.onSupportNavigateUp()
        assertEquals(LoginActivity::class.java.name, next(back)!!.component!!.className)

        val rejected = start(PrivacyPolicyActivity::class.java)
        rejected.click("رفض")
        assertTrue(rejected.isFinishing)
        assertEquals(LoginStatus.notlogin, SPHelper.getLoginStatus(app))
    }

    private fun avatars(fromMenu: Boolean) = start(AvatarActivity::class.java, AvatarActivity.intent(fromMenu, app))

    private fun AvatarActivity.fill(country: String, city: String) {
        findViewById<EditText>(R.id.country).setText(country)
        findViewById<EditText>(R.id.city).setText(city)
    }

    @Test
    fun completeTheProfile() {
        signIn("sara")
        SPHelper.setLoginStatus(LoginStatus.avatar, app)
        val screen = avatars(false)
        assertEquals("اكمل التسجيل", screen.findViewById<android.widget.TextView>(R.id.activityTitle).text)
        // Item 1 picks def_weman. After completion the record has token non in place of the empty
        // token from signIn, and it keeps number 00.
        screen.findViewById<RecyclerView>(R.id.avatars).item(1).performClick()
        screen.fill("Egypt", "Alexandria")
        screen.click("دخول")
        assertEquals(mapOf("name" to "sara", "avatar" to "def_weman", "city" to "Alexandria", "country" to "Egypt", "number" to "00", "token" to "non"),
            read("users_marhaba/k_sara"))
        assertEquals("Alexandria", SPHelper.getCurrentUser(app)!!.city)
        assertEquals(LoginStatus.login, SPHelper.getLoginStatus(app))
        assertEquals(MainActivity::class.java.name, next(screen)!!.component!!.className)
    }

    @Test
    fun countryAndCityAreRequired() {
        signIn()
        val screen = avatars(false)
        // An empty country is reported first. With the country filled and the city empty, the city
        // message shows, and no screen starts.
        screen.fill("", "Cairo")
        screen.click("دخول")
        assertEquals("يجب ادخال اسم البلد", dialog(screen))
        screen.fill("Egypt", "")
        screen.click("دخول")
        assertEquals("يجب ادخال اسم المدينة", dialog(screen))
        assertEquals(null, next(screen))
    }

    @Test
    fun editTheProfileFromTheMenu() {
        signIn("sara")
        val main = start(MainActivity::class.java)
        shadowOf(main).clickMenuItem(R.id.setting)
        // The intent from the settings menu item is replayed with start. The screen opens in its
        // settings mode, prefilled with the stored city and saving under a different button label.
        val screen = start(AvatarActivity::class.java, next(main))
        assertEquals("الإعدادات", screen.findViewById<android.widget.TextView>(R.id.activityTitle).text)
        assertEquals("Cairo", screen.findViewById<EditText>(R.id.city).text.toString())
        screen.fill("Egypt", "Giza")
        screen.click("حفظ")
        assertEquals("تم تحديث المعلومات", dialog(screen))
        assertEquals("Giza", (read("users_marhaba/k_sara") as Map<*, *>)["city"])
        assertEquals("def_weman", (read("users_marhaba/k_sara") as Map<*, *>)["avatar"])
        assertEquals("Giza", SPHelper.getCurrentUser(app)!!.city)
    }

    @Test
    fun premiumAvatarIsNotTakenUnpaid() {
        signIn()
        val screen = avatars(false)
        // Item 3 is a paid avatar. With no purchase the buy fails with a dialog and the avatar
        // stays def_man.
        screen.findViewById<RecyclerView>(R.id.avatars).item(3).performClick()
        idle()
        assertEquals("حدث خطأ في عملية الشراء الرجاء المحاولة مره اخرى", dialog(screen))
        assertEquals("def_man", screen.avatar)
    }

    @Test
    fun restorePurchases() {
        signIn()
        val screen = avatars(false)
        screen.click("استعادة المشتريات")
        assertEquals("انت لم تقم بشراء شيء", dialog(screen))
        // After av_vip4 is added to mHelper's inventory, restore reports success and item 6 can
        // then be chosen.
        screen.mHelper!!.inventory.addPurchase(com.britetia.marhaba.utilities.util.Purchase("av_vip4"))
        screen.click("استعادة المشتريات")
        assertEquals("تم استعادة جميع المشتريات", dialog(screen))
        screen.findViewById<RecyclerView>(R.id.avatars).item(6).performClick()
        assertEquals("av_vip4", screen.avatar)
    }
}
