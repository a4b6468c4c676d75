/*
 * Changes the signed-in user's mobile number in two requests. sendChangeMobileMsg asks for an SMS
 * code for the new number and, on success, starts timeCount, which blocks the send button for 60
 * seconds and shows the seconds left. modifyMobile then sends the member id, the new number, the
 * hashed old password and the code. checkInput runs after every edit and keeps the done button
 * enabled only while all three fields are filled. On success the user is marked logged out, this
 * screen and UserInfoActivity close, JPush stops, and onDestroy cancels the timer.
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

class ModifyMobileActivity:BaseActivity(R.layout.activity_modify_mobile,R.id.modify_mobile_title){

    /**
     * Set in initView. Its formatted value is both the time field and part of the token for every
     * code request made from this screen.
     */
    private lateinit var curDate:Date

    override fun initView() {
        curDate= Date(System.currentTimeMillis())
    }

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv).text = getString(R.string.modify_mobile)
    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.common_back_rl).setOnClickListener(this)
        // 获取短信验证码
        findViewById<Button>(R.id.modify_mobile_message_get_btn).setOnClickListener(this)
        // 完成
        findViewById<Button>(R.id.modify_mobile_done_btn).setOnClickListener(this)
        // 输入框监听
        findViewById<EditText>(R.id.modify_mobile_old_psw_et).addTextChangedListener(MyTextWatcher())
        // All three fields use the same watcher logic, re-running checkInput after each edit.
        findViewById<PhoneEditText>(R.id.modify_mobile_new_et).addTextChangedListener(MyTextWatcher())
        findViewById<PasswordEditText>(R.id.modify_mobile_message_et).addTextChangedListener(MyTextWatcher())
        // 键盘动作（Next或回车）触发修改
        findViewById<PasswordEditText>(R.id.modify_mobile_message_et).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Next from the keyboard, or any Enter key event, starts the change, and returning
                // true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_NEXT ||
                        (event != null
                                && event!!.getKeyCode() === KeyEvent.KEYCODE_ENTER)) {
                    modifyMobile()
                    return true
                }
                return false
            }
        })
    }

    override fun widgetClick(v: View?) {
        // v!! throws on a null view, and ids not listed do nothing.
        when(v!!.id){
            // 返回
            R.id.common_back_rl -> closeActivity(this)
            // 获取短信验证码
            R.id.modify_mobile_message_get_btn -> sendChangeMobileMsg()
            // 完成
            R.id.modify_mobile_done_btn -> modifyMobile()
        }
    }

    override fun onBackPressed() {
        closeActivity(this)
    }

    override fun onDestroy() {
        // Cancelling removes pending ticks, so onTick and onFinish no longer write to this
        // screen's button once it is destroyed.
        timeCount.cancel()
        super.onDestroy()
    }

//------------------------------------------------------以下是自定义方法--------------------------------------------------------------------

    /**
     * 发送修改手机号短信
     */
    private fun sendChangeMobileMsg(){
        val mobile = findViewById<PhoneEditText>(R.id.modify_mobile_new_et).text.toString()
        // Only a number that passes telphoneCheck is sent. Otherwise a toast asks for a correct
        // number and no request is made.
        if(MyUtils.telphoneCheck(mobile)){
            // A number equal to the stored mobile, the one saved at login, is refused before any
            // request.
            if(TextUtils.equals(mobile, MyUtils.obtainMobile(this@ModifyMobileActivity))){
                showToast("新号码与原号码一致，无需更改")
                return
            }
            // Clicks are blocked while the request runs. onSuccess keeps them blocked for the
            // countdown, while the error and failure paths unblock them.
            findViewById<Button>(R.id.modify_mobile_message_get_btn).isClickable = false
            val time = MyUtils.ymdHmsFormatter.format(curDate)
            // The token hashes the number without its first three characters, then the literal
            // abc, then the time. For example, 13812345678 at time T hashes "12345678abc" followed
            // by T.
            val token = MD5.encryptStrByMD5(mobile.substring(3, mobile.length)+"abc" + time)
            val jsonParames = JSONObject()
            jsonParames["mobile"] = mobile
            jsonParames["time"] = time
            jsonParames["token"] = token
            val params = MyHttpParams()
            // mobile, time and token travel together as one JSON string in the single param field,
            // not as separate form fields.
            params.put("param", jsonParames.toJSONString())
            val httpCallBack = object : MyHttpCallBack(){
                override fun onSuccess(responseString: String?) {
                    val response = JSONObject.parseObject(responseString, HttpResponseEntity::class.java)
                    if(response.errorCode==0){
                        findViewById<Button>(R.id.modify_mobile_message_get_btn).isClickable = false
                        // Starts the 60-second countdown, and the button stays unclickable until
                        // onFinish runs.
                        timeCount.start()
                    }else{
                        findViewById<Button>(R.id.modify_mobile_message_get_btn).isClickable = true
                        showToast(response.errorInfo)
                    }
                }
                override fun onFailure(responseString: String?) {
                    findViewById<Button>(R.id.modify_mobile_message_get_btn).isClickable = true
                    showToast(getString(R.string.send_msg_failed))
                    // CountDownTimer.cancel does not call onFinish, so the resend label is
                    // restored here by hand.
                    timeCount.cancel()
                    findViewById<Button>(R.id.modify_mobile_message_get_btn).text = getString(R.string.resend)
                }
            }
            MyHttpUtils.sendChangeMobileMsg(this, params, httpCallBack)
        }else{
            showToast(getString(R.string.input_correct_mobile))
        }
    }

    /**
     * 修改手机号
     */
    private fun modifyMobile(){
        // checkInput both gates the request and syncs the done button's enabled state.
        if(checkInput()){
            val params = MyHttpParams()
            params.put("memberId", MyUtils.obtainMemberId(this@ModifyMobileActivity))
            params.put("newMobile", findViewById<PhoneEditText>(R.id.modify_mobile_new_et).text.toString())
            // The old password is sent as its MD5 hash, the same hashing used at login.
            params.put("password", MD5.encryptStrByMD5(findViewById<EditText>(R.id.modify_mobile_old_psw_et).text.toString()))
            params.put("msg", findViewById<PasswordEditText>(R.id.modify_mobile_message_et).text.toString())
            val httpCallBack = object : MyHttpCallBack(){
                override fun onStart() {
                    super.onStart()
                    findViewById<Button>(R.id.modify_mobile_done_btn).isEnabled = false
                    LoadingManager.showLoading(this@ModifyMobileActivity, "")
                }
                override fun onSuccess(responseString: String?) {
                    val response = JSONObject.parseObject(responseString, HttpResponseEntity::class.java)
                    if(response.errorCode==0){
                        //记录未登陆
                        MyUtils.updateLoginState(this@ModifyMobileActivity, false)
                        closeActivity(this@ModifyMobileActivity)
                        //关闭基本信息页面；停止JPush推送
                        closeActivity(UserInfoActivity::class.java)
                        JPushInterface.stopPush(MyApp.getmContext())
                    }else{
                        findViewById<Button>(R.id.modify_mobile_done_btn).isEnabled = true
                    }
                    // The server's errorInfo is shown on both success and error replies, while
                    // login shows it only on error.
                    showToast(response.errorInfo)
                    LoadingManager.dissmissLoading()
                }
                override fun onFailure(responseString: String?) {
                    findViewById<Button>(R.id.modify_mobile_done_btn).isEnabled = true
                    LoadingManager.dissmissLoading()
                    showToast(getString(R.string.connect_server_failed))
                }
            }
            MyHttpUtils.updateMobile(this@ModifyMobileActivity, params, httpCallBack)
        }
    }


    /**
     * 验证输入框信息
     */
    private fun checkInput():Boolean{
        var oldPsw = findViewById<EditText>(R.id.modify_mobile_old_psw_et).text.toString()
        var newMobile = findViewById<PhoneEditText>(R.id.modify_mobile_new_et).text.toString()
        var msgCode = findViewById<PasswordEditText>(R.id.modify_mobile_message_et).text.toString()
        if(MyUtils.isEmpty(oldPsw) || MyUtils.isEmpty(newMobile) || MyUtils.isEmpty(msgCode)){
            findViewById<Button>(R.id.modify_mobile_done_btn).isEnabled = false
            return false
        }else{
            findViewById<Button>(R.id.modify_mobile_done_btn).isEnabled = true
            return true
        }
    }

    /**
     * Counts down the resend delay on the send button. Each tick writes the whole seconds left, so
     * 42,600 ms left shows 42 followed by the resend_after_seconds text. onFinish makes the button
     * clickable again with the resend label.
     */
    private inner class TimeCount(millisInFuture:Long , countDownInterval:Long): CountDownTimer(millisInFuture, countDownInterval) {

        override fun onTick(millisUntilFinished: Long) {
            val timeRemain = (millisUntilFinished / 1000).toString() + getString(R.string.resend_after_seconds)
            findViewById<Button>(R.id.modify_mobile_message_get_btn).text=timeRemain
        }

        override fun onFinish() {
            findViewById<Button>(R.id.modify_mobile_message_get_btn).isClickable = true
            findViewById<Button>(R.id.modify_mobile_message_get_btn).text=getString(R.string.resend)
        }

    }

    private inner class MyTextWatcher:TextWatcher{
        override fun afterTextChanged(s: Editable?) {
            checkInput()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

    }

    /**
     * Runs 60,000 ms in total with a tick every 1,000 ms. It is created with the activity, so
     * onDestroy can cancel it even if no code was ever requested.
     */
    private val timeCount=TimeCount(60000, 1000)  //重新获取验证码的倒计时
}
