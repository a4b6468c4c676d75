/*
 * Shows the live state of one charging order, identified by the serial number in the launching
 * intent, and lets the user act on it. A background Runnable calls loadData every 15 seconds while
 * liveFlag is set. Each usable response is stored in chargingEntity and passed through MyHandler
 * to setData on the handler's thread. setData fills the views, picks the action button's label
 * and, depending on the charge state, either opens the finished-order screen or sends a
 * start-charging request. finishChargeFun acts on the same stored entity when the button is
 * pressed, and the lifecycle methods start and stop polling by toggling liveFlag.
 */
package com.talvolio

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View

import com.alibaba.fastjson.JSONObject
import com.talvolio.entity.ChargingEntity
import com.talvolio.entity.HttpResponseEntity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyHttpUtils
import com.talvolio.utils.MyUtils
import com.talvolio.zxing.CaptureActivity
import com.tencent.bugly.crashreport.CrashReport

import java.lang.ref.WeakReference

import ke.core.activity.BaseActivity
import ke.http.MyHttpCallBack
import ke.http.MyHttpParams

import kotlinx.android.synthetic.main.activity_charging.*

class ChargingActivity : BaseActivity(R.layout.activity_charging, R.id.charging_title) {
    // Latest order detail written by loadData. It stays null until the first response with data,
    // and both setData and finishChargeFun read it.
    private var chargingEntity: ChargingEntity? = null
    private var freshHandler: MyHandler? = null
    private var firstCharging = true
    // Ensures the failed-start toast in setData appears at most once per activity instance.
    private var firstShow = true
    // Set true only after a start request (cmd 1) returns errorCode 0. While it is true, setData
    // sends no further start requests.
    private var isCharging = false

    // Number of start requests sent from setData. It is counted when a request is sent rather than
    // when it succeeds, and it is capped at 3.
    private var chargeTime = 0
    // Counts successful responses whose data parsed to null. It is never reset, so the 21st such
    // response stops polling.
    private var tryTime = 0
    // Order identifier from the intent. It is sent with every detail query and the refund request,
    // and it is put into the bundles for follow-up screens.
    private var serialnumber = ""
    // Copied from each entity in setData and dialled when the button is in state 2.
    private var operatorPhone = ""
    // Simple name of the screen that opened this one. It decides which screens closeFun and the
    // change-gun action close, and whether setData may start charging.
    private var activityType = ""
    // Volatile because the polling thread reads it while lifecycle methods and loadData's callback
    // write it.
    @Volatile
    private var liveFlag = true
    private var freshThread: Thread? = null
    // One Runnable shared by every polling Thread this activity starts.
    private val chargingDataFreshThread = ChargingDataFreshThread()

    override fun onBackPressed() {
        closeFun()
    }

    override fun widgetClick(v: View?) {
        when (v!!.id) {
            R.id.common_back_rl -> closeFun()
            R.id.charging_finishCharge_btn -> {
                finishChargeFun()
            }
            R.id.charging_refresh_btn -> {
                // Manual refresh runs one extra query alongside the timed polling.
                loadData()
            }
        }
    }

    // Closes this screen together with the screens opened on the way here, chosen by activityType.
    // If activityType matches none of the four names, nothing is closed and back leaves the screen
    // open. Any exception while closing is reported to Bugly instead of being thrown.
    private fun closeFun() {
        try {
            if (activityType == ChargingListActivity::class.simpleName) {
                closeActivity(this@ChargingActivity)
            } else if (activityType == ChargingPileDetailActivity::class.simpleName) {
                closeActivity(this@ChargingActivity)
                closeActivity(ChargingPileDetailActivity::class.java)
                closeActivity(CaptureActivity::class.java)
            } else if (activityType == RechargeInChargeActivity::class.simpleName) {
                closeActivity(this@ChargingActivity)
                closeActivity(RechargeInChargeActivity::class.java)
                closeActivity(ChargingPileDetailActivity::class.java)
                closeActivity(CaptureActivity::class.java)
            } else if (activityType == RechargeInTeamActivity::class.simpleName) {
                closeActivity(this@ChargingActivity)
                closeActivity(RechargeInTeamActivity::class.java)
                closeActivity(ChargingPileDetailActivity::class.java)
                closeActivity(CaptureActivity::class.java)
            }
        } catch (e: Exception) {
            CrashReport.postCatchedException(e)
        }

    }

    override fun initView() {
        // Both values come from the launching intent, so whoever starts this screen must supply
        // them.
        serialnumber = intent.extras.getString("serialnumber")
        activityType = intent.getStringExtra("activityType")
        // The no-argument Handler constructor binds to the Looper of the creating thread, so
        // setData runs on the thread that ran initView.
        freshHandler = MyHandler(this@ChargingActivity)
    }

    override fun initListener() {
        common_back_rl.setOnClickListener(this@ChargingActivity)
        charging_finishCharge_btn.setOnClickListener(this@ChargingActivity)
        charging_refresh_btn.setOnClickListener(this@ChargingActivity)

    }

    override fun initData() {
        common_title_tv.text = getString(R.string.charging_title)
        // First polling thread. onResume starts another only when this one has finished.
        freshThread = Thread(chargingDataFreshThread)
        freshThread!!.start()
    }

    // Queries the order detail for serialnumber. With errorCode 0 and non-null data, the entity is
    // replaced and message 1 is posted so that setData runs on the handler's thread. Null data
    // counts toward tryTime instead. Called by the poll loop, the refresh button, and after
    // successful start, stop and refund requests.
    private fun loadData() {
        val params = MyHttpParams()
        params.put("serialnumber", serialnumber)
        val httpCallBack = object : MyHttpCallBack() {
            override fun onSuccess(result: String?) {
                val parseObject = JSONObject.parseObject(result, HttpResponseEntity::class.java)
                if (parseObject.errorCode == 0) {
                    chargingEntity =
                            JSONObject.parseObject(parseObject.data, ChargingEntity::class.java)
                    if (chargingEntity != null) {
                        val message = Message()
                        message.what = 1
                        freshHandler!!.sendMessage(message)
                    } else {
                        tryTime++
                        if (tryTime > 20) {
                            liveFlag = false
                            showToast("连接异常，请稍后尝试~")
                        }
                    }
                } else {
                    // Server-side errors show errorInfo but do not count toward tryTime.
                    showToast(parseObject.errorInfo)
                }
            }

            override fun onFailure(result: String?) {
                showToast(getString(R.string.connect_server_failed))
            }
        }
        MyHttpUtils.getChargingOrderDetail(this@ChargingActivity, params, httpCallBack)
    }

    /**
     * 充电状态【1-充电中，9-充电结束】
     */
    fun setData() {
        // Runs for every posted message, so each poll repaints all fields from the newest entity.
        // The entity must be non-null, which loadData checks before posting.
        charging_stationName_tv.text = chargingEntity!!.stationName
        charging_chargePercent_cp.setCurrentProgress(chargingEntity!!.chargePercent, true)
        charging_chargePercent_cp.setTipText(chargingEntity!!.chargeStateView)
        charging_chargeDur_tv.text = chargingEntity!!.chargeDur
        charging_chargeMoney_tv.text = chargingEntity!!.chargeMoney
        charging_voltage_tv.text = chargingEntity!!.voltage
        charging_current_tv.text = chargingEntity!!.current
        charging_chargeDl_tv.text = chargingEntity!!.chargeDl
        charging_power_tv.text = chargingEntity!!.power
        charging_remainMoney_tv.text = chargingEntity!!.remainMoney
        charging_pileCode_tv.text = chargingEntity!!.pileCode
        // gunId is shown through MyUtils.numToAZ rather than as a raw number.
        charging_gunCode_tv.text = MyUtils.numToAZ(chargingEntity!!.gunId)
        charging_serialnumber_tv.text = chargingEntity!!.serialnumber
        charging_prechargeMoney_tv.text = chargingEntity!!.prechargeMoney
        // Kept so that finishChargeFun can dial it without re-reading the entity.
        operatorPhone = chargingEntity!!.operatorPhone
        /**
         * 充电后结算 状态【0-显示结束充电;1-显示退款;2-显示联系运营商;3-显示换枪;4-不显示按钮】
         */
        when (chargingEntity!!.chargeOperState) {
            0 -> {
                charging_finishCharge_btn.visibility = View.VISIBLE
                charging_finishCharge_btn.text = getString(R.string.charging_finished)
            }
            1 -> {
                charging_finishCharge_btn.visibility = View.VISIBLE
                charging_finishCharge_btn.text = getString(R.string.refund)
            }
            2 -> {
                charging_finishCharge_btn.visibility = View.VISIBLE
                charging_finishCharge_btn.text = getString(R.string.connect_company)
            }
            3 -> {
                charging_finishCharge_btn.visibility = View.VISIBLE
                charging_finishCharge_btn.text = getString(R.string.change_gun)
            }
            4 -> {
                // State 4 hides the button. Any value outside 0 to 4 leaves its visibility and
                // text as the previous call set them.
                charging_finishCharge_btn.visibility = View.GONE
            }

        }

        /**
         * 充电状态【1-充电中，9-充电结束】
         */
        when (chargingEntity!!.chargeState) {
            // Charging has ended: this stores the pile code, marks the result OK for the caller
            // and opens the finished-order screen. Opening that screen pauses this one, and
            // onPause then clears liveFlag so polling stops.
            9 -> {
                val tmp = chargingEntity!!.pileCode
                if (!TextUtils.isEmpty(tmp)) {
                    MyUtils.updatePileCode(this@ChargingActivity, tmp)
                }
                setResult(Activity.RESULT_OK)
                val bundle = Bundle()
                bundle.putString("serialnumber", serialnumber)
                bundle.putString("activityType", activityType)
                bundle.putString("currentActivityType", ChargingActivity::class.simpleName)
                openActivity(ChargedOrderActivity::class.java, bundle)
            }

            1 -> {
                // Orders reached from the charging list are only displayed, and no start request
                // is sent for them.
                if (activityType == ChargingListActivity::class.simpleName) {
                    return
                }
                // Up to three start requests are sent, one per poll that still sees state 1
                // without a confirmed start. After that, a single toast asks the user to change
                // gun.
                if (chargeTime < 3 && !isCharging) {
                    var moneyStr = chargingEntity!!.prechargeMoney
                    if (moneyStr.contains("元")) {
                        moneyStr = moneyStr.substring(0, moneyStr.length - 1)
                    }
                    val moneyNum = moneyStr.toDouble()
                    // payMoney is sent in hundredths: 12.50 parses to 12.5, becomes 1250.0 after
                    // multiplying, and is rounded and sent as the string 1250.
                    val realMoney = Math.round(moneyNum * 100).toString()
                    val params = MyHttpParams()
                    params.put("memberId", MyUtils.obtainMemberId(this@ChargingActivity))
                    params.put("pileCode", chargingEntity!!.pileCode)
                    params.put("gunId", chargingEntity!!.gunId)
                    params.put("serialnumber", chargingEntity!!.serialnumber)
                    params.put("payMoney", realMoney)
                    // cmd 1 asks to start charging. finishChargeFun sends cmd 2 with the same
                    // fields to stop.
                    params.put("cmd", 1)
                    val httpCallBack = object : MyHttpCallBack() {
                        override fun onStart() {
                            super.onStart()
                            LoadingManager.showLoading(
                                this@ChargingActivity,
                                getString(R.string.loading_wait)
                            )
                        }

                        override fun onSuccess(result: String?) {
                            val parseObject = JSONObject.parseObject(
                                result,
                                HttpResponseEntity::class.java
                            )
                            if (parseObject.errorCode == 0) {
                                // Stops further start attempts and refreshes at once instead of
                                // waiting for the next poll.
                                isCharging = true
                                loadData()
                                showToast("发起充电成功,正在连接请稍后...")
                            } else {
                                // A rejected start leaves isCharging false, so a later poll may
                                // retry while chargeTime is below 3.
                                isCharging = false
                            }

                            LoadingManager.dissmissLoading()
                        }

                        override fun onFailure(result: String?) {
                            LoadingManager.dissmissLoading()
                            showToast(getString(R.string.connect_server_failed))
                        }
                    }
                    MyHttpUtils.sendChargeRequest(this@ChargingActivity, params, httpCallBack)
                    // Counted as soon as the request is issued, so no more than three are sent in
                    // total, whatever their outcome.
                    chargeTime++
                } else if (firstShow && !isCharging) {
                    showToast("发起充电失败,请重新换枪")
                    firstShow = false
                }

            }
        }
    }

    /**
     * 充电后结算 状态【0-结束充电;1-退款;2-联系运营商;3-换枪】
     */
    private fun finishChargeFun() {
        // Acts on the chargeOperState of the last entity received, which can lag behind the server
        // by up to one poll interval.
        if (chargingEntity != null) {
            when (chargingEntity!!.chargeOperState) {
                0 -> {
                    val params = MyHttpParams()
                    params.put("memberId", MyUtils.obtainMemberId(this@ChargingActivity))
                    params.put("pileCode", chargingEntity!!.pileCode)
                    params.put("gunId", chargingEntity!!.gunId)
                    params.put("serialnumber", chargingEntity!!.serialnumber)
                    // The stop request carries payMoney 0 and cmd 2, alongside the same pile, gun
                    // and order fields as the start request.
                    params.put("payMoney", 0)
                    params.put("cmd", 2)
                    val httpCallBack = object : MyHttpCallBack() {
                        override fun onStart() {
                            super.onStart()
                            LoadingManager.showLoading(
                                this@ChargingActivity,
                                getString(R.string.loading_wait)
                            )
                        }

                        override fun onSuccess(result: String?) {
                            LoadingManager.dissmissLoading()
                            val parseObject = JSONObject.parseObject(
                                result,
                                HttpResponseEntity::class.java
                            )
                            if (parseObject.errorCode == 0) {
                                loadData()
                                showToast("正在结束充电，请稍后...")
                            } else {
                                showToast(parseObject.errorInfo)
                            }
                        }

                        override fun onFailure(result: String?) {
                            LoadingManager.dissmissLoading()
                            showToast(getString(R.string.connect_server_failed))
                        }
                    }
                    MyHttpUtils.sendChargeRequest(this@ChargingActivity, params, httpCallBack)
                }
                1 -> {
                    val params = MyHttpParams()
                    // The refund is keyed by this order's serial number, sent under the name
                    // paySerialnumber.
                    params.put("paySerialnumber", serialnumber)
                    val httpCallBack = object : MyHttpCallBack() {
                        override fun onStart() {
                            super.onStart()
                            LoadingManager.showLoading(
                                    this@ChargingActivity,
                                    getString(R.string.loading_wait)
                            )
                        }

                        override fun onSuccess(result: String?) {
                            LoadingManager.dissmissLoading()
                            val parseObject = JSONObject.parseObject(result, HttpResponseEntity::class.java)
                            if (parseObject.errorCode == 0) {
                                loadData()
                                showToast("正在进行退款，请稍后...")
                            } else {
                                showToast(parseObject.errorInfo)
                            }
                        }

                        override fun onFailure(result: String?) {
                            LoadingManager.dissmissLoading()
                            showToast(getString(R.string.connect_server_failed))
                        }
                    }
                    MyHttpUtils.getRefund(this@ChargingActivity, params, httpCallBack)
                }
                2 -> {
                    // ACTION_DIAL only opens the dialer with the number filled in, and the user
                    // still places the call.
                    val intent = Intent(Intent.ACTION_DIAL)
                    val data = Uri.parse("tel:" + operatorPhone)
                    intent.data = data
                    startActivity(intent)
                }
                3 -> {
                    // Change gun: closes the screens on the path here, chosen by activityType,
                    // then reopens the scanner with this order's serial number and this class as
                    // the caller.
                    val bundle = Bundle()
                    bundle.putString("serialnumber", serialnumber)
                    bundle.putString(
                            "activityType",
                            ChargingActivity::class.simpleName
                    )
                    try {
                        if (activityType == RechargeInTeamActivity::class.java.simpleName) {
                            closeActivity(this@ChargingActivity)
                            closeActivity(RechargeInTeamActivity::class.java)
                            closeActivity(ChargingPileDetailActivity::class.java)
                            closeActivity(CaptureActivity::class.java)
                        } else if (activityType == RechargeInChargeActivity::class.java.simpleName) {
                            closeActivity(this@ChargingActivity)
                            closeActivity(RechargeInChargeActivity::class.java)
                            closeActivity(ChargingPileDetailActivity::class.java)
                            closeActivity(CaptureActivity::class.java)
                        } else if (activityType == ChargingListActivity::class.simpleName) {
                            closeActivity(this@ChargingActivity)
                            closeActivity(ChargingListActivity::class.java)
                        } else if (activityType == ChargingPileDetailActivity::class.simpleName) {
                            closeActivity(this@ChargingActivity)
                            closeActivity(ChargingPileDetailActivity::class.java)
                            closeActivity(CaptureActivity::class.java)
                        }
                        // Runs for every activityType. If the value matches none of the branches,
                        // nothing is closed first.
                        openActivity(CaptureActivity::class.java, bundle)
                    } catch (e: Exception) {
                        CrashReport.postCatchedException(e)
                    }
                }
            }
        } else {
            showToast("无法正常获取数据，请刷新或退出重试~")
        }
    }


    // Holds the activity weakly so a queued message does not keep a destroyed activity in memory.
    // Message 1 calls setData and expects the activity to still be referenced.
    private class MyHandler(activity: ChargingActivity) : Handler() {

        private val context: WeakReference<ChargingActivity>

        init {
            this.context = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    val activity = context.get()
                    activity!!.setData()
                }
            }
            super.handleMessage(msg)
        }
    }

    // Polling loop that queries, then sleeps 15 seconds, until liveFlag is false. The flag is
    // checked only between sleeps, so stopping takes up to 15 seconds. If onResume sets the flag
    // back in that window, the same thread simply continues.
    private inner class ChargingDataFreshThread : Runnable {

        override fun run() {
            while (liveFlag) {
                try {
                    loadData()
                    Thread.sleep(1000 * 15)
                } catch (e: Exception) {
                    try {
                        Thread.sleep(1000 * 15)
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }
                }

            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Restarts polling after a pause. A thread that has not yet seen the cleared flag is
        // reused rather than doubled.
        liveFlag = true
        if (freshThread?.isAlive != true) {
            freshThread = Thread(chargingDataFreshThread)
            freshThread!!.start()
        }
    }

    override fun onPause() {
        super.onPause()
        // Leaving the foreground, including opening ChargedOrderActivity or the dialer, pauses
        // polling until onResume.
        liveFlag = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // The running thread exits after its current sleep.
        liveFlag = false
    }
}
