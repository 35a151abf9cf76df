/*
 * This screen lets the user earn and spend a points balance, which is stored as a string under
 * "points" in shared preferences. Watching a rewarded video adds one point each time the reward
 * callback fires. Opening the social page adds ten points, but only the first time, because the
 * "isLikeFace" flag is saved. Spending fifty points sets the user's avatar locally and sends it to
 * the server. The fragment owns one rewarded-video instance, listens to its callbacks and passes
 * resume, pause and destroy on to it; each balance change saves the new value and rewrites the
 * points label.
 */
package com.britetia.marhaba.main.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.britetia.marhaba.R
import com.britetia.marhaba.utilities.SPHelper
import com.britetia.marhaba.utilities.Utilities
import com.britetia.marhaba.utilities.dialog.DialogType
import com.britetia.marhaba.utilities.dialog.ErrorDialog
import com.britetia.marhaba.utilities.dialog.ProgressDialog
import com.britetia.marhaba.utilities.network.ApiFun

class GiftsFragment : Fragment(), RewardedVideoAdListener {

    /**
     * Stays null until onCreateView runs, so the non-null asserts in startAd and
     * loadRewardedVideoAd depend on that call having happened first; the lifecycle hooks use safe
     * calls instead.
     */
    private var mAd: RewardedVideoAd? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_gifts, container, false)
        Utilities.setFontFor(view, activity!!)

        MobileAds.initialize(activity, "ADMOB_APP_ID_PLACEHOLDER")

        mAd = MobileAds.getRewardedVideoAdInstance(activity)
        mAd!!.rewardedVideoAdListener = this
        // The first load starts here so that a video may be ready by the time the user taps; later
        // loads come from onRewardedVideoAdClosed.
        loadRewardedVideoAd()

        view.findViewById<Button>(R.id.likeOurPage).setOnClickListener { likePage() }




        // A missing key gives "0"; the stored text is parsed with toInt, which throws on
        // non-numeric text.
        var uPoints = SPHelper.getData("points", "0", activity!!).toInt()

        val pointTv = view.findViewById<TextView>(R.id.points)
        pointTv.text = "النقاط $uPoints"

        view.findViewById<Button>(R.id.seeVideo).setOnClickListener { startAd() }

        view.findViewById<ImageView>(R.id.vip1).setOnClickListener {
            vip1()
        }
        view.findViewById<ImageView>(R.id.vip2).setOnClickListener {

            vip2()
        }

        return view
    }

    fun vip1() {
        changeAvWith("av_vip1")
    }

    fun vip2() {
        changeAvWith("av_vip2")

    }

    /**
     * Below 50 points the method shows an error and changes nothing. Otherwise, for example, 72
     * points becomes 22, which is saved and shown. The avatar name is then stored on the current
     * user before the request is sent, so the deduction and local change happen whatever the
     * server reply is. The callback only closes the progress dialog and shows a confirmation.
     */
    fun changeAvWith(name: String) {
        var uPoints = SPHelper.getData("points", "0", activity!!).toInt()

        if (uPoints < 50) {
            Log.e("xxxxx", "no points")
            ErrorDialog("لم تقم بجمع ٥٠ نقطة حتى تستطيع اختيار صورة شخصية", DialogType.singleOk) {
            }.show(activity!!)
            return
        }

        uPoints -= 50

        SPHelper.saveData("points", uPoints.toString(), activity!!)
        view!!.findViewById<TextView>(R.id.points).text = "النقاط $uPoints"

        val user = SPHelper.getCurrentUser(activity!!)!!
        user.avatar = name
        SPHelper.setCurrentUser(user, context!!)

        ProgressDialog.show(activity!!)
        ApiFun.changeAvatar(activity!!, name,
                user.city,
                user.country,
                user.number) {
            ProgressDialog.dismiss()
            ErrorDialog("تم تحديث الصورة الشخصية", DialogType.singleOk) {
            }.show(activity!!)
        }
    }

    fun startAd() {
        // isLoaded is false while a load is still running or after it failed, so the user is asked
        // to try again shortly.
        if (mAd!!.isLoaded) {
            mAd!!.show()
        } else {
            Log.e("xxxx", "not loaded")
            ErrorDialog("لا يوجد فيديو متوفر الان, يرجى المحاوله بعد ثواني", DialogType.singleOk) {
            }.show(activity!!)
        }
    }

    fun likePage() {
        // The page opens on every tap, but the ten points are granted only while the flag still
        // reads "no", because it is saved as "yes" straight after.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://social.example/page/")))
        val likeFace = SPHelper.getData("isLikeFace", "no", activity!!)
        if (likeFace == "no") {
            var uPoints = SPHelper.getData("points", "0", activity!!).toInt()
            uPoints += 10
            SPHelper.saveData("points", uPoints.toString(), activity!!)
            SPHelper.saveData("isLikeFace", "yes", activity!!)
            view!!.findViewById<TextView>(R.id.points).text = "النقاط $uPoints"

        }
    }


    fun loadRewardedVideoAd() {
        mAd!!.loadAd("ADMOB_AD_UNIT_ID_PLACEHOLDER", // ads unit id
                AdRequest.Builder().build())
    }

    override fun onRewardedVideoAdClosed() {
        Log.e("xxxx", "closed")
        // A shown video is used up, rewarded or not, so the next one is loaded here, once.
        loadRewardedVideoAd()
    }

    override fun onRewardedVideoAdLeftApplication() {
        Log.e("xxxx", "left")
    }

    override fun onRewardedVideoAdLoaded() {
        Log.e("xxxx", "load")
    }

    override fun onRewardedVideoAdOpened() {
        Log.e("xxxx", "open")
    }

    override fun onRewardedVideoCompleted() {
    }


    /**
     * Adds exactly one point per callback, ignoring the amount and type carried in reward.
     */
    override fun onRewarded(reward: RewardItem?) {
        var uPoints = SPHelper.getData("points", "0", activity!!).toInt()
        uPoints += 1
        SPHelper.saveData("points", uPoints.toString(), activity!!)
        view!!.findViewById<TextView>(R.id.points).text = "النقاط $uPoints"
    }

    override fun onRewardedVideoStarted() {
        Log.e("xxxx", "started")
    }

    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
        Log.e("xxxx", "failed to load")
    }

    /**
     * Passes the fragment's lifecycle on to the ad instance, so playback pauses and resumes with
     * the screen and the instance is released in onDestroy.
     */
    override fun onResume() {
        mAd?.let {
            it.resume(activity)
        }
        super.onResume()
    }

    override fun onPause() {
        mAd?.let {
            it.pause(activity)
        }
        super.onPause()
    }

    override fun onDestroy() {
        mAd?.let {
            it.destroy(activity)
        }
        super.onDestroy()
    }

    companion object {
        fun newInstance() = GiftsFragment()
    }
}
