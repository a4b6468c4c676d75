/*
 * Drives the charging flow for one pile by sending requests through MyHttpUtils and publishing
 * each outcome in a MutableLiveData that the screen observes. Every method builds a MyHttpParams
 * from its arguments and the fields on this object, then sends it. The callback parses the reply
 * as an HttpResponseEntity envelope, where errorCode 0 means success. It then posts the parsed
 * data (or true), or posts null, false or an empty string, usually after storing a message in
 * errorInfo. State passes between calls through plain fields: getPileData fills operatorId and
 * pileCode, the payment methods store paySerialnumber for rechargeSuc, and isSupportModeSelect
 * must settle supportModeSelect before recharge reads it. Alipay and WeChat payments are handed to
 * KEPay with the caller's KECallBack, so their outcome is reported there rather than in a
 * LiveData.
 */
package com.talvolio.viewmodel

import android.app.Activity
import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.talvolio.R
import com.talvolio.entity.ChargeAccountEntity
import com.talvolio.entity.ChargingPileDetailEntity
import com.talvolio.entity.HttpResponseEntity
import com.talvolio.entity.OrderEntity
import com.talvolio.entity.OrderFlagEntity
import com.talvolio.entity.ParkDetailsEntity
import com.talvolio.entity.ParkFeeEntity
import com.talvolio.entity.PayAmountEntity
import com.talvolio.entity.PayEntity
import com.talvolio.entity.PaySucEntity
import com.talvolio.entity.PileDetailEntity
import com.talvolio.entity.PromotionEntity
import com.talvolio.utils.MyHttpUtils
import com.talvolio.utils.MyUtils
import com.tencent.mm.sdk.modelpay.PayReq
import java.util.ArrayList
import java.util.Date
import ke.http.MyHttpCallBack
import ke.http.MyHttpParams
import ke.pay.KECallBack
import ke.pay.KEPay

/**
 * As an androidx ViewModel this object survives configuration changes, so the pile, gun and
 * payment identifiers held in its fields carry over between screen recreations. Every callback
 * publishes by assigning value, which LiveData only allows on the main thread.
 */
class ChargeViewModel : ViewModel() {
    var activityType: Int = 0
    /**
     * Filled by checkIsOrder from the server's bookFlag. The same number decides orderFlag, so a
     * stored 0 goes with booking not being offered.
     */
    var bookMaxTime: Int = 0
    /**
     * Sent by rechargeByOrder as bookType, alongside orderTime sent as durTime.
     */
    var bookType: Int = 0
    /**
     * Set by getPileData from the pile details. The account, team account, pay amount, coupon and
     * top-up requests all send it, so those calls depend on getPileData (or the caller) having
     * filled it first.
     */
    var operatorId: Int = 0
    var orderTime: Int = 0
    var orderType: Int = 0
    var orginActity: Int = 0
    /**
     * Key for getPileData. getParkFlag takes its own pileId argument and does not read this field.
     */
    var pileId: Int = 0
    var currentPage = MutableLiveData<Int>()
    /**
     * Sent by most requests. getPileData overwrites it with the code returned for pileId, and
     * order() sends its own argument of the same name instead.
     */
    var pileCode: String = ""
    /**
     * Read only by changeGun, which sends it as serialnumber.
     */
    var serialnumber: String = ""
    /**
     * Kept as text. The payment requests send it as a string, while changeGun converts it to an
     * Int.
     */
    var gunId: String = ""
    /**
     * Written when the server accepts a payment in recharge, rechargeInTeam, rechargeByOrder or
     * rechargeInAccount, and read by rechargeSuc. A newer payment overwrites the number of an
     * older one.
     */
    var paySerialnumber: String = ""
    /**
     * A value of 1 routes recharge and rechargeInTeam to the plain order endpoints. Any other
     * value uses the TTU endpoints and adds chargeLevel and wantEndTime to the request.
     */
    var pileModel: Int = 1
    var upMoney: Double = 1.0
    /**
     * orderStartTime and orderEndTime are sent by rechargeByOrder as bookStartTime and
     * bookEndTime.
     */
    var orderStartTime: String = ""
    var orderEndTime: String = ""
    /**
     * Holds the message of the latest failure from any request. Observers read it when their
     * LiveData turns null, false or empty. Nothing clears it on success, so a message from an
     * earlier request can still be here.
     */
    var errorInfo = ""
    /**
     * The LiveData fields carry request results to observers. Null marks failure for the entity
     * and list fields, and false marks failure for the flags. Several payment methods share
     * rechargeFlag.
     */
    var pileInfo = MutableLiveData<PileDetailEntity>()
    var orderFlag = MutableLiveData<Boolean>()
    var changeFlag = MutableLiveData<Boolean>()
    var changeDetail = MutableLiveData<ChargeAccountEntity>()
    /**
     * Has no value until isSupportModeSelect answers, and that method sets a value on every
     * outcome. recharge unwraps it with !!, so it must run after that answer arrives.
     */
    var supportModeSelect = MutableLiveData<Boolean>()
    /**
     * Written by recharge, rechargeInTeam and rechargeByOrder. It turns true only when no payment
     * SDK step is needed: capitalType 3, or any accepted team payment.
     */
    var rechargeFlag = MutableLiveData<Boolean>()
    var pileDetails = MutableLiveData<ChargingPileDetailEntity>()
    var teamChangeDetail = MutableLiveData<ChargeAccountEntity>()
    var payAmountList = MutableLiveData<ArrayList<PayAmountEntity>>()
    var paySucFlag = MutableLiveData<Boolean>()
    /**
     * Only rechargeInAccount writes it, and it only ever sets false.
     */
    var payFlag = MutableLiveData<Boolean>()
    /**
     * Unlike the other results, failure here is an empty string rather than null.
     */
    var lastOrderTime = MutableLiveData<String>()
    var updateOrderFlag = MutableLiveData<Boolean>()
    var orderFunFlag = MutableLiveData<Boolean>()
    var orderData = MutableLiveData<OrderEntity>()
    var couponsList = MutableLiveData<ArrayList<PromotionEntity>>()
    var parkString = MutableLiveData<String>()
    var parkDetails = MutableLiveData<ParkDetailsEntity>()

    //获取桩详情
    fun getPileDetail(tag: Context) {
        // Looks the pile up by pileCode, so that field must be set before calling.
        val params = MyHttpParams()
        params.put("pileCode", pileCode)
        val httpCallBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String) {
                try {
                    val re = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (re.errorCode == 0) {
                        // Only an errorCode of 0 leads to parsing data; any other code copies the
                        // server's errorInfo and posts null.
                        val data = JSONObject.parseObject(re.data, PileDetailEntity::class.java)
                        pileInfo.value = data
                    } else {
                        errorInfo = re.errorInfo
                        pileInfo.value = null
                    }
                } catch (e: Exception) {
                    // Parsing errors land here, for example a malformed body or a data field of
                    // the wrong shape. The exception message replaces errorInfo only when it is
                    // non-null; otherwise the previous message stays. All other methods catch the
                    // same way.
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    pileInfo.value = null
                }
            }

            override fun onFailure(errorMsg: String) {
                // The library's errorMsg is ignored and a localized connection-failure string is
                // stored instead. Most methods below do the same.
                errorInfo = tag.getString(R.string.connect_server_failed)
                pileInfo.value = null
            }
        }
        // The request is asynchronous: this method returns at once, and pileInfo changes only when
        // one of the callbacks above fires.
        MyHttpUtils.getPileDetail(tag, params, httpCallBack)
    }

    fun getParkFlag(tag: Context, pileId: Int) {
        // Takes pileId as an argument instead of reading the field. On a transport failure it
        // keeps the library's errorMsg rather than the localized string.
        val params = MyHttpParams()
        params.put("pileId", pileId)
        val httpCallBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String) {
                try {
                    val re = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (re.errorCode == 0) {
                        val data = JSONObject.parseObject(re.data, ParkFeeEntity::class.java)
                        // Only a parkFeeFlag of exactly 1 publishes the fee note. Any other flag
                        // posts null, the same signal as a failed request, so observers can tell
                        // the two apart only through errorInfo.
                        if (data.parkFeeFlag == 1) {
                            parkString.value = data.parkFeeNote
                        } else {
                            errorInfo = re.errorInfo
                            parkString.value = null
                        }
                    } else {
                        errorInfo = re.errorInfo
                        parkString.value = null
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    parkString.value = null
                }
            }

            override fun onFailure(errorMsg: String) {
                errorInfo = errorMsg
                parkString.value = null
            }
        }
        MyHttpUtils.getParkFlagByPile(tag, params, httpCallBack)
    }

    //判断是否能够预约
    fun checkIsOrder(tag: Context) {
        val params = MyHttpParams()
        // Asks whether the pile identified by pileCode accepts bookings.
        params.put("pileCode", pileCode)
        val httpCallBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String) {
                try {
                    val re = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (re.errorCode == 0) {
                        val data = JSONObject.parseObject(re.data, OrderFlagEntity::class.java)
                        // bookFlag is used both as the booking limit and as the yes/no answer. For
                        // example, 30 stores bookMaxTime 30 and posts true, while 0 or a negative
                        // value posts false.
                        bookMaxTime = data.bookFlag
                        orderFlag.value = data.bookFlag > 0
                    } else {
                        // An error reply posts false without touching errorInfo, so any message
                        // shown then is left over from an earlier request.
                        orderFlag.value = false
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    orderFlag.value = false
                }
            }

            override fun onFailure(errorMsg: String) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                orderFlag.value = false
            }
        }
        MyHttpUtils.checkIsOrder(tag, params, httpCallBack)
    }

    fun changeGun(tag: Context) {
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(tag))
        params.put("serialnumber", serialnumber)
        params.put("pileCode", pileCode)
        // toInt throws NumberFormatException here, before any request is sent, when gunId is not a
        // decimal integer. Nothing in this method catches that exception.
        params.put("gunId", gunId.toInt())
        val httpCallBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String) {
                try {
                    val re = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (re.errorCode == 0) {
                        // Success carries no data; only the errorCode is checked.
                        changeFlag.value = true
                    } else {
                        errorInfo = re.errorInfo
                        changeFlag.value = false
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    changeFlag.value = false
                }
            }

            override fun onFailure(errorMsg: String) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                changeFlag.value = false
            }
        }
        MyHttpUtils.getChangeGun(tag, params, httpCallBack)
    }

    //获取账户金额
    fun getChargeDetail(tag: Context) {
        val params = MyHttpParams()
        // Reads the member's account for the current operatorId, so getPileData or the caller must
        // have set that field first.
        params.put("memberId", MyUtils.obtainMemberId(tag))
        params.put("operatorId", operatorId)
        val httpCallBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String) {
                try {
                    val re = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (re.errorCode == 0) {
                        // The parsed ChargeAccountEntity is posted as is; a data field the parser
                        // turns into null is posted as null, indistinguishable from failure.
                        val data = JSONObject.parseObject(re.data, ChargeAccountEntity::class.java)
                        changeDetail.value = data
                    } else {
                        errorInfo = re.errorInfo
                        changeDetail.value = null
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    changeDetail.value = null
                }
            }

            override fun onFailure(errorMsg: String) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                changeDetail.value = null
            }
        }
        MyHttpUtils.getAccountInfo(tag, params, httpCallBack)
    }

    fun getParkDetails(tag: Context) {
        val params = MyHttpParams()
        // Combines the member id with the current pileCode; the result goes to parkDetails,
        // separate from the fee note that getParkFlag posts to parkString.
        params.put("memberId", MyUtils.obtainMemberId(tag))
        params.put("pileCode", pileCode)
        val httpCallBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String) {
                try {
                    val re = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (re.errorCode == 0) {
                        val data = JSONObject.parseObject(re.data, ParkDetailsEntity::class.java)
                        parkDetails.value = data
                    } else {
                        errorInfo = re.errorInfo
                        parkDetails.value = null
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    parkDetails.value = null
                }
            }

            override fun onFailure(errorMsg: String) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                parkDetails.value = null
            }
        }
        MyHttpUtils.getParkInfo(tag, params, httpCallBack)
    }

    fun recharge(
        tag: Activity,
        capitalType: Int,
        couponId: Int,
        amount: Int,
        chargeLevel: Int,
        endTime: String,
        modeSelect: Int,
        modeTypeData: String,
        keCallBack: KECallBack
    ) {
        // The common fields are set first. The mode or TTU fields are added at the end, just
        // before the endpoint is chosen, because which ones apply depends on supportModeSelect and
        // pileModel.
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(tag))
        params.put("capitalType", capitalType)
        params.put("pileCode", pileCode)
        params.put("gunId", gunId)
        params.put("couponId", couponId)
        params.put("amount", amount)
        val httpCallBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String) {
                try {
                    val re = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (re.errorCode == 0) {
                        val data = JSONObject.parseObject(re.data, PayEntity::class.java)
                        // Stored before dispatch so that rechargeSuc can later query this payment,
                        // even if the SDK step below fails.
                        paySerialnumber = data.paySerialnumber
                        // capitalType picks the route. 1 passes the server's response string to
                        // the Alipay flow. 2 builds a WeChat PayReq. 3 needs no external step and
                        // posts true at once. Any other value posts nothing at all.
                        when (capitalType) {
                            1 -> {
                                KEPay.getInstance(tag).reqAliPay(data.response, true, keCallBack)
                            }
                            2 -> {
                                // The JSON key "package" does not match PayReq's field name
                                // packageValue, so parsing by field name leaves it unset. It is
                                // read with org.json and copied over. A response that is not a
                                // JSON object throws here, and the catch posts false.
                                val mainJSON = org.json.JSONObject(data.response)
                                val payReq = JSONObject.parseObject(data.response, PayReq::class.java)
                                payReq.packageValue = mainJSON.getString("package")
                                KEPay.getInstance(tag).reqWXPay(payReq, keCallBack)
                            }
                            3 -> {
                                rechargeFlag.value = true
                            }
                        }
                    } else {
                        errorInfo = re.errorInfo
                        rechargeFlag.value = false
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    rechargeFlag.value = false
                }
            }

            override fun onFailure(errorMsg: String) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                rechargeFlag.value = false
            }
        }
        // Mode-select piles take priority over pileModel: they always use the mode endpoint with
        // chargeLevel, wantEndTime and moreType. For example, modeSelect 1 sends moreTypeData 0,
        // while modeSelect 2 with modeTypeData "80" sends moreType 2 and moreTypeData "80".
        if (supportModeSelect.value!!) {
            params.put("chargeLevel", chargeLevel)
            params.put("wantEndTime", endTime)
            params.put("moreType", modeSelect)
            if (modeSelect == 1) {
                params.put("moreTypeData", 0)
            } else {
                params.put("moreTypeData", modeTypeData)
            }
            MyHttpUtils.addChargeOrderModePay(tag, params, httpCallBack)
        } else {
            // Without mode select, pileModel 1 sends only the common fields. Any other model adds
            // chargeLevel and wantEndTime for the TTU endpoint.
            if (pileModel == 1) {
                MyHttpUtils.addChargeOrderPay(tag, params, httpCallBack)
            } else {
                params.put("chargeLevel", chargeLevel)
                params.put("wantEndTime", endTime)
                MyHttpUtils.addTTUChargeOrderPay(tag, params, httpCallBack)
            }
        }
    }

    fun rechargeInTeam(
        tag: Activity,
        capitalType: Int,
        couponId: Int,
        amount: Int,
        chargeLevel: Int,
        endTime: String
    ) {
        // Same common fields as recharge, but no KECallBack is taken and no payment SDK is
        // started.
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(tag))
        params.put("capitalType", capitalType)
        params.put("pileCode", pileCode)
        params.put("gunId", gunId)
        params.put("couponId", couponId)
        params.put("amount", amount)
        val httpCallBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String) {
                try {
                    val re = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (re.errorCode == 0) {
                        val payEntity = JSONObject.parseObject(re.data, PayEntity::class.java)
                        paySerialnumber = payEntity.paySerialnumber
                        // Acceptance alone counts as success for every capitalType, so true is
                        // posted right after storing paySerialnumber.
                        rechargeFlag.value = true
                    } else {
                        errorInfo = re.errorInfo
                        rechargeFlag.value = false
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    rechargeFlag.value = false
                }
            }

            override fun onFailure(errorMsg: String) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                rechargeFlag.value = false
            }
        }
        // There is no mode-select branch here; only pileModel decides the endpoint and whether
        // chargeLevel and wantEndTime are added.
        if (pileModel == 1) {
            MyHttpUtils.addTeamChargeOrderPay(tag, params, httpCallBack)
        } else {
            params.put("chargeLevel", chargeLevel)
            params.put("wantEndTime", endTime)
            MyHttpUtils.addTTUTeamChargeOrderPay(tag, params, httpCallBack)
        }
    }

    //预约支付
    fun rechargeByOrder(
        tag: Activity,
        capitalType: Int,
        couponId: Int,
        amount: Int,
        chargeLevel: Int,
        endTime: String,
        keCallBack: KECallBack
    ) {
        // The booking window comes from the orderTime, bookType, orderStartTime and orderEndTime
        // fields, which must be filled before calling. Unlike recharge, chargeLevel and
        // wantEndTime are always sent.
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(tag))
        params.put("pileCode", pileCode)
        params.put("gunId", gunId)
        params.put("payMoney", amount)
        params.put("durTime", orderTime)
        params.put("bookType", bookType)
        params.put("bookStartTime", orderStartTime)
        params.put("bookEndTime", orderEndTime)
        params.put("couponId", couponId)
        params.put("capitalType", capitalType)
        params.put("chargeLevel", chargeLevel)
        params.put("wantEndTime", endTime)

        val httpCallBack = object : MyHttpCallBack() {
            override fun onSuccess(re: String) {
                try {
                    val response = JSONObject.parseObject(re, HttpResponseEntity::class.java)
                    if (response.errorCode == 0) {
                        val data = JSONObject.parseObject(response.data, PayEntity::class.java)
                        paySerialnumber = data.paySerialnumber
                        // Same three-way dispatch as recharge, including the separate read of
                        // "package" for WeChat. A capitalType outside 1 to 3 leaves rechargeFlag
                        // unchanged.
                        when (capitalType) {
                            1 -> {
                                KEPay.getInstance(tag).reqAliPay(data.response, true, keCallBack)
                            }
                            2 -> {
                                val mainJSON = org.json.JSONObject(data.response)
                                val payReq = JSONObject.parseObject(data.response, PayReq::class.java)
                                payReq.packageValue = mainJSON.getString("package")
                                KEPay.getInstance(tag).reqWXPay(payReq, keCallBack)
                            }
                            3 -> {
                                rechargeFlag.value = true
                            }
                        }
                    } else {
                        errorInfo = response.errorInfo
                        rechargeFlag.value = false
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    rechargeFlag.value = false
                }
            }

            override fun onFailure(errorMsg: String) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                rechargeFlag.value = false
            }
        }
        // A single endpoint is used regardless of pileModel or supportModeSelect.
        MyHttpUtils.addOrderPay(tag, params, httpCallBack)
    }

    //判断桩是否支持模式选择
    fun isSupportModeSelect(tag: Context) {
        val params = MyHttpParams()
        params.put("pileCode", pileCode)
        val httpCallBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String) {
                try {
                    val re = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (re.errorCode == 0) {
                        // data is the raw string from the envelope. "0" gives false, and any other
                        // integer such as "1" gives true. A non-numeric string throws
                        // NumberFormatException, which the catch turns into false.
                        val data = re.data.toInt()
                        supportModeSelect.value = data != 0
                    } else {
                        supportModeSelect.value = false
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    supportModeSelect.value = false
                }
            }

            override fun onFailure(errorMsg: String) {
                // A transport failure posts false but leaves errorInfo unchanged.
                supportModeSelect.value = false
            }
        }
        MyHttpUtils.getSupportModeSelect(tag, params, httpCallBack)
    }

    //获取桩信息
    fun getPileData(tag: Context) {
        val params = MyHttpParams()
        // Uses the pileId field, whereas the other pile lookups use pileCode.
        params.put("pileId", pileId)
        val httpCallBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String) {
                try {
                    val re = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (re.errorCode == 0) {
                        val data = JSONObject.parseObject(re.data, ChargingPileDetailEntity::class.java)
                        // operatorId and pileCode are copied into the fields before posting, so an
                        // observer reacting to pileDetails can immediately call methods that send
                        // them. A null parse result makes !! throw, and the catch posts null.
                        operatorId = data!!.operatorId
                        pileCode = data.pileCode
                        pileDetails.value = data
                    } else {
                        errorInfo = re.errorInfo
                        pileDetails.value = null
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    pileDetails.value = null
                }
            }

            override fun onFailure(errorMsg: String) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                pileDetails.value = null
            }
        }
        MyHttpUtils.getChargingPileDetail(tag, params, httpCallBack)
    }

    //获取团队账户金额
    fun getTeamChargeDetail(tag: Context) {
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(tag))
        // Same request shape as getChargeDetail, but it goes to the team endpoint and publishes to
        // teamChangeDetail, so the two results never overwrite each other.
        params.put("operatorId", operatorId)
        val httpCallBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String) {
                try {
                    val re = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (re.errorCode == 0) {
                        val data = JSONObject.parseObject(re.data, ChargeAccountEntity::class.java)
                        teamChangeDetail.value = data
                    } else {
                        errorInfo = re.errorInfo
                        teamChangeDetail.value = null
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    teamChangeDetail.value = null
                }
            }

            override fun onFailure(errorMsg: String) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                teamChangeDetail.value = null
            }
        }
        MyHttpUtils.getTeamAccountInfo(tag, params, httpCallBack)
    }

    //获取支付金额列表
    fun loadPayAmount(tag: Context, type: Int) {
        val params = MyHttpParams()
        params.put("operatorId", operatorId)
        val httpCallBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String) {
                try {
                    val re = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (re.errorCode == 0) {
                        val data = JSONArray.parseArray(re.data, PayAmountEntity::class.java)
                        if (data != null && data.size >= 0) {
                            // A reply with an empty array is posted as an empty list, not null.
                            // Only a failure or a missing array gives null.
                            payAmountList.value = data as ArrayList<PayAmountEntity>?
                        } else {
                            payAmountList.value = null
                        }
                    } else {
                        errorInfo = re.errorInfo
                        payAmountList.value = null
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    payAmountList.value = null
                }
            }

            override fun onFailure(errorMsg: String) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                payAmountList.value = null
            }
        }
        // type 0 asks getPromotionMaxMoney, and any other value asks getServicePromotion. Both
        // post to payAmountList, so when both run, observers see whichever reply arrives last.
        if (type == 0) {
            MyHttpUtils.getPromotionMaxMoney(tag, params, httpCallBack)
        } else {
            MyHttpUtils.getServicePromotion(tag, params, httpCallBack)
        }
    }

    /**
     * 充值
     */
    fun rechargeInAccount(tag: Activity, capitalType: Int, amount: Int, keCallBack: KECallBack, type: Int) {
        val params = MyHttpParams()
        // Unlike the pile payments, it sends operatorId and no pileCode or gunId.
        params.put("memberId", MyUtils.obtainMemberId(tag))
        params.put("capitalType", capitalType)
        params.put("operatorId", operatorId)
        params.put("amount", amount)
        val httpCallBack = object : MyHttpCallBack() {
            override fun onSuccess(re: String) {
                try {
                    val response = JSONObject.parseObject(re, HttpResponseEntity::class.java)
                    if (response.errorCode == 0) {
                        val data = JSONObject.parseObject(response.data, PayEntity::class.java)
                        paySerialnumber = data.paySerialnumber
                        // Only capitalType 1 and 2 are handled. Success is reported solely through
                        // keCallBack, and payFlag is only set to false, so its observers learn
                        // only of failures.
                        when (capitalType) {
                            1 -> {
                                KEPay.getInstance(tag).reqAliPay(data.response, true, keCallBack)
                            }
                            2 -> {
                                val mainJSON = org.json.JSONObject(data.response)
                                val payReq = JSONObject.parseObject(data.response, PayReq::class.java)
                                payReq.packageValue = mainJSON.getString("package")
                                KEPay.getInstance(tag).reqWXPay(payReq, keCallBack)
                            }
                        }
                    } else {
                        errorInfo = response.errorInfo
                        payFlag.value = false
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    payFlag.value = false
                }
            }

            override fun onFailure(error: String) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                payFlag.value = false
            }
        }
        // type 0 goes to addPayOrder, and any other value goes to addServiceOrder; the callback is
        // the same for both.
        when (type) {
            0 -> MyHttpUtils.addPayOrder(tag, params, httpCallBack)
            else -> MyHttpUtils.addServiceOrder(tag, params, httpCallBack)
        }
    }

    //查询充值状态
    fun rechargeSuc(tag: Context) {
        val params = MyHttpParams()
        // Asks about the payment whose serial number the last accepted payment call stored, so it
        // must run after that call has succeeded.
        params.put("paySerialnumber", paySerialnumber)
        val httpCallBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String) {
                try {
                    val re = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (re.errorCode == 0) {
                        val data = JSONObject.parseObject(re.data, PaySucEntity::class.java)
                        // An accepted query still posts false unless successFlag is exactly 1. In
                        // that case errorInfo takes whatever the envelope carried.
                        if (data.successFlag == 1) {
                            paySucFlag.value = true
                        } else {
                            errorInfo = re.errorInfo
                            paySucFlag.value = false
                        }
                    } else {
                        errorInfo = re.errorInfo
                        paySucFlag.value = false
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    paySucFlag.value = false
                }
            }

            override fun onFailure(errorMsg: String) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                paySucFlag.value = false
            }
        }
        MyHttpUtils.getRechargeState(tag, params, httpCallBack)
    }

    fun getLastOrderTime(tag: Context) {
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(tag))
        params.put("pileCode", pileCode)
        val httpCallBack = object : MyHttpCallBack() {
            override fun onSuccess(re: String) {
                try {
                    val response = JSONObject.parseObject(re, HttpResponseEntity::class.java)
                    if (response.errorCode == 0) {
                        // The data string is posted as is, without parsing. Failures post an empty
                        // string, so observers test for emptiness rather than null.
                        lastOrderTime.value = response.data
                    } else {
                        // A server error stores a fixed message instead of the server's errorInfo.
                        errorInfo = "获取时间失败"
                        lastOrderTime.value = ""
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    lastOrderTime.value = ""
                }
            }

            override fun onFailure(error: String) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                lastOrderTime.value = ""
            }
        }
        MyHttpUtils.getLastOrderTime(tag, params, httpCallBack)
    }

    fun updateOrderTime(tag: Context, orderSerialnumber: String, endTime: Long, durtime: Int) {
        val params = MyHttpParams()
        params.put("orderSerialnumber", orderSerialnumber)
        // endTime is milliseconds since the epoch, turned into text by MyUtils.ymdHmsFormatter
        // before it is sent.
        params.put("bookEndTime", MyUtils.ymdHmsFormatter.format(Date(endTime)))
        params.put("durtime", durtime)
        val httpCallBack = object : MyHttpCallBack() {
            override fun onSuccess(re: String) {
                try {
                    val response = JSONObject.parseObject(re, HttpResponseEntity::class.java)
                    if (response.errorCode == 0) {
                        // The refresh runs asynchronously, so updateOrderFlag becomes true before
                        // orderData holds the new end time. Observers that need the changed order
                        // must wait for orderData.
                        loadOrderData(tag, orderSerialnumber)
                        updateOrderFlag.value = true
                    } else {
                        errorInfo = "修改失败"
                        updateOrderFlag.value = false
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    updateOrderFlag.value = false
                }
            }

            override fun onFailure(error: String) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                updateOrderFlag.value = false
            }
        }
        MyHttpUtils.updateOrderTime(tag, params, httpCallBack)
    }

    //控制预约单
    fun order(tag: Context, pileCode: String, gunId: Int, orderSerialnumber: String, cmd: Int) {
        val params = MyHttpParams()
        // pileCode and gunId here are parameters that shadow the fields, so the request uses the
        // values passed in. gunId goes out as an Int, unlike the payment calls. cmd is sent
        // through unchanged.
        params.put("memberId", MyUtils.obtainMemberId(tag))
        params.put("pileCode", pileCode)
        params.put("gunId", gunId)
        params.put("orderSerialnumber", orderSerialnumber)
        params.put("cmd", cmd)
        val httpCallBack = object : MyHttpCallBack() {
            override fun onSuccess(re: String) {
                try {
                    val response = JSONObject.parseObject(re, HttpResponseEntity::class.java)
                    if (response.errorCode == 0) {
                        // As in updateOrderTime, orderData is refreshed first and orderFunFlag
                        // turns true before that refresh returns.
                        loadOrderData(tag, orderSerialnumber)
                        orderFunFlag.value = true
                    } else {
                        // A server error stores one fixed message whatever cmd was, ignoring the
                        // server's errorInfo.
                        errorInfo = "取消预约失败~"
                        orderFunFlag.value = false
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    orderFunFlag.value = false
                }
            }

            override fun onFailure(error: String) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                orderFunFlag.value = false
            }
        }
        MyHttpUtils.sendOrderRequest(tag, params, httpCallBack)
    }

    //获取预约单详情
    fun loadOrderData(tag: Context, orderSerialnumber: String) {
        val params = MyHttpParams()
        // The order number is sent under the key serialnumber. updateOrderTime and order also call
        // this after a successful change.
        params.put("serialnumber", orderSerialnumber)
        val httpCallBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String) {
                try {
                    val re = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (re.errorCode == 0) {
                        val data = JSONObject.parseObject(re.data, OrderEntity::class.java)
                        // A successful envelope with missing or null data posts null with a fixed
                        // message instead of an empty order.
                        if (data != null) {
                            orderData.value = data
                        } else {
                            errorInfo = "连接异常，请稍后尝试~"
                            orderData.value = null
                        }
                    } else {
                        errorInfo = re.errorInfo
                        orderData.value = null
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    orderData.value = null
                }
            }

            override fun onFailure(errorMsg: String) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                orderData.value = null
            }
        }
        MyHttpUtils.getChargingOrderDetail(tag, params, httpCallBack)
    }

    fun loadCoupons(tag: Context) {
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(tag))
        // Needs operatorId, so the coupons listed are those for the operator that getPileData or
        // the caller set.
        params.put("operatorId", operatorId)
        val httpCallBack = object : MyHttpCallBack() {
            override fun onSuccess(re: String) {
                try {
                    val response = JSONObject.parseObject(re, HttpResponseEntity::class.java)
                    if (response.errorCode == 0) {
                        val list = JSONArray.parseArray(response.data, PromotionEntity::class.java)
                        // A missing or empty array posts null with a fixed message. loadPayAmount,
                        // by contrast, posts an empty list for an empty array.
                        if (list != null && list.size > 0) {
                            // Only a non-empty list reaches observers, so a non-null couponsList
                            // always holds at least one PromotionEntity.
                            couponsList.value = list as ArrayList<PromotionEntity>
                        } else {
                            errorInfo = "暂无可用优惠卷"
                            couponsList.value = null
                        }
                    } else {
                        errorInfo = response.errorInfo
                        couponsList.value = null
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        errorInfo = e.message!!
                    }
                    couponsList.value = null
                }
            }

            override fun onFailure(error: String) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                couponsList.value = null
            }
        }
        MyHttpUtils.getCouponByoperatorId(tag, params, httpCallBack)
    }
}
