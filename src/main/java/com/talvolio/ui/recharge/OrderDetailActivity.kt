/*
 * Shows one charging-pile reservation order, refreshes it from the view model every 30 seconds on
 * a background thread, and lets the user move the end time, cancel or start charging. On first
 * load `checkIsOrder` runs, and its positive `orderFlag` result starts polling. Each poll calls
 * `loadOrderData`; a non-null `orderData` is stored in `entity` and passed through `MyHandler` to
 * `setData` on the main thread. `setData` fills the views and branches on `chargeState`: it
 * re-sends the reservation, opens another screen, or enables or disables the controls. The main
 * thread and the poller share `liveFlag` and `pollThread`, and the loop stops when either no
 * longer matches.
 */
package com.talvolio.ui.recharge

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvolio.R
import com.talvolio.entity.OrderEntity
import com.talvolio.popupwindow.DatePopup
import com.talvolio.popupwindow.UpdateOrderTimePopupWindow
import com.talvolio.ui.account.ChargedOrderActivity
import com.talvolio.ui.home.ChargingActivity
import com.talvolio.ui.home.ChargingListActivity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.ChargeViewModel
import java.lang.ref.WeakReference
import ke.core.activity.BaseActivity
import androidx.lifecycle.ViewModelProviders

/**
 * The layout is passed to `BaseActivity`, which calls `initConfig`, `initView`, `initData` and
 * `initListener` and routes clicks to `widgetClick`.
 */
class OrderDetailActivity : BaseActivity(R.layout.activity_order_detail) {
    private lateinit var chargeViewModel: ChargeViewModel

    private var orderSerialnumber = ""
    private var freshHandler:MyHandler?=null
    /**
     * Epoch milliseconds of the reservation start, taken from `entity`; `obtainTime` reads its
     * clock time to compute `spaceTime`.
     */
    private var startTime = 0L
    private var endTime = 0L
    /**
     * Set when a cmd 3 order request succeeds; while false, a state-1 poll sends the request
     * again.
     */
    private var isOrder = false
    /**
     * Counts cmd 3 requests sent from `setData`; at 3 the screen stops resending and treats the
     * reservation as failed.
     */
    private var orderTime = 0
    /**
     * Counts null `orderData` results; above 20, polling stops.
     */
    private var tryTime = 0
    /**
     * Command code of the last `order` call, read by the `orderFunFlag` observer to tell which
     * request its result belongs to.
     */
    private var cmd = 0
    /**
     * The poll loop runs only while this is true; `onPause`, `onDestroy` and too many null results
     * clear it.
     */
    private var liveFlag = true
    /**
     * Written on the main thread and read by the poller, so that an old poller can see it has been
     * replaced.
     */
    @Volatile
    private var pollThread: Thread? = null
    private var entity:OrderEntity?=null
    private val orderDataFreshThread  = OrderDataFreshThread()
    /**
     * Requested reservation length in minutes, computed by `obtainTime`; it stays 0 until the user
     * picks an end time.
     */
    var spaceTime = 0
    /**
     * Makes sure the failure toast and close in `setData` happen at most once.
     */
    private var firstShow = true
    private var orderFirst = false
    private var activityType = ""
    private var pileCode = ""
    private var firstLoad = true
    /**
     * When true, the next `setData` rewrites the order fields; it starts true so the first result
     * fills the screen.
     */
    private var updateMes = true

    override fun initConfig() {
        setTitleViewID(R.id.order_detail_title)
    }
    override fun initView() {
        // Applies a hardware layer with the paint from `MyUtils.getMatrix` to the whole window.
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))
        chargeViewModel = ViewModelProviders.of(this).get(ChargeViewModel::class.java)
        try {
            // `getStringExtra` returns null for a missing extra, and `toString()` on null gives
            // the text "null", so these lines do not throw for that case.
            orderSerialnumber = intent.getStringExtra("serialnumber").toString()
            activityType = intent.getStringExtra("activityType").toString()
            chargeViewModel.pileCode = intent.getStringExtra("pileCode").toString()
        } catch (e: Exception) {
            showToast(e.message)
        }
        // Created on the main thread, so the handler runs `setData` there.
        freshHandler = MyHandler(this)
    }

    override fun initData() {
        findViewById<TextView>(R.id.order_detail_title_tv).text = "订单详情"
        // `firstLoad` is cleared only after a successful `orderFlag`, so the check repeats until
        // it succeeds.
        if (firstLoad){
            chargeViewModel.checkIsOrder(this)
        }
        chargeViewModel.orderFlag.observe(this){
            if (it) {
                // For example, `bookMaxTime` 150 gives hour 2 and min 30; with 120, min is 0 and
                // the tip shows hours only.
                val hour = chargeViewModel.bookMaxTime / 60
                val min = chargeViewModel.bookMaxTime % 60
                if (min>0) {
                    findViewById<TextView>(R.id.order_detail_tip_tv).text =
                        "* 最多预约未来${hour}小时${min}分钟"
                }else{
                    findViewById<TextView>(R.id.order_detail_tip_tv).text =
                        "* 最多预约未来${hour}小时"
                }
                firstLoad = false
                startPolling()
            }else{
                showToast(chargeViewModel.errorInfo)
            }
        }
        // Reports the result of `order`; `cmd` tells whether it was the reservation request (3) or
        // the cancel request (4).
        chargeViewModel.orderFunFlag.observe(this){
            if (it){
                when(cmd){
                    3->{
                        isOrder = true
                        orderFirst = true
                        showToast("发起预约成功，请等待...")
                        LoadingManager.dissmissLoading()
                    }
                    4->{
                        showToast("取消预约成功~")
                    }
                }
            }else{
                when(cmd){
                    3->{
                        // Leaving `isOrder` false lets the next state-1 poll retry, up to the
                        // `orderTime` limit.
                        isOrder = false
                    }
                    4->{
                        LoadingManager.dissmissLoading()
                        showToast(chargeViewModel.errorInfo)
                    }
                }
            }
        }
        // A successful time update sets `updateMes`, so the next poll refreshes the start and end
        // times shown.
        chargeViewModel.updateOrderFlag.observe(this){
            if (it){
                showToast("修改成功")
                updateMes = true
            }else{
                updateMes = false
                showToast(chargeViewModel.errorInfo)
            }
        }
        // Only a non-null result is passed on, through message 1, so that `setData` runs on the
        // main thread.
        chargeViewModel.orderData.observe(this) {
            if (it!=null) {
                entity = it
                val message = Message()
                message.what = 1
                freshHandler!!.sendMessage(message)
            }else{
                // The 21st null result clears `liveFlag`, so the poller exits after its current
                // sleep.
                tryTime++
                if (tryTime>20){
                    liveFlag = false
                    showToast(chargeViewModel.errorInfo)
                }
            }
        }
    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.order_detail_back_rl).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.order_detail_update_rl).setOnClickListener(this)
        findViewById<TextView>(R.id.order_detail_end_time_date_tv).setOnClickListener(this)
        findViewById<Button>(R.id.order_detail_cancel_btn).setOnClickListener(this)
        findViewById<Button>(R.id.order_detail_charge_btn).setOnClickListener(this)
    }

    override fun widgetClick(v: View?) {
        when(v!!.id){
            R.id.order_detail_back_rl -> {
                closeActivity(this)
            }
            R.id.order_detail_update_rl->{
                // Accepts a new length only if it is longer than the current booked duration and
                // no longer than `bookMaxTime`; with `spaceTime` still 0, the change is refused.
                if (spaceTime>entity!!.bookDurtime&&spaceTime<=chargeViewModel.bookMaxTime){
                    val tip = getString(R.string.order_update_time_tip)
                    val popupWindow = UpdateOrderTimePopupWindow(this@OrderDetailActivity, tip)
                    popupWindow.setOnDismissListener {
                        if (popupWindow.okFlag){
                            // Sends the `endTime` and `spaceTime` last set by `obtainTime`; the
                            // result arrives in `updateOrderFlag`.
                            chargeViewModel.updateOrderTime(this@OrderDetailActivity,orderSerialnumber,endTime,spaceTime)
                        }
                    }
                    //显示窗口
                    val contentView =
                        (this@OrderDetailActivity).window.decorView
                    popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0)
                }else{
                    showToast("时间有误，请重新选择后更改")
                }
            }
            R.id.order_detail_end_time_date_tv -> {
                parseTime(findViewById<TextView>(R.id.order_detail_end_time_date_tv).text.toString())
            }
            R.id.order_detail_cancel_btn -> {
                val tip = getString(R.string.order_cancel_tip)
                val popupWindow = UpdateOrderTimePopupWindow(this@OrderDetailActivity, tip)
                popupWindow.setOnDismissListener {
                    if (popupWindow.okFlag){
                        // `cmd` is set before the call so the `orderFunFlag` observer handles the
                        // result as a cancel.
                        cmd = 4
                        chargeViewModel.order(this@OrderDetailActivity,entity!!.pileCode,entity!!.gunId,orderSerialnumber,cmd)
                    }
                }
                //显示窗口
                val contentView =
                    (this@OrderDetailActivity).window.decorView
                popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0)
            }
            R.id.order_detail_charge_btn -> {
                // Disabled at once so a second tap cannot open `ChargingActivity` twice before
                // this screen closes.
                findViewById<Button>(R.id.order_detail_charge_btn).isEnabled = false
                val bundle = Bundle()
                bundle.putString("serialnumber", orderSerialnumber)
                bundle.putString("activityType", "OrderDetailActivity")
                bundle.putString("lastActivityType", activityType)
                openActivity(ChargingActivity::class.java, bundle)
                closeActivity(this)

            }
        }

    }

    /**
     * Runs on the main thread for every poll result and needs `entity` to be set.
     */
    fun setData(){
        if (updateMes) {
            findViewById<TextView>(R.id.order_detail_station_name_tv).text =
                entity!!.stationName
            findViewById<TextView>(R.id.order_detail_pile_code_tv).text = entity!!.pileCode
            pileCode = entity!!.pileCode
            findViewById<TextView>(R.id.order_detail_gunId_tv).text =
                entity!!.gunId.toString()
            findViewById<TextView>(R.id.order_detail_service_fee_tv).text =
                "${entity!!.bookMoney}元"
            findViewById<TextView>(R.id.order_detail_order_money_tv).text =
                entity!!.prechargeMoney
            //预约开始与结束时间
            if (entity!!.bookStartTime.isNotEmpty()) {
                // The start and end texts are parsed with seconds and shown without them; an empty
                // value resets the time to 0 and shows a toast.
                startTime = MyUtils.ymdHmsFormatter.parse(entity!!.bookStartTime).time
                findViewById<TextView>(R.id.order_detail_start_time_tv).text =
                    MyUtils.ymdHmFormatter.format(startTime)
            }else{
                startTime = 0
                findViewById<TextView>(R.id.order_detail_start_time_tv).text =""
                showToast("开始预约时间有误")
            }
            if (entity!!.bookEndTime.isNotEmpty()) {
                endTime = MyUtils.ymdHmsFormatter.parse(entity!!.bookEndTime).time
                findViewById<TextView>(R.id.order_detail_end_time_date_tv).text =
                    MyUtils.ymdHmFormatter.format(endTime)
            }else {
                endTime = 0
                findViewById<TextView>(R.id.order_detail_end_time_date_tv).text =""
                showToast("结束预约时间有误")
            }
            updateMes = false
        }
        // Only states 1, 3, 9, 11 and 2 change anything; any other value leaves the screen as it
        // is.
        when(entity!!.chargeState){
            1->{
                // When opened from `ChargingListActivity`, state 1 never triggers a reservation
                // request.
                if (activityType == ChargingListActivity::class.java.simpleName) return
                // For example, if three requests go out on three state-1 polls and none succeeds,
                // `orderTime` reaches 3, and the fourth poll shows the failure toast and closes
                // the screen.
                if (isOrder || orderTime >= 3) {
                    if (firstShow && !isOrder) {
                        LoadingManager.dissmissLoading()
                        showToast("预约失败,即将退还支付金额，请稍后...")
                        closeActivity(this@OrderDetailActivity)
                        firstShow = false
                    }
                } else {
                    cmd = 3
                    chargeViewModel.order(this,entity!!.pileCode, entity!!.gunId,orderSerialnumber,cmd)
                    orderTime++
                }
            }
            // Hands over to `ChargingActivity` with the same serial number and returns `RESULT_OK`
            // to the caller.
            3->{
                val bundle = Bundle()
                bundle.putString("serialnumber", orderSerialnumber)
                bundle.putString("activityType", "OrderDetailActivity")
                bundle.putString("lastActivityType", activityType)
                openActivity(ChargingActivity::class.java, bundle)
                setResult(Activity.RESULT_OK)
                closeActivity(this)
            }
            // Stores the pile code if there is one, opens `ChargedOrderActivity`, and also closes
            // `ChargingListActivity` when this screen was opened from it.
            9->{
                LoadingManager.dissmissLoading()
                val pileCode = entity!!.pileCode
                if (!TextUtils.isEmpty(pileCode)){
                    MyUtils.updatePileCode(this,pileCode)
                }
                setResult(Activity.RESULT_OK)
                val bundle = Bundle()
                bundle.putString("serialnumber", orderSerialnumber)
                bundle.putString(
                    "currentActivityType",
                    ChargingActivity::class.java.simpleName
                )
                openActivity(ChargedOrderActivity::class.java, bundle)
                closeActivity(this)
                if (activityType == ChargingListActivity::class.java.simpleName){
                    closeActivity(ChargingListActivity::class.java)
                }
            }
            // The success toast is shown only once after a successful cmd 3 request; each later
            // poll just keeps the controls enabled.
            11->{
                if (orderFirst){
                    showToast("预约成功！")
                    orderFirst = false
                }
                findViewById<Button>(R.id.order_detail_cancel_btn).isEnabled = true
                findViewById<Button>(R.id.order_detail_charge_btn).isEnabled = true
                findViewById<RelativeLayout>(R.id.order_detail_update_rl).isEnabled = true
                findViewById<TextView>(R.id.order_detail_update_tv).setTextColor(resources.getColor(R.color.white))
            }
            // Disables cancel, charge and time update, and greys the update label.
            2->{
                findViewById<Button>(R.id.order_detail_cancel_btn).isEnabled = false
                findViewById<Button>(R.id.order_detail_charge_btn).isEnabled = false
                findViewById<RelativeLayout>(R.id.order_detail_update_rl).isEnabled = false
                findViewById<TextView>(R.id.order_detail_update_tv).setTextColor(resources.getColor(R.color.buttonDisable))
            }
        }
    }

    /**
     * Turns the shown end time into the "dayFlag,hour,minute" string that `DatePopup` expects,
     * with flag 0 for today and 1 otherwise.
     */
    private fun parseTime(oTime:String){
        if (oTime.isNotEmpty()) {
            endTime = MyUtils.ymdHmFormatter.parse(oTime).time
            // The fixed positions assume year-month-day hour:minute text, where characters 8–9 are
            // the day, 11–12 the hour and 14–15 the minute.
            val day = oTime.substring(8, 10)
            val hour = oTime.substring(11, 13)
            val min = oTime.substring(14, 16)
            val nowTime = MyUtils.ymdHmsFormatter.format(System.currentTimeMillis())
            val nowDay = nowTime.substring(8, 10)
            // Only the day of the month is compared with today, so any other day gets flag 1.
            time = if (day == nowDay) {
                "0,$hour,$min"
            } else {
                "1,$hour,$min"
            }
            showDatePopup()
        }else{
            showToast("数据错误")
        }
    }

    /**
     * Holds the picker value as "dayFlag,hour,minute" and is shared between `parseTime`,
     * `showDatePopup` and `obtainTime`.
     */
    var time = ""
    private fun showDatePopup() {
        // 选择结束时间的弹窗
        val popupWindow = DatePopup(this@OrderDetailActivity, time)
        // An empty picker result leaves `time`, the shown end time and `spaceTime` unchanged.
        popupWindow.setOnDismissListener {
            if (!MyUtils.isEmpty(popupWindow.time)) {
                time = popupWindow.time
                obtainTime()
            }
        }
        //显示窗口
        val contentView = (this@OrderDetailActivity).window.decorView
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0)
    }
    /**
     * Writes the picked end time into the view, re-parses it into `endTime`, and sets `spaceTime`
     * in minutes from the start time's clock.
     */
    private fun obtainTime() {
        val timeParts = time.split(",")
        // Fewer than three comma-separated parts cannot give a day flag, hour and minute.
        if (timeParts.isEmpty() || timeParts.size <= 2) {
            showToast("时间格式有误")
        } else {
            val now = System.currentTimeMillis()
            if (timeParts[0].toInt() == 0) {
                findViewById<TextView>(R.id.order_detail_end_time_date_tv).text =
                    MyUtils.ymdFormatter.format(now) + " " + timeParts[1] + ":" + timeParts[2]
            } else {
                // Flag 1 uses tomorrow's date, which is now plus 86,400,000 ms.
                findViewById<TextView>(R.id.order_detail_end_time_date_tv).text =
                    MyUtils.ymdFormatter.format(now + 86400000) + " " + timeParts[1] + ":" + timeParts[2]
            }
            //计算时间
            val endMinutes = timeParts[1].toInt() * 60 + timeParts[2].toInt()//结束时间
            // For example, a start at 22:10 is 1330 minutes; an end of "1,01,00" gives 60 + 1440 =
            // 1500, so `spaceTime` is 170.
            val endMinutesFromToday =
                if (timeParts[0].toInt() == 1) (endMinutes + 1440) else endMinutes

            var startTimeText = MyUtils.ymdHmsFormatter.format(startTime)
            val startHour = startTimeText.substring(11, 13).toInt()
            val startMinute = startTimeText.substring(14, 16).toInt()
            val startMinutes = startHour * 60 + startMinute
            val endTimeText = findViewById<TextView>(R.id.order_detail_end_time_date_tv).text
                .toString()
            endTime = MyUtils.ymdHmFormatter.parse(endTimeText).time
            spaceTime = endMinutesFromToday - startMinutes//时间差

        }
    }

    override fun onResume() {
        super.onResume()
        // A pause that comes after polling has stopped is undone here. A new polling thread is
        // started only if the reservation check already succeeded and none is running.
        liveFlag = true
        if (chargeViewModel.orderFlag.value!=null && chargeViewModel.orderFlag.value!!){
            startPolling()
        }
    }

    private fun startPolling() {
        // Both the `orderFlag` observer and `onResume` call this; the check keeps them from
        // starting a second poller while one is alive.
        if (pollThread?.isAlive == true) return
        val t = Thread(orderDataFreshThread)
        pollThread = t
        t.start()
    }

    override fun onPause() {
        super.onPause()
        liveFlag = false
        // Clearing the reference makes any sleeping poller exit when it wakes, even if `onResume`
        // has set `liveFlag` back to true and started a new thread.
        pollThread = null
    }
    override fun onDestroy() {
        super.onDestroy()
        // Stops the poller when it next checks; a `loadOrderData` call already running is not
        // stopped.
        liveFlag = false
    }

    /**
     * Holds the activity through a `WeakReference`, so a queued message does not keep a finished
     * activity in memory.
     */
    private class MyHandler(activity: OrderDetailActivity) : Handler() {
        private val context: WeakReference<OrderDetailActivity?>
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 ->{
                    // Message 1 is sent only by the `orderData` observer.
                    context.get()!!.setData()
                }
            }
            super.handleMessage(msg)
        }
        init {
            context = WeakReference(activity)
        }
    }

    private inner class OrderDataFreshThread : Runnable {
        override fun run() {
            // The identity check lets only the thread last stored in `pollThread` keep running, so
            // an old poller stops once it has been replaced.
            while (liveFlag && Thread.currentThread() == pollThread) {
                try {
                    chargeViewModel.loadOrderData(this@OrderDetailActivity,orderSerialnumber)
                    // Results come back through `orderData`, not from this call, so the loop just
                    // waits 30 seconds between requests.
                    Thread.sleep(30000)
                } catch (e: Exception) {
                    try {
                        // A failed request also waits 30 seconds, so a repeated error does not
                        // make the loop spin.
                        Thread.sleep(30000)
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }
                }
            }
        }
    }
}
