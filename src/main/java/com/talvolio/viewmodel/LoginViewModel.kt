/*
 * Runs the network calls behind the account screens: token login, password login, registration,
 * SMS code sending and checking, password reset, version lookup and account deletion. Each public
 * method packs its inputs into MyHttpParams and passes them to the matching MyHttpUtils call. In
 * the callback it parses the reply as HttpResponseEntity and treats errorCode 0 as success. Every
 * outcome is published as true or false on one MutableLiveData, and any text to show goes into the
 * single shared errorInfo field. All requests write that same field, so an observer should read
 * errorInfo as soon as its own flag changes, before another request can overwrite it.
 */
package com.talvolio.viewmodel

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.alibaba.fastjson.JSONObject
import com.talvolio.R
import com.talvolio.entity.HttpResponseEntity
import com.talvolio.entity.LoginResponse
import com.talvolio.entity.UpdateEntity
import com.talvolio.simple.UserEntity
import com.talvolio.utils.MyHttpUtils
import com.talvolio.utils.MyUtils
import ke.http.MyHttpCallBack
import ke.http.MyHttpParams

class LoginViewModel: ViewModel() {
    /**
     * Shared message slot for all requests; a path that does not assign it, such as a successful
     * token login, leaves the previous text in place.
     */
    var errorInfo = ""
    var tokenLogin = MutableLiveData<Boolean>()                                                     //token验证
    var loginFlag = MutableLiveData<Boolean>()                                                      //登录提交
    var registerFlag = MutableLiveData<Boolean>()                                                   //注册提交
    /**
     * sendRegisterMsg, sendChangeMsg and sendDeleteMsg all report here, so the flag alone does not
     * tell an observer which of them finished.
     */
    var sendMsg = MutableLiveData<Boolean>()                                                        //发送短信
    var resetFlag = MutableLiveData<Boolean>()                                                      //提交修改结果
    val deleteFlag = MutableLiveData<Boolean>()                                                     //注销结果
    val checkFlag = MutableLiveData<Boolean>()                                                      //验证信息结果
    /**
     * Set only by getNowVersion; true means UpdateEntity.updateEntity has just been filled with
     * the parsed version data.
     */
    val getCodeFlag = MutableLiveData<Boolean>()                                                    //检测更新

    //token Login
    fun tokenLoginFun(tag: Context) {
        // Sends the stored token and member id, which login saved earlier, so the session can be
        // checked without a password; the app version code and appType go with them.
        val param = MyHttpParams()
        param.put("tokenId", MyUtils.obtainTokenId(tag))
        param.put("memberId", MyUtils.obtainMemberId(tag))
        param.put("curVersion", MyUtils.getAppVersionCode(tag))
        param.put("appType", "0")
        MyHttpUtils.tokenLogin(tag, param, object: MyHttpCallBack(){
            override fun onSuccess(result: String) {
                try {
                    val obj = JSONObject.parseObject(result, HttpResponseEntity::class.java)
                    // Only errorCode 0 counts as a valid token; any other code, a parse exception
                    // or a transport failure reports false.
                    if (obj.errorCode == 0) {
                        tokenLogin.value = true
                    } else {
                        tokenLogin.value = false
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    tokenLogin.value = false
                }
            }

            override fun onFailure(strMsg: String) {
                // Transport failure sets only the flag; errorInfo is not assigned on this path.
                tokenLogin.value = false
            }

        })
    }

    //login
    fun login(tag: Context, mobile: String, password: String, deviceId: String) {
        // Sends the credentials with the device id, the app version code and appType.
        val param = MyHttpParams()
        param.put("mobile", mobile)
        param.put("password", password)
        param.put("curVersion", MyUtils.getAppVersionCode(tag))
        param.put("appType", 0)
        param.put("deviceId", deviceId)
        MyHttpUtils.login(tag, param, object: MyHttpCallBack(){
            override fun onSuccess(t: String?) {
                try {
                    val obj = JSONObject.parseObject(t, HttpResponseEntity::class.java)
                    if (obj.errorCode == 0) {
                        // The data field is itself a JSON string, so it is parsed a second time
                        // into LoginResponse to get the member id and token.
                        val loginObj = JSONObject.parseObject(obj.data, LoginResponse::class.java)
                        // The session is saved through MyUtils before loginFlag fires, so an
                        // observer that reacts to true can already read the login state, mobile,
                        // member id and token; tokenLoginFun sends the same id and token on a
                        // later call.
                        MyUtils.updateLoginState(tag, true)
                        MyUtils.updateMobile(tag, mobile)
                        MyUtils.updateMemberId(tag, loginObj.memberId.toString())
                        MyUtils.updateTokenId(tag, loginObj.tokenId)
                        // Loads the user profile for the newly stored member before observers are
                        // notified.
                        UserEntity.getInstance().loadUserInfo()
                        loginFlag.value = true
                    } else {
                        errorInfo = obj.errorInfo
                        loginFlag.value = false
                    }
                } catch (e: Exception) {
                    // An exception from parsing or from any of the storing steps above ends here
                    // and reports false, with the exception message when it has one.
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    loginFlag.value = false
                }
            }

            override fun onFailure(strMsg: String?) {
                // A transport failure shows the localized connect_server_failed text.
                errorInfo = tag.getString(R.string.connect_server_failed)
                loginFlag.value = false
            }

        })
    }

    //register
    fun register(tag: Activity, mobile: String, password: String, msg: String, deviceId: String) {
        val param = MyHttpParams()
        param.put("mobile", mobile)
        param.put("password", password)
        param.put("msg", msg)
        param.put("deviceId", deviceId)
        MyHttpUtils.register(tag, param, object: MyHttpCallBack(){
            override fun onSuccess(t: String?) {
                try {
                    val obj = JSONObject.parseObject(t, HttpResponseEntity::class.java)
                    // errorInfo is copied from the reply whether or not errorCode is 0, so after a
                    // successful registration it holds the server's own message.
                    errorInfo = obj.errorInfo
                    registerFlag.value = obj.errorCode == 0
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    registerFlag.value = false
                }
            }

            override fun onFailure(strMsg: String?) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                registerFlag.value = false
            }

        })
    }

    //send register msg
    fun sendRegisterMsg(tag: Context, phoneStr: String, time: String, tokenId: String) {
        // The three values go into one JSON object that is sent as a single string under the key
        // param; for example, mobile "100", time "t1" and token "k" become one param value holding
        // those three keys.
        val json = JSONObject()
        json["mobile"] = phoneStr
        json["time"] = time
        json["token"] = tokenId

        val param = MyHttpParams()
        param.put("param", json.toJSONString())
        // The result goes to the shared sendMsg flag.
        MyHttpUtils.sendRegisterMsg(tag, param, object : MyHttpCallBack() {
            override fun onSuccess(result: String?) {
                try {
                    val obj = JSONObject.parseObject(result, HttpResponseEntity::class.java)
                    if (obj.errorCode == 0) {
                        sendMsg.value = true
                    } else {
                        errorInfo = obj.errorInfo
                        sendMsg.value = false
                    }
                } catch (e: Exception) {
                    if (e.message != null)
                        errorInfo = e.message!!
                    sendMsg.value = false
                }
            }

            override fun onFailure(strMsg: String?) {
                // A transport failure uses the send_msg_failed text, not connect_server_failed.
                errorInfo = tag.getString(R.string.send_msg_failed)
                sendMsg.value = false
            }

        })
    }

    //send change mobile msg
    fun sendChangeMsg(tag: Context, phoneStr: String, time: String, tokenId: String) {
        // Builds the same param payload as sendRegisterMsg but calls sendChangeMobileMsg; the
        // result also goes to sendMsg.
        val json = JSONObject()
        json["mobile"] = phoneStr
        json["time"] = time
        json["token"] = tokenId

        val param = MyHttpParams()
        param.put("param", json.toJSONString())
        MyHttpUtils.sendChangeMobileMsg(tag, param, object : MyHttpCallBack() {
            override fun onSuccess(result: String?) {
                try {
                    val obj = JSONObject.parseObject(result, HttpResponseEntity::class.java)
                    if (obj.errorCode == 0) {
                        sendMsg.value = true
                    } else {
                        errorInfo = obj.errorInfo
                        sendMsg.value = false
                    }
                } catch (e: Exception) {
                    if (e.message != null)
                        errorInfo = e.message!!
                    sendMsg.value = false
                }
            }

            override fun onFailure(strMsg: String?) {
                errorInfo = tag.getString(R.string.send_msg_failed)
                sendMsg.value = false
            }

        })
    }

    //submit reset
    fun resetPswFun(tag: Activity, mobile: String, password: String, msg: String) {
        val param = MyHttpParams()
        param.put("mobile", mobile)
        // The password is sent under the key passwd here, whereas login and register use password.
        param.put("passwd", password)
        param.put("msg", msg)
        MyHttpUtils.resetPassword(tag, param, object: MyHttpCallBack(){
            override fun onSuccess(t: String?) {
                try {
                    val obj = JSONObject.parseObject(t, HttpResponseEntity::class.java)
                    if (obj.errorCode == 0) {
                        // On success errorInfo holds a fixed prompt telling the user to log in
                        // again, so the screen can show it directly along with the true flag.
                        errorInfo = "修改成功，请重新登录~"
                        resetFlag.value = true
                    } else {
                        errorInfo = obj.errorInfo
                        resetFlag.value = false
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    resetFlag.value = false
                }
            }

            override fun onFailure(strMsg: String?) {
                // A transport failure shows the connect_server_failed text.
                errorInfo = tag.getString(R.string.connect_server_failed)
                resetFlag.value = false
            }


        })
    }

    //get version
    fun getNowVersion(tag: Activity) {
        // The request carries no parameters; it only asks for the current version data.
        val param = MyHttpParams()
        MyHttpUtils.getVersion(tag, param, object : MyHttpCallBack() {
            override fun onSuccess(result: String?) {
                try {
                    val obj = JSONObject.parseObject(result, HttpResponseEntity::class.java)
                    if (obj.errorCode == 0) {
                        // The data string is parsed into UpdateEntity; a null result is treated as
                        // no version data and reports false.
                        val updateEntity = JSONObject.parseObject(obj.data, UpdateEntity::class.java)
                        if (updateEntity == null) {
                            getCodeFlag.value = false
                        } else {
                            // The version data is stored in the static UpdateEntity.updateEntity
                            // before the flag fires, so observers read it from there, not from
                            // this ViewModel.
                            UpdateEntity.updateEntity = updateEntity
                            getCodeFlag.value = true
                        }
                    } else {
                        getCodeFlag.value = false
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    getCodeFlag.value = false
                }
            }

            override fun onFailure(strMsg: String?) {
                // A transport failure is only logged under the tag Error.
                Log.i("Error", strMsg)
            }

        })
    }

    //注销账号
    fun deleteUser(tag: Context) {
        val param = MyHttpParams()
        // The account is identified only by the stored member id.
        param.put("memberId", MyUtils.obtainMemberId(tag))
        MyHttpUtils.deleteUser(tag,param,object : MyHttpCallBack(){
            override fun onSuccess(s: String) {
                try {
                    // Parsing and both flag updates run only when the reply string is not empty.
                    if(s.isNotEmpty()) {
                        val obj = JSONObject.parseObject(s, HttpResponseEntity::class.java)
                        if (obj.errorCode == 0) {
                            // Success clears errorInfo so that no earlier message is shown next to
                            // the result.
                            errorInfo = ""
                            deleteFlag.value = true
                        } else {
                            errorInfo = obj.errorInfo
                            deleteFlag.value = false
                        }
                    }
                } catch (e: Exception) {
                    if (e.message != null){
                        errorInfo = e.message!!
                    }
                    deleteFlag.value = false
                }
            }

            override fun onFailure(s: String) {
                // A transport failure sets a fixed failure message for the deletion.
                errorInfo = "注销失败"
                deleteFlag.value = false
            }

        })
    }

    //send delete msg
    fun sendDeleteMsg(tag: Context, phoneStr: String, time: String, tokenId: String) {
        // Same payload shape as the other send methods, sent through sendDeleteMsg; the result
        // also goes to sendMsg.
        val json = JSONObject()
        json["mobile"] = phoneStr
        json["time"] = time
        json["token"] = tokenId

        val param = MyHttpParams()
        param.put("param", json.toJSONString())
        MyHttpUtils.sendDeleteMsg(tag, param, object : MyHttpCallBack() {
            override fun onSuccess(result: String?) {
                try {
                    val obj = JSONObject.parseObject(result, HttpResponseEntity::class.java)
                    if (obj.errorCode == 0) {
                        sendMsg.value = true
                    } else {
                        errorInfo = obj.errorInfo
                        sendMsg.value = false
                    }
                } catch (e: Exception) {
                    if (e.message != null)
                        errorInfo = e.message!!
                    sendMsg.value = false
                }
            }

            override fun onFailure(strMsg: String?) {
                errorInfo = tag.getString(R.string.send_msg_failed)
                sendMsg.value = false
            }

        })
    }

    //检测注销验证码
    fun checkDeleteMsg(tag: Context, phoneStr: String, code : String){
        // Only the mobile and the entered code, under the key msgCode, are packed into the param
        // JSON string; no time or token is sent with them.
        val json = JSONObject()
        json["mobile"] = phoneStr
        json["msgCode"] = code

        val param = MyHttpParams()
        param.put("param", json.toJSONString())
        MyHttpUtils.checkDeleteMsg(tag, param, object : MyHttpCallBack() {
            override fun onSuccess(result: String?) {
                try {
                    val obj = JSONObject.parseObject(result, HttpResponseEntity::class.java)
                    if (obj.errorCode == 0) {
                        // True means the server accepted the code; this call alone does not delete
                        // the account, which deleteUser does.
                        checkFlag.value = true
                    } else {
                        errorInfo = obj.errorInfo
                        checkFlag.value = false
                    }
                } catch (e: Exception) {
                    if (e.message != null)
                        errorInfo = e.message!!
                    checkFlag.value = false
                }
            }

            override fun onFailure(strMsg: String?) {
                // A transport failure here uses the send_msg_failed text, even though this call
                // checks a code instead of sending one.
                errorInfo = tag.getString(R.string.send_msg_failed)
                checkFlag.value = false
            }

        })
    }
}
