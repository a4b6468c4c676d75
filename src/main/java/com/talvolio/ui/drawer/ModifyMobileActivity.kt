/*
 * Lets the user change the account's mobile number: a verification code is requested for the new
 * number, then the old password, new number and code are submitted together. Text watchers keep
 * the done button enabled only while all three fields are non-empty, and both the done button and
 * the keyboard's next/enter action run the same submit path. DrawerViewModel results arrive
 * through two observed LiveData values: sendMsg drives the 60-second resend countdown, and
 * modifyMobile closes the screens on success. drawerViewModel and curDate are set in initView,
 * which has to run before initData and any click.
 */
package com.talvolio.ui.drawer

import android.os.CountDownTimer
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import cn.jpush.android.api.JPushInterface

import com.talvolio.R
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.DrawerViewModel

import java.util.Date

import ke.core.activity.BaseActivity
import ke.core.utils.MD5

import kotlinx.android.synthetic.main.activity_modify_mobile.*

/**
 * 修改手机号：输入原密码、新手机号及新手机号收到的验证码后提交
 */
class ModifyMobileActivity : BaseActivity(R.layout.activity_modify_mobile) {

    // Countdown for the resend button: 60000 ms in total with a tick each 1000 ms, so the label
    // counts down in whole seconds; it is cancelled in onDestroy.
    private val timeCount = TimeCount(60000, 1000)

    private lateinit var drawerViewModel: DrawerViewModel
    // Captured once in initView; its formatted value is the timestamp sent with every code request
    // made from this screen.
    private var curDate: Date? = null

    override fun initConfig() {
        setTitleViewID(R.id.modify_mobile_title)
    }

    override fun initView() {
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))

        drawerViewModel = ViewModelProviders.of(this).get(DrawerViewModel::class.java)
        curDate = Date(System.currentTimeMillis())
    }

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv).text = getString(R.string.modify_mobile)

        // Runs when a submit completes. On success the login state is cleared, this screen and
        // UserInfoActivity are closed and push is stopped. On failure the done button, disabled at
        // submit, is enabled again. errorInfo is shown as a toast in both cases.
        drawerViewModel.modifyMobile.observe(this, Observer {
            LoadingManager.dissmissLoading()
            if (it) {
                MyUtils.updateLoginState(this, false)
                closeActivity(this)
                closeActivity(UserInfoActivity::class.java)
                JPushInterface.stopPush(MyApp.getmContext())
            } else {
                modify_mobile_done_btn.isEnabled = true
            }
            showToast(drawerViewModel.errorInfo)
        })

        // On a successful send the button stays unclickable and the countdown starts. On failure
        // the countdown is cancelled, the button becomes clickable again with the resend label,
        // and the error is shown.
        drawerViewModel.sendMsg.observe(this, Observer {
            if (it) {
                modify_mobile_message_get_btn.isClickable = false
                timeCount.start()
            } else {
                modify_mobile_message_get_btn.isClickable = true
                showToast(drawerViewModel.errorInfo)
                timeCount.cancel()
                modify_mobile_message_get_btn.text = getString(R.string.resend)
            }
        })
    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.common_back_rl).setOnClickListener(this)
        modify_mobile_message_get_btn.setOnClickListener(this)
        modify_mobile_done_btn.setOnClickListener(this)
        modify_mobile_old_psw_et.addTextChangedListener(MyTextWatcher())
        modify_mobile_new_et.addTextChangedListener(MyTextWatcher())
        modify_mobile_message_et.addTextChangedListener(MyTextWatcher())
        // Treats the keyboard's next action or an enter key on the code field as a submit, running
        // the same checks and request as the done button. Returning true consumes the event; false
        // leaves it to the default handling.
        modify_mobile_message_et.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_NEXT || event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                if (checkInput()) {
                    LoadingManager.showLoading(this, "")

                    modify_mobile_done_btn.isEnabled = false
                    val nMobile = modify_mobile_new_et.text.toString()
                    // Only the MD5 digest of the old password is passed to the view model, not the
                    // typed text.
                    val psw = MD5.encryptStrByMD5(modify_mobile_old_psw_et.text.toString())
                    val code = modify_mobile_message_et.text.toString()
                    drawerViewModel.modifyMobile(this, nMobile, psw, code)
                }
                true
            } else {
                false
            }
        }
    }

    override fun widgetClick(viewId: View?) {
        // viewId is asserted non-null; this routes the back, send-code and submit clicks.
        when (viewId!!.id) {
            R.id.common_back_rl -> closeActivity(this)
            R.id.modify_mobile_message_get_btn -> sendChangeMobileMsg()
            R.id.modify_mobile_done_btn -> {
                if (checkInput()) {
                    LoadingManager.showLoading(this, "")

                    // Stays disabled until the modifyMobile observer re-enables it on failure,
                    // which blocks a second submit while the request is in flight.
                    modify_mobile_done_btn.isEnabled = false
                    val nMobile = modify_mobile_new_et.text.toString()
                    val psw = MD5.encryptStrByMD5(modify_mobile_old_psw_et.text.toString())
                    val code = modify_mobile_message_et.text.toString()
                    drawerViewModel.modifyMobile(this, nMobile, psw, code)
                }
            }
        }
    }

    private fun sendChangeMobileMsg() {
        val aMobile = modify_mobile_new_et.text.toString()
        // Only the length is checked here, so any 11-character input passes on to the next step.
        if (aMobile.length != 11) {
            showToast(getString(R.string.input_correct_mobile))
            return
        }

        // 新号码与原号码一致时无需发送验证码
        if (TextUtils.equals(aMobile, MyUtils.obtainMobile(this))) {
            showToast("新号码与原号码一致，无需更改")
            return
        }

        // Made unclickable before the request so repeated taps cannot send twice. The sendMsg
        // observer either keeps it unclickable during the countdown or restores it on failure.
        modify_mobile_message_get_btn.isClickable = false
        val curTime = MyUtils.ymdHmsFormatter.format(curDate)
        // The digest input is the number without its first three characters, then a fixed literal,
        // then the formatted time. For an 11-character number, that leaves the last 8 characters
        // of the number.
        val md5Mobile = MD5.encryptStrByMD5("${aMobile.substring(3, aMobile.length)}abc$curTime")
        drawerViewModel.sendChangeMobileMsg(this, aMobile, curTime, md5Mobile)
    }

    // Returns true only when all three fields are non-empty. As a side effect it enables or
    // disables the done button to match, and the text watchers call it after every edit.
    private fun checkInput(): Boolean {
        val oldPsw = modify_mobile_old_psw_et.text.toString()
        val nMobile = modify_mobile_new_et.text.toString()
        val msg = modify_mobile_message_et.text.toString()

        return if (MyUtils.isEmpty(oldPsw) || MyUtils.isEmpty(nMobile) || MyUtils.isEmpty(msg)) {
            modify_mobile_done_btn.isEnabled = false
            false
        } else {
            modify_mobile_done_btn.isEnabled = true
            true
        }
    }

    // Cancels the countdown so no tick or finish callback writes to the button after the activity
    // is destroyed.
    override fun onDestroy() {
        timeCount.cancel()
        super.onDestroy()
    }

    private inner class TimeCount(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {

        override fun onTick(millisUntilFinished: Long) {
            // Shows the whole seconds left followed by the suffix string; for example, 42000 ms
            // left gives "42" and then the suffix.
            modify_mobile_message_get_btn.text = "${millisUntilFinished / 1000}${getString(R.string.resend_after_seconds)}"
        }

        override fun onFinish() {
            modify_mobile_message_get_btn.isClickable = true
            modify_mobile_message_get_btn.text = getString(R.string.resend)
        }
    }

    private inner class MyTextWatcher : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            checkInput()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    }
}
