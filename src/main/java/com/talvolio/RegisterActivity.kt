/*
 * Runs a sign-up screen in two steps: it requests an SMS code for the entered phone number, then
 * submits phone, code and hashed password to create the account. Each of the three input fields
 * has a watcher that re-runs checkInput, which keeps the done button enabled only while no field
 * is empty. Pressing done, or the keyboard action on the password field, goes through registerFun,
 * which runs the same check before sending. The send-code button stays unclickable while a request
 * or the TimeCount countdown is running, and is reopened by an error reply, a failed request or
 * the countdown finishing.
 */
package com.talvolio

import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import com.alibaba.fastjson.JSONObject
import com.talvolio.entity.HttpResponseEntity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyHttpUtils
import com.talvolio.utils.MyUtils
import com.talvolio.widget.PasswordEditText
import com.talvolio.widget.PhoneEditText

import java.util.Date

import ke.core.activity.BaseActivity
import ke.core.utils.MD5
import ke.http.MyHttpCallBack
import ke.http.MyHttpParams

class RegisterActivity : BaseActivity(R.layout.activity_register, R.id.register_title) {

    /**
     * Set once in initView, so every code request from this screen sends the same timestamp, the
     * moment the screen was set up.
     */
    private lateinit var curDate: Date
    /**
     * Counts down 60 s in 1 s steps, relabelling the send-code button each tick; it is started
     * only after the server accepts a code request.
     */
    private val timeCount: TimeCount = TimeCount(60000, 1000)

    override fun initView() {
        curDate = Date(System.currentTimeMillis())
    }

    override fun initData() {
        val titleTv = findViewById(R.id.common_title_tv) as TextView
        titleTv.text = getString(R.string.register)
    }

    override fun initListener() {
        (findViewById(R.id.common_back_rl) as RelativeLayout).setOnClickListener(this)
        (findViewById(R.id.register_message_get_btn) as Button).setOnClickListener(this)
        (findViewById(R.id.register_done_btn) as Button).setOnClickListener(this)
        (findViewById(R.id.register_phone_input_et) as PhoneEditText).addTextChangedListener(RegisterTextWatcher())
        (findViewById(R.id.register_message_input_et) as EditText).addTextChangedListener(RegisterTextWatcher())
        (findViewById(R.id.register_psw_input_et) as PasswordEditText).addTextChangedListener(RegisterTextWatcher())
        (findViewById(R.id.register_psw_input_et) as PasswordEditText).setOnEditorActionListener { textView, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_NEXT || event != null && KeyEvent.KEYCODE_ENTER == event.keyCode) {
                // Enter sends both a down and an up event, so only the down event (or an IME
                // action with no event) registers, which avoids submitting twice.
                if (event == null || event.action == KeyEvent.ACTION_DOWN) {
                    registerFun()
                }
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
    }

    override fun onBackPressed() {
        closeActivity(this)
    }

    override fun onDestroy() {
        // Stops the countdown so its ticks no longer touch this activity's views once it is
        // destroyed.
        timeCount.cancel()
        super.onDestroy()
    }

    override fun widgetClick(v: View?) {
        // Throws if called with a null view.
        when (v!!.id) {
            R.id.common_back_rl -> closeActivity(this)
            R.id.register_message_get_btn -> sendRegisterMsg()
            R.id.register_done_btn -> registerFun()
        }
    }

    /**
     * Sends an SMS code request when the phone number passes validation, otherwise shows a toast
     * and sends nothing.
     */
    private fun sendRegisterMsg() {
        val phoneInputEt = findViewById(R.id.register_phone_input_et) as PhoneEditText
        val phone = phoneInputEt.text.toString()
        if (MyUtils.telphoneCheck(phone)) {
            val sendRegisterBtn = findViewById(R.id.register_message_get_btn) as Button
            // Made unclickable before the request goes out, so repeated taps cannot start a second
            // request while one is pending.
            sendRegisterBtn.isClickable = false
            val time = MyUtils.ymdHmsFormatter.format(curDate)
            // The token hashes the number without its first three characters, followed by a fixed
            // string and the timestamp; for example "13812345678" contributes "12345678".
            val token = MD5.encryptStrByMD5(phone.substring(3, phone.length) + "abc" + time)
            val jsonObject = JSONObject()
            jsonObject.put("mobile", phone)
            jsonObject.put("time", time)
            jsonObject.put("token", token)
            val httpParams = MyHttpParams()
            // The whole request travels as one JSON string under the key "param".
            httpParams.put("param", jsonObject.toJSONString())
            MyHttpUtils.sendRegisterMsg(this, httpParams, object : MyHttpCallBack() {
                override fun onSuccess(response: String?) {
                    val entity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (entity.errorCode == 0) {
                        val sendRegisterBtn = findViewById(R.id.register_message_get_btn) as Button
                        sendRegisterBtn.isClickable = false
                        // The button stays locked until TimeCount.onFinish makes it clickable
                        // again.
                        timeCount.start()
                    } else {
                        val sendRegisterBtn = findViewById(R.id.register_message_get_btn) as Button
                        sendRegisterBtn.isClickable = true
                        showToast(entity.errorInfo)
                    }
                }

                override fun onFailure(response: String?) {
                    val sendRegisterBtn = findViewById(R.id.register_message_get_btn) as Button
                    sendRegisterBtn.isClickable = true
                    showToast(getString(R.string.send_msg_failed))
                    // Cancel is harmless here when no countdown was started; the label switches to
                    // the resend text so the user can retry.
                    timeCount.cancel()
                    sendRegisterBtn.text = getString(R.string.resend)
                }

            })
        } else {
            showToast(getString(R.string.input_correct_mobile))
        }
    }

    /**
     * Checks phone, code and password in that order, stopping at the first empty one; as a side
     * effect it sets the done button's enabled state to match the result.
     */
    private fun checkInput(): Boolean {
        val phoneInputEt = findViewById(R.id.register_phone_input_et) as PhoneEditText
        val isPhoneEmpty = MyUtils.isEmpty(phoneInputEt.text.toString())
        if (isPhoneEmpty) {
            val finishBtn = findViewById(R.id.register_done_btn) as Button
            finishBtn.isEnabled = false
            return false
        }
        val msgInputEt = findViewById(R.id.register_message_input_et) as EditText
        val isMsgEmpty = MyUtils.isEmpty(msgInputEt.text.toString())
        if (isMsgEmpty) {
            val finishBtn = findViewById(R.id.register_done_btn) as Button
            finishBtn.isEnabled = false
            return false
        }
        val pswInputEt = findViewById(R.id.register_psw_input_et) as PasswordEditText
        val isPswEmpty = MyUtils.isEmpty(pswInputEt.text.toString())
        if (isPswEmpty) {
            val finishBtn = findViewById(R.id.register_done_btn) as Button
            finishBtn.isEnabled = false
            return false
        }
        val finishBtn = findViewById(R.id.register_done_btn) as Button
        finishBtn.isEnabled = true
        return true
    }

    /**
     * Does nothing when any field is empty; otherwise it posts the form to the register endpoint.
     */
    private fun registerFun() {
        val canRegister = checkInput()
        if (canRegister) {
            val httpParams = MyHttpParams()
            val phoneInputEt = findViewById(R.id.register_phone_input_et) as PhoneEditText
            httpParams.put("mobile", phoneInputEt.text.toString())
            val pswInputEt = findViewById(R.id.register_psw_input_et) as PasswordEditText
            // Only the MD5 hash of the password is sent, never the plain text.
            httpParams.put("password", MD5.encryptStrByMD5(pswInputEt.text.toString()))
            val msgInputEt = findViewById(R.id.register_message_input_et) as EditText
            httpParams.put("msg", msgInputEt.text.toString())
            val deviceId = MyUtils.getImieStatus(this, 102)
            httpParams.put("deviceId", deviceId)
            MyHttpUtils.register(this, httpParams, object : MyHttpCallBack() {
                override fun onStart() {
                    super.onStart()
                    val finishBtn = findViewById(R.id.register_done_btn) as Button
                    // Disabled for the duration of the request; the success-with-error and failure
                    // paths re-enable it.
                    finishBtn.isEnabled = false
                    LoadingManager.showLoading(this@RegisterActivity, "")
                }

                override fun onSuccess(response: String?) {
                    val entity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (entity.errorCode == 0) {
                        // A zero errorCode means the account was created, so the screen closes;
                        // the server's message is still shown as a toast below.
                        closeActivity(this@RegisterActivity)
                    } else {
                        val finishBtn = findViewById(R.id.register_done_btn) as Button
                        finishBtn.isEnabled = true
                    }
                    showToast(entity.errorInfo)
                    // The loading view is dismissed on both reply paths, so it is never left
                    // showing after a response.
                    LoadingManager.dissmissLoading()
                }

                override fun onFailure(response: String?) {
                    val finishBtn = findViewById(R.id.register_done_btn) as Button
                    finishBtn.isEnabled = true
                    LoadingManager.dissmissLoading()
                    showToast(getString(R.string.connect_server_failed))
                }

            })
        }
    }

    /**
     * Turns the send-code button into a countdown label and back into a clickable resend button
     * when time runs out.
     */
    private inner class TimeCount(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

        override fun onFinish() {
            val registerMsgTv = findViewById(R.id.register_message_get_btn) as Button
            registerMsgTv.isClickable = true
            registerMsgTv.text = getString(R.string.resend)
        }

        override fun onTick(millisUntilFinished: Long) {
            val registerMsgTv = findViewById(R.id.register_message_get_btn) as Button
            // Whole seconds left, rounded down: 59400 ms shows "59" followed by the suffix string.
            registerMsgTv.text = (millisUntilFinished / 1000).toString() + getString(R.string.resend_after_seconds)
        }
    }

    /**
     * Each of the three fields gets its own instance; only the after-change hook does anything.
     */
    private inner class RegisterTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable) {
            // The result is ignored; the call is made only for its effect on the done button's
            // enabled state.
            checkInput()
        }
    }
}
