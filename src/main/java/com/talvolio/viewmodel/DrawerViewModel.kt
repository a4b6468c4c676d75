/*
 * Exposes the account drawer's server operations as LiveData: team members, vehicles and their
 * operators, avatar, mobile number, nickname, favourite offers and stations, and bound charging
 * piles. Each public method builds MyHttpParams keyed by the current member id from
 * MyUtils.obtainMemberId, sends them through the matching MyHttpUtils call, and parses the reply
 * as an HttpResponseEntity whose errorCode 0 means success. The callback then writes a message
 * into the shared errorInfo field and then sets one LiveData, so an observer can read errorInfo as
 * soon as that LiveData changes. List and entity results are set to null on any failure, and
 * action results are set to true or false.
 */
package com.talvolio.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.talvolio.R
import com.talvolio.entity.BindStationEndEntity
import com.talvolio.entity.BindStationStartEntity
import com.talvolio.entity.CarOperatorEntity
import com.talvolio.entity.HttpResponseEntity
import com.talvolio.entity.ItemHomeStationEntity
import com.talvolio.entity.MyCarEntity
import com.talvolio.entity.PreCollectionEntity
import com.talvolio.entity.SubstEntity
import com.talvolio.entity.TeamManagerEntity
import com.talvolio.simple.UserEntity
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyHttpUtils
import com.talvolio.utils.MyUtils
import java.io.File
import ke.http.MyHttpCallBack
import ke.http.MyHttpParams

class DrawerViewModel : ViewModel() {

    /**
     * Last message from whichever request finished most recently; every request writes it, so a
     * slow reply can overwrite the text of a newer one. Callbacks set it before the LiveData value
     * so observers see the matching message.
     */
    var errorInfo = ""
    /**
     * Holds the team member list on success and null when the list is empty or the request failed;
     * errorInfo explains a null.
     */
    var teamManager = MutableLiveData<ArrayList<TeamManagerEntity>>()
    var deleteTeamManager = MutableLiveData<Boolean>()
    var carList = MutableLiveData<ArrayList<MyCarEntity>>()
    var operatorList = MutableLiveData<ArrayList<CarOperatorEntity>>()
    /**
     * Single vehicle record from loadCarData, or null on failure; unlike the list fields it is not
     * checked for emptiness.
     */
    var carData = MutableLiveData<MyCarEntity>()
    /**
     * True when commitCarMsg added or updated a vehicle; the same field serves both modes, and
     * errorInfo tells which.
     */
    var bindCar = MutableLiveData<Boolean>()
    var updateHeadFlag = MutableLiveData<Boolean>()
    var modifyMobile = MutableLiveData<Boolean>()
    var sendMsg = MutableLiveData<Boolean>()
    var updateInfo = MutableLiveData<Boolean>()
    /**
     * Favourite offers from loadPreCollection; an empty reply and a failed one both give null, but
     * only failures change errorInfo.
     */
    var collectionPre = MutableLiveData<ArrayList<PreCollectionEntity>>()
    var deletePre = MutableLiveData<Boolean>()
    var addMember = MutableLiveData<Boolean>()
    var unbindCar = MutableLiveData<Boolean>()
    /**
     * Favourite stations from loadStationData; like collectionPre, null covers both an empty list
     * and a failure.
     */
    var collectStation = MutableLiveData<ArrayList<SubstEntity>>()
    var deleteStation = MutableLiveData<Boolean>()
    /**
     * Bound charging piles from loadBindStation, or null with a message in errorInfo.
     */
    var bindStation = MutableLiveData<ArrayList<ItemHomeStationEntity>>()
    var bindStationStart = MutableLiveData<BindStationStartEntity>()
    var bindStationEnd = MutableLiveData<BindStationEndEntity>()

    /**
     * Wraps the member id in a JSON object and sends it as a single string under the key "param"
     * rather than as a separate field. On a nonzero errorCode, an empty list or a network failure
     * it sets the same fixed message and posts null.
     */
    fun obtainMember(tag: Context) {
        val param = JSONObject()
        param["memberId"] = MyUtils.obtainMemberId(tag)

        val httpParams = MyHttpParams()
        httpParams.put("param", param.toJSONString())

        val callBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String?) {
                try {
                    val entity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    // errorCode 0 alone is not enough: the data array is also parsed and must
                    // contain at least one member before it is posted.
                    if (entity.errorCode == 0) {
                        val list = JSONArray.parseArray(entity.data, TeamManagerEntity::class.java)
                        if (list != null && list.size > 0) {
                            teamManager.value = list as ArrayList<TeamManagerEntity>
                        } else {
                            errorInfo = "暂无企业成员账号~"
                            teamManager.value = null
                        }
                    } else {
                        errorInfo = "暂无企业成员账号~"
                        teamManager.value = null
                    }
                } catch (e: Exception) {
                    // When the exception has no message, errorInfo keeps whatever an earlier
                    // request left there; the null value is still posted.
                    e.message?.let { errorInfo = it }
                    teamManager.value = null
                }
            }

            override fun onFailure(msg: String?) {
                errorInfo = "暂无企业成员账号~"
                teamManager.value = null
            }
        }
        MyHttpUtils.getTeamManagerList(tag, httpParams, callBack)
    }

    /**
     * Removes subMemberId from the team led by the current member, sent as orgMemberId. The
     * server's own errorInfo is never shown here; each failure uses a fixed message.
     */
    fun deleteMember(tag: Context, subMemberId: Int) {
        val httpParams = MyHttpParams()
        httpParams.put("orgMemberId", MyUtils.obtainMemberId(tag))
        httpParams.put("subMemberId", subMemberId)

        val callBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String?) {
                try {
                    val entity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (entity.errorCode == 0) {
                        errorInfo = "删除成功~"
                        deleteTeamManager.value = true
                    } else {
                        errorInfo = "删除失败~"
                        deleteTeamManager.value = false
                    }
                } catch (e: Exception) {
                    e.message?.let { errorInfo = it }
                    deleteTeamManager.value = false
                }
            }

            override fun onFailure(msg: String?) {
                errorInfo = "删除失败~"
                deleteTeamManager.value = false
            }
        }
        MyHttpUtils.DeleteTeamManagerMember(tag, httpParams, callBack)
    }


    /**
     * Loads the member's vehicle list into carList. For example, a reply with errorCode 0 and data
     * "[]" parses to an empty list, so errorInfo is cleared to "" and null is posted, which lets
     * the screen tell "no vehicles" apart from an error.
     */
    fun loadCarList(tag: Context) {
        val httpParams = MyHttpParams()
        httpParams.put("memberId", MyUtils.obtainMemberId(tag))

        val callBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String?) {
                try {
                    val entity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (entity.errorCode == 0) {
                        val list = JSONArray.parseArray(entity.data, MyCarEntity::class.java)
                        if (list != null && list.size > 0) {
                            carList.value = list as ArrayList<MyCarEntity>
                        } else {
                            errorInfo = ""
                            carList.value = null
                        }
                    } else {
                        errorInfo = entity.errorInfo
                        carList.value = null
                    }
                } catch (e: Exception) {
                    e.message?.let { errorInfo = it }
                    carList.value = null
                }
            }

            override fun onFailure(msg: String?) {
                // A network failure ignores msg and uses the localized connect_server_failed
                // string, so tag must be a Context that can resolve resources.
                errorInfo = tag.getString(R.string.connect_server_failed)
                carList.value = null
            }
        }
        MyHttpUtils.queryMyCarList(tag, httpParams, callBack)
    }


    /**
     * Same flow as loadCarList but parses CarOperatorEntity items into operatorList; an empty list
     * also clears errorInfo.
     */
    fun loadOperatorList(tag: Context) {
        val httpParams = MyHttpParams()
        httpParams.put("memberId", MyUtils.obtainMemberId(tag))

        val callBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String?) {
                try {
                    val entity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (entity.errorCode == 0) {
                        val list = JSONArray.parseArray(entity.data, CarOperatorEntity::class.java)
                        if (list != null && list.size > 0) {
                            operatorList.value = list as ArrayList<CarOperatorEntity>
                        } else {
                            errorInfo = ""
                            operatorList.value = null
                        }
                    } else {
                        errorInfo = entity.errorInfo
                        operatorList.value = null
                    }
                } catch (e: Exception) {
                    e.message?.let { errorInfo = it }
                    operatorList.value = null
                }
            }

            override fun onFailure(msg: String?) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                operatorList.value = null
            }
        }
        MyHttpUtils.queryCarOperatorList(tag, httpParams, callBack)
    }


    /**
     * Parses data as one MyCarEntity object instead of an array and posts it directly without an
     * emptiness check.
     */
    fun loadCarData(tag: Context) {
        val httpParams = MyHttpParams()
        httpParams.put("memberId", MyUtils.obtainMemberId(tag))

        val callBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String?) {
                try {
                    val entity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (entity.errorCode == 0) {
                        carData.value = JSONObject.parseObject(entity.data, MyCarEntity::class.java)
                    } else {
                        errorInfo = entity.errorInfo
                        carData.value = null
                    }
                } catch (e: Exception) {
                    e.message?.let { errorInfo = it }
                    carData.value = null
                }
            }

            override fun onFailure(msg: String?) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                carData.value = null
            }
        }
        MyHttpUtils.queryMyCarInfo(tag, httpParams, callBack)
    }

    /**
     * Handles both adding and editing a vehicle: type 0 calls addMyCar, any other value calls
     * updateMyCar. id is sent as operatorIds exactly as passed. vehicleId is only sent in the
     * update case.
     */
    fun commitCarMsg(tag: Context, plateNumber: String, vin: String, limitQuota: String,
                     id: String, vehicleId: Int, type: Int) {
        val httpParams = MyHttpParams()
        httpParams.put("memberId", MyUtils.obtainMemberId(tag))
        httpParams.put("plateNumber", plateNumber)
        httpParams.put("vin", vin)
        httpParams.put("limitQuota", limitQuota)
        httpParams.put("operatorIds", id)
        val callBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String?) {
                try {
                    val entity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (entity.errorCode == 0) {
                        // type is captured by the callback, so the success message matches the
                        // mode chosen below even though the request is sent later.
                        if (type == 0) {
                            errorInfo = "绑定成功~"
                        } else {
                            errorInfo = "更新成功~"
                        }
                        bindCar.value = true
                    } else {
                        errorInfo = entity.errorInfo
                        bindCar.value = false
                    }
                } catch (e: Exception) {
                    e.message?.let { errorInfo = it }
                    bindCar.value = false
                }
            }

            override fun onFailure(msg: String?) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                bindCar.value = false
            }
        }

        // The callback is built before this branch so that both endpoints share it; vehicleId is
        // added to the params after the callback is built but before the request is sent.
        if (type == 0) {
            MyHttpUtils.addMyCar(tag, httpParams, callBack)
        } else {
            httpParams.put("vehicleId", vehicleId)
            MyHttpUtils.updateMyCar(tag, httpParams, callBack)
        }
    }

    /**
     * Unbinds the vehicle identified by vin from the current member and reports the outcome
     * through unbindCar.
     */
    fun unbindCar(tag: Context, vin: String) {
        val httpParams = MyHttpParams()
        httpParams.put("memberId", MyUtils.obtainMemberId(tag))
        httpParams.put("vin", vin)
        val callBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String?) {
                try {
                    val entity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (entity.errorCode == 0) {
                        errorInfo = "解除绑定成功~"
                        unbindCar.value = true
                    } else {
                        errorInfo = entity.errorInfo
                        unbindCar.value = false
                    }
                } catch (e: Exception) {
                    e.message?.let { errorInfo = it }
                    unbindCar.value = false
                }
            }

            override fun onFailure(msg: String?) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                unbindCar.value = false
            }
        }
        MyHttpUtils.deleteMyCar(tag, httpParams, callBack)
    }

    /**
     * Uploads file as headPic. On success the avatar version counter is bumped and the cached user
     * info is reloaded before updateHeadFlag turns true, so observers that redraw the avatar run
     * after both steps.
     */
    fun updateHead(tag: Context, file: File) {
        val httpParams = MyHttpParams()
        httpParams.put("memberId", MyUtils.obtainMemberId(tag))
        httpParams.put("headPic", file)
        val callBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String?) {
                try {
                    val entity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (entity.errorCode == 0) {
                        errorInfo = "成功上传头像"
                        // Incrementing MyApp.headImageVersion gives a new value for each
                        // successful upload, so code that keys image loading on it can tell the
                        // avatar changed.
                        MyApp.headImageVersion++
                        UserEntity.getInstance().loadUserInfo()
                        updateHeadFlag.value = true
                    } else {
                        errorInfo = entity.errorInfo
                        updateHeadFlag.value = false
                    }
                } catch (e: Exception) {
                    e.message?.let { errorInfo = it }
                    updateHeadFlag.value = false
                }
            }

            override fun onFailure(msg: String?) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                updateHeadFlag.value = false
            }
        }
        MyHttpUtils.updateHeadPic(tag, httpParams, callBack)
    }

    /**
     * Sends the new number with the password and the verification message code msg. The server's
     * errorInfo is copied on success and failure alike, and the result is just errorCode == 0.
     */
    fun modifyMobile(tag: Context, newMobile: String, password: String, msg: String) {
        val httpParams = MyHttpParams()
        httpParams.put("memberId", MyUtils.obtainMemberId(tag))
        httpParams.put("newMobile", newMobile)
        httpParams.put("password", password)
        httpParams.put("msg", msg)
        val callBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String?) {
                try {
                    val entity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    errorInfo = entity.errorInfo
                    modifyMobile.value = entity.errorCode == 0
                } catch (e: Exception) {
                    e.message?.let { errorInfo = it }
                    modifyMobile.value = false
                }
            }

            override fun onFailure(msg: String?) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                modifyMobile.value = false
            }
        }
        MyHttpUtils.updateMobile(tag, httpParams, callBack)
    }

    /**
     * Requests a verification message for phoneStr. time and tokenId travel with the number inside
     * one JSON string under "param", the same packing as obtainMember.
     */
    fun sendChangeMobileMsg(tag: Context, phoneStr: String, time: String, tokenId: String) {
        val obj = JSONObject()
        obj["mobile"] = phoneStr
        obj["time"] = time
        obj["token"] = tokenId

        val httpParams = MyHttpParams()
        httpParams.put("param", obj.toJSONString())
        val callBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String?) {
                try {
                    val entity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    // Success leaves errorInfo untouched, so observers of a true sendMsg should
                    // not rely on its text.
                    if (entity.errorCode == 0) {
                        sendMsg.value = true
                    } else {
                        errorInfo = entity.errorInfo
                        sendMsg.value = false
                    }
                } catch (e: Exception) {
                    e.message?.let { errorInfo = it }
                    sendMsg.value = false
                }
            }

            override fun onFailure(msg: String?) {
                // Unlike the other requests, a network failure here reports the send_msg_failed
                // string rather than connect_server_failed.
                errorInfo = tag.getString(R.string.send_msg_failed)
                sendMsg.value = false
            }
        }
        MyHttpUtils.sendChangeMobileMsg(tag, httpParams, callBack)
    }

    /**
     * Always updates the nickname: the key is fixed to "nickname" and value is the new text.
     */
    fun updateInfo(tag: Context, value: String) {
        val httpParams = MyHttpParams()
        httpParams.put("memberId", MyUtils.obtainMemberId(tag))
        httpParams.put("key", "nickname")
        httpParams.put("value", value)
        val callBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String) {
                try {
                    val entity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    errorInfo = entity.errorInfo
                    updateInfo.value = entity.errorCode == 0
                } catch (e: Exception) {
                    e.message?.let { errorInfo = it }
                    updateInfo.value = false
                }
            }

            override fun onFailure(msg: String) {
                // The failure text is passed through as given instead of a localized resource
                // string.
                errorInfo = msg
                updateInfo.value = false
            }
        }
        MyHttpUtils.updateMember(tag, httpParams, callBack)
    }

    /**
     * Loads favourite offers; an empty list posts null without changing errorInfo, so a stale
     * message can remain from an earlier call.
     */
    fun loadPreCollection(tag: Context) {
        val httpParams = MyHttpParams()
        httpParams.put("memberId", MyUtils.obtainMemberId(tag))

        val callBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String) {
                try {
                    val entity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (entity.errorCode == 0) {
                        val list = JSONArray.parseArray(entity.data, PreCollectionEntity::class.java)
                        if (list != null && !list.isEmpty()) {
                            collectionPre.value = list as ArrayList<PreCollectionEntity>
                        } else {
                            collectionPre.value = null
                        }
                    } else {
                        errorInfo = entity.errorInfo
                        collectionPre.value = null
                    }
                } catch (e: Exception) {
                    e.message?.let { errorInfo = it }
                    collectionPre.value = null
                }
            }

            override fun onFailure(msg: String) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                collectionPre.value = null
            }
        }
        MyHttpUtils.getPreferentialCollection(tag, httpParams, callBack)
    }

    /**
     * Removes one favourite, identified by storeId and storeType, through deleteMemberStore, the
     * same endpoint used by removeStationCollection. Only storeId and storeType go to the server.
     */
    fun removePreCollection(tag: Context, id: Int, storeType: Int, position: Int) {
        val httpParams = MyHttpParams()
        httpParams.put("memberId", MyUtils.obtainMemberId(tag))
        httpParams.put("storeId", id)
        httpParams.put("storeType", storeType)

        val callBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String) {
                try {
                    val entity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (entity.errorCode == 0) {
                        errorInfo = "取消收藏！！"
                        deletePre.value = true
                    } else {
                        errorInfo = entity.errorInfo
                        deletePre.value = false
                    }
                } catch (e: Exception) {
                    e.message?.let { errorInfo = it }
                    deletePre.value = false
                }
            }

            override fun onFailure(msg: String) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                deletePre.value = false
            }
        }
        MyHttpUtils.deleteMemberStore(tag, httpParams, callBack)
    }

    /**
     * Adds the member registered under phone to the current member's team. A network failure sets
     * a fixed message, while a server refusal shows the server's errorInfo.
     */
    fun addMember(tag: Context, phone: String) {
        val httpParams = MyHttpParams()
        httpParams.put("orgMemberId", MyUtils.obtainMemberId(tag))
        httpParams.put("mobile", phone)

        val callBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String?) {
                try {
                    val entity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (entity.errorCode == 0) {
                        errorInfo = "添加成功~"
                        addMember.value = true
                    } else {
                        errorInfo = entity.errorInfo
                        addMember.value = false
                    }
                } catch (e: Exception) {
                    e.message?.let { errorInfo = it }
                    addMember.value = false
                }
            }

            override fun onFailure(msg: String?) {
                errorInfo = "添加失败~"
                addMember.value = false
            }
        }
        MyHttpUtils.AddTeamManagerMember(tag, httpParams, callBack)
    }

    /**
     * longitude and latitude are sent as strings with the member id, and the reply fills
     * collectStation; an empty list and a failure both post null.
     */
    fun loadStationData(tag: Context, longitude: String, latitude: String) {
        val httpParams = MyHttpParams()
        httpParams.put("memberId", MyUtils.obtainMemberId(tag))
        httpParams.put("longitude", longitude)
        httpParams.put("latitude", latitude)

        val callBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String) {
                try {
                    val entity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (entity.errorCode == 0) {
                        val list = JSONArray.parseArray(entity.data, SubstEntity::class.java)
                        if (list != null && !list.isEmpty()) {
                            collectStation.value = list as ArrayList<SubstEntity>
                        } else {
                            collectStation.value = null
                        }
                    } else {
                        errorInfo = entity.errorInfo
                        collectStation.value = null
                    }
                } catch (e: Exception) {
                    e.message?.let { errorInfo = it }
                    collectStation.value = null
                }
            }

            override fun onFailure(msg: String) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                collectStation.value = null
            }
        }
        MyHttpUtils.getStationCollection(tag, httpParams, callBack)
    }

    /**
     * Same removal as removePreCollection but with storeType fixed to 1, so substId is sent as a
     * station id; only substId and that fixed type go to the server.
     */
    fun removeStationCollection(tag: Context, substId: Int, position: Int) {
        val httpParams = MyHttpParams()
        httpParams.put("memberId", MyUtils.obtainMemberId(tag))
        httpParams.put("storeId", substId)
        httpParams.put("storeType", 1)

        val callBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String) {
                try {
                    val entity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (entity.errorCode == 0) {
                        errorInfo = "取消收藏！！"
                        deleteStation.value = true
                    } else {
                        errorInfo = entity.errorInfo
                        deleteStation.value = false
                    }
                } catch (e: Exception) {
                    e.message?.let { errorInfo = it }
                    deleteStation.value = false
                }
            }

            override fun onFailure(msg: String) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                deleteStation.value = false
            }
        }
        MyHttpUtils.deleteMemberStore(tag, httpParams, callBack)
    }

    /**
     * Lists the charging piles bound to the member; an empty list sets a fixed hint message in
     * errorInfo before posting null.
     */
    fun loadBindStation(tag: Context) {
        val httpParams = MyHttpParams()
        httpParams.put("memberId", MyUtils.obtainMemberId(tag))

        val callBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String) {
                try {
                    val entity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (entity.errorCode == 0) {
                        val list = JSONArray.parseArray(entity.data, ItemHomeStationEntity::class.java)
                        if (list != null && list.size > 0) {
                            bindStation.value = list as ArrayList<ItemHomeStationEntity>
                        } else {
                            errorInfo = "您暂未绑定充电桩"
                            bindStation.value = null
                        }
                    } else {
                        errorInfo = entity.errorInfo
                        bindStation.value = null
                    }
                } catch (e: Exception) {
                    e.message?.let { errorInfo = it }
                    bindStation.value = null
                }
            }

            override fun onFailure(msg: String) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                bindStation.value = null
            }
        }
        MyHttpUtils.loadBindStation(tag, httpParams, callBack)
    }

    /**
     * Sends pileCode and gunId to start on a bound pile. On success data is parsed into a
     * BindStationStartEntity and posted; otherwise null is posted with the reason in errorInfo.
     */
    fun bindStationStart(tag: Context, pileCode: String, gunId: Int) {
        val httpParams = MyHttpParams()
        httpParams.put("memberId", MyUtils.obtainMemberId(tag))
        httpParams.put("pileCode", pileCode)
        httpParams.put("gunId", gunId)
        val callBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String) {
                try {
                    val entity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (entity.errorCode == 0) {
                        val startEntity = JSONObject.parseObject(entity.data,
                                BindStationStartEntity::class.java)
                        bindStationStart.value = startEntity
                    } else {
                        errorInfo = entity.errorInfo
                        bindStationStart.value = null
                    }
                } catch (e: Exception) {
                    e.message?.let { errorInfo = it }
                    bindStationStart.value = null
                }
            }

            override fun onFailure(msg: String) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                bindStationStart.value = null
            }
        }
        MyHttpUtils.bindStationStart(tag, httpParams, callBack)
    }

    /**
     * Mirror of bindStationStart with the same parameters, hitting the end endpoint and parsing
     * data into a BindStationEndEntity for bindStationEnd.
     */
    fun bindStationEnd(tag: Context, pileCode: String, gunId: Int) {
        val httpParams = MyHttpParams()
        httpParams.put("memberId", MyUtils.obtainMemberId(tag))
        httpParams.put("pileCode", pileCode)
        httpParams.put("gunId", gunId)
        val callBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String) {
                try {
                    val entity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (entity.errorCode == 0) {
                        val endEntity = JSONObject.parseObject(entity.data,
                                BindStationEndEntity::class.java)
                        bindStationEnd.value = endEntity
                    } else {
                        errorInfo = entity.errorInfo
                        bindStationEnd.value = null
                    }
                } catch (e: Exception) {
                    e.message?.let { errorInfo = it }
                    bindStationEnd.value = null
                }
            }

            override fun onFailure(msg: String) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                bindStationEnd.value = null
            }
        }
        MyHttpUtils.bindStationEnd(tag, httpParams, callBack)
    }


}
