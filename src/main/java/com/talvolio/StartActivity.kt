/*
 * Acts as the launch screen: after a delay set up through MyUtils.delayCallBack, it decides where
 * the user goes next. On first use a protocol popup appears, and its dismissal either kills the
 * process or opens GuideActivity. Later launches try a token login against the server if
 * auto-login is on and both a member id and a token id are stored; every other case opens
 * MainActivity logged out. jumpToMain is the only path to MainActivity and records the login state
 * before opening it.
 */
package com.talvolio

import android.view.Gravity
import android.view.View
import android.widget.PopupWindow

import com.alibaba.fastjson.JSONObject
import com.talvolio.entity.HttpResponseEntity
import com.talvolio.popupwindow.ProtocolAlertPopup
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyHttpUtils
import com.talvolio.utils.MyUtils

import ke.core.activity.BaseActivity
import ke.core.utils.BaseUtils
import ke.http.MyHttpCallBack
import ke.http.MyHttpParams

class StartActivity : BaseActivity(R.layout.activity_start, 1) {
    /**
     * Empty body, so the back key is ignored while this screen waits.
     */
    override fun onBackPressed() {

    }

    override fun widgetClick(v: View?) {

    }

    override fun initView() {
        // autoLoginFun runs only from this delayed callback, which initView schedules.
        MyUtils.delayCallBack(3, object : BaseUtils.DelayInterface {
            override fun delayCallBack() {
                autoLoginFun()
            }
        })
    }

    override fun initData() {

    }

    override fun initListener() {

    }

    private fun autoLoginFun() {
        try {
            if (MyUtils.obtainFirstUse(this@StartActivity)) {
                val popup: ProtocolAlertPopup = ProtocolAlertPopup(this@StartActivity)
                popup.showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
                popup.setOnDismissListener(object : PopupWindow.OnDismissListener {
                    override fun onDismiss() {
                        // An agreeFlag of 0 ends the process; any other value opens GuideActivity
                        // and closes this screen.
                        if (popup.agreeFlag == 0) {
                            exitApp()
                        } else {
                            openActivity(GuideActivity::class.java);
                            closeActivity(this@StartActivity);
                        }
                    }
                })
            } else {
                // Token login is tried only when all three hold: auto-login is enabled and both
                // stored ids are non-empty.
                if (MyUtils.obtainAutoLogin(this@StartActivity) && !MyUtils.isEmpty(MyUtils.obtainMemberId(this@StartActivity))
                    && !MyUtils.isEmpty(MyUtils.obtainTokenId(this@StartActivity))) {
                    tokenLoginFun()
                } else {
                    jumpToMain(false)
                }
            }
        } catch (e: Exception) {
            // Any exception while deciding falls back to MainActivity logged out, so an error here
            // still moves the user on.
            e.printStackTrace()
            jumpToMain(false)
        }
    }

    private fun jumpToMain(loginFlag: Boolean) {
        // The login state is saved first; this screen closes only after MainActivity has been
        // started.
        MyUtils.updateLoginState(this@StartActivity, loginFlag)
        openActivity(MainActivity::class.java)
        closeActivity(this@StartActivity)
    }

    private fun tokenLoginFun() {
        val params: MyHttpParams = MyHttpParams()
        params.put("tokenId", MyUtils.obtainTokenId(this@StartActivity))
        params.put("memberId", MyUtils.obtainMemberId(this@StartActivity))
        // curVersion carries this app's version code, read through the application context;
        // appType is always the fixed string 0.
        params.put("curVersion", MyUtils.getAppVersionCode(MyApp.getmContext()))
        params.put("appType", "0")
        val httpCallBack: MyHttpCallBack = object : MyHttpCallBack() {
            override fun onSuccess(result: String) {
                    val entity: HttpResponseEntity = JSONObject.parseObject(result, HttpResponseEntity::class.java)
                    // Only errorCode 0 counts as logged in; any other code, or a call ending in
                    // onFailure, opens MainActivity logged out.
                    if (entity.errorCode == 0) {
                        jumpToMain(true)
                    } else {
                        jumpToMain(false)
                    }
            }

            override fun onFailure(strMsg: String) {
                jumpToMain(false)
            }
        }
        MyHttpUtils.tokenLogin(this@StartActivity, params, httpCallBack)
    }

    private fun exitApp() {
        // Killing its own process ends the app at once, without finishing the open activities.
        android.os.Process.killProcess(android.os.Process.myPid())
    }

}
