/*
 * Maps each server operation the app uses to one method. Each method appends a fixed path to
 * Basic_Url and hands that URL, the caller's Context and the caller-built MyHttpParams to the
 * shared MyHttpClient instance, together with the callback. No method checks, adds or reads any
 * parameter, so the caller alone decides which keys a request carries. Nothing is returned, and
 * any response or error can only come back through the MyHttpCallBack passed in. Every method uses
 * the client's get call except updateHeadPic, which uses post, and the object holds no state
 * besides its URL strings.
 */
package com.talvolio.utils

import android.content.Context
import ke.http.MyHttpCallBack
import ke.http.MyHttpClient
import ke.http.MyHttpParams

object MyHttpUtils {

    /**
     * Root of every request URL below. Each method appends a path that begins with a slash, so
     * this value must not end with one or the joined URL gets a double slash. Because it is a
     * const, pointing the app at another server means rebuilding it.
     */
    const val Basic_Url =
        "http://api.example:11023/icpms_appserverV3"

    /**
     * These three constants point into the app's bundled asset folder rather than at Basic_Url,
     * and none of the request methods in this object read them.
     */
    const val SERVICE_AGREEMENT =
        "file:///android_asset/web/protocal.html"
    const val SERVICE_CANCELLATION =
        "file:///android_asset/web/cancellation.html"
    const val SERVICE_AGREEMENTCHILD =
        "file:///android_asset/web/childprotocal.html"
    /**
     * Unlike the constants above, this is a var, so any code can replace it at runtime. It repeats
     * the host and base path of Basic_Url as literal text instead of building on it, so changing
     * Basic_Url alone leaves this value pointing at the old server.
     */
    var HELP_CENTER =
        "http://api.example:11023/icpms_appserverV3/html/tutorial/chargeTutorial.html"

    //--------------------------------------------公众------------------------------------------------\\
    //发送注册信息接口
    fun sendRegisterMsg(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        // Every method repeats the same two steps: build the URL with a string template, then call
        // get on the object returned by getInstance(), passing tag, par and callBack through
        // unchanged. Any validation of the parameters must therefore happen in the caller or
        // inside MyHttpClient.
        val url = "${Basic_Url}/msg/registerMsg.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //发送注销信息接口
    fun sendDeleteMsg(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        // Sending this message, checking it in checkDeleteMsg and deleting the account in
        // deleteUser are three separate requests. This object keeps no record between them, so
        // their order is left to the caller and the server.
        val url = "${Basic_Url}/msg/cancelAccountMsg.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //验证注销信息接口
    fun checkDeleteMsg(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/msg/verifyCancelAccountMsg.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //注册接口
    fun register(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/member/register.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //登录接口
    fun login(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        // login and tokenLogin differ only in their path, and the caller chooses which credentials
        // go into par.
        val url = "${Basic_Url}/member/login.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //tokenLogin
    fun tokenLogin(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/member/tokenLogin.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //deleteUser
    fun deleteUser(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/member/cancelAccount.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //--------------------------------------------用户------------------------------------------------\\
    //获取子用户管理标识
    fun getTeamState(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        //getMemberSubFlag
        val url = "${Basic_Url}/memberOrgController/getMemberSubFlag.action"
        // The Kotlin name getTeamState and the path segment getMemberSubFlag describe the same
        // request, and only the path reaches the server.
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //获取主用户管理标识
    fun getTeamManagerState(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/memberOrgController/getMemberOrgFlag.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //查询我的子账户列表
    fun getTeamManagerList(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/memberOrgController/getOrgSubList.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //增加子账户
    fun AddTeamManagerMember(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {

        // Adding and removing sub accounts go out through the same get call as the read-only
        // queries, so everything describing the sub account travels in par.
        val url = "${Basic_Url}/memberOrgController/addOrgSub.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //删除子账户
    fun DeleteTeamManagerMember(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {

        val url = "${Basic_Url}/memberOrgController/delOrgSub.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //查询我的车辆列表
    fun queryMyCarList(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/memberVin/getMemberVinList.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //查询支持车辆列表
    fun queryCarOperatorList(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/memberVin/getOperatorList.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //查询我的车辆信息详情
    fun queryMyCarInfo(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/memberVin/getMemberVin.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //新增车辆
    fun addMyCar(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        // addMyCar, updateMyCar and deleteMyCar each target their own path in the memberVin group,
        // and the vehicle data to store or remove is carried only in par.
        val url = "${Basic_Url}/memberVin/addMemberVinList.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //更改车辆
    fun updateMyCar(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        var url = "${Basic_Url}/memberVin/updateMemberVinList.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //删除车辆
    fun deleteMyCar(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/memberVin/delMemberVinList.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun loadUserInfo(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        // loadUserInfo, updateMember, updateMobile and resetPassword all use the memberDoc group
        // with get, so profile changes travel through the same kind of call as the read.
        val url = "${Basic_Url}/memberDoc/getMemberById.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun updateMember(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/memberDoc/updateMember.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun updateHeadPic(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/memberDoc/updateHeadPic.action"
        // This is the only method that calls post instead of get, so it is the one request whose
        // par goes through the client's post handling.
        MyHttpClient.getInstance().post(tag, url, par, callBack)
    }

    fun sendChangeMobileMsg(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        // This message and the later updateMobile call are independent requests. Nothing here
        // links them, so the caller must copy any value from the first into par for the second.
        val url = "${Basic_Url}/msg/changeMobileMsg.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun updateMobile(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/memberDoc/updateMobile.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun resetPassword(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/memberDoc/resetPassword.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //---------------------------------------充电-------------------------------------------------\\
    fun queryMainPageInfo(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/main/getMainPageInfo.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun listStationArea20Map(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        // Both map queries use the station path group and differ only in the final segment, and
        // the query values they need come only from par.
        val url = "${Basic_Url}/station/listStationArea20Map.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun listStationByAreaRectMap(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/station/listStationByAreaRectMap.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun getStationMapSummary(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/station/getStationMapSummary.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun getParkFlagByStation(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        // getParkFlagByStation and getParkFlagByPile call two different parkFee paths. The caller
        // chooses which one to use, and nothing here falls back from one to the other.
        val url = "${Basic_Url}/parkFee/getSubstParkFeeFlag.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }
    fun getParkFlagByPile(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/parkFee/getPileParkFeeFlag.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun listStationOrder(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        // The method name mentions orders, but the path asks for nearby stations, and the path
        // decides what the server returns.
        val url = "${Basic_Url}/station/listNearStation.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun insertMemberStore(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        // insertMemberStore and getAddCollection build the identical URL, as do deleteMemberStore
        // and getRemoveCollection, so either name in each pair sends the same request.
        val url = "${Basic_Url}/memberStore/addStore.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun deleteMemberStore(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/memberStore/delStore.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun loadBindStation(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/pile/getPersonalPile.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }


    fun bindStationStart(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        // bindStationStart and bindStationEnd are two separate requests, and this object does not
        // remember a started session. Anything the end request needs about that session must be
        // supplied again in par.
        val url = "${Basic_Url}/charge/personalPileStart.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun bindStationEnd(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/charge/personalPileEnd.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //根据桩唯一编码获取桩信息
    fun getPileDetail(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/pile/getPileDetailScanCode.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //多种模式下获取是否支持模式选择
    fun getSupportModeSelect(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/moreTypeCharge/getPileMoreTypeFlag.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //充电扫码后预约充电接口。
    fun addOrderPay(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        // Despite its name, this calls the booking path group rather than a pay controller. The
        // pay-named methods below use payController or orgPayController instead.
        val url = "${Basic_Url}/book/createBookOrder.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun addChargeOrderModePay(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/payController/addMoreChargeTypeOrderPay.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //充电扫码后即时充电接口。
    fun addChargeOrderPay(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        // The four instant-charge methods form two pairs, personal and team, and each pair has a
        // TTU variant. They differ only in controller and path, so the caller decides which of the
        // four to call.
        val url = "${Basic_Url}/payController/addChargeOrderPay.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //充电扫码后即时充电接口。(TTU)
    fun addTTUChargeOrderPay(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/payController/addttuChargeOrderPay.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //团队充电扫码后即时充电接口。
    fun addTeamChargeOrderPay(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/orgPayController/addChargeOrderOrgPay.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //团队充电扫码后即时充电接口。(TTU)
    fun addTTUTeamChargeOrderPay(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/orgPayController/addttuChargeOrderOrgPay.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    // 获取签名参数
    fun addPayOrder(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        // Whatever signing data the server produces reaches the app only through callBack, and
        // this method neither reads nor stores it.
        val url = "${Basic_Url}/payController/addPayOrder.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun addServiceOrder(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        // Unlike the charge pay methods, this goes to the servicePay path of the recharge service
        // controller.
        val url = "${Basic_Url}/rechargeServiceController/servicePay.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //-----------------------------------个人中心---------------------------------------------------
    fun listAccountInfo(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        // listAccountInfo and getAccountInfo share the memberState group, while getTeamAccountInfo
        // and listTeamAccountInfo use the matching Org paths in that same group.
        val url = "${Basic_Url}/memberState/listAccountInfo.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun getAccountInfo(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/memberState/getAccountInfo.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun getTeamAccountInfo(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/memberState/getOrgAccountInfo.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun getCardList(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/memberCard/getCardList.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun updateCardName(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        // updateCardName targets the updateCardPara path, and which card field changes is decided
        // by what the caller puts in par.
        val url = "${Basic_Url}/memberCard/updateCardPara.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun updateCardState(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/memberCard/updateCardState.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun getCouponByoperatorId(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/memberDoc/listMyCouponByoperatorId.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun getInvoiceMoney(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        // All invoice methods share the memberInvoice group. Submitting a record and listing
        // records are separate calls with no shared state here.
        val url = "${Basic_Url}/memberInvoice/getInvoiceMoney.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun getInvoiceInfoByMemberId(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/memberInvoice/getInvoiceInfoByMemberId.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //提交开票信息
    fun insertInvoiceRecord(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/memberInvoice/insertInvoiceRecord.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //开票记录接口
    fun getInvoiceRecord(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/memberInvoice/listInvoiceRecord.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //开票详情接口
    fun getInvoiceDetails(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/memberInvoice/getInvoiceRecordDetail.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //充电记录接口
    fun getChargeRecord(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/chargeRecord/listChargeRecord.action"
        // The list and detail requests for charge records are independent. This object carries
        // nothing from the list response into the detail request, so the caller must copy any
        // needed key into par.
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //充电记录详情接口
    fun getChargeRecordDetail(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/chargeRecord/getChargeRecordDetail.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //团队资金明细
    fun listTeamAccountInfo(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/memberState/listOrgAccountInfo.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //团队充电记录接口
    fun getTeamChargeRecord(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/chargeRecord/listOrgChargeRecord.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //正在充电订单
    fun getChargingList(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        // Orders still charging use the chargingOrder group, separate from the history in
        // chargeRecord. Nothing here repeats a request, so a caller that wants progress updates
        // must call this again itself.
        val url = "${Basic_Url}/chargingOrder/listNowMemberOrders.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //正在充电订单详情
    fun getChargingOrderDetail(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/chargingOrder/getOrderDetail.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //手动退款
    fun getRefund(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        // A refund goes through the same pass-through as a query. This object adds no confirmation
        // or duplicate guard, so calling it twice calls the client twice.
        val url = "${Basic_Url}/refund/manualRefund.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //充值记录接口
    fun getRechargeRecord(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/payRecordController/listPayRecord.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun getRechargeState(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        // This path asks for the state of a pay order, unlike getRechargeRecord, which lists
        // records. Any waiting or retrying until the state changes is left to the caller.
        val url = "${Basic_Url}/payRecordController/getPayOrderState.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //---------------------获取站信息--------------------------//
    //获取站点详情信息
    fun getStationDetail(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/station/getStationDetail.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //获取电桩详情信息
    fun getChargingPileDetail(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/pile/getPileDetail.action"
        // getChargingPileDetail uses the getPileDetail path, while the method named getPileDetail
        // above uses getPileDetailScanCode. The Kotlin names do not match their paths, so choose
        // by path.
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //获取停车费信息
    fun getParkInfo(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/parkFee/getParkFeeDetail.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //判断是普通桩还是预约桩
    fun checkIsOrder(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        // checkIsOrder, getLastOrderTime, updateOrderTime, getOrderDetail and sendOrderRequest all
        // target the book group, apart from the pay controller calls used for instant charging.
        val url = "${Basic_Url}/book/getPileBookType.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun getLastOrderTime(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/book/getMemberLastBookOrder.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun updateOrderTime(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        var url = "${Basic_Url}/book/updatebookOrderTime.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //获取订单详情
    fun getOrderDetail(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/book/getBookOrderBySeril.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //获取优惠信息
    fun getPreferential(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/promotion/listEffectPromotionByCity.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun getAddCollection(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/memberStore/addStore.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun getRemoveCollection(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/memberStore/delStore.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun getPreferentialCollection(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        // getPreferentialCollection and getStationCollection read two different stored lists from
        // memberStore, while adding and removing use the shared addStore and delStore paths.
        val url = "${Basic_Url}/memberStore/listActivityStore.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun getStationCollection(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/memberStore/listStationStore.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun getChangeGun(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        // getChangeGun and sendChargeRequest share the charge group with bindStationStart and
        // bindStationEnd, and each sends only what the caller placed in par.
        val url = "${Basic_Url}/charge/changeGun.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun sendChargeRequest(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/charge/sendChargeRequest.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun sendOrderRequest(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/book/startBookCharge.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun getVersion(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        // The version check is built on the same Basic_Url as every other call, so it depends on
        // the same host.
        val url = "${Basic_Url}/appVersion/getLastVersion.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //根据城市id查询充容优惠金额（单个）
    fun getPromotionMaxMoney(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        // getPromotionMaxMoney and getServicePromotion both read the promotion group and differ
        // only in their path segment. Any city or other filter comes from par.
        val url = "${Basic_Url}/promotion/listPromotionMaxMoney.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    //查询所有充容服务优惠信息(多个）
    fun getServicePromotion(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        val url = "${Basic_Url}/promotion/listServicePromotion.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

    fun getCouponList(tag: Context, par: MyHttpParams, callBack: MyHttpCallBack) {
        // getCouponList and getCouponByoperatorId both use coupon paths in memberDoc. Going by
        // their path names, the first filters by a use flag and the second by operator, with the
        // filter values set in par.
        val url = "${Basic_Url}/memberDoc/listMyCouponByUseflag.action"
        MyHttpClient.getInstance().get(tag, url, par, callBack)
    }

}
