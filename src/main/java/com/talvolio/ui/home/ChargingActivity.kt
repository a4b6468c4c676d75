/*
 * Shows the live state of one charging order and drives what the user can do next with it.
 * initView reads the order serial number and caller names from the intent into HomeViewModel and
 * its own fields. onResume starts a thread that asks the view model for charging data every 15
 * seconds, and each non-null result is stored and passed through MyHandler to setData on the
 * handler's thread. setData fills the views, labels the action button from chargeOperState, and,
 * by chargeState, may request a charging start (at most three times) or open ChargedOrderActivity
 * once the order is done. The action button goes to finishChargeFun, which reads the same
 * chargeOperState to end charging, refund, dial the operator or reopen the scanner, while
 * liveFlag, cleared in onPause, onDestroy or after repeated empty results, ends the polling loop.
 */
package com.talvolio.ui.home

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.talvolio.R
import com.talvolio.entity.ChargingEntity
import com.talvolio.ui.account.ChargedOrderActivity
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.HomeViewModel
import com.talvolio.widget.ChargingProgress

import java.lang.ref.WeakReference
import kotlin.math.roundToInt

import ke.core.activity.BaseActivity

class ChargingActivity : BaseActivity(R.layout.activity_charging) {

    /**
     * Assigned in initView; the observers, the click handler and the polling thread all read it,
     * so any use before initView throws because the property is lateinit.
     */
    private lateinit var homeViewModel: HomeViewModel
    /**
     * Latest non-null charging data; it stays null until the first result arrives, which
     * finishChargeFun checks before acting.
     */
    private var chargingEntity: ChargingEntity? = null
    private var freshHandler: ChargingActivity.MyHandler? = null
    /**
     * Counts start-charging requests made from setData; once it reaches 3, setData sends no more.
     */
    private var chargeTime: Int = 0
    /**
     * Counts end-charging requests; on the fourth tap finishChargeFun shows a failure toast and
     * disables the button.
     */
    private var finishTime: Int = 0
    /**
     * Last value from the setCharging LiveData; while true, setData neither retries the start nor
     * shows the start-failure toast.
     */
    private var isCharging: Boolean = false
    /**
     * Counts null charging results; it is only ever incremented, never reset.
     */
    private var tryTime:Int = 0
    /**
     * Lets the start-failure toast appear only once per activity instance.
     */
    private var firstShow: Boolean = true
    /**
     * Refreshed on every setData call and used by the dial intent in finishChargeFun.
     */
    private var operatorPhone:String = ""
    private var activityType:String = ""    //----用于判断是谁打开的本界面
    private var lastActivityType:String = ""    //----用于判断是谁打开的上一个界面
    /**
     * Written on the main thread and read by the polling thread, hence volatile.
     */
    @Volatile private var liveFlag:Boolean = true

    override fun initConfig() {
        //----设置标题
        setTitleViewID(R.id.charging_title)
    }

    override fun initView() {
        //----设置Impl颜色一致
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))

        //----创建ViewModel
        homeViewModel = ViewModelProviders.of(this).get(HomeViewModel::class.java)

        //---- 获取Bundle
        val bundle = this.intent.extras
        if(bundle != null){
            try {
                // getString returns null for a missing key, and toString on that null gives the
                // text "null", so a missing key yields that string instead of an exception.
                homeViewModel.serialnumber = bundle.getString("serialnumber").toString()
                activityType = bundle.getString("activityType").toString() //----记录是从哪个Activity跳过来的
                if(activityType == "OrderDetailActivity"){
                    lastActivityType = bundle.getString("lastActivityType").toString()
                }
            }catch (E : Exception){
                showToast(E.message)
            }
        } else {
            showToast("无法获取到订单信息，请退出后重试~")
        }
        // Handler() binds to the looper of the creating thread, so setData runs there no matter
        // which thread posted the message.
        freshHandler = ChargingActivity.MyHandler(this)

    }

    override fun initData() {
        //----设置标题
        findViewById<TextView>(R.id.common_title_tv).text = getString(R.string.charging_title)

        //----监听充电数据
        homeViewModel.chargingData.observe(this, Observer {
            if(it != null){
                chargingEntity = it
                // Updates go through freshHandler as message 1 rather than calling setData
                // directly; MyHandler maps that code to setData.
                val message = Message()
                message.what = 1
                freshHandler!!.sendMessage(message)
            } else {
                // On the 21st null result (tryTime > 20) liveFlag is cleared, so the polling loop
                // stops after its current sleep, and the view model's error text is shown.
                tryTime++
                if(tryTime > 20){      //---多次获取失败后停止刷新
                    liveFlag = false

                    showToast(homeViewModel.errorInfo)
                }
            }
        })
        //----设置充电
        homeViewModel.setCharging.observe(this, Observer<Boolean> {
            isCharging = it
            showToast(homeViewModel.errorInfo)
        })
        //----结束充电
        homeViewModel.finishCharging.observe(this, Observer {
            // A successful end request disables the button and starts the 30-second timer that
            // re-enables it in onFinish; a failed one cancels the timer and enables the button at
            // once.
            if(it){     //----结束充电成功，防止多点击
                timeCount.start()
                findViewById<Button>(R.id.charging_finishCharge_btn).isEnabled = false
            } else {
                timeCount.cancel()
                findViewById<Button>(R.id.charging_finishCharge_btn).isEnabled = true
            }
            showToast(homeViewModel.errorInfo)
        })
        //----退款
        homeViewModel.refundFlag.observe(this, Observer<Boolean> {
            showToast(homeViewModel.errorInfo)
        })
    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.common_back_rl).setOnClickListener(this)     //---返回
        findViewById<Button>(R.id.charging_finishCharge_btn).setOnClickListener(this)     //---结束充电
        findViewById<Button>(R.id.charging_refresh_btn).setOnClickListener(this)     //---刷新
    }

    override fun widgetClick(v: View?) {
        when(v!!.id){
            R.id.common_back_rl -> {    //----返回按钮
                // Result OK is set only when lastActivityType names ChargingListActivity;
                // otherwise no result is set before closing.
                if(lastActivityType == "ChargingListActivity"){
                    setResult(Activity.RESULT_OK)
                }
                closeActivity(this)
            }
            R.id.charging_finishCharge_btn -> {         //----结束充电
                finishChargeFun()
            }
            R.id.charging_refresh_btn -> {         //----刷新
                // One extra load outside the 15-second polling cycle; its result reaches setData
                // through the same chargingData observer.
                homeViewModel.loadChargingData(this)
            }
        }
    }

    override fun onBackPressed() {
        if(lastActivityType == "ChargingListActivity"){
            setResult(Activity.RESULT_OK)
        }
        closeActivity(this)
    }

    //----设置数据
    fun setData(){
            // setData is reached only from MyHandler after the observer has stored a non-null
            // entity, which the non-null assertions below rely on.
            findViewById<TextView>(R.id.charging_stationName_tv).text = chargingEntity!!.stationName
            findViewById<ChargingProgress>(R.id.charging_chargePercent_cp).setCurrentProgress(chargingEntity!!.chargePercent,true)
            findViewById<ChargingProgress>(R.id.charging_chargePercent_cp).setTipText(chargingEntity!!.chargeStateView)
            findViewById<TextView>(R.id.charging_chargeDur_tv).text = chargingEntity!!.chargeDur
            findViewById<TextView>(R.id.charging_chargeMoney_tv).text = chargingEntity!!.chargeMoney
            findViewById<TextView>(R.id.charging_chargeDl_tv).text = chargingEntity!!.chargeDl
            findViewById<TextView>(R.id.charging_remainMoney_tv).text = chargingEntity!!.remainMoney + "元"
            findViewById<TextView>(R.id.charging_voltage_tv).text = chargingEntity!!.voltage
            findViewById<TextView>(R.id.charging_current_tv).text = chargingEntity!!.current
            findViewById<TextView>(R.id.charging_power_tv).text = chargingEntity!!.power + "kw"
            findViewById<TextView>(R.id.charging_pileCode_tv).text = chargingEntity!!.pileCode
            // An empty VIN hides both the row and its divider; the plate number below follows the
            // same rule.
            if(chargingEntity!!.vin.isEmpty()){
                findViewById<View>(R.id.charging_carvin_divide_ll).visibility = View.GONE
                findViewById<LinearLayout>(R.id.charging_carvin_ll).visibility = View.GONE
            } else {
                findViewById<View>(R.id.charging_carvin_divide_ll).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.charging_carvin_ll).visibility = View.VISIBLE
                findViewById<TextView>(R.id.charging_carvin_tv).text = chargingEntity!!.vin
            }
            if(chargingEntity!!.plateNumber.isEmpty()){
                findViewById<View>(R.id.charging_carnum_divide_ll).visibility = View.GONE
                findViewById<LinearLayout>(R.id.charging_carnum_ll).visibility = View.GONE
            } else {
                findViewById<View>(R.id.charging_carnum_divide_ll).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.charging_carnum_ll).visibility = View.VISIBLE
                findViewById<TextView>(R.id.charging_carnum_tv).text = chargingEntity!!.plateNumber
            }
            // With doubleCharge 1 the labels switch to their A-gun strings, the B-gun row is
            // shown, and the gun code field shows a mode text instead of a gun number.
            if(chargingEntity!!.doubleCharge == 1){
                findViewById<TextView>(R.id.charging_voltage_describe_tv).text = getString(R.string.charge_voltage_A)
                findViewById<TextView>(R.id.charging_current_describe_tv).text = getString(R.string.charge_current_A)
                findViewById<TextView>(R.id.charging_power_describe_tv).text = getString(R.string.charge_power_A)
                findViewById<View>(R.id.charge_gunB_divider).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.charge_gunB_ll).visibility = View.VISIBLE
                findViewById<TextView>(R.id.charging_voltage_B_tv).text = chargingEntity!!.voltageB
                findViewById<TextView>(R.id.charging_current_B_tv).text = chargingEntity!!.currentB
                findViewById<TextView>(R.id.charging_power_B_tv).text = chargingEntity!!.powerB + "kw"
                findViewById<TextView>(R.id.charging_gunCode_describe_tv).text = getString(R.string.pile_mode)
                findViewById<TextView>(R.id.charging_gunCode_tv).text = getString(R.string.double_charge)
            } else {
                findViewById<TextView>(R.id.charging_voltage_describe_tv).text = getString(R.string.charge_voltage)
                findViewById<TextView>(R.id.charging_current_describe_tv).text = getString(R.string.charge_current)
                findViewById<TextView>(R.id.charging_power_describe_tv).text = getString(R.string.instantaneous_power)
                findViewById<View>(R.id.charge_gunB_divider).visibility = View.GONE
                findViewById<LinearLayout>(R.id.charge_gunB_ll).visibility = View.GONE
                findViewById<TextView>(R.id.charging_gunCode_describe_tv).text = getString(R.string.gun_code)
                // gunType is compared as a Byte; when it is 1 the gunId goes through
                // MyUtils.numToAZ, otherwise it is shown as plain decimal text.
                if((chargingEntity!!.gunType != null)&&(chargingEntity!!.gunType == 1.toByte()))    //----枪类型为1时枪号显示为字母
                    findViewById<TextView>(R.id.charging_gunCode_tv).text = MyUtils.numToAZ(chargingEntity!!.gunId)
                else
                    findViewById<TextView>(R.id.charging_gunCode_tv).text = chargingEntity!!.gunId.toString()
            }
            findViewById<TextView>(R.id.charging_serialnumber_tv).text = chargingEntity!!.serialnumber
            findViewById<TextView>(R.id.charging_prechargeMoney_tv).text = chargingEntity!!.prechargeMoney
            operatorPhone = chargingEntity!!.operatorPhone
            // Sets the button label; finishChargeFun switches on the same values to pick the
            // action, so the two blocks must stay in step. State 0 leaves the enabled flag alone,
            // so a running 30-second timer keeps the button disabled; states 1 to 3 cancel the
            // timer and enable it; 4 hides it; other values leave the button as it was.
            when(chargingEntity!!.chargeOperState){
                0 -> {      //----结束充电
                findViewById<Button>(R.id.charging_finishCharge_btn).visibility = View.VISIBLE
                findViewById<Button>(R.id.charging_finishCharge_btn).text = getString(R.string.charging_finished)
                }
                1 -> {      //----退款
                    findViewById<Button>(R.id.charging_finishCharge_btn).visibility = View.VISIBLE
                    findViewById<Button>(R.id.charging_finishCharge_btn).text = getString(R.string.refund)
                    timeCount.cancel()
                    findViewById<Button>(R.id.charging_finishCharge_btn).isEnabled = true
                }
                2 -> {      //----联系运营商
                    findViewById<Button>(R.id.charging_finishCharge_btn).visibility = View.VISIBLE
                    findViewById<Button>(R.id.charging_finishCharge_btn).text = getString(R.string.connect_company)
                    timeCount.cancel()
                    findViewById<Button>(R.id.charging_finishCharge_btn).isEnabled = true
                }
                3 -> {      //----换枪
                    findViewById<Button>(R.id.charging_finishCharge_btn).visibility = View.VISIBLE
                    findViewById<Button>(R.id.charging_finishCharge_btn).text = getString(R.string.change_gun)
                    timeCount.cancel()
                    findViewById<Button>(R.id.charging_finishCharge_btn).isEnabled = true
                }
                4 -> {      //----按钮不显示
                    findViewById<Button>(R.id.charging_finishCharge_btn).visibility = View.GONE
                }
            }

        when(chargingEntity!!.chargeState){     //----判定充电状态
            1 -> {      //----按预充金额发起充电
                // simpleName resolves to "ChargingListActivity", so a screen opened from that list
                // only displays data and never starts charging.
                if(activityType == ChargingListActivity::class.java.simpleName){    //----是ListActivity，直接返回不操作以下命令
                    return
                } else if((chargeTime < 3)&&(!isCharging)){
                    // Example: "12.5元" loses its last character to give "12.5", then 12.5 × 100 =
                    // 1250.0 becomes "1250"; roundToInt absorbs binary error such as 0.29 × 100 =
                    // 28.999999999999996, which becomes 29. An empty text is sent as it is.
                    var chargePrice: String = chargingEntity!!.prechargeMoney

                    if(chargePrice.contains("元"))
                        chargePrice = chargePrice.substring(0,chargePrice.length - 1)
                    if(chargePrice.isNotEmpty()){
                        var chargePriceDouble: Double = chargePrice.toDouble()
                        chargePriceDouble *= 100
                        chargePrice = chargePriceDouble
                            .roundToInt().toString()
                    }

                    //----设置充电
                    homeViewModel.setCharging(this, chargePrice)
                    // Because polling calls setData every 15 seconds, up to three start requests
                    // go out while isCharging stays false; after that the next call shows the
                    // failure toast once.
                    chargeTime++
                }else if (firstShow&&!isCharging){
                    showToast("发起充电失败,请重新换枪")
                    firstShow = false
                }
            }
            11 -> {      //----按订单发起充电
                if(activityType == ChargingListActivity::class.java.simpleName){    //----是ListActivity，直接返回不操作以下命令
                    return
                } else if((chargeTime < 3)&&(!isCharging)){
                    homeViewModel.setChargingByOrder(this)
                    chargeTime++
                } else if (firstShow&&!isCharging){
                    showToast("发起充电失败,请重新换枪")
                    firstShow = false
                }
            }
            // The result is set before closing so the caller sees RESULT_OK, and
            // ChargedOrderActivity receives the serial number plus this class name as
            // currentActivityType.
            9 -> {      //----订单完成
                //----更新charge_code
                if(!TextUtils.isEmpty(chargingEntity!!.pileCode))
                    MyUtils.updatePileCode(this, chargingEntity!!.pileCode)

                setResult(Activity.RESULT_OK)
                //----结束订单
                val bundle = Bundle()
                bundle.putString("serialnumber", homeViewModel.serialnumber)
                bundle.putString("currentActivityType", ChargingActivity::class.java.simpleName)
                openActivity(ChargedOrderActivity::class.java, bundle)
                closeActivity(this)
                //----结束Activity，如果是从ListActivity打开的，同时关闭ListActivity
                if(activityType == ChargingListActivity::class.java.simpleName){                //----从ListActivity打开，则关闭ListActivity
                    closeActivity(ChargingListActivity::class.java)
                } else if(activityType == "OrderDetailActivity"&&lastActivityType == "ChargingListActivity"){             //----经OrderDetailActivity从ListActivity打开，则关闭ListActivity
                    closeActivity(ChargingListActivity::class.java)
                }
            }
        }
    }

    //----结束充电
    private fun finishChargeFun() {

        //----手动控制结束充电
        if(chargingEntity != null){
            // The values mirror the labels set in setData, so the action always matches the button
            // text shown from the latest data.
            when(chargingEntity!!.chargeOperState){     //---结束充电的背景类型
                0 -> {      //----结束充电
                    if(finishTime < 3){
                        homeViewModel.finishCharging(this)
                        finishTime++
                    }else {
                        showToast("结束充电失败,请联系运营商")
                        findViewById<Button>(R.id.charging_finishCharge_btn).isEnabled = false
                        homeViewModel.loadChargingData(this)
                    }
                }
                1 -> {      //----退款
                    homeViewModel.refund(this)
                }
                2 -> {      //----联系运营商
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // has to place the call.
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse("tel:$operatorPhone")
                    startActivity(intent)
                }
                3 -> {      //----换枪-----> 调用扫码功能
                    val bundle = Bundle()
                    bundle.putString("serialnumber",homeViewModel.serialnumber)
                    bundle.putString("activityType",ChargingActivity::class.java.simpleName)
                    try {
                        // This screen, and the list screen when it was the opener, are closed
                        // before the scanner opens with the serial number and this class name in
                        // its bundle.
                        closeActivity(this)
                        if(activityType == ChargingListActivity::class.java.simpleName){
                            closeActivity(ChargingListActivity::class.java)
                        }
                        openActivity(CaptureActivity::class.java, bundle)   //----打开扫码界面
                    }catch (e: Exception){
                        Log.i("Charging", e.message.toString())
                    }

                }
            }
        }else{
            showToast("无法正常获取数据，请刷新或退出重试~")
        }
    }

    //----接收数据
    private class MyHandler constructor(activity: ChargingActivity) : Handler() {
        /**
         * A weak reference does not keep the activity from being collected while messages are
         * queued.
         */
        private val context: WeakReference<ChargingActivity> = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // Only message code 1 is handled; any other code is passed to the base handler.
                1 -> context.get()!!.setData()
            }
            super.handleMessage(msg)
        }
    }

    //----刷新数据线程
    private val chargingDataFreshThread = ChargingDataFreshThread()
    /**
     * Identifies the newest polling thread; volatile so a running thread sees the change made in
     * onResume.
     */
    @Volatile private var freshThread: Thread? = null
    private inner class ChargingDataFreshThread : Runnable {
        override fun run() {
            // Polls every 15 s while liveFlag is true and this is the thread onResume started
            // last. Clearing the flag or a newer thread ends the loop after the current sleep.
            while (liveFlag && Thread.currentThread() === freshThread) {
                try {
                    homeViewModel.loadChargingData(this@ChargingActivity)
                    Thread.sleep(15000)
                } catch (e: Exception) {
                    try {
                        Thread.sleep(15000)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    //----启动刷新数据线程
    override fun onResume() {
        super.onResume()
        // The flag is set back to true before the new thread starts. Example: pause and resume
        // within 15 seconds; the old thread wakes, sees freshThread now names the new thread, and
        // exits, leaving one poller.
        liveFlag = true
        val thread = Thread(chargingDataFreshThread)
        freshThread = thread
        thread.start()
    }

    override fun onPause() {
        super.onPause()
        // The loop checks the flag only after sleeping, so the load already under way finishes but
        // no new one starts.
        liveFlag = false
    }

    override fun onDestroy() {
        super.onDestroy()
        liveFlag = false
    }

    // 创建一个计时器具体数据计算
    private inner class TimeCount//第一个参数是总的时间 第二个是间隔时间 单位都是毫秒
        (millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

        // Runs 30 seconds after a successful end request unless a failure or states 1 to 3 cancel
        // it first.
        override fun onFinish() {// 计时完毕时触发
            findViewById<Button>(R.id.charging_finishCharge_btn).isEnabled = true
        }

        override fun onTick(millisUntilFinished: Long) {// 计时过程中
        }
    }
    //总时间为30000毫秒即为30秒
    private val timeCount = TimeCount(30000, 1000)//第一个参数是总的时间 第二个是间隔时间 单位都是毫秒

}
