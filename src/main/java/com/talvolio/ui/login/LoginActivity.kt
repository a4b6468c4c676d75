/*
 * Runs the phone-and-password login screen, where login only proceeds once both fields are filled
 * and the privacy agreement toggle (ysFlag) is on. login() picks a path by SDK level to decide
 * whether to read a device ID first, possibly via a popup and a READ_PHONE_STATE request whose
 * result continues in onRequestPermissionsResult. Every path ends in the same step: disable the
 * button, show loading and call loginViewModel.login with the mobile number, the MD5 of the
 * password and deviceId. The loginFlag observer then either returns RESULT_OK and closes, or shows
 * errorInfo and re-enables the button.
 */
package com.talvolio.ui.login

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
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
import ke.core.activity.BaseActivity
import ke.core.utils.MD5
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity(R.layout.activity_login)  {

    // Whether the user has ticked agreement to the user agreement and privacy policy; it starts
    // unticked on each launch and is flipped by the tick icon or its label.
    private var ysFlag = false
    // Stays empty unless a branch manages to read the IMEI, and is sent to the login call as is.
    private var deviceId = ""       // 设备ID
    private lateinit var loginViewModel: LoginViewModel

    override fun initConfig() {
        setTitleViewID(R.id.login_title)
    }

    override fun initView() {
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))
        loginViewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java)
    }

    override fun initData() {
        // 若已经登录，则自动显示手机号
        if (!TextUtils.isEmpty(MyUtils.obtainMobile(this))) {
            login_mobile_et.setText(MyUtils.obtainMobile(this))
            login_mobile_et.setSelection(MyUtils.obtainMobile(this).length)
        }
        login_yinsi_select_iv.isSelected = ysFlag

        // The observer runs for every loginFlag value posted after a login request, so it must
        // dismiss the loading dialog opened before the call and restore the button disabled at
        // that point.
        loginViewModel.loginFlag.observe(this, Observer {
            LoadingManager.dissmissLoading()
            if (it) {
                this.setResult(Activity.RESULT_OK, intent)
                this.closeActivity(this)
            } else {
                this.showToast(loginViewModel.errorInfo)
                login_login_btn.isEnabled = true
            }
        })
    }

    override fun initListener() {
        login_back_rl.setOnClickListener(this)
        login_register_tv.setOnClickListener(this)
        login_login_btn.setOnClickListener(this)
        login_forget_password_tv.setOnClickListener(this)
        login_mobile_et.addTextChangedListener(LoginTextWatcher())
        login_password_et.addTextChangedListener(LoginTextWatcher())
        // Either the IME next action or a hardware Enter key-down on the password field submits;
        // returning true consumes the event so the key is not handled again.
        login_password_et.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_NEXT
                || event != null
                && KeyEvent.KEYCODE_ENTER == event.keyCode
                && event.action == KeyEvent.ACTION_DOWN) {
                login()
                return@setOnEditorActionListener true
            }
            false
        }
        login_yinsi_select_iv.setOnClickListener(this)
        login_yinsi_select_tv.setOnClickListener(this)
        login_yinsi_tv.setOnClickListener(this)
    }

    override fun widgetClick(view: View?) {
        when(view!!.id) {
            R.id.login_login_btn -> {
                login()
            }
            R.id.login_register_tv -> openActivity(RegisterActivity::class.java)
            R.id.login_back_rl -> closeActivity(this)
            R.id.login_forget_password_tv -> { //忘记密码时不用传递手机号
                val bundle = Bundle()
                bundle.putString("ModifyPSW", LoginActivity::class.simpleName) // "LoginActivity"
                openActivity(ResetPswActivity::class.java, bundle)
            }
            R.id.login_yinsi_select_iv, R.id.login_yinsi_select_tv -> {
                ysFlag = !ysFlag
                login_yinsi_select_iv.isSelected = ysFlag
            }
            R.id.login_yinsi_tv -> {
                val bundle = Bundle()
                bundle.putString("Web_Title", resources.getString(R.string.service_agreement))
                bundle.putString("Web_Url","file:///android_asset/web/protocal.html")
                openActivity(WebViewActivity::class.java, bundle)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 102 is the request code used in showPermissionPopup. The phoneState flag is stored
        // before the grant is checked, so the popup is not shown again even when the user denies.
        // Login still proceeds on denial, with deviceId left as it was.
        if (requestCode == 102) {
            MyUtils.setShowPermission(this, "phoneState", true)
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                deviceId = MyUtils.getIMEI(this)
            }
            if (checkInput()) {
                if (ysFlag) {
                    login_login_btn.isEnabled = false
                    LoadingManager.showLoading(this, getString(R.string.login_wait))
                    val mobile = login_mobile_et.text.toString()
                    val psw = MD5.encryptStrByMD5(login_password_et.text.toString())
                    loginViewModel.login(this, mobile, psw, deviceId)
                } else showToast("请阅读用户协议与隐私政策并确认")
            } else
                showToast("用户名或密码不能为空")
        }
    }

    // Besides returning the result, it sets the login button's enabled state as a side effect. The
    // text watchers rely on this to keep the button in step with the fields.
    private fun checkInput(): Boolean {
        return if (!MyUtils.isEmpty(login_mobile_et.text.toString()) && !MyUtils.isEmpty(login_password_et.text.toString())) {
            login_login_btn.isEnabled = true
            true
        } else {
            login_login_btn.isEnabled = false
            false
        }
    }

    private fun login() {
        // On API 23 to 28 the path depends on two helpers. If obtainPhonePermission is false, the
        // IMEI is read straight away. If it is true and the phoneState flag is already set, login
        // goes ahead with whatever deviceId holds. Otherwise the explanation popup starts the
        // permission request, and the login continues in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT in 23..28) {  // 6.0-9.0
            if (MyUtils.obtainPhonePermission(this)) {
                if (MyUtils.getShowPermission(this, "phoneState")) { // 不需要处理
                    if (checkInput()) {
                        if (ysFlag) {
                            login_login_btn.isEnabled = false
                            LoadingManager.showLoading(this, getString(R.string.login_wait))
                            val mobile = login_mobile_et.text.toString()
                            val psw = MD5.encryptStrByMD5(login_password_et.text.toString())
                            loginViewModel.login(this, mobile, psw, deviceId)
                        } else showToast("请阅读隐私协议与政策并确认")
                    } else showToast("用户名或密码不能为空")
                } else {
                    showPermissionPopup("注册用户需要您授权读取电话状态权限，以便获取您唯一设备ID用于识别唯一用户，请您确认是否授权？", 102)
                }
            } else {
                deviceId = MyUtils.getIMEI(this)
                if (checkInput()) {
                    if (ysFlag) {
                        login_login_btn.isEnabled = false
                        LoadingManager.showLoading(this, getString(R.string.login_wait))
                        val mobile = login_mobile_et.text.toString()
                        val psw = MD5.encryptStrByMD5(login_password_et.text.toString())
                        loginViewModel.login(this, mobile, psw, deviceId)
                    } else showToast("请阅读隐私协议与政策并确认")
                } else showToast("用户名或密码不能为空")
            }
        } else if (Build.VERSION.SDK_INT <= 22) {       // 22及以下不用申请，也能直接获取IMEI
            deviceId = MyUtils.getIMEI(this)
            if (checkInput()) {
                if (ysFlag) {
                    login_login_btn.isEnabled = false
                    LoadingManager.showLoading(this, getString(R.string.login_wait))
                    val mobile = login_mobile_et.text.toString()
                    val psw = MD5.encryptStrByMD5(login_password_et.text.toString())
                    loginViewModel.login(this, mobile, psw, deviceId)
                } else showToast("请阅读隐私协议与政策并确认")
            } else showToast("用户名或密码不能为空")
        } else {    // SDK_INT > 28，已经不可获取
            if (checkInput()) {
                if (ysFlag) {
                    login_login_btn.isEnabled = false
                    LoadingManager.showLoading(this, getString(R.string.login_wait))
                    val mobile = login_mobile_et.text.toString()
                    val psw = MD5.encryptStrByMD5(login_password_et.text.toString())
                    loginViewModel.login(this, mobile, psw, deviceId)
                } else showToast("请阅读隐私协议与政策并确认")
            } else showToast("用户名或密码不能为空")
        }
    }

    // The outcome is read when the popup is dismissed, not when it is shown. A true result
    // requests READ_PHONE_STATE only for code 102, and any other result just shows a toast.
    private fun showPermissionPopup(content: String, code: Int) {
        val popup = ShowContextPopupWindow(this, content)
        popup.setOnDismissListener {
            if (popup.result) { // 授权结果返回值
                if (code == 102) requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE),code)
            } else showToast("您未进行授权，暂不能使用此项功能")
        }
        popup.showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
    }

    // Attached to both input fields, so editing either one re-runs checkInput after each change.
    private inner class LoginTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            checkInput()
        }
    }
}
