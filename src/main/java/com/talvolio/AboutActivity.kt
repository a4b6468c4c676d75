/*
 * Shows an about screen with a title, the installed app's version name and a phone row that opens
 * the dialer. initView loads the phone number from string resources and fills the version label.
 * initListener registers the back and phone rows, and widgetClick routes their clicks by view id.
 */
package com.talvolio

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View

import ke.core.activity.BaseActivity
import kotlinx.android.synthetic.main.activity_about.*

/**
 * 关于界面
 * */
class AboutActivity : BaseActivity(R.layout.activity_about, R.id.about_title_toolbar) {

    //客服电话
    var phone = ""

    override fun onBackPressed() {
        closeActivity(this)
    }

    override fun initListener() {
        common_back_rl.setOnClickListener(this)
        about_phone_ll.setOnClickListener(this)
    }


    override fun widgetClick(v: View?) {
        when (v!!.id) {
            R.id.common_back_rl -> {
                closeActivity(this)
            }

            R.id.about_phone_ll -> {
                val intent = Intent(Intent.ACTION_DIAL)
                // ACTION_DIAL only opens the dialer with the number filled in, and the user still
                // has to place the call; the number is the one loaded in initView.
                intent.data = Uri.parse("tel:$phone")
                startActivity(intent)
            }

        }
    }

    override fun initData() {
        common_title_tv.text = getString(R.string.about)
    }

    override fun initView() {
        phone = getString(R.string.about_phoneNum)
        about_code_tv.text = getLocalVersionName(this)
    }

    /**
     * 获取当前软件版本号
     */
    fun getLocalVersion(context: Context): Int {
        // Returns 0 when the package lookup throws, so a caller cannot tell a failed lookup from a
        // real version code of 0.
        try {
            // 获取软件版本号，对应AndroidManifest.xml下android:versionCode
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                0
            )
            val versionName = packageInfo.versionName
            return packageInfo.versionCode
        } catch (e: Exception) {
            e.printStackTrace()
            return 0
        }
    }

    /**
     * 获取当前软件版本名称
     */
    fun getLocalVersionName(context: Context): String {
        // Falls back to the text "0" when the lookup throws. This includes a null versionName,
        // because assigning null to the non-null String raises inside the try.
        try {
            // 获取软件版本名称，对应AndroidManifest.xml下android:versionName
            val versionName: String = context.packageManager.getPackageInfo(
                context.packageName,
                0
            ).versionName
            return versionName
        } catch (e: Exception) {
            e.printStackTrace()
            return "0"
        }
    }

}
