/*
 * Holds the screen state for the charging, station, favourites, team and parking-fee features, and
 * fetches it over HTTP. Each public method builds a MyHttpParams, passes it with an anonymous or
 * separate MyHttpCallBack to one MyHttpUtils call, and the callback parses the body as an
 * HttpResponseEntity, parses its data field again with fastjson and writes the outcome into a
 * MutableLiveData. Success publishes a value or true; a non-zero errorCode, a parse exception or a
 * transport failure publishes null or false and usually leaves a message in the shared errorInfo.
 * The charging methods form a chain: serialnumber must be set, loadChargingData fills
 * chargingData, the start and stop calls read pile, gun and serial number from it, and they and
 * refund reload it on success.
 */
package com.talvolio.viewmodel

import android.content.Context
import android.widget.LinearLayout
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.talvolio.R
import com.talvolio.entity.ChargingEntity
import com.talvolio.entity.ChargingListEntity
import com.talvolio.entity.HttpResponseEntity
import com.talvolio.entity.MainInfoEntity
import com.talvolio.entity.ParkFeeEntity
import com.talvolio.entity.PreferentialEntity
import com.talvolio.entity.StationDetailEntity
import com.talvolio.entity.SubstEntity
import com.talvolio.entity.SubstMapEntity
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyHttpUtils
import com.talvolio.utils.MyUtils
import ke.http.MyHttpCallBack
import ke.http.MyHttpParams

/**
 * Every LiveData here is written with setValue, so each callback must arrive on the main thread.
 * Active observers run synchronously inside that assignment, which is why most branches assign
 * errorInfo first and only then set the value.
 */
class HomeViewModel : ViewModel() {
    /**
     * One message slot shared by every request. The most recent callback to write it wins, so an
     * observer should read it as soon as its own LiveData fires. A catch leaves it unchanged when
     * the exception has no message.
     */
    var errorInfo = ""
    /**
     * Must be set by the caller before loadChargingData or refund, which send it as serialnumber
     * and paySerialnumber. Every reload of chargingData after a successful start, stop or refund
     * queries this field, not chargingData.value.serialnumber.
     */
    var serialnumber = ""
    // 充电列表
    var chargingList = MutableLiveData<ArrayList<ChargingListEntity>>()
    // 优惠活动列表
    var preferentialList = MutableLiveData<ArrayList<PreferentialEntity>>()
    // 收藏标志
    var collectFlag = MutableLiveData<Boolean>()
    // 取消收藏标志
    var deleteCollect = MutableLiveData<Boolean>()
    // 电站信息
    var stationInfo = MutableLiveData<StationDetailEntity>()
    // 订单信息
    var chargingData = MutableLiveData<ChargingEntity>()
    // 发送充电请求
    var setCharging = MutableLiveData<Boolean>()
    // 结束充电标志
    var finishCharging = MutableLiveData<Boolean>()
    // 退款标志
    var refundFlag = MutableLiveData<Boolean>()
    /**
     * Filled by loadMainInfo. A successful response whose data parses to null leaves it unchanged
     * rather than posting null.
     */
    var mainInfo = MutableLiveData<MainInfoEntity>()
    // 关键字搜索获取电站信息
    var subsList = MutableLiveData<ArrayList<SubstEntity>>()
    // 电站收藏
    var storeFlag = MutableLiveData<Boolean>()
    // 按地图区域获取电站信息
    var subsMapList = MutableLiveData<ArrayList<SubstMapEntity>>()
    // 电站详情
    var subsDetails = MutableLiveData<SubstEntity>()
    // 团队状态
    var teamFlag = MutableLiveData<Boolean>()
    // 是否是队长
    var teamManagerFlag = MutableLiveData<Boolean>()
    // 停车费收费说明
    var parkString = MutableLiveData<String>()

    // 获取充电列表
    fun loadChargingList(tag: Context) {
        // Sends the stored member id without checking login state. A successful response with an
        // empty or missing list is handled like an error: it posts null together with the server's
        // errorInfo, so observers cannot tell "no orders" from a failure by the value alone.
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(tag))
        val callback = object : MyHttpCallBack() {
            override fun onSuccess(response: String?) {
                try {
                    // The envelope's errorCode 0 marks success, and data carries the payload as a
                    // JSON string that is parsed a second time below; the same pattern repeats in
                    // every callback of this class.
                    val httpResponseEntity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (httpResponseEntity.errorCode == 0) {
                        val list = JSONArray.parseArray(httpResponseEntity.data, ChargingListEntity::class.java)
                        if (list != null && list.size > 0) {
                            chargingList.value = list as ArrayList<ChargingListEntity>
                        } else {
                            errorInfo = httpResponseEntity.errorInfo
                            chargingList.value = null
                        }
                    } else {
                        errorInfo = httpResponseEntity.errorInfo
                        chargingList.value = null
                    }
                } catch (e: Exception) {
                    // e.message can be null, for example for a bare NullPointerException;
                    // errorInfo then keeps whatever an earlier request left there.
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    chargingList.value = null
                }
            }

            override fun onFailure(response: String?) {
                // Transport failures ignore the response text and show the connect_server_failed
                // string resource, resolved through the passed Context.
                errorInfo = tag.getString(R.string.connect_server_failed)
                chargingList.value = null
            }
        }
        MyHttpUtils.getChargingList(tag, params, callback)
    }

    // 获取优惠活动列表
    fun loadPreferential(tag: Context) {
        // Requires MyApp to hold a current city entity. The member id is sent only when the user
        // is logged in; otherwise the number 0 is sent, so guests can still list activities.
        val params = MyHttpParams()
        params.put("cityId", MyApp.getmCityEntity().city_id)
        if (MyUtils.obtainLoginState(tag)) {
            params.put("memberId", MyUtils.obtainMemberId(tag))
        } else {
            params.put("memberId", 0)
        }
        val callback = object : MyHttpCallBack() {
            override fun onSuccess(response: String?) {
                try {
                    val httpResponseEntity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (httpResponseEntity.errorCode == 0) {
                        val list = JSONArray.parseArray(httpResponseEntity.data, PreferentialEntity::class.java)
                        if (list != null && !list.isEmpty()) {
                            preferentialList.value = list as ArrayList<PreferentialEntity>
                        } else {
                            // Unlike loadChargingList, an empty list here gets a fixed local
                            // message instead of the server's errorInfo.
                            errorInfo = "暂无活动列表~"
                            preferentialList.value = null
                        }
                    } else {
                        errorInfo = httpResponseEntity.errorInfo
                        preferentialList.value = null
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    preferentialList.value = null
                }
            }

            override fun onFailure(response: String?) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                preferentialList.value = null
            }
        }
        MyHttpUtils.getPreferential(tag, params, callback)
    }

    // 添加收藏
    fun addCollection(tag: Context, local: PreferentialEntity) {
        // The store type is sent under the key type here, while removeCollection sends it as
        // storeType; the two requests use different parameter names.
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(tag))
        params.put("type", local.storeType)
        params.put("storeId", local.id)
        params.put("storeName", local.summary)
        val callback = object : MyHttpCallBack() {
            override fun onSuccess(response: String?) {
                try {
                    val httpResponse = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (httpResponse.errorCode == 0) {
                        errorInfo = "收藏成功！！"
                        // Changes the caller's entity in place, so any holder of the same object
                        // sees storeFlag 1 without a reload. collectFlag only reports that this
                        // request succeeded.
                        local.storeFlag = 1
                        collectFlag.value = true
                    } else {
                        errorInfo = httpResponse.errorInfo
                        collectFlag.value = false
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    collectFlag.value = false
                }
            }

            override fun onFailure(response: String?) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                collectFlag.value = false
            }
        }
        MyHttpUtils.getAddCollection(tag, params, callback)
    }

    // 取消收藏
    fun removeCollection(tag: Context, local: PreferentialEntity) {
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(tag))
        params.put("storeType", local.storeType)
        params.put("storeId", local.id)
        val callback = object : MyHttpCallBack() {
            override fun onSuccess(response: String?) {
                try {
                    val httpResponse = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (httpResponse.errorCode == 0) {
                        errorInfo = "取消收藏！！"
                        // Mirrors addCollection: storeFlag on the shared entity is reset to 0, and
                        // the result is reported on deleteCollect rather than collectFlag, so add
                        // and remove outcomes are observed separately.
                        local.storeFlag = 0
                        deleteCollect.value = true
                    } else {
                        errorInfo = httpResponse.errorInfo
                        deleteCollect.value = false
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    deleteCollect.value = false
                }
            }

            override fun onFailure(response: String?) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                deleteCollect.value = false
            }
        }
        MyHttpUtils.getRemoveCollection(tag, params, callback)
    }

    // 获取电站信息
    fun getStationDetails(tag: Context, stationId: Int) {
        // The parsed entity is posted as it is, without the null check that loadChargingData
        // performs on its payload.
        val params = MyHttpParams()
        params.put("stationId", stationId)
        val callback = object : MyHttpCallBack() {
            override fun onSuccess(response: String?) {
                try {
                    val result = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (result.errorCode == 0) {
                        val entity = JSONObject.parseObject(result.data, StationDetailEntity::class.java)
                        stationInfo.value = entity
                    } else {
                        errorInfo = result.errorInfo
                        stationInfo.value = null
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    stationInfo.value = null
                }
            }

            override fun onFailure(response: String?) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                stationInfo.value = null
            }
        }
        MyHttpUtils.getStationDetail(tag, params, callback)
    }

    // 获取充电订单
    fun loadChargingData(tag: Context) {
        // Fetches the order for the serialnumber field and stores it in chargingData. That value
        // is the only source of pileCode, gunId and serialnumber for setCharging,
        // setChargingByOrder and finishCharging. A null data payload is reported with a fixed
        // local message.
        val params = MyHttpParams()
        params.put("serialnumber", serialnumber)
        val callback = object : MyHttpCallBack() {
            override fun onSuccess(response: String?) {
                try {
                    val entity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (entity.errorCode == 0) {
                        val data = JSONObject.parseObject(entity.data, ChargingEntity::class.java)
                        if (data != null) {
                            chargingData.value = data
                        } else {
                            errorInfo = "连接异常，请稍后尝试~"
                            chargingData.value = null
                        }
                    } else {
                        errorInfo = entity.errorInfo
                        chargingData.value = null
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    chargingData.value = null
                }
            }

            override fun onFailure(response: String?) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                chargingData.value = null
            }
        }
        MyHttpUtils.getChargingOrderDetail(tag, params, callback)
    }

    // 发起充电请求
    fun setCharging(tag: Context, payMoney: String) {
        // Precondition: chargingData must already hold an order, otherwise the !! throws before
        // any request is sent. cmd is 1 here and in setChargingByOrder. finishCharging sends the
        // same fields with cmd 2 and payMoney 0 through the same sendChargeRequest call.
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(tag))
        params.put("pileCode", chargingData.value!!.pileCode)
        params.put("gunId", chargingData.value!!.gunId)
        params.put("serialnumber", chargingData.value!!.serialnumber)
        params.put("payMoney", payMoney)
        params.put("cmd", 1)
        val callback = object : MyHttpCallBack() {
            override fun onSuccess(response: String?) {
                try {
                    val httpResponse = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (httpResponse.errorCode == 0) {
                        errorInfo = "发起充电成功,正在连接请稍后..."
                        // The reload runs through its own callback. It may later replace
                        // chargingData and, if it fails, overwrite the success message assigned
                        // just above.
                        loadChargingData(tag)
                        setCharging.value = true
                    } else {
                        errorInfo = httpResponse.errorInfo
                        setCharging.value = false
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    setCharging.value = false
                }
            }

            override fun onFailure(response: String?) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                setCharging.value = false
            }
        }
        MyHttpUtils.sendChargeRequest(tag, params, callback)
    }

    // 按订单发起充电
    fun setChargingByOrder(tag: Context) {
        // Has the same chargingData precondition as setCharging, but sends no payMoney, passes the
        // serial number as orderSerialnumber and uses sendOrderRequest. Both methods report
        // through the setCharging LiveData, so an observer cannot tell which path produced the
        // result.
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(tag))
        params.put("pileCode", chargingData.value!!.pileCode)
        params.put("gunId", chargingData.value!!.gunId)
        params.put("orderSerialnumber", chargingData.value!!.serialnumber)
        params.put("cmd", 1)
        val callback = object : MyHttpCallBack() {
            override fun onSuccess(response: String?) {
                try {
                    val httpResponse = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (httpResponse.errorCode == 0) {
                        errorInfo = "发起充电成功,正在连接请稍后..."
                        loadChargingData(tag)
                        setCharging.value = true
                    } else {
                        errorInfo = httpResponse.errorInfo
                        setCharging.value = false
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    setCharging.value = false
                }
            }

            override fun onFailure(response: String?) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                setCharging.value = false
            }
        }
        MyHttpUtils.sendOrderRequest(tag, params, callback)
    }

    // 结束充电请求
    fun finishCharging(tag: Context) {
        // Requires chargingData in the same way as the start calls.
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(tag))
        params.put("pileCode", chargingData.value!!.pileCode)
        params.put("gunId", chargingData.value!!.gunId)
        params.put("serialnumber", chargingData.value!!.serialnumber)
        params.put("payMoney", 0)
        params.put("cmd", 2)
        val callback = object : MyHttpCallBack() {
            override fun onSuccess(response: String?) {
                try {
                    val httpResponse = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (httpResponse.errorCode == 0) {
                        // As in setCharging, the reload's own callback may later overwrite
                        // errorInfo and chargingData after finishCharging has fired.
                        loadChargingData(tag)
                        errorInfo = "正在结束充电，请稍后..."
                        finishCharging.value = true
                    } else {
                        errorInfo = httpResponse.errorInfo
                        finishCharging.value = false
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    finishCharging.value = false
                }
            }

            override fun onFailure(response: String?) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                finishCharging.value = false
            }
        }
        MyHttpUtils.sendChargeRequest(tag, params, callback)
    }

    // 退款请求
    fun refund(tag: Context) {
        // Uses only the serialnumber field, sent as paySerialnumber, so it does not read
        // chargingData. On success it still refreshes chargingData through loadChargingData.
        val params = MyHttpParams()
        params.put("paySerialnumber", serialnumber)
        val callback = object : MyHttpCallBack() {
            override fun onSuccess(response: String?) {
                try {
                    val httpResponse = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (httpResponse.errorCode == 0) {
                        loadChargingData(tag)
                        errorInfo = "正在进行退款，请稍后..."
                        refundFlag.value = true
                    } else {
                        errorInfo = httpResponse.errorInfo
                        refundFlag.value = false
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    refundFlag.value = false
                }
            }

            override fun onFailure(response: String?) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                refundFlag.value = false
            }
        }
        MyHttpUtils.getRefund(tag, params, callback)
    }

    // 主页界面信息
    fun loadMainInfo(tag: Context, cityId: Int) {
        // Sends the member id without checking login state, unlike loadPreferential and
        // loadSubstList, which fall back to 0 for guests.
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(tag))
        params.put("cityId", cityId)
        val callback = object : MyHttpCallBack() {
            override fun onSuccess(response: String?) {
                try {
                    val httpResponse = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (httpResponse.errorCode == 0) {
                        // The elvis return leaves onSuccess when the payload parses to null.
                        // Neither mainInfo nor errorInfo changes, and observers get no
                        // notification for that response.
                        mainInfo.value = JSONObject.parseObject(httpResponse.data, MainInfoEntity::class.java)
                                ?: return
                    } else {
                        errorInfo = httpResponse.errorInfo
                        mainInfo.value = null
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    mainInfo.value = null
                }
            }

            override fun onFailure(response: String?) {
                // Unlike most methods here, the failure text itself becomes errorInfo instead of
                // the connect_server_failed resource.
                errorInfo = response!!
                mainInfo.value = null
            }
        }
        MyHttpUtils.queryMainPageInfo(tag, params, callback)
    }

    // 按关键字获取电站列表
    fun loadSubstList(tag: Context, content: String, longitude: String, latitude: String, nowPage: Int, pageSize: Int, sortType: Int) {
        // Keyword search with paging. nowPage, pageSize and sortType are passed through untouched,
        // and each call replaces subsList with that page alone; nothing here accumulates pages.
        // Guests send memberId as the string "0", whereas loadPreferential sends the number 0.
        val params = MyHttpParams()
        if (MyUtils.obtainLoginState(tag))
            params.put("memberId", MyUtils.obtainMemberId(tag))
        else
            params.put("memberId", "0")
        params.put("stationName", content)
        params.put("longitude", longitude)
        params.put("latitude", latitude)
        params.put("nowPage", nowPage)
        params.put("pageSize", pageSize)
        params.put("sortType", sortType)
        val callback = object : MyHttpCallBack() {
            override fun onSuccess(response: String?) {
                try {
                    val entity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (entity.errorCode == 0) {
                        val list = JSONArray.parseArray(entity.data, SubstEntity::class.java)
                        if (list != null && !list.isEmpty())
                            subsList.value = list as ArrayList<SubstEntity>
                        else {
                            errorInfo = "暂无电站列表"
                            subsList.value = null
                        }
                    } else {
                        errorInfo = entity.errorInfo
                        subsList.value = null
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    subsList.value = null
                }

            }

            override fun onFailure(response: String?) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                subsList.value = null
            }
        }
        MyHttpUtils.listStationOrder(tag, params, callback)
    }

    // 电站收藏
    fun insertMemberStore(tag: Context, local: SubstEntity, view: LinearLayout) {
        // Favourites a station with type fixed at 1. On success it flips the entity's storeFlag
        // and selects the passed view directly from the callback, which also ties this callback to
        // the main thread.
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(tag))
        params.put("storeId", local.substId)
        params.put("storeName", local.substName)
        params.put("type", 1)
        val callback = object : MyHttpCallBack() {
            override fun onSuccess(response: String?) {
                try {
                    val httpResponse = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (httpResponse.errorCode == 0) {
                        errorInfo = "收藏成功"
                        local.storeFlag = 1
                        view.isSelected = true
                        storeFlag.value = true
                    } else {
                        errorInfo = httpResponse.errorInfo
                        storeFlag.value = false
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    storeFlag.value = false
                }
            }

            override fun onFailure(response: String?) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                storeFlag.value = false
            }
        }
        MyHttpUtils.insertMemberStore(tag, params, callback)
    }

    // 取消电站收藏
    fun deleteMemberStore(tag: Context, local: SubstEntity, view: LinearLayout) {
        // Counterpart of insertMemberStore. It sends storeType 1 instead of type and sends no
        // station name.
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(tag))
        params.put("storeId", local.substId)
        params.put("storeType", 1)
        val callback = object : MyHttpCallBack() {
            override fun onSuccess(response: String?) {
                try {
                    val httpResponse = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (httpResponse.errorCode == 0) {
                        errorInfo = "取消收藏"
                        local.storeFlag = 0
                        view.isSelected = false
                        // storeFlag is true for a successful delete as well as a successful
                        // insert. It signals only that the request succeeded; the favourite state
                        // itself lives in local.storeFlag and the view's selection.
                        storeFlag.value = true
                    } else {
                        errorInfo = httpResponse.errorInfo
                        storeFlag.value = false
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    storeFlag.value = false
                }
            }

            override fun onFailure(response: String?) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                storeFlag.value = false
            }
        }
        MyHttpUtils.deleteMemberStore(tag, params, callback)
    }

    // 按照地图区域获取电站信息
    fun loadAreaRectMap(tag: Context, longitude: String, latitude: String, ax1: String, ay1: String, ax2: String, ay2: String, bx1: String, by1: String, bx2: String, by2: String) {
        // Sends longitude, latitude and the eight ax, ay, bx and by strings exactly as passed,
        // with no parsing or validation.
        val params = MyHttpParams()
        params.put("longitude", longitude)
        params.put("latitude", latitude)
        params.put("ax1", ax1)
        params.put("ay1", ay1)
        params.put("ax2", ax2)
        params.put("ay2", ay2)
        params.put("bx1", bx1)
        params.put("by1", by1)
        params.put("bx2", bx2)
        params.put("by2", by2)
        val callback = object : MyHttpCallBack() {
            override fun onSuccess(response: String?) {
                try {
                    val result = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    // A non-zero errorCode copies the server's errorInfo and posts null.
                    if (result.errorCode == 0) {
                        val dataList = JSONArray.parseArray(result.data, SubstMapEntity::class.java)
                        // A null array from the parser throws at the !! and lands in the catch, so
                        // missing and empty data both end as null. Unlike the list methods above,
                        // an empty area leaves errorInfo untouched.
                        if (dataList!!.size > 0) {
                            subsMapList.value = dataList as ArrayList<SubstMapEntity>
                        } else {
                            subsMapList.value = null
                        }
                    } else {
                        errorInfo = result.errorInfo
                        subsMapList.value = null
                    }
                } catch (e: Exception) {
                    // The catch and onFailure here do not set errorInfo.
                    subsMapList.value = null
                }
            }

            override fun onFailure(response: String?) {
                subsMapList.value = null
            }
        }
        MyHttpUtils.listStationByAreaRectMap(tag, params, callback)
    }

    // 获取电站信息
    fun loadSubstDetails(tag: Context, substid: String, longitude: String, latitude: String) {
        // substid is sent as stationId, together with the given position. Any non-zero errorCode
        // is shown with a fixed local message instead of the server's errorInfo. A transport
        // failure also uses a fixed string rather than the string resource.
        val params = MyHttpParams()
        params.put("stationId", substid)
        params.put("longitude", longitude)
        params.put("latitude", latitude)
        val callback = object : MyHttpCallBack() {
            override fun onSuccess(response: String?) {
                try {
                    val entity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (entity.errorCode == 0) {
                        val data = JSONObject.parseObject(entity.data, SubstEntity::class.java)
                        subsDetails.value = data
                    } else {
                        errorInfo = "无充电站信息"
                        subsDetails.value = null
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    subsDetails.value = null
                }

            }

            override fun onFailure(response: String?) {
                errorInfo = "充电站信息获取失败"
                subsDetails.value = null
            }
        }
        MyHttpUtils.getStationMapSummary(tag, params, callback)
    }

    // 查询团队状态
    fun getTeamState(tag: Context) {
        // Keyed by the stored mobile number rather than the member id. TeamStateCallback handles
        // the result: it writes teamFlag and errorInfo back into this view model and persists the
        // flag through MyUtils.
        val params = MyHttpParams()
        params.put("mobile", MyUtils.obtainMobile(tag))
        val callback = TeamStateCallback(tag, this)
        MyHttpUtils.getTeamState(tag, params, callback)
    }

    // 查询是否是队长
    fun getTeamManagerState(tag: Context) {
        // TeamManagerStateCallback handles the result and judges the answer by the data field
        // instead of errorCode.
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(tag))
        val callback = TeamManagerStateCallback(tag, this)
        MyHttpUtils.getTeamManagerState(tag, params, callback)
    }

    // 查询电站是否存在停车费
    fun getParkFlag(tag: Context, substId: Int) {
        // parkString carries the fee note only when parkFeeFlag is 1. Any other flag, for example
        // 0, posts null with the server's errorInfo, so null means either no fee or a failure.
        val params = MyHttpParams()
        params.put("substId", substId)
        val back = object : MyHttpCallBack() {
            override fun onSuccess(result: String?) {
                try {
                    val entity = JSONObject.parseObject(result, HttpResponseEntity::class.java)
                    if (entity.errorCode == 0) {
                        val parkFee = JSONObject.parseObject(entity.data, ParkFeeEntity::class.java)
                        if (parkFee.parkFeeFlag == 1) {
                            parkString.value = parkFee.parkFeeNote
                        } else {
                            parkString.value = null
                            errorInfo = entity.errorInfo
                        }
                    } else {
                        parkString.value = null
                        errorInfo = entity.errorInfo
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    parkString.value = null
                }

            }

            // errorInfo takes the raw failure text here, assigned after the null has already been
            // posted.
            override fun onFailure(result: String?) {
                parkString.value = null
                errorInfo = result!!
            }
        }
        MyHttpUtils.getParkFlagByStation(tag, params, back)
    }
}
