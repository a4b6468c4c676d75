/*
 * Holds the current user's profile in one shared instance kept in the companion object.
 * getInstance creates that instance lazily, and setmUserEntity replaces it whole. loadUserInfo
 * fetches the profile for the stored member id and parses the response envelope with fastjson.
 * When errorCode is 0, it parses the data into a new UserEntity and installs it, which posts an
 * OBS_USERINFO event through EventBus. clear drops the shared instance, so the next getInstance
 * builds an empty one.
 */
package com.talvolio.simple

import android.util.Log
import com.alibaba.fastjson.JSONObject
import com.talvolio.entity.HttpResponseEntity
import com.talvolio.entity.MessageEvent
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyHttpUtils
import com.talvolio.utils.MyUtils
import ke.http.MyHttpCallBack
import ke.http.MyHttpParams
import org.greenrobot.eventbus.EventBus

/**
 * 单例
 */

class UserEntity{

    companion object{
        private var mUserEntity : UserEntity? = null

        /**
         * Creates a blank instance on the first call or after clear; otherwise it returns the one
         * held, including one installed by setmUserEntity.
         */
        fun getInstance(): UserEntity {
            if(null == mUserEntity){
                mUserEntity = UserEntity()
            }
            return mUserEntity as UserEntity
        }

        /**
         * Unlike getInstance, this returns null instead of creating an instance when nothing is
         * held.
         */
        fun getmUserEntity(): UserEntity? {
            return mUserEntity
        }

        /**
         * Every replacement posts event OBS_USERINFO so subscribers can read the new user
         * again.
         */
        fun setmUserEntity(mUserEntity: UserEntity) {
            this.mUserEntity = mUserEntity
            //发送自定义消息
            EventBus.getDefault().post(MessageEvent(MyUtils.OBS_USERINFO, "OBS_USERINFO"))
        }
    }

    var username = ""               //用户名称
    var password = ""               //密码
    var nickname = ""               //昵称
    var truename = ""               //真实姓名
    /**
     * -1 until a value is set or parsed in.
     */
    var sex = -1                    //性别
    var birthday = ""               //生日
    var identityno = ""             //身份证号
    var telphone = ""               //固定电话
    var mobile = ""                 //手机号码
    var email = ""                  //邮箱
    var imageurl = ""               //个人头像
    var address = ""                //联系地址
    var postCode = ""               //邮编
    var area = ""                   //所属地区
    var rank = ""                   //层级

    /**
     * Although this is an instance method, it resets the shared reference, so callers still
     * holding the old object keep it.
     */
    fun clear(){
        mUserEntity = null
    }

    fun loadUserInfo(){
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(MyApp.getmContext()))
        MyHttpUtils.loadUserInfo(MyApp.getmContext(), params, object : MyHttpCallBack() {
            override fun onSuccess(result: String) {
                try {
                    val entity = JSONObject.parseObject(result, HttpResponseEntity::class.java)
                    // Only errorCode 0 replaces the user; any other code leaves the held instance
                    // unchanged and posts no event.
                    if(0 == entity.errorCode){
                        val userEntity = JSONObject.parseObject(entity.data, UserEntity::class.java)
                        setmUserEntity(userEntity)
                    }
                }catch (e: Exception){
                    // Parse failures are only logged; the shared instance stays as it was.
                    Log.e("loadUserInfo", e.message!!)
                }
            }

            override fun onFailure(strMsg: String) {
                Log.i("Login", strMsg)
            }
        })
    }

}
