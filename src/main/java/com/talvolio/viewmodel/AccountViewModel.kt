/*
 * Backs the account, charging-card, charge-record, coupon and invoicing screens: each public
 * method builds request parameters, sends one request through MyHttpUtils and publishes the parsed
 * result to one MutableLiveData field. Every callback first parses the response into
 * HttpResponseEntity, then reads its data string only when errorCode is 0. Empty results, server
 * errors, parse exceptions and network failures all end up as null (or false for the boolean
 * flags), and the cause is written to the shared errorInfo string. Writing value directly means
 * the callbacks must run on the main thread. invocie reads invoicedInfo, so loadInvoiceInfo has to
 * have published a value before it is called.
 */
package com.talvolio.viewmodel

import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.talvolio.R
import com.talvolio.entity.AccountEntity
import com.talvolio.entity.ChargeRecordEntity
import com.talvolio.entity.ChargedListEntity
import com.talvolio.entity.HttpResponseEntity
import com.talvolio.entity.InvoicingDetailsEntity
import com.talvolio.entity.InvoicingEntity
import com.talvolio.entity.InvoicingHistoryEntity
import com.talvolio.entity.InvoicingListEntity
import com.talvolio.entity.MyCardEntity
import com.talvolio.entity.PromotionEntity
import com.talvolio.entity.RechargeRecordEntity
import com.talvolio.utils.MyHttpUtils
import com.talvolio.utils.MyUtils

import ke.http.MyHttpCallBack
import ke.http.MyHttpParams

/**
 * The observed LiveData fields are the only output of the request methods; none of the methods
 * returns anything.
 */
class AccountViewModel : ViewModel() {

    /**
     * Shared by every request; whichever callback fails last overwrites it. Success paths leave it
     * untouched, so it only means something when read together with a null or false value.
     */
    var errorInfo = ""
    /**
     * Null covers every unhappy case: an empty list, a non-zero errorCode, an exception, or a
     * connection failure. Observers tell these apart only through errorInfo.
     */
    var accountList = MutableLiveData<ArrayList<AccountEntity>>()
    var cardList = MutableLiveData<ArrayList<MyCardEntity>>()
    /**
     * Set by updateCardName: true on errorCode 0, false on a server or connection failure, and
     * null when parsing throws. Observers therefore have to handle three outcomes.
     */
    var updateCard = MutableLiveData<Boolean>()
    /**
     * Set by updateCardState; every path other than errorCode 0 publishes false.
     */
    var updateCardState= MutableLiveData<Boolean>()

    var chargeRecord = MutableLiveData<ArrayList<ChargeRecordEntity>>()
    /**
     * Holds a single order parsed from the data object, not a list; null on any failure.
     */
    var chargeOrder = MutableLiveData<ChargedListEntity>()

    var rechargeRecord = MutableLiveData<ArrayList<RechargeRecordEntity>>()

    var couponsList = MutableLiveData<ArrayList<PromotionEntity>>()

    /**
     * A single object per request; null means the data parsed to nothing or the request failed.
     */
    var invoicingList = MutableLiveData<InvoicingListEntity>()
    /**
     * Read back by invocie when building the submit request, so it doubles as input state and not
     * only as output.
     */
    var invoicedInfo = MutableLiveData<InvoicingEntity>()

    /**
     * True only when the submit response has errorCode 0.
     */
    var sumitFlag = MutableLiveData<Boolean>()

    var invoicedHistory = MutableLiveData<ArrayList<InvoicingHistoryEntity>>()

    var invoicedDetails = MutableLiveData<InvoicingDetailsEntity>()

    /**
     * type 0 selects the personal account endpoint and any other value selects the team one; both
     * share the same parameters and callback.
     */
    fun loadAccount(tag: Context, type: Int) {

        val httpParams = MyHttpParams()
        // The member id comes from MyUtils using the passed Context, which is also used to resolve
        // the connection-failure string.
        httpParams.put("memberId", MyUtils.obtainMemberId(tag))

        val httpCallBack = object : MyHttpCallBack() {

            override fun onSuccess(response: String?) {
                try {

                    // Parsing happens inside the try, so malformed JSON is handled by the catch
                    // below and publishes null instead of crashing the callback.
                    val httpResponseEntity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    // errorCode 0 is the only success signal; only then is the data string parsed
                    // as a list.
                    if (httpResponseEntity.errorCode == 0) {
                        val tempList = JSONArray.parseArray(httpResponseEntity.data, AccountEntity::class.java)

                        // Unlike the later methods this uses !!, so a null list throws a
                        // NullPointerException. The catch turns that into a null value too, with
                        // errorInfo set from the exception message if it has one.
                        if (tempList!!.size <= 0) {
                            accountList.value = null
                        } else {
                            accountList.value = tempList as ArrayList<AccountEntity>
                        }

                    } else {
                        // The server's own message is kept for the observer to show.
                        errorInfo = httpResponseEntity.errorInfo
                        accountList.value = null
                    }

                } catch (ex: Exception) {
                    // An exception with no message leaves any earlier errorInfo in place.
                    if (ex.message != null) {
                        errorInfo = ex.message!!
                    }
                    accountList.value = null
                }
            }

            // The reason argument is ignored; errorInfo always gets the localized
            // connection-failure string.
            override fun onFailure(reason: String?) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                accountList.value = null
            }
        }

        // The callback object is built once and handed to whichever endpoint type picks.
        if (type == 0) {
            //我的账户
            MyHttpUtils.listAccountInfo(tag, httpParams, httpCallBack)
        } else {
            //企业账户
            MyHttpUtils.listTeamAccountInfo(tag, httpParams, httpCallBack)
        }
    }

    //我的充电卡
    fun loadCardList(tag: Context) {

        val httpParams = MyHttpParams()
        httpParams.put("memberId", MyUtils.obtainMemberId(tag))

        val httpCallBack = object : MyHttpCallBack() {

            override fun onSuccess(response: String?) {
                try {

                    val httpResponseEntity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (httpResponseEntity.errorCode == 0) {
                        val tempList = JSONArray.parseArray(httpResponseEntity.data, MyCardEntity::class.java)

                        // Elvis binds tighter than <=, so this reads (size ?: 0) <= 0. A null list
                        // gives 0 <= 0, which is true, and publishes null; a list of 3 gives false
                        // and is published.
                        if (tempList?.size ?: 0 <= 0) {
                            cardList.value = null
                        } else {
                            cardList.value = tempList as ArrayList<MyCardEntity>
                        }

                    } else {
                        errorInfo = httpResponseEntity.errorInfo
                        cardList.value = null
                    }

                } catch (ex: Exception) {
                    if (ex.message != null) {
                        errorInfo = ex.message!!
                    }
                    cardList.value = null
                }
            }

            override fun onFailure(reason: String?) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                cardList.value = null
            }
        }

        MyHttpUtils.getCardList(tag, httpParams, httpCallBack)
    }

    //修改卡名称
    fun updateCardName(tag: Context, cardno: String, cardname: String) {

        // The server identifies the card by cardno and the member, and the new name is sent as
        // cardName.
        val httpParams = MyHttpParams()
        httpParams.put("memberId", MyUtils.obtainMemberId(tag))
        httpParams.put("cardno", cardno)
        httpParams.put("cardName", cardname)

        val httpCallBack = object : MyHttpCallBack() {

            override fun onSuccess(response: String?) {
                try {

                    val httpResponseEntity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (httpResponseEntity.errorCode == 0) {

                        // No data is parsed on success; the errorCode alone decides the outcome.
                        updateCard.value = true

                    } else {
                        errorInfo = httpResponseEntity.errorInfo
                        updateCard.value = false
                    }

                } catch (ex: Exception) {
                    if (ex.message != null) {
                        errorInfo = ex.message!!
                    }
                    // Published as null here, while the two other failure paths publish false.
                    updateCard.value = null
                }
            }

            override fun onFailure(reason: String?) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                updateCard.value = false
            }
        }

        MyHttpUtils.updateCardName(tag, httpParams, httpCallBack)
    }

    //修改卡状态
    fun updateCardState(tag: Context, cardno: String) {

        // Only the card number is sent with the member id; the target state is not passed in, so
        // the server decides it.
        val httpParams = MyHttpParams()
        httpParams.put("memberId", MyUtils.obtainMemberId(tag))
        httpParams.put("cardno", cardno)

        val httpCallBack = object : MyHttpCallBack() {

            override fun onSuccess(response: String?) {
                try {

                    val httpResponseEntity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (httpResponseEntity.errorCode == 0) {

                        updateCardState.value = true

                    } else {
                        errorInfo = httpResponseEntity.errorInfo
                        updateCardState.value = false
                    }

                } catch (ex: Exception) {
                    if (ex.message != null) {
                        errorInfo = ex.message!!
                    }
                    // Every non-success path, including exceptions, publishes false, so observers
                    // of updateCardState only ever see true or false.
                    updateCardState.value = false
                }
            }

            override fun onFailure(reason: String?) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                updateCardState.value = false
            }
        }

        MyHttpUtils.updateCardState(tag, httpParams, httpCallBack)
    }

    //获取某个账户的充电记录
    fun loadChargeData(tag: Context, nowPage: Int, pageSize: Int, type: Int) {

        // nowPage and pageSize are passed through unchanged. An empty page publishes null, just
        // like an error does, so pagination code cannot tell the end of the data apart from a
        // failure without errorInfo.
        val httpParams = MyHttpParams()
        httpParams.put("memberId", MyUtils.obtainMemberId(tag))
        httpParams.put("nowPage", nowPage)
        httpParams.put("pageSize", pageSize)

        val httpCallBack = object : MyHttpCallBack() {

            override fun onSuccess(response: String?) {

                try {

                    val httpResponseEntity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (httpResponseEntity.errorCode == 0) {

                        val tempList = JSONArray.parseArray(httpResponseEntity.data, ChargeRecordEntity::class.java)

                        if (tempList?.size?:0 <= 0) {
                            chargeRecord.value = null
                        } else {
                            chargeRecord.value = tempList as ArrayList<ChargeRecordEntity>
                        }

                    } else {
                        errorInfo = httpResponseEntity.errorInfo
                        chargeRecord.value = null
                    }

                } catch (ex: Exception) {
                    if (ex.message != null) {
                        errorInfo = ex.message!!
                    }
                    chargeRecord.value = null
                }

            }

            override fun onFailure(reason: String?) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                chargeRecord.value = null
            }
        }

        // type 0 asks for personal charge records and any other value for team records, using the
        // same paging parameters.
        if (type == 0) {
            MyHttpUtils.getChargeRecord(tag, httpParams, httpCallBack)
        } else {
            MyHttpUtils.getTeamChargeRecord(tag, httpParams, httpCallBack)
        }

    }

    //获取某次充电的订单详情
    fun loadChargeOrder(tag: Context, serialnumber: String) {

        // Only the serial number is sent; unlike the other requests there is no member id.
        val httpParams = MyHttpParams()
        httpParams.put("serialnumber", serialnumber)

        val httpCallBack = object : MyHttpCallBack() {

            override fun onSuccess(response: String?) {

                try {

                    val httpResponseEntity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (httpResponseEntity.errorCode == 0) {

                        // The data is parsed as a single object. A null result is published as is,
                        // with no errorInfo message.
                        chargeOrder.value = JSONObject.parseObject(httpResponseEntity.data, ChargedListEntity::class.java)

                    } else {
                        errorInfo = httpResponseEntity.errorInfo
                        chargeOrder.value = null
                    }

                } catch (ex: Exception) {
                    if (ex.message != null) {
                        errorInfo = ex.message!!
                    }
                    chargeOrder.value = null
                }

            }

            override fun onFailure(reason: String?) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                chargeOrder.value = null
            }
        }

        MyHttpUtils.getChargeRecordDetail(tag, httpParams, httpCallBack)
    }

    //个人充值记录
    fun loadRechargeRecordData(tag: Context, nowPage: Int, pageSize: Int) {

        // Sends the same paging parameters as loadChargeData, but there is no team variant here.
        val httpParams = MyHttpParams()
        httpParams.put("memberId", MyUtils.obtainMemberId(tag))
        httpParams.put("nowPage", nowPage)
        httpParams.put("pageSize", pageSize)

        val httpCallBack = object : MyHttpCallBack() {

            override fun onSuccess(response: String?) {

                try {

                    val httpResponseEntity = JSONObject.parseObject(response, HttpResponseEntity::class.java)

                    if (httpResponseEntity.errorCode == 0) {
                        val tempList = JSONArray.parseArray(httpResponseEntity.data, RechargeRecordEntity::class.java)

                        if (tempList?.size?:0 <= 0) {
                            rechargeRecord.value = null
                        } else {
                            rechargeRecord.value = tempList as ArrayList<RechargeRecordEntity>
                        }

                    } else {
                        errorInfo = httpResponseEntity.errorInfo
                        rechargeRecord.value = null
                    }

                } catch (ex: Exception) {
                    if (ex.message != null) {
                        errorInfo = ex.message!!
                    }
                    rechargeRecord.value = null
                }

            }

            override fun onFailure(reason: String?) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                rechargeRecord.value = null
            }
        }

        MyHttpUtils.getRechargeRecord(tag, httpParams, httpCallBack)
    }

    //获取优惠券
    fun loadCoupons(tag: Context, useFlag: Int) {

        // useFlag is sent to the server and also picks which empty-list message is shown below.
        val httpParams = MyHttpParams()
        httpParams.put("memberId", MyUtils.obtainMemberId(tag))
        httpParams.put("useFlag", useFlag)

        val httpCallBack = object : MyHttpCallBack() {

            override fun onSuccess(response: String?) {

                try {

                    val httpResponseEntity = JSONObject.parseObject(response, HttpResponseEntity::class.java)

                    if (httpResponseEntity.errorCode == 0) {
                        val tempList = JSONArray.parseArray(httpResponseEntity.data, PromotionEntity::class.java)

                        // Empty results get a message chosen by useFlag: 0 gives the
                        // no-available-coupons text and any other value gives the
                        // no-expired-coupons text.
                        if (tempList?.size?:0 <= 0) {
                            if (useFlag == 0) {
                                errorInfo = "暂无可用优惠卷"
                            } else {
                                errorInfo = "暂无失效优惠卷"
                            }
                            couponsList.value = null
                        } else {
                            couponsList.value = tempList as ArrayList<PromotionEntity>
                        }

                    } else {
                        errorInfo = httpResponseEntity.errorInfo
                        couponsList.value = null
                    }

                } catch (ex: Exception) {
                    if (ex.message != null) {
                        errorInfo = ex.message!!
                    }
                    couponsList.value = null
                }

            }

            override fun onFailure(reason: String?) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                couponsList.value = null
            }
        }

        MyHttpUtils.getCouponList(tag, httpParams, httpCallBack)
    }

    //我要开票
    fun loadInvoicingList(tag: Context, type: Int) {

        // The caller's type is sent under the name dayFlag.
        val httpParams = MyHttpParams()
        httpParams.put("memberId", MyUtils.obtainMemberId(tag))
        httpParams.put("dayFlag", type)

        val httpCallBack = object : MyHttpCallBack() {

            override fun onSuccess(response: String?) {

                try {

                    val httpResponseEntity = JSONObject.parseObject(response, HttpResponseEntity::class.java)

                    if (httpResponseEntity.errorCode == 0) {

                        val invoicingListEntity = JSONObject.parseObject(httpResponseEntity.data, InvoicingListEntity::class.java)

                        // An object that parses to null gets a fixed no-billable-orders message,
                        // so the screen has text to show.
                        if (invoicingListEntity == null) {
                            errorInfo = "暂无可开票的账单哦~"
                            invoicingList.value = null
                        } else {
                            invoicingList.value = invoicingListEntity
                        }

                    } else {
                        errorInfo = httpResponseEntity.errorInfo
                        invoicingList.value = null
                    }

                } catch (ex: Exception) {
                    if (ex.message != null) {
                        errorInfo = ex.message!!
                    }
                    invoicingList.value = null
                }

            }

            override fun onFailure(reason: String?) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                invoicingList.value = null
            }
        }

        MyHttpUtils.getInvoiceMoney(tag, httpParams, httpCallBack)
    }

    //获取会员的开票信息
    fun loadInvoiceInfo(tag: Context) {

        // The invoice title details fetched here pre-fill the form and are reused by invocie.
        val httpParams = MyHttpParams()
        httpParams.put("memberId", MyUtils.obtainMemberId(tag))

        val httpCallBack = object : MyHttpCallBack() {

            override fun onSuccess(response: String?) {

                try {

                    val httpResponseEntity = JSONObject.parseObject(response, HttpResponseEntity::class.java)

                    if (httpResponseEntity.errorCode == 0) {

                        invoicedInfo.value = JSONObject.parseObject(httpResponseEntity.data, InvoicingEntity::class.java)

                    } else {
                        // A server error still publishes an empty InvoicingEntity rather than
                        // null, with a message asking the user to enter the details by hand, so
                        // the form can still open and be submitted.
                        errorInfo = "获取不到公司或个人信息，请自行输入申请开票"
                        invoicedInfo.value = InvoicingEntity()
                    }

                } catch (ex: Exception) {
                    if (ex.message != null) {
                        errorInfo = ex.message!!
                    }
                    invoicedInfo.value = null
                }

            }

            override fun onFailure(reason: String?) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                invoicedInfo.value = null
            }
        }

        MyHttpUtils.getInvoiceInfoByMemberId(tag, httpParams, httpCallBack)
    }

    //申请提交开票
    fun invocie(tag: Context, operatorId: Int, selectFlag: Boolean, taxno: String, title: String, receiver: String, address: String, mobile: String, voiceMoney: Int, startYmd: String, endYmd: String) {

        // The parameter names here are lowercase (operatorid, memberid), unlike the memberId used
        // by the other requests.
        val httpParams = MyHttpParams()
        httpParams.put("operatorid", operatorId)
        httpParams.put("memberid", MyUtils.obtainMemberId(tag))

        // selectFlag true sends type 0 with the given taxno; false sends type 1 and an empty
        // taxno, whatever taxno was passed.
        if (selectFlag) {
            httpParams.put("type", 0)
            httpParams.put("taxno", taxno)
        } else {
            httpParams.put("type", 1)
            httpParams.put("taxno", "")
        }

        httpParams.put("title", title)
        // content, bank, addrtel and remark come from invoicedInfo, not from the arguments, so
        // loadInvoiceInfo must have published a non-null entity first. If it has not, !! throws
        // here, before any request is sent, and the exception reaches the caller.
        httpParams.put("content", invoicedInfo.value!!.content)
        httpParams.put("bank", invoicedInfo.value?.bank!!)
        httpParams.put("addrtel", invoicedInfo.value?.addrtel!!)
        httpParams.put("remark", invoicedInfo.value?.remark!!)
        httpParams.put("receiver", receiver)
        httpParams.put("address", address)
        httpParams.put("mobile", mobile)
        httpParams.put("voiceMoney", voiceMoney)
        // Always sent as 1; no argument changes it.
        httpParams.put("changeInvoiceFlag", 1)
        httpParams.put("startYmd", startYmd)
        httpParams.put("endYmd", endYmd)

        val httpCallBack = object : MyHttpCallBack() {

            override fun onSuccess(response: String?) {

                try {

                    val httpResponseEntity = JSONObject.parseObject(response, HttpResponseEntity::class.java)

                    // errorInfo is set from the response even on success, so the server's message
                    // is available either way.
                    errorInfo = httpResponseEntity.errorInfo

                    // The flag follows errorCode directly: 0 publishes true and any other code
                    // publishes false.
                    sumitFlag.value = httpResponseEntity.errorCode == 0

                } catch (ex: Exception) {
                    if (ex.message != null) {
                        errorInfo = ex.message!!
                    }
                    sumitFlag.value = false
                }

            }

            override fun onFailure(reason: String?) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                sumitFlag.value = false
            }
        }

        MyHttpUtils.insertInvoiceRecord(tag, httpParams, httpCallBack)
    }

    //开票记录
    fun loadInvoicedHistory(tag: Context) {

        // An empty history gets a fixed message asking the user to apply for an invoice first,
        // while server errors keep the server's own text.
        val httpParams = MyHttpParams()
        httpParams.put("memberId", MyUtils.obtainMemberId(tag))

        val httpCallBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String?) {
                try {

                    val httpResponseEntity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (httpResponseEntity.errorCode == 0) {

                        val list = JSONArray.parseArray(httpResponseEntity.data, InvoicingHistoryEntity::class.java)
                        // Null and empty lists are treated the same way through the (size ?: 0) <=
                        // 0 check.
                        if (list?.size?:0 <= 0) {
                            errorInfo = "暂无开票记录哦~请先申请发票开具"
                            invoicedHistory.value = null
                        } else {
                            invoicedHistory.value = list as ArrayList<InvoicingHistoryEntity>
                        }

                    } else {
                        errorInfo = httpResponseEntity.errorInfo
                        invoicedHistory.value = null
                    }

                } catch (ex: Exception) {
                    if (ex.message != null) {
                        errorInfo = ex.message!!
                    }
                    invoicedHistory.value = null
                }
            }

            override fun onFailure(reason: String?) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                invoicedHistory.value = null
            }
        }

        MyHttpUtils.getInvoiceRecord(tag, httpParams, httpCallBack)
    }

    //发票详情
    fun loadInvoicedDetails(tag: Context, id: Int, year: Int) {

        // The invoice is looked up by id and year only; no member id is sent.
        val httpParams = MyHttpParams()

        httpParams.put("id", id)
        httpParams.put("year", year)

        val httpCallBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String?) {
                try {

                    val  httpResponseEntity  = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                    if (httpResponseEntity.errorCode == 0) {
                        invoicedDetails.value = JSONObject.parseObject(httpResponseEntity.data, InvoicingDetailsEntity::class.java)
                    } else {
                        errorInfo = httpResponseEntity.errorInfo
                        invoicedDetails.value = null
                    }

                } catch (ex: Exception) {
                    if (ex.message != null) {
                        errorInfo = ex.message!!
                    }
                    invoicedDetails.value = null
                }
            }

            override fun onFailure(reason: String?) {
                errorInfo = tag.getString(R.string.connect_server_failed)
                invoicedDetails.value = null
            }
        }

        MyHttpUtils.getInvoiceDetails(tag, httpParams, httpCallBack)
    }
}
