/*
 * Final step of deleting the user's account. The confirm button is enabled only after the user
 * ticks an agreement box, and confirming asks LoginViewModel to delete the user while a loading
 * dialog shows. The view model's deleteFlag result, observed in initData, closes the dialog. It
 * then either wipes the stored login data or shows the view model's error text. A separate link
 * opens the deletion notice page in WebViewActivity.
 */
package com.talvolio.ui.drawer

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import cn.jpush.android.api.JPushInterface
import com.talvolio.R
import com.talvolio.simple.UserEntity
import com.talvolio.ui.WebViewActivity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.LoginViewModel
import ke.core.activity.BaseActivity
import kotlinx.android.synthetic.main.activity_cancellation.*

class CancellationActivity : BaseActivity(R.layout.activity_cancellation) {
    // Set in initView and then read with !!, so initData and the click handlers rely on initView
    // having run first.
    private var loginViewModel: LoginViewModel? = null
    override fun initConfig() {
        setTitleViewID(R.id.cancallation_title)
    }

    override fun initView() {
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))
        loginViewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java)
    }

    override fun initData() {
        common_title_tv.text = "注销账户"

        loginViewModel!!.deleteFlag.observe(this, Observer {
            LoadingManager.dissmissLoading()
            // On success the stored login state, member id, token, mobile and user singleton are
            // all cleared and push is stopped. Then both this screen and UserInfoActivity are
            // closed, so the user does not land back on the profile of the deleted account.
            if (it) {
                MyUtils.updateLoginState(this, false)
                MyUtils.updateMemberId(this, "")
                MyUtils.updateTokenId(this, "")
                MyUtils.updateMobile(this, "")
                UserEntity.getInstance().clear()
                JPushInterface.stopPush(applicationContext)
                closeActivity(this)
                closeActivity(UserInfoActivity::class.java)
            } else {
                showToast(loginViewModel!!.errorInfo)
            }
        })
    }

    override fun initListener() {
        common_back_rl.setOnClickListener(this)
        cancellation_check_iv.setOnClickListener(this)
        cancellation_cancellation_tv.setOnClickListener(this)
        cancellation_ok_button.setOnClickListener(this)
    }

    override fun widgetClick(v: View?) {
        when (v!!.id) {
            R.id.common_back_rl -> closeActivity(this)
            R.id.cancellation_check_iv -> {
                // Toggling the box also toggles the confirm button, so the button is enabled
                // exactly while the box is selected.
                if (cancellation_check_iv.isSelected) {
                    cancellation_check_iv.isSelected = false
                    cancellation_ok_button.isEnabled = false
                } else {
                    cancellation_check_iv.isSelected = true
                    cancellation_ok_button.isEnabled = true
                }
            }
            R.id.cancellation_cancellation_tv -> {
                val bundle = Bundle()
                bundle.putString(
                    "Web_Url",
                    "file:///android_asset/web/cancellation.html"
                )
                bundle.putString("Web_Title", "注销须知")
                openActivity(WebViewActivity::class.java, bundle)
            }
            R.id.cancellation_ok_button -> {
                // The loading dialog opened here is dismissed only by the deleteFlag observer,
                // whichever result arrives.
                LoadingManager.showLoading(this, "正在注销请稍后...")
                loginViewModel!!.deleteUser(this)
            }

            else -> {
            }
        }
    }
}
