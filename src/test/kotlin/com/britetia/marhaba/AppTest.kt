/*
 * Base class for the Robolectric tests. Before each test it empties the database root. Its helpers
 * write and read database paths, sign a user in through SPHelper, start activities and report what
 * they started or which dialog they showed. Every write, read, start and click ends by draining
 * the main looper, so that queued database callbacks and posted UI work have run before a test
 * asserts.
 */
package com.britetia.marhaba

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.britetia.marhaba.utilities.FirebaseHelper
import com.britetia.marhaba.utilities.LoginStatus
import com.britetia.marhaba.utilities.SPHelper
import com.britetia.marhaba.utilities.dialog.ErrorDialog
import com.britetia.marhaba.utilities.network.modles.User
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared by the app's tests: the server's data in the database stand-in, the stored user, screens. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun emptyServer() {
        FirebaseHelper.ref.removeValue()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Merges the pairs into the root with updateChildren. A key with slashes, such as
     * chats_marhaba/r1/m01, sets only that deep path and leaves its siblings alone. If a key
     * appears twice, the last pair wins, because mapOf keeps it.
     */
    fun server(vararg values: Pair<String, Any>) {
        FirebaseHelper.ref.updateChildren(mapOf(*values))
        idle()
    }

    /**
     * The result is filled in only by the callback that idle drains. It stays null when the path
     * is empty or when onCancelled fires.
     */
    fun read(path: String): Any? {
        var value: Any? = null
        FirebaseHelper.ref.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        return value
    }

    /** A registered user, on the server under key k_<name> and stored as the current user. */
    fun user(name: String, avatar: String = "def_man", token: String = "") = User().also {
        // The token goes into the model's id field and into the token field on the server. This
        // lets tests check that a private chat they open carries the partner's token as id.
        it.name = name; it.avatar = avatar; it.city = "Cairo"; it.country = "Egypt"; it.number = "00"; it.id = token
        server("users_marhaba/k_$name" to mapOf("name" to name, "avatar" to avatar, "city" to "Cairo", "country" to "Egypt", "number" to "00", "token" to token))
    }

    /**
     * Signs in with avatar def_weman, while user defaults to def_man. Tests use this difference to
     * tell the signed-in user's messages from other users'.
     */
    fun signIn(name: String = "sara") = user(name, "def_weman").also {
        SPHelper.setCurrentUser(it, app)
        SPHelper.setLoginStatus(LoginStatus.login, app)
    }

    /**
     * setup drives the activity through create, start and resume. idle then delivers the database
     * callbacks registered during those steps before the activity is returned.
     */
    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { idle() }

    /**
     * Pops the next started intent from the shadow's queue, so each call uses one up. Returns null
     * when nothing more was started.
     */
    fun next(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /**
     * Returns the message of the newest attached ErrorDialog, or null when none is attached. Older
     * dialogs are ignored.
     */
    fun dialog(activity: FragmentActivity): String? =
        activity.supportFragmentManager.fragments.filterIsInstance<ErrorDialog>().lastOrNull()?.message

    /**
     * Depth-first search. A TextView with exactly this text returns itself, and a ViewGroup
     * returns the first match among its children in order. Any other view gives null.
     */
    fun View.withText(text: String): View? =
        if (this is TextView && this.text.toString() == text) this
        else (this as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().mapNotNull { group.getChildAt(it).withText(text) }.firstOrNull() }

    fun Activity.click(text: String) {
        // Fails on the !! if no view under the decor view has exactly this text.
        window.decorView.withText(text)!!.performClick()
        idle()
    }

    fun RecyclerView.laidOut(): RecyclerView = apply {
        // An explicit measure and layout at 1080 by 5000 pixels makes the list bind view holders
        // for the items that fit. item fails on the !! for a position that gets no holder.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 5000)
    }

    fun RecyclerView.item(position: Int): View = laidOut().findViewHolderForAdapterPosition(position)!!.itemView

    fun RecyclerView.texts(id: Int): List<String> =
        (0 until adapter!!.itemCount).map { item(it).findViewById<TextView>(id).text.toString() }

    /** Taps a button of the ErrorDialog on screen. */
    fun FragmentActivity.answer(button: Int) {
        // Fails if no ErrorDialog is attached or if the newest one has no view.
        supportFragmentManager.fragments.filterIsInstance<ErrorDialog>().last().requireView().findViewById<View>(button).performClick()
        idle()
    }
}
