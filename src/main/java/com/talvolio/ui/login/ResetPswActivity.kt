/*
 * Lets a user reset the account password with a phone number, an SMS code and a new password, from
 * the login flow or from the settings screen. The send-code button asks LoginViewModel for an SMS
 * and, on success, starts a 60-second TimeCount that relabels and locks the button. The done
 * button or the keyboard action hashes the password with MD5 and calls resetPswFun. Results come
 * back through the resetFlag and sendMsg observers set up in initData, which undo the button locks
 * on failure, and every text change reruns checkInput so the done button is enabled only while all
 * three fields are non-empty.
 */
package com.talvolio.ui.login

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
import androidx.lifecycle.ViewModelProviders
import cn.jpush.android.api.JPushInterface
import com.talvolio.R
import com.talvolio.ui.drawer.SettingsActivity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.LoginViewModel
import com.talvolio.widget.PasswordEditText
import com.talvolio.widget.PhoneEditText
import java.util.Date
import ke.core.activity.BaseActivity
import ke.core.utils.MD5

class ResetPswActivity : BaseActivity(R.layout.activity_reset_psw) {
    private lateinit var loginViewModel: LoginViewModel
    /**
     * Counts down 60000 ms in 1000 ms steps, so onTick fires about once a second and the button
     * shows the whole seconds left.
     */
    private val timeCount = TimeCount(60000, 1000) // 构造CountDownTimer对象
    /**
     * Holds the "ModifyPSW" extra; when it equals SettingsActivity's simple name the phone field
     * is prefilled and locked, and a successful reset logs the user out.
     */
    private var typeStr = ""
    /**
     * Set once in initView, so every code request from this screen sends the same formatted
     * timestamp.
     */
    private lateinit var curDate: Date

    override fun initConfig() {
        setTitleViewID(R.id.reset_psw_title)
    }

    override fun initView() {
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))
        loginViewModel = ViewModelProviders.of(this)[LoginViewModel::class.java]
        // toString turns a missing extra into text, so typeStr is never null.
        typeStr = intent.getStringExtra("ModifyPSW").toString()
        curDate = Date(System.currentTimeMillis())
    }

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv).text = getString(R.string.reset_password)
        // From settings the phone comes from MyUtils.obtainMobile and the field is disabled so it
        // cannot be edited.
        if (TextUtils.equals(typeStr, SettingsActivity::class.java.simpleName)) {
            findViewById<PhoneEditText>(R.id.reset_psw_phone_input_et).setText(MyUtils.obtainMobile(this))
            findViewById<PhoneEditText>(R.id.reset_psw_phone_input_et).isEnabled = false
        }

        /** 重置密码回调 **/
        loginViewModel.resetFlag.observe(this) { status ->
            LoadingManager.dissmissLoading()
            // Loading is dismissed and errorInfo toasted on both outcomes; only the failure branch
            // re-enables the done button, which the submit path disabled to block repeat requests.
            if (status) {
                // A reset started from settings ends the session: login state is cleared, this
                // screen and SettingsActivity are both closed, and JPush is stopped.
                if (TextUtils.equals(typeStr, SettingsActivity::class.java.simpleName)) {
                    //状态修改
                    MyUtils.updateLoginState(this, false)
                    closeActivity(this)
                    closeActivity(SettingsActivity::class.java)
                    //取消极光推送
                    JPushInterface.stopPush(MyApp.getmContext())
                }else {
                    closeActivity(this)
                }
            } else {
                findViewById<Button>(R.id.reset_psw_done_btn).isEnabled = true
            }
            showToast(loginViewModel.errorInfo)
        }

        /** 发送短信回调 **/
        loginViewModel.sendMsg.observe(this) { status ->
            if (status) {
                // The button was already made unclickable in sendChangeMobileMsg; success keeps it
                // locked and starts the countdown, whose onFinish unlocks it.
                findViewById<Button>(R.id.reset_psw_message_get_btn).isClickable = false
                timeCount.start()
            } else {
                // On failure the button is unlocked at once, any running countdown is cancelled,
                // and the label is set back to the resend text, replacing a tick label.
                findViewById<Button>(R.id.reset_psw_message_get_btn).isClickable = true
                showToast(loginViewModel.errorInfo)
                timeCount.cancel()
                findViewById<Button>(R.id.reset_psw_message_get_btn).text = getString(R.string.resend)
            }
        }
    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.common_back_rl).setOnClickListener(this)
        findViewById<Button>(R.id.reset_psw_message_get_btn).setOnClickListener(this)
        findViewById<Button>(R.id.reset_psw_done_btn).setOnClickListener(this)
        findViewById<PhoneEditText>(R.id.reset_psw_phone_input_et).addTextChangedListener(RegisterTextWatcher())
        findViewById<EditText>(R.id.reset_psw_message_input_et).addTextChangedListener(RegisterTextWatcher())
        findViewById<PasswordEditText>(R.id.reset_psw_psw_input_et).addTextChangedListener(RegisterTextWatcher())
        // Treats the keyboard's Next action or a hardware Enter key-down as a submit, running the
        // same steps as the done button.
        findViewById<PasswordEditText>(R.id.reset_psw_psw_input_et).setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_NEXT ||
                (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER
                        && event.action == KeyEvent.ACTION_DOWN)) {
                if (checkInput()) {
                    findViewById<Button>(R.id.reset_psw_done_btn).isEnabled = false
                    LoadingManager.showLoading(this, "")
                    val mobile = findViewById<PhoneEditText>(R.id.reset_psw_phone_input_et).text.toString()
                    val password = MD5.encryptStrByMD5(findViewById<PasswordEditText>(R.id.reset_psw_psw_input_et).text.toString())
                    val code = findViewById<EditText>(R.id.reset_psw_message_input_et).text.toString()
                    loginViewModel.resetPswFun(this, mobile, password, code)
                }
                // Returning true consumes the event even when checkInput fails; any other action
                // returns false and keeps the default handling.
                true
            } else {
                false
            }
        }
    }

    override fun widgetClick(v: View?) {
        // v!! throws if a null view is passed.
        when (v!!.id) {
            R.id.common_back_rl -> closeActivity(this)
            R.id.reset_psw_message_get_btn -> sendChangeMobileMsg()
            R.id.reset_psw_done_btn -> {
                // The done button is disabled before the request so further taps cannot send it
                // again; the resetFlag observer re-enables it on failure.
                if (checkInput()) {
                    findViewById<Button>(R.id.reset_psw_done_btn).isEnabled = false
                    LoadingManager.showLoading(this, "")
                    val mobile = findViewById<PhoneEditText>(R.id.reset_psw_phone_input_et).text.toString()
                    // Only the MD5 hash of the new password is sent, not the typed text.
                    val password = MD5.encryptStrByMD5(findViewById<PasswordEditText>(R.id.reset_psw_psw_input_et).text.toString())
                    val code = findViewById<EditText>(R.id.reset_psw_message_input_et).text.toString()
                    loginViewModel.resetPswFun(this, mobile, password, code)
                }
            }
        }
    }

    private fun sendChangeMobileMsg() {
        val phoneStr = findViewById<PhoneEditText>(R.id.reset_psw_phone_input_et).text.toString()
        // Only an 11-character number sends a request; anything else shows a toast and leaves the
        // button clickable.
        if (phoneStr.length == 11) {
            findViewById<Button>(R.id.reset_psw_message_get_btn).isClickable = false
            val timer = MyUtils.ymdHmsFormatter.format(curDate)
            // Drops the first three characters, so an 11-character number leaves its last 8, which
            // are joined with "abc" and the timestamp and hashed into the random value sent with
            // the request.
            val pphone = phoneStr.substring(3, phoneStr.length)
            val random = MD5.encryptStrByMD5("${pphone}abc${timer}")
            loginViewModel.sendChangeMsg(this, phoneStr, timer, random)
        } else {
            showToast(getString(R.string.input_correct_mobile))
        }
    }

    /**
     * Besides returning the result, it sets the done button's enabled state, so calling it from
     * the text watchers keeps the button in step with the fields.
     */
    private fun checkInput(): Boolean {
        return if (!MyUtils.isEmpty(findViewById<PhoneEditText>(R.id.reset_psw_phone_input_et).text.toString()) && !MyUtils.isEmpty(findViewById<EditText>(R.id.reset_psw_message_input_et).text.toString())
            && !MyUtils.isEmpty(findViewById<PasswordEditText>(R.id.reset_psw_psw_input_et).text.toString())) {
            findViewById<Button>(R.id.reset_psw_done_btn).isEnabled = true
            true
        } else {
            findViewById<Button>(R.id.reset_psw_done_btn).isEnabled = false
            false
        }
    }

    override fun onDestroy() {
        // Cancelling stops further onTick and onFinish calls that would touch this activity's
        // views after it is gone.
        timeCount.cancel()
        super.onDestroy()
    }

    // 一、创建这个内部类用来完成CountDownTimer抽象类的实现
    private inner class TimeCount(millisInFuture: Long, countDownInterval: Long) // 参数依次为总时长,和计时的时间间隔
        : CountDownTimer(millisInFuture, countDownInterval) {
        /**
         * 在这个方法中可以写一些倒计时需要执行的操作
         */
        override fun onFinish() {
            // Restores the send button after the full countdown so a new code can be requested.
            findViewById<Button>(R.id.reset_psw_message_get_btn).isClickable = true
            findViewById<Button>(R.id.reset_psw_message_get_btn).text = getString(R.string.resend)
        }

        /**
         * 在这个方法中获取倒计时剩余时间
         */
        override fun onTick(millisUntilFinished: Long) {
            // Integer division truncates, e.g. 59400 ms left gives 59, followed by the
            // resend_after_seconds text.
            val time = StringBuilder().append(millisUntilFinished / 1000).append(getString(R.string.resend_after_seconds)).toString()
            findViewById<Button>(R.id.reset_psw_message_get_btn).text = time
        }

    }

    /**
     * Only afterTextChanged does work: an edit in any watched field rechecks all three inputs.
     */
    private inner class RegisterTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(s: Editable?) {
            checkInput()
        }

    }
}
