/*
 * Signs a user in with a mobile number and password. Both fields' watchers and loginFun call
 * checkInput, so the login button is enabled only while both fields are non-empty. The button, the
 * password field's keyboard action and loginFun all lead to a single request through
 * MyHttpUtils.login. A successful reply stores the login state, mobile, member id and token
 * through MyUtils, reloads the user info and finishes with RESULT_OK. initData later puts the
 * stored mobile back into the field.
 */
package com.talvolio

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import com.alibaba.fastjson.JSONObject
import com.talvolio.entity.HttpResponseEntity
import com.talvolio.entity.LoginResponse
import com.talvolio.simple.UserEntity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyHttpUtils
import com.talvolio.utils.MyUtils
import com.talvolio.widget.PasswordEditText
import com.talvolio.widget.PhoneEditText

import ke.core.activity.BaseActivity
import ke.core.utils.MD5
import ke.http.MyHttpCallBack
import ke.http.MyHttpParams

/**
 * 登录页面
 */
class LoginActivity: BaseActivity(R.layout.activity_login,R.id.login_title) {


    override fun initView() {
    }

    override fun initListener() {

        findViewById<RelativeLayout>(R.id.login_back_rl).setOnClickListener(this)
        // 注册
        findViewById<TextView>(R.id.login_register_tv).setOnClickListener(this)
        // 登录
        findViewById<Button>(R.id.login_login_btn).setOnClickListener(this)
        // 忘记密码
        findViewById<TextView>(R.id.login_forget_password_tv).setOnClickListener(this)
        // 输入框监听
        findViewById<PhoneEditText>(R.id.login_mobile_et).addTextChangedListener(LoginTextWatcher())
        // Each field gets its own watcher instance, and both only re-run checkInput, so an edit in
        // either field updates the button.
        findViewById<PasswordEditText>(R.id.login_password_et).addTextChangedListener(LoginTextWatcher())
        // 密码框的键盘动作（Next或回车）触发登录
        findViewById<PasswordEditText>(R.id.login_password_et).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Next with no key event, or an Enter key event, counts as a submit. A hardware
                // Enter sends ACTION_DOWN and then ACTION_UP. Only the down event starts loginFun,
                // but both return true, so both are consumed here.
                if (actionId == EditorInfo.IME_ACTION_NEXT ||
                        (event != null
                                && event!!.getKeyCode() === KeyEvent.KEYCODE_ENTER)){
                    if (event == null || event.action == KeyEvent.ACTION_DOWN)
                        loginFun()
                    return true
                }
                return false
            }
        })
    }


    override fun initData() {
        // 得到最后一次登录的用户名
        if(!TextUtils.isEmpty(MyUtils.obtainMobile(this))){
            // This is the mobile saved by the last successful login in onSuccess. The cursor goes
            // after its last character, so an 11-digit number puts the selection at 11.
            findViewById<PhoneEditText>(R.id.login_mobile_et).setText(MyUtils.obtainMobile(this))
            findViewById<PhoneEditText>(R.id.login_mobile_et).setSelection(MyUtils.obtainMobile(this).length)
        }
    }

    override fun widgetClick(v: View?) {
        // v!! throws if a click arrives with a null view. Ids not listed fall into the empty else
        // branch.
        when(v!!.getId()){
            // 返回
            R.id.login_back_rl -> closeActivity(this)
            // 注册
            R.id.login_register_tv -> openActivity(RegisterActivity::class.java)
            // 登录
            R.id.login_login_btn -> loginFun()
            // 忘记密码
            R.id.login_forget_password_tv -> {
                // The reset screen receives this class's simple name, LoginActivity, under the key
                // ModifyPSW.
                val bundle = Bundle()
                bundle.putString("ModifyPSW", LoginActivity::class.simpleName)
                openActivity(ResetPswActivity::class.java, bundle)
            }
            else-> {}
        }
    }


    /**
     * 校验输入框数据
     */
    private fun checkInput():Boolean{
        // Returns whether both fields are non-empty and, as a side effect, sets the login button's
        // enabled state to match. The watchers and loginFun therefore share one rule.
        val mobile = findViewById<PhoneEditText>(R.id.login_mobile_et).text.toString()
        val password = findViewById<PasswordEditText>(R.id.login_password_et).text.toString()
        return if(MyUtils.isEmpty(mobile) || MyUtils.isEmpty(password)){
            // 不允许登录
            findViewById<Button>(R.id.login_login_btn).isEnabled = false
            false
        }else{
            findViewById<Button>(R.id.login_login_btn).isEnabled = true
            true
        }
    }

    /**
     * 登录
     */
    private fun loginFun(){
        // If MyUtils.isEmpty reports the result as empty, it is replaced by an empty string before
        // being sent as deviceId.
        var imei=MyUtils.getImieStatus(this@LoginActivity, 102)
        if (MyUtils.isEmpty(imei))
            imei =""
        // checkInput also runs when loginFun comes from the keyboard, so an empty field stops the
        // request and disables the button.
        if(checkInput()){
            val params = MyHttpParams()
            params.put("mobile", findViewById<PhoneEditText>(R.id.login_mobile_et).text.toString())
            // The password parameter carries the MD5 hash of the typed text rather than the text
            // itself.
            params.put("password", MD5.encryptStrByMD5(findViewById<PasswordEditText>(R.id.login_password_et).text.toString()))
            params.put("curVersion", MyUtils.getAppVersionCode(MyApp.getmContext()))
            params.put("deviceId", imei)//设备id
            params.put("appType", 0)
            val httpCallBack = object : MyHttpCallBack(){
                override fun onStart() {
                    super.onStart()
                    // Disabling the button while the request runs stops a second tap from sending
                    // another login. Every outcome below either re-enables it or closes the
                    // screen.
                    findViewById<Button>(R.id.login_login_btn).isEnabled = false
                    LoadingManager.showLoading(this@LoginActivity, getString(R.string.login_wait))
                }
                override fun onSuccess(responseString: String?) {
                    val response = JSONObject.parseObject(responseString, HttpResponseEntity::class.java)
                    // errorCode 0 is the only success case. Any other code shows the server's
                    // errorInfo and lets the user retry.
                    if(response.errorCode==0){
                        val loginResponse = JSONObject.parseObject(response.data, LoginResponse::class.java)
                        //记录登陆
                        MyUtils.updateLoginState(this@LoginActivity, true)
                        //把最后一次登录的用户名记录下来
                        MyUtils.updateMobile(this@LoginActivity, findViewById<PhoneEditText>(R.id.login_mobile_et).text.toString())
                        //把memberID记录下来
                        MyUtils.updateMemberId(this@LoginActivity, loginResponse.memberId.toString())
                        //把tokenid记录下来
                        MyUtils.updateTokenId(this@LoginActivity, loginResponse.tokenId)
                        UserEntity.getInstance().loadUserInfo()
                        // The caller receives RESULT_OK with this activity's own intent as the
                        // result data.
                        setResult(Activity.RESULT_OK, intent)
                        closeActivity(this@LoginActivity)
                    }else{
                        findViewById<Button>(R.id.login_login_btn).isEnabled = true
                        showToast(response.errorInfo)
                    }
                    // The loading dialog is dismissed after both branches, including after
                    // closeActivity on success.
                    LoadingManager.dissmissLoading()
                }
                override fun onFailure(responseString: String?) {
                    LoadingManager.dissmissLoading()
                    findViewById<Button>(R.id.login_login_btn).isEnabled = true
                    showToast(getString(R.string.connect_server_failed))
                }
            }
            MyHttpUtils.login(this@LoginActivity, params, httpCallBack)
        }
    }

    /**
     * 监听登录界面中的输入框数据变化
     */
    private inner class LoginTextWatcher:TextWatcher{
        override fun afterTextChanged(s: Editable?) {
            // Runs after every edit in either field, so the button tracks the current contents.
            checkInput()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

    }

    override fun onBackPressed() {
        // Back goes through closeActivity, the same path as the back control, instead of the
        // default back handling.
        closeActivity(this)
    }

}
