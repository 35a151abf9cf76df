/*
 * Lets the user pick an avatar from a three-column grid and enter a city and country, then sends
 * them to the server and stores them in the saved user. Free avatars are chosen at once. Other
 * avatars need an entry in purchasedItems, which recovery fills from the billing inventory, or a
 * purchase flow started through IabHelper, whose result comes back through onActivityResult. The
 * isSetup flag is set by the asynchronous setup callback in initIabHelper and gates both billing
 * paths. The isFromMenu extra switches the screen between editing existing settings, which are
 * prefilled and close on back, and finishing registration, which moves on to MainActivity or back
 * to the privacy policy.
 */
package com.britetia.marhaba.intro

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager

import com.britetia.marhaba.R
import com.britetia.marhaba.intro.adapters.AvatarAdapter
import com.britetia.marhaba.main.MainActivity
import com.britetia.marhaba.utilities.LoginStatus
import com.britetia.marhaba.utilities.SPHelper
import com.britetia.marhaba.utilities.Utilities
import com.britetia.marhaba.utilities.dialog.DialogType
import com.britetia.marhaba.utilities.dialog.ErrorDialog
import com.britetia.marhaba.utilities.dialog.ProgressDialog
import com.britetia.marhaba.utilities.network.ApiFun
import com.britetia.marhaba.utilities.util.IabHelper
import com.britetia.marhaba.utilities.util.IabResult
import com.britetia.marhaba.utilities.util.Inventory
import com.britetia.marhaba.utilities.util.Purchase

import kotlinx.android.synthetic.main.activity_avatar.*

import org.json.JSONObject

class AvatarActivity : AppCompatActivity() {

    /**
     * Read from the "isFromMenu" extra in onCreate; it selects settings mode or registration mode
     * in setupToolbar, back and enter.
     */
    var isFromMenu = false
    /**
     * Becomes true only when the billing setup callback reports success or a null result. Until
     * then, buy and restore calls show an error dialog instead of reaching the helper.
     */
    var isSetup = false

    var mHelper : IabHelper? = null

    /**
     * Avatar id that enter sends to the server; it starts at "def_man" and changes on a free pick,
     * a pick of an owned item, or a finished purchase.
     */
    var avatar = "def_man"

    /**
     * SKUs that recovery found owned; the grid click handler checks it so paid avatars can be
     * selected without buying again.
     */
    var purchasedItems = mutableListOf<String>()


    companion object {
        // Builds the launching Intent; the extra key must match the one read in onCreate.
        fun intent(isFromMenu: Boolean , context: Context) = Intent(context,AvatarActivity::class.java).apply {
            putExtra("isFromMenu",isFromMenu)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_avatar)
        val viewRoot = window.decorView.findViewById<View>(android.R.id.content)
        Utilities.setFontFor(viewRoot, this)
        isFromMenu = intent.getBooleanExtra("isFromMenu",false)
        // setupToolbar reads isFromMenu, so the flag must be set before this call.
        setupToolbar()
        initIabHelper()
        avatars.layoutManager = GridLayoutManager(this,3)
        // The callback receives the avatar id and its grid position; the position decides whether
        // billing is involved.
        avatars.adapter = AvatarAdapter { selectedItem,index ->

            // The first three avatars are free, the rest must be bought
            if (index<=2){
                avatar = selectedItem
                (avatars.adapter as AvatarAdapter).selectedItem = selectedItem
                avatars.adapter?.notifyDataSetChanged()
            }else{
                (avatars.adapter as AvatarAdapter).selectedItem = selectedItem

                if (purchasedItems.contains(selectedItem)){
                    avatar = selectedItem

                    avatars.adapter?.notifyDataSetChanged()
                }else{
                    // Not owned, so the billing purchase flow starts here; avatar is updated later
                    // in its listener.
                    buyItemWith(selectedItem)
                }
            }
        }

        // Settings mode prefills the fields from the saved user; the !! assumes a user is stored
        // whenever the screen is opened from the menu.
        if (isFromMenu){
            enter.text = "حفظ"
            val currentUser = SPHelper.getCurrentUser(this)!!
            city.setText(currentUser.city)
            country.setText(currentUser.country)
            avatar = currentUser.avatar
            (avatars.adapter as AvatarAdapter).selectedItem = currentUser.avatar
            avatars.adapter?.notifyDataSetChanged()
        }
    }

    fun setupToolbar(){
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.title = ""
        if (isFromMenu){
            activityTitle.text = "الإعدادات"
        }else{
            activityTitle.text =  "اكمل التسجيل"
        }
    }

    /**
     * back() runs first, then the default up handling.
     */
    override fun onSupportNavigateUp(): Boolean {
        back()
        return super.onSupportNavigateUp()
    }

    override fun onBackPressed() {
        back()
    }

    /**
     * In registration mode back does not finish this screen; it opens the privacy policy screen
     * and sets the saved login status back to privacy.
     */
    fun back(){
        if (isFromMenu){
            finish()
        }else{
            startActivity(PrivacyPolicyActivity.intent(this))
            SPHelper.setLoginStatus(LoginStatus.privacy,this)
        }
    }


    fun initIabHelper(){
        val base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY"
        mHelper = IabHelper(this, base64EncodedPublicKey)
        // Setup runs asynchronously, so isSetup stays false until this callback fires.
        mHelper!!.startSetup { result ->
            if (result != null && !result.isSuccess) {
                isSetup = false
                Log.d("xxxx", "Problem setting up In-app Billing: $result")
            }else{
                isSetup = true
                Log.d("xxxx", "No Problem setting up In-app Billing ! $result")
            }
        }

    }

    /**
     * Bound as a click handler (View parameter). Queries the inventory for the six fixed VIP SKUs
     * and adds each owned one to purchasedItems.
     */
    @Throws(IabHelper.IabAsyncInProgressException::class)
    fun recovery(view: View){
        if (!isSetup){
            ErrorDialog("حدث خطأ في عملية الشراء الرجاء المحاولة مره اخرى", DialogType.singleOk,{})
                .show(this)
            return
        }
        val items = arrayOf("av_vip1","av_vip2","av_vip3","av_vip4","av_vip5","av_vip6")

        mHelper?.queryInventoryAsync(object : IabHelper.QueryInventoryFinishedListener {
            override fun onQueryInventoryFinished(result: IabResult?, inventory: Inventory) {
                if (result != null && !result.isSuccess) {
                    // Oh noes, there was a problem.

                    Log.d("xxxx", "No Problem setting up In-app Billing ! $result")
                    ErrorDialog("خطأ في اعادة المشتريات", DialogType.singleOk, {})
                        .show(this@AvatarActivity)
                } else {
                    // Collect the avatars the user already owns
                    items.forEach {
                        val v = inventory.hasPurchase(it)
                        if (v){
                            purchasedItems.add(it)
                        }
                        Log.d("xxxx", "is $it purchased ? "+v)

                    }

                    if (purchasedItems.size == 0){
                        ErrorDialog("انت لم تقم بشراء شيء", DialogType.singleOk, {})
                            .show(this@AvatarActivity)
                    }else{
                        ErrorDialog("تم استعادة جميع المشتريات", DialogType.singleOk, {})
                            .show(this@AvatarActivity)
                    }
                }
            }
        })
    }

    /**
     * Launches the purchase for the SKU with request code 1001, which onActivityResult matches.
     */
    fun buyItemWith(id: String){
        if (!isSetup){
            ErrorDialog("حدث خطأ في عملية الشراء الرجاء المحاولة مره اخرى", DialogType.singleOk,{})
                .show(this)
            return
        }
        mHelper?.launchPurchaseFlow(this,id, 1001, object : IabHelper.OnIabPurchaseFinishedListener {
            override fun onIabPurchaseFinished(result: IabResult?, purchase: Purchase?) {
                // Response 7 means the item is already owned
                if ((result != null && !result.isSuccess) && (result.response != 7)) {
                    Log.d("xxxx", "Problem setting up In-app Billing: $result")
                    ErrorDialog("حدث خطأ في عملية الشراء الرجاء المحاولة مره اخرى", DialogType.singleOk, {})
                        .show(this@AvatarActivity)
                }else{

                    // A successful result counts only when the returned purchase is for the
                    // requested SKU.
                    if (purchase!=null && purchase.sku == id ) {
                        avatars.adapter?.notifyDataSetChanged()
                        avatar =id

                        Log.d("xxxx", "Done")
                        ErrorDialog("تم شراء الصورة بنجاح !", DialogType.singleOk, {})
                            .show(this@AvatarActivity)

                    }else if (result != null && result.response == 7){
                        avatars.adapter?.notifyDataSetChanged()
                        avatar =id

                    }
                }
            }
        })
    }

    /**
     * Disposes the billing helper when the activity is destroyed. Exceptions are logged rather
     * than rethrown, and on success the reference is cleared so onActivityResult returns early.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (mHelper != null) {
            try {
                mHelper?.disposeWhenFinished()
                mHelper = null
            }catch (exception : Exception){
                Log.e("xxxx",exception.toString())
            }
        }    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d("xxxx", "onActivityResult(" + requestCode + "," + resultCode + "," + data)
        // With no helper, billing has been torn down, so the result is ignored.
        if (mHelper == null) return

        if (requestCode == 1001) {
            val responseCode = data?.getIntExtra("RESPONSE_CODE",0);
            val purchaseData = data?.getStringExtra("INAPP_PURCHASE_DATA");
            val dataSignature = data?.getStringExtra("INAPP_DATA_SIGNATURE");

            // Pass on the activity result to the helper for handling
            if (!mHelper!!.handleActivityResult(requestCode, resultCode, data)) {
                val json = JSONObject(purchaseData)
                
                val id = json.getString("productId")

                Log.e("xxxx","You have bought the "+id+". Excellent choice, adventurer!")
                super.onActivityResult(requestCode, resultCode, data)
            }

        }
    }

    /**
     * Click handler for the enter button. It checks country first, then city, and each empty field
     * stops with its own dialog.
     */
    fun enter(view: View){
        val city = this.city.text.toString()
        val country = this.country.text.toString()

        if (country.isEmpty()){
            ErrorDialog("يجب ادخال اسم البلد",DialogType.singleOk,{}).show(this)
            return
        }

        if (city.isEmpty()){
            ErrorDialog("يجب ادخال اسم المدينة",DialogType.singleOk,{}).show(this)
            return
        }

        // When offline, only a dialog is shown and nothing is sent.
        if (!Utilities.isConnected(this)) ErrorDialog(getString(R.string.check_internet), DialogType.singleOk, {}).show(this)
        else{
            ProgressDialog.show(this)
            // Sends the avatar, city and country. The callback then copies the same values into
            // the stored user and clears number.
            ApiFun.changeAvatar(this,avatar,city,country,"00"){
                ProgressDialog.dismiss()
                val currentUser = SPHelper.getCurrentUser(this)!!
                currentUser.avatar = avatar
                currentUser.city = city
                currentUser.country = country
                currentUser.number = ""
                SPHelper.setCurrentUser(currentUser,this)


                // Settings mode stays on screen with a confirmation; registration mode marks the
                // user logged in and opens the main screen.
                if (isFromMenu){
                    ErrorDialog("تم تحديث المعلومات",DialogType.singleOk,{}).show(this)

                }else{
                    SPHelper.setLoginStatus(LoginStatus.login,this)
                    val intent = MainActivity.intent(this)
                    startActivity(intent)
                }

            }
        }




    }
}
