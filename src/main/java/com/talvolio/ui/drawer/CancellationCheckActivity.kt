/*
 * Verifies the user with an SMS code before account deletion. Tapping the get-code view sends a
 * signed request through LoginViewModel and starts a 60-second countdown that blocks resending.
 * Once exactly four characters are typed, the code is checked. A positive checkFlag enables the
 * next button and stops the countdown. The next button moves on to CancellationActivity and closes
 * this screen.
 */
package com.talvolio.ui.drawer

import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.lifecycle.ViewModelProviders
import com.talvolio.R
import com.talvolio.simple.UserEntity
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.LoginViewModel
import ke.core.activity.BaseActivity
import ke.core.utils.BaseUtils
import ke.core.utils.MD5
import kotlinx.android.synthetic.main.activity_cancellation_check.*

class CancellationCheckActivity : BaseActivity(R.layout.activity_cancellation_check) {
    private lateinit var loginViewModel: LoginViewModel
    // Counts down 60 seconds in 1-second ticks. It is started on each code request and cancelled
    // on a successful check and in onDestroy.
    private val timeCount = TimeCount(60000, 1000)

    override fun initConfig() {
        setTitleViewID(R.id.cancellation_check_title)
    }

    override fun initView() {
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))
        loginViewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java)
    }

    override fun initData() {
        common_title_tv.text = "注销申请"
        // Masks the middle of the username, which must have at least 11 characters. For example,
        // 13812345678 is shown as +86 138****5678.
        cancellation_check_tv.text = "+86 " + UserEntity.getInstance().username.substring(0..2)
                .plus("****") + UserEntity.getInstance().username.substring(7..10)
        loginViewModel.checkFlag.observe(this, {
            if (it) {
                cancellation_check_next_btn.isEnabled = true
                cancellation_check_get_code_tv.text = "验证成功"
                // Cancelling here means onFinish never runs, so the get-code view keeps the
                // disabled state from its last tick and shows the success text instead of a resend
                // prompt.
                timeCount.cancel()
            } else {
                showToast("验证失败")
            }
        })
        loginViewModel.sendMsg.observe(this, {
            if (!it) {
                showToast(loginViewModel.errorInfo)
            }
        })
    }

    override fun initListener() {
        common_back_rl.setOnClickListener(this)
        cancellation_check_get_code_tv.setOnClickListener(this)
        cancellation_check_next_btn.setOnClickListener(this)
        cancellation_check_et.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
                if (!BaseUtils.isEmpty(p0.toString())) {
                    // Only a length of exactly 4 triggers a check. A fifth character does not,
                    // while deleting back down to four characters checks again.
                    if (p0!!.length == 4) {
                        loginViewModel.checkDeleteMsg(
                            this@CancellationCheckActivity,
                            UserEntity.getInstance().username,
                            cancellation_check_et.text.toString()
                        )
                    }
                }
            }
        })
    }

    override fun widgetClick(v: View?) {
        when (v!!.id) {
            R.id.common_back_rl -> closeActivity(this)
            R.id.cancellation_check_get_code_tv -> {
                cancellation_check_et.isEnabled = true
                timeCount.start()
                val time = MyUtils.ymdHmsFormatter.format(System.currentTimeMillis())
                // The signature is the MD5 of the username from its fourth character onward, the
                // literal abc and the same timestamp that is sent. For this reason time and sign
                // must come from the same call.
                val sign = MD5.encryptStrByMD5(
                    UserEntity.getInstance().username.substring(
                        3,
                        UserEntity.getInstance().username.length
                    ) + "abc" + time
                )
                loginViewModel.sendDeleteMsg(
                    this,
                    UserEntity.getInstance().username,
                    time,
                    sign
                )
            }
            R.id.cancellation_check_next_btn -> {
                // This screen is closed after opening the next one, so going back from
                // CancellationActivity skips the code check.
                openActivity(CancellationActivity::class.java)
                closeActivity(this)
            }
        }
    }

    override fun onDestroy() {
        // Cancelling before the views go away stops later ticks from writing to a destroyed
        // screen.
        timeCount.cancel()
        super.onDestroy()
    }

    internal inner class TimeCount(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {

        override fun onFinish() {
            cancellation_check_get_code_tv.text = "重新发送"
            cancellation_check_get_code_tv.isEnabled = true
            cancellation_check_get_code_tv.isClickable = true
        }

        override fun onTick(millisUntilFinished: Long) {
            cancellation_check_get_code_tv.isClickable = false
            cancellation_check_get_code_tv.isEnabled = false
            // Integer division shows whole seconds left, so 59999 ms remaining is displayed as
            // 59s.
            cancellation_check_get_code_tv.text = "" + millisUntilFinished / 1000 + "s"
        }
    }
}
