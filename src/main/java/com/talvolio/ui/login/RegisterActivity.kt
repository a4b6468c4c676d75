/*
 * Drives a phone-number sign-up screen: the user asks for an SMS code, fills in phone, code and
 * password, accepts the agreement, and submits. Clicks and text changes feed checkInput,
 * sendRegisterMsg and register, which call LoginViewModel. Its registerFlag and sendMsg LiveData
 * results come back to observers set up in initData. A TimeCount countdown locks the code button
 * between sends. On API 23 to 28, register may first show a popup asking for READ_PHONE_STATE
 * before a device ID is read.
 */
package com.talvolio.ui.login

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.talvolio.R
import com.talvolio.popupwindow.ShowContextPopupWindow
import com.talvolio.ui.WebViewActivity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.LoginViewModel

import java.util.Date

import ke.core.activity.BaseActivity
import ke.core.utils.MD5

import kotlinx.android.synthetic.main.activity_register.*

class RegisterActivity : BaseActivity(R.layout.activity_register) {
    // Assigned in initView, which must run before initData and any click handler that uses it.
    private lateinit var loginViewModel: LoginViewModel
    // Set once in initView, so every code request from this screen instance sends the same
    // formatted time.
    private lateinit var curDate: Date
    // Tracks the agreement checkbox; register refuses to submit while it is false.
    private var ysFlag: Boolean = false
    // Runs for 60 seconds and ticks every second; it is started only when the view model reports
    // that the code was sent.
    private val timeCount = TimeCount(60000, 1000)
    // Passed to register as the device ID; it is filled from MyUtils.getIMEI only on the branches
    // that call it.
    private var deviceId = ""

    override fun initConfig() {
        setTitleViewID(R.id.register_title)
    }

    override fun initView() {
        // Renders the whole window on a hardware layer drawn with the Paint from
        // MyUtils.getMatrix, so that Paint applies to every view.
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))
        loginViewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java) //关联ViewModel
        curDate = Date(System.currentTimeMillis())
    }

    override fun initData() {
        common_title_tv.text = getString(R.string.register)

        // On success the screen closes; on failure the done button, disabled during submit, is
        // re-enabled. The error text is shown as a toast in both cases.
        loginViewModel.registerFlag.observe(this, Observer {
            LoadingManager.dissmissLoading()
            if (it) {
                closeActivity(this)
            } else {
                register_done_btn.isEnabled = true
            }
            showToast(loginViewModel.errorInfo)
        })

        // A failed send unlocks the button and stops any running countdown, so the user can retry
        // at once.
        loginViewModel.sendMsg.observe(this, Observer {
            if (it) {
                register_message_get_btn.isClickable = false
                timeCount.start()
            } else {
                register_message_get_btn.isClickable = true
                showToast(loginViewModel.errorInfo)
                timeCount.cancel()
                register_message_get_btn.text = getString(R.string.resend)
            }
        })
    }

    override fun initListener() {
        common_back_rl.setOnClickListener(this)
        register_message_get_btn.setOnClickListener(this)
        register_done_btn.setOnClickListener(this)
        register_yinsi_select_iv.setOnClickListener(this)
        register_yinsi_select_tv.setOnClickListener(this)
        register_yinsi_tv.setOnClickListener(this)

        register_phone_input_et.addTextChangedListener(RegisterTextWatcher())
        register_message_input_et.addTextChangedListener(RegisterTextWatcher())
        register_psw_input_et.addTextChangedListener(RegisterTextWatcher())
        // Treats the keyboard's Next action or an Enter key as submit on the password field.
        register_psw_input_et.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_NEXT || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                // An IME action arrives with a null event, and a hardware Enter sends both a down
                // and an up event; only one of these triggers register, and both are consumed.
                if (event == null || event.action == KeyEvent.ACTION_DOWN) register()
                true
            } else {
                false
            }
        }
        register_yinsi_tv.setOnClickListener(this)
    }

    override fun widgetClick(v: View?) {
        // Throws if the view is null.
        when (v!!.id) {
            R.id.register_message_get_btn -> sendRegisterMsg()
            // The icon and its label both toggle the same flag, and the icon's selected state
            // mirrors it.
            R.id.register_yinsi_select_iv, R.id.register_yinsi_select_tv -> {
                ysFlag = !ysFlag
                register_yinsi_select_iv.isSelected = ysFlag
            }
            R.id.register_yinsi_tv -> {
                val bundle = Bundle()
                bundle.putString("Web_Title", resources.getString(R.string.service_agreement))
                bundle.putString("Web_Url", "file:///android_asset/web/protocal.html")
                openActivity(WebViewActivity::class.java, bundle)
            }
            R.id.register_done_btn -> register()
            R.id.common_back_rl -> closeActivity(this)
        }
    }

    private fun sendRegisterMsg() {
        val phone = register_phone_input_et.text.toString()
        // Only the length is checked; an 11-character entry of any characters passes.
        if (phone.length == 11) {
            register_message_get_btn.isClickable = false
            val time = MyUtils.ymdHmsFormatter.format(curDate)
            // The token hashes the number without its first three characters, a constant string
            // and the time. For example, "12345678901" contributes "45678901".
            val tokenId = MD5.encryptStrByMD5(
                phone.substring(3, phone.length)
                        + "TOKEN_SALT_PLACEHOLDER" + time
            )
            loginViewModel.sendRegisterMsg(this, phone, time, tokenId)
        } else {
            showToast(getString(R.string.input_correct_mobile))
        }
    }

    override fun onDestroy() {
        timeCount.cancel()
        super.onDestroy()
    }

    private inner class TimeCount(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {

        /**
         * Shows whole seconds left, rounded down; 59500 ms remaining displays as 59.
         */
        override fun onTick(millisUntilFinished: Long) {
            register_message_get_btn.text =
                "" + millisUntilFinished / 1000 + getString(R.string.resend_after_seconds)
        }

        /**
         * Restores the button after 60 seconds so a new code can be requested.
         */
        override fun onFinish() {
            register_message_get_btn.isClickable = true
            register_message_get_btn.text = getString(R.string.resend)
        }
    }

    private inner class RegisterTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        /**
         * Re-evaluates the done button after every edit to any of the three fields.
         */
        override fun afterTextChanged(s: Editable?) {
            checkInput()
        }
    }

    // Enables the done button only when phone, code and password are all non-empty, and returns
    // the same verdict so register can reuse it.
    private fun checkInput(): Boolean {
        if (MyUtils.isEmpty(register_phone_input_et.text.toString()) || MyUtils.isEmpty(
                register_message_input_et.text.toString()
            )
            || MyUtils.isEmpty(register_psw_input_et.text.toString())
        ) {
            register_done_btn.isEnabled = false
            return false
        } else {
            register_done_btn.isEnabled = true
            return true
        }
    }

    private fun register() {
        // Agreement acceptance is checked before any permission or input handling.
        if (!ysFlag) {
            showToast("请阅读用户协议与隐私政策并确认")
            return
        }
        // Example: on API 26, if obtainPhonePermission returns true and getShowPermission for
        // "phoneState" is false, the popup is shown and nothing is submitted.
        if (Build.VERSION.SDK_INT in 23..28) {//Android 6 - Android 9 的手机动态权限判断逻辑
            if (MyUtils.obtainPhonePermission(this)) {
                if (!MyUtils.getShowPermission(this, "phoneState")) {
                    showPermissionPopup(
                        "注册用户需要您授权读取电话状态权限，以便获取您唯一设备ID用于识别唯一用户，请您确认是否授权？",
                        102
                    )
                } else {
                    if (checkInput()) {
                        // Disabled until the registerFlag observer reports a failure, which
                        // prevents double submission.
                        register_done_btn.isEnabled = false
                        LoadingManager.showLoading(this, "")
                        loginViewModel.register(
                            this,
                            register_phone_input_et.text.toString(),
                            MD5.encryptStrByMD5(register_psw_input_et.text.toString()),
                            register_message_input_et.text.toString(),
                            deviceId
                        )
                    }
                }
            } else {
                // On this branch the IMEI is read before submitting.
                deviceId = MyUtils.getIMEI(this)
                if (checkInput()) {
                    register_done_btn.isEnabled = false
                    LoadingManager.showLoading(this, "")
                    loginViewModel.register(
                        this,
                        register_phone_input_et.text.toString(),
                        MD5.encryptStrByMD5(register_psw_input_et.text.toString()),
                        register_message_input_et.text.toString(),
                        deviceId
                    )
                }
            }
        } else {
            // Reached only when the SDK is below 23 or above 28. This test separates them: API 30
            // takes this branch without reading an IMEI, while API 22 falls to the else branch.
            if (Build.VERSION.SDK_INT > 22) {//Android 10及以上不读取IMEI
                if (checkInput()) {
                    register_done_btn.isEnabled = false
                    LoadingManager.showLoading(this, "")
                    loginViewModel.register(
                        this,
                        register_phone_input_et.text.toString(),
                        MD5.encryptStrByMD5(register_psw_input_et.text.toString()),
                        register_message_input_et.text.toString(),
                        deviceId
                    )
                }
            } else {//Android 5.1及以下无需动态权限，直接读取IMEI
                deviceId = MyUtils.getIMEI(this)
                if (checkInput()) {
                    register_done_btn.isEnabled = false
                    LoadingManager.showLoading(this, "")
                    loginViewModel.register(
                        this,
                        register_phone_input_et.text.toString(),
                        MD5.encryptStrByMD5(register_psw_input_et.text.toString()),
                        register_message_input_et.text.toString(),
                        deviceId
                    )
                }
            }
        }
    }

    // The popup's result is read only once it is dismissed. If the user accepted, request code 102
    // asks for READ_PHONE_STATE. Other codes do nothing on acceptance, and a refusal shows a
    // toast.
    private fun showPermissionPopup(msg: String, requestFor: Int) {
        val showContextPopupWindow = ShowContextPopupWindow(this, msg)
        showContextPopupWindow.setOnDismissListener {
            if (showContextPopupWindow.result) {
                when (requestFor) {
                    102 -> {
                        // Activity.requestPermissions requires API 23. The only call that reaches
                        // this method comes from the 23-to-28 branch.
                        requestPermissions(
                            arrayOf(Manifest.permission.READ_PHONE_STATE),
                            requestFor
                        )
                    }
                }
            } else {
                showToast("您未进行授权，暂不能使用此项功能")
            }
        }
        // Centres the popup over the window's decor view with no offset.
        showContextPopupWindow.showAtLocation(
            window.decorView,
            Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL, 0, 0
        )
    }
}
