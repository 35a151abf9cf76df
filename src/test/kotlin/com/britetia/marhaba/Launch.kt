package com.britetia.marhaba

import android.content.Intent
import android.os.Looper
import com.britetia.marhaba.utilities.FirebaseHelper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: Robolectric is the app's host here. Plays the server owner's part (the current
 * version and two rooms), opens the launcher activity the manifest names and prints the screen
 * that it opens. Run alone: mvn -B -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val versionCode = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
        FirebaseHelper.ref.updateChildren(mapOf(
            "version" to versionCode,
            "countries_marhaba/egypt" to mapOf("id" to "egypt", "name" to "مصر", "count" to "12", "image" to "item1"),
            "countries_marhaba/iraq" to mapOf("id" to "iraq", "name" to "العراق", "count" to "7", "image" to "item3")
        ))
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<android.app.Activity>, launcher).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val opened: Intent? = shadowOf(activity).nextStartedActivity
        println("Started ${activity.javaClass.simpleName}; it opened ${opened?.component?.shortClassName ?: "nothing"}")
    }
}
