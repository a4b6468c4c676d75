/*
 * Runs the reset-password screen: the user enters a phone number, requests an SMS code, then
 * submits the code with a new password. Clicks, the keyboard action key and the text watchers all
 * lead into sendChangeMobileMsg, resetPswFun and checkInput, which read the three input fields
 * directly. A single TimeCount countdown is shared by the send callback, its own tick and finish,
 * and onDestroy; it locks the send button for sixty seconds after a code is accepted. The typeStr
 * extra decides whether the phone field is locked and whether a successful reset also logs the
 * user out.
 */
package com.talvolio

import android.os.CountDownTimer
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import cn.jpush.android.api.JPushInterface

import com.alibaba.fastjson.JSONObject
import com.talvolio.entity.HttpResponseEntity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyHttpUtils
import com.talvolio.utils.MyUtils
import com.talvolio.widget.PasswordEditText
import com.talvolio.widget.PhoneEditText

import java.util.Date

import ke.core.activity.BaseActivity
import ke.core.utils.MD5
import ke.http.MyHttpCallBack
import ke.http.MyHttpParams

/**
 * 重置密码
 */
class ResetPswActivity : BaseActivity(R.layout.activity_reset_psw, R.id.reset_psw_title) {
    /**
     * Set once in initView, so each code request made while this screen stays open carries the
     * same timestamp.
     */
    private lateinit var curDate: Date// 获取当前系统的时间
    /**
     * Counts down 60 s in 1 s steps; one instance lives with the activity and is reused, so a
     * later start after a finished run counts from 60 again.
     */
    private val timeCount = TimeCount(60000, 1000)// 构造CountDownTimer对象

    // 打开本页面的入口页面类名
    private var typeStr = ""

    /**
     * 初始化页面布局控件
     */
    override fun initView() {
        // The opener must supply a "ModifyPSW" string extra; if it is missing, !! throws and the
        // screen fails to open.
        typeStr = intent.getStringExtra("ModifyPSW")!!
        curDate = Date(System.currentTimeMillis()) // 获取当前系统的时间
    }

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv).text = getString(R.string.reset_password)

        // SettingsActivity passes its own simple class name, so only an entry from that screen
        // locks the phone field to the stored mobile.
        if (TextUtils.equals(typeStr, SettingsActivity::class.simpleName)) {
            //SettingActivity 进入的需要显示手机号，不能编辑
            findViewById<PhoneEditText>(R.id.reset_psw_phone_input_et).setText(MyUtils.obtainMobile(this))
            findViewById<PhoneEditText>(R.id.reset_psw_phone_input_et).isEnabled = false
        }
    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.common_back_rl).setOnClickListener(this)
        // 获取验证码
        findViewById<Button>(R.id.reset_psw_message_get_btn).setOnClickListener(this)
        // 重置密码
        findViewById<Button>(R.id.reset_psw_done_btn).setOnClickListener(this)
        // Each field gets its own watcher, and each calls checkInput, so the done button follows
        // any edit in any field.
        findViewById<PhoneEditText>(R.id.reset_psw_phone_input_et).addTextChangedListener(RegisterTextWatcher())
        findViewById<EditText>(R.id.reset_psw_message_input_et).addTextChangedListener(RegisterTextWatcher())
        findViewById<PasswordEditText>(R.id.reset_psw_psw_input_et).addTextChangedListener(RegisterTextWatcher())
        // 编辑框点击虚拟键盘确定事件
        findViewById<PasswordEditText>(R.id.reset_psw_psw_input_et).setOnEditorActionListener(object :
            TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Fires on the IME Next action or on a hardware Enter key-down; the key-up is
                // ignored, so one press submits once.
                if (actionId == EditorInfo.IME_ACTION_NEXT || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                    resetPswFun()
                    // Returning true consumes the action, so the keyboard does not also move
                    // focus.
                    return true
                }
                return false
            }
        })
    }

    override fun onBackPressed() {
        closeActivity(this)
    }

    override fun onDestroy() {
        // Stops the countdown so its callbacks no longer update the button of a destroyed
        // activity.
        timeCount.cancel()
        super.onDestroy()
    }


    override fun widgetClick(v: View?) {
        when (v!!.id) {
            //返回上一级
            R.id.common_back_rl -> closeActivity(this)
            //获取验证码
            R.id.reset_psw_message_get_btn -> sendChangeMobileMsg()
            //重置密码
            R.id.reset_psw_done_btn -> resetPswFun()
        }
    }

    /**
     * 获取验证码
     */
    private fun sendChangeMobileMsg() {
        // 手机号
        val mobileEt = findViewById<PhoneEditText>(R.id.reset_psw_phone_input_et)
        val mobileStr = mobileEt.text.toString()
        if (MyUtils.telphoneCheck(mobileStr)) {
            val sendMsgBtn = findViewById<Button>(R.id.reset_psw_message_get_btn)
            // Blocks repeat taps while the request runs; the failure callbacks or the end of the
            // countdown make the button clickable again.
            sendMsgBtn.isClickable = false
            // 发送验证码逻辑操作
            val timeStr = MyUtils.ymdHmsFormatter.format(curDate)
            // The token is the MD5 of the mobile without its first three characters, a fixed
            // literal and the timestamp; for example, an 11-digit number contributes its last 8
            // digits. substring(3) is reached only after telphoneCheck has accepted the number.
            val sign = MD5.encryptStrByMD5(mobileStr.substring(3, mobileStr.length) + "abc" + timeStr)
            val p = JSONObject()
            p["mobile"] = mobileStr
            p["time"] = timeStr
            p["token"] = sign
            // 构造请求参数
            val params = MyHttpParams()
            // The three values travel as one JSON string under the single key "param".
            val jr = p.toJSONString()
            params.put("param", jr)
            // 发送验证码callBack
            val callBack = object : MyHttpCallBack() {
                override fun onSuccess(response: String) {
                    val entity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    // errorCode 0 means the code was sent; only then does the 60-second lock
                    // start.
                    if (0 == entity.errorCode) {
                        val sendBtn = findViewById<Button>(R.id.reset_psw_message_get_btn)
                        sendBtn.isClickable = false
                        timeCount.start()
                    } else {
                        val sendBtn = findViewById<Button>(R.id.reset_psw_message_get_btn)
                        sendBtn.isClickable = true
                        showToast(entity.errorInfo)
                    }
                }

                // On a network failure, the button is unlocked at once and relabelled, and any
                // countdown still running is stopped.
                override fun onFailure(response: String) {
                    val sendBtn = findViewById<Button>(R.id.reset_psw_message_get_btn)
                    sendBtn.isClickable = true
                    showToast(getString(R.string.send_msg_failed))
                    timeCount.cancel()
                    sendBtn.text = getString(R.string.resend)
                }
            }
            // 发送验证码
            MyHttpUtils.sendChangeMobileMsg(this, params, callBack)
        } else {
            showToast(getString(R.string.input_correct_mobile))
        }
    }

    private inner class TimeCount(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {

        /**
         * Shows whole seconds left using integer division; for example, 42700 ms gives 42 followed
         * by the suffix text.
         */
        override fun onTick(millisUntilFinished: Long) {
            findViewById<Button>(R.id.reset_psw_message_get_btn).text =
                (millisUntilFinished / 1000).toString() + getString(R.string.resend_after_seconds)
        }

        /**
         * After the full 60 s, the button becomes usable again and shows the resend label.
         */
        override fun onFinish() {
            val sendBtn = findViewById<Button>(R.id.reset_psw_message_get_btn)
            sendBtn.isClickable = true
            sendBtn.text = getString(R.string.resend)
        }
    }

    /**
     * 输入框字符串输入监听
     */
    private inner class RegisterTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(s: Editable) {
            // 验证框体合法性
            checkInput()
        }
    }

    /**
     * 验证框体合法性
     *
     * @return boolean: 框体合法
     */
    private fun checkInput(): Boolean {
        // Enables the done button only when none of the three fields is empty; formats are not
        // checked here, so the server decides whether the mobile, code and password are accepted.
        if (!(MyUtils.isEmpty(findViewById<PhoneEditText>(R.id.reset_psw_phone_input_et).text.toString())
                    || MyUtils
                .isEmpty(findViewById<EditText>(R.id.reset_psw_message_input_et).text.toString())
                    || MyUtils
                .isEmpty(findViewById<PasswordEditText>(R.id.reset_psw_psw_input_et).text.toString()))
        ) {
            findViewById<Button>(R.id.reset_psw_done_btn).isEnabled = true
            return true
        }
        findViewById<Button>(R.id.reset_psw_done_btn).isEnabled = false
        return false
    }

    /**
     * 重置密码
     */
    private fun resetPswFun() {
        // Runs checkInput again because the keyboard action can call this while the done button is
        // disabled.
        if (checkInput()) {
            val params = MyHttpParams()
            params.put("mobile", findViewById<PhoneEditText>(R.id.reset_psw_phone_input_et).text.toString())
            // Only the MD5 hash of the new password is sent; the mobile and the code go as typed.
            val md5Password =
                MD5.encryptStrByMD5(findViewById<PasswordEditText>(R.id.reset_psw_psw_input_et).text.toString())
            params.put("passwd", md5Password)
            params.put("msg", findViewById<EditText>(R.id.reset_psw_message_input_et).text.toString())

            val callBack = object : MyHttpCallBack() {

                // Disables the button and shows the loading dialog before the request, so a second
                // submit cannot start.
                override fun onStart() {
                    super.onStart()
                    findViewById<Button>(R.id.reset_psw_done_btn).isEnabled = false
                    LoadingManager.showLoading(this@ResetPswActivity, "")
                }

                override fun onSuccess(response: String) {
                    val entity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (0 == entity.errorCode) { //操作成功
                        // A reset started from Settings changes the logged-in account's password,
                        // so the user is logged out, both screens close and push is stopped.
                        if (TextUtils.equals(typeStr, SettingsActivity::class.simpleName)) {
                            MyUtils.updateLoginState(this@ResetPswActivity, false)
                            closeActivity(this@ResetPswActivity)
                            closeActivity(SettingsActivity::class.java)
                            JPushInterface.stopPush(MyApp.getmContext())
                        } else {
                            closeActivity(this@ResetPswActivity)
                        }
                    } else {
                        findViewById<Button>(R.id.reset_psw_done_btn).isEnabled = true
                        showToast(entity.errorInfo)
                    }
                    // Runs in both branches; on success it comes after closeActivity has already
                    // been called.
                    LoadingManager.dissmissLoading()
                }

                // Restores the button and hides the loading dialog so the user can retry.
                override fun onFailure(response: String) {
                    findViewById<Button>(R.id.reset_psw_done_btn).isEnabled = true
                    LoadingManager.dissmissLoading()
                    showToast(getString(R.string.connect_server_failed))
                }

            }
            MyHttpUtils.resetPassword(this, params, callBack)
        }
    }

}
