/*
 * Shows the app's version name and a support phone number. It also lets the user leave the screen
 * or open the dialer with that number. initView reads the number from string resources into phone,
 * and widgetClick uses it later, so the dial action depends on initView having run first.
 */
package com.talvolio.ui.drawer

import android.content.Intent
import android.net.Uri
import android.view.View
import com.talvolio.R
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import ke.core.activity.BaseActivity
import kotlinx.android.synthetic.main.activity_about.*

class AboutActivity : BaseActivity(R.layout.activity_about) {
    var phone = ""
    override fun initConfig() {
        setTitleViewID(R.id.about_title_toolbar)
    }

    override fun initView() {
        window.decorView.setLayerType(
            View.LAYER_TYPE_HARDWARE,
            MyUtils.getMatrix(MyApp.bgBlack)
        )
        phone = getString(R.string.about_phoneNum)
        about_code_tv.text = MyUtils.getLocalVersionName()
    }

    override fun initData() {
        common_title_tv.text = getString(R.string.about)
    }

    override fun initListener() {
        common_back_rl.setOnClickListener(this)
        about_phone_ll.setOnClickListener(this)
    }

    override fun widgetClick(v: View?) {
        when (v!!.id) {
            R.id.common_back_rl -> closeActivity(this)
            R.id.about_phone_ll -> {
                // ACTION_DIAL only opens the dialer with the number already filled in, and the
                // user must still press call. No call permission is needed for this.
                var intent = Intent(Intent.ACTION_DIAL)
                val data = Uri.parse("tel:$phone")
                intent.data = data
                startActivity(intent)
            }

        }
    }
}
