/*
 * Acts as a splash screen that decides where the app goes after MyUtils.delayCallBack(3) fires. On
 * first use it shows ProtocolAlertPopup and, by the popup's agreeFlag when it is dismissed, either
 * kills the process or initialises SDKs and opens GuideActivity. Otherwise it either runs a token
 * login, whose tokenLogin result arrives through the observer set up in initView, or goes straight
 * to MainActivity logged out.
 */
package com.talvolio.ui.login

import android.view.Gravity
import android.view.View
import androidx.lifecycle.ViewModelProviders
import com.talvolio.R
import com.talvolio.popupwindow.ProtocolAlertPopup
import com.talvolio.ui.home.MainActivity
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.LoginViewModel
import ke.core.activity.BaseActivity

class StartActivity : BaseActivity(R.layout.activity_start) {
    private lateinit var loginViewModel: LoginViewModel

    override fun initConfig() {
        setTitleViewID(1)
    }

    override fun initView() {
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))
        loginViewModel = ViewModelProviders.of(this)[LoginViewModel::class.java]

        MyUtils.delayCallBack(3) {
            autoLoginFun()
        }
        loginViewModel.tokenLogin.observe(this) { status -> jumpToMain(status) }
    }

    override fun initData() {

    }

    override fun initListener() {

    }

    override fun widgetClick(v: View?) {

    }

    private fun autoLoginFun() {
        try {
            if (MyUtils.obtainFirstUse(this)) {
                /** 首次使用的弹窗 **/
                val popup = ProtocolAlertPopup(this)
                popup.showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
                /** 监听弹窗关闭触发 **/
                popup.setOnDismissListener {
                    // An agreeFlag of 0 kills the whole process; any other value proceeds to the
                    // guide.
                    if (popup.agreeFlag == 0) {
                        exitApp()
                    } else {
                        /** 同意协议，跳转引导页 **/
                        MyApp.initMapSdk()
                        MyApp.initPushSdk()
                        MyApp.getBgBlackType()  //界面色调获取
                        openActivity(GuideActivity::class.java)
                        closeActivity(this)
                    }
                }
            } else {
                /** ---非首次使用--- **/
                if (MyUtils.obtainAutoLogin(this) && !MyUtils.isEmpty(MyUtils.obtainMemberId(this)) && !MyUtils.isEmpty(MyUtils.obtainTokenId(this))) {
                    loginViewModel.tokenLoginFun(this)
                } else {
                    jumpToMain(false)
                }
            }
        } catch (e: Exception) {
            // Any exception while deciding falls back to opening MainActivity logged out.
            e.printStackTrace()
            jumpToMain(false)
        }
    }

    private fun jumpToMain(flag:Boolean) {
        // The saved login state follows the token-login result before MainActivity opens, and this
        // screen is then closed.
        MyUtils.updateLoginState(this, flag)
        openActivity(MainActivity::class.java)
        closeActivity(this)
    }

    private fun exitApp() {
        android.os.Process.killProcess(android.os.Process.myPid())
    }

}
