/*
 * Lets the user edit one profile field, picked by the "Type" extra, and send it to the server.
 * Only "nickname" is handled. initView reads the type. initData fills the edit box from the cached
 * UserEntity. The submit button runs updateInfo, which checks the text and calls
 * MyHttpUtils.updateMember with memberId, key and value. When the response has errorCode 0, the
 * cached user info is reloaded and the screen closes.
 */
package com.talvolio

import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.talvolio.entity.HttpResponseEntity
import com.talvolio.simple.UserEntity
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyHttpUtils
import com.talvolio.utils.MyUtils
import ke.core.activity.BaseActivity
import ke.http.MyHttpCallBack
import ke.http.MyHttpParams

class ModifyUserInfoActivity :BaseActivity(R.layout.activity_modify_user_info,R.id.modify_user_info_title){
    //标志
    var type = ""
    override fun initView() {
        val intent = intent
        type = intent.getStringExtra("Type")
    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.common_back_rl).setOnClickListener(this)
        findViewById<Button>(R.id.modify_user_info_submit_btn).setOnClickListener(this)
    }

    override fun initData() {
        // For "nickname" the box starts with the stored nickname and the title and hint are set;
        // any other type leaves the layout as inflated.
        when(type){
            "nickname" ->{
                findViewById<EditText>(R.id.modify_user_info_et).setText(UserEntity.getmUserEntity()!!.nickname)
                findViewById<EditText>(R.id.modify_user_info_et).hint = getString(R.string.nickname_hint)
                findViewById<TextView>(R.id.common_title_tv).text = getString(R.string.nickname)
            }
        }
    }

    override fun widgetClick(v: View?) {
        when(v!!.id){
            R.id.common_back_rl ->{
                closeActivity(this)
            }
            R.id.modify_user_info_submit_btn ->{
                updateInfo()
            }
        }
    }

    override fun onBackPressed() {
        closeActivity(this)
    }

    private fun updateInfo(){
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(MyApp.getmContext()))
        // For a type other than "nickname", no key or value is added and the request goes out with
        // memberId only.
        when(type){
            "nickname" ->{
                params.put("key","nickname")
                // This check comes before the empty check, so unchanged text closes the screen
                // with no request. If the stored nickname is "" and the box is empty, the screen
                // just closes.
                if (TextUtils.equals(findViewById<EditText>(R.id.modify_user_info_et).text.toString(),UserEntity.getmUserEntity()!!.nickname)){
                    closeActivity(this)
                    return
                }else if(TextUtils.isEmpty(findViewById<EditText>(R.id.modify_user_info_et).text.toString())){
                    showToast("昵称不能为空")
                    return
                }
                params.put("value",findViewById<EditText>(R.id.modify_user_info_et).text.toString())
            }
        }
        val myHttpCallback = object :MyHttpCallBack(){
            override fun onSuccess(result: String) {
                try {
                    val httpResponseEntity: HttpResponseEntity = JSONObject.parseObject(result, HttpResponseEntity::class.java)
                    if (httpResponseEntity.errorCode == 0){
                        //刷新个人信息
                        UserEntity.getInstance().loadUserInfo()
                        closeActivity(this@ModifyUserInfoActivity)
                    }
                    // This runs on both branches, so errorInfo is shown whether the update
                    // succeeded or not.
                    showToast(httpResponseEntity.errorInfo)
                } catch (e: Exception) {
                    // A malformed response lands here and gets a generic failure toast instead of
                    // crashing the callback.
                    Log.e("ModifyUserInfo", "updateMember response handling failed", e)
                    showToast("修改失败")
                }
            }

            // A network failure is only logged; the screen stays open and shows no message.
            override fun onFailure(strMsg: String) {
                Log.i("Login",strMsg)
            }
        }
        MyHttpUtils.updateMember(MyApp.getmContext(),params,myHttpCallback)
    }
}
