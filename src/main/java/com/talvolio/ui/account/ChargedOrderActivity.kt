/*
 * Shows the detail of one charge order. initView reads the order serial number and the caller's
 * type from the intent extras, and it picks which close control to show. initData asks
 * AccountViewModel to load that order and fills the screen when chargeOrder emits. A null emission
 * counts as failure and shows the view model's errorInfo. The view model field is created in
 * initView and used in initData, so initView must run first.
 */
package com.talvolio.ui.account

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProviders

import com.talvolio.R
import com.talvolio.ui.home.ChargingActivity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.AccountViewModel

import ke.core.activity.BaseActivity

/**
 * 充电订单详情
 */
class ChargedOrderActivity : BaseActivity(R.layout.activity_charged_list) {

    /**
     * Created in initView; reading it before that throws, because it is lateinit.
     */
    private lateinit var accountViewModel: AccountViewModel
    /**
     * Serial number of the order to load, passed to loadChargeOrder in initData.
     */
    private var serialnumber = ""
    /**
     * Simple class name of the screen that opened this one; it decides which close control is
     * visible.
     */
    private var currentActivityType: String = ""

    override fun initConfig() {
        setTitleViewID(R.id.charged_list_title)
    }

    override fun initView() {
        window.decorView.setLayerType(
            View.LAYER_TYPE_HARDWARE,
            MyUtils.getMatrix(MyApp.bgBlack)
        )
        accountViewModel = ViewModelProviders.of(this).get(AccountViewModel::class.java)
        val extras = intent.extras
        if (extras != null) {
            try {
                // getString returns null for a missing key, and toString on that null gives the
                // text "null", so the later request carries "null" instead of failing here.
                serialnumber = extras.getString("serialnumber").toString()
                currentActivityType = extras.getString("currentActivityType").toString()
            } catch (e: Exception) {
                showToast(e.message)
            }
            // When opened from ChargingActivity, the back area is hidden and the done button
            // shown; any other caller gets the reverse. With no extras, neither branch runs and
            // the layout's default visibility stays.
            if (currentActivityType == ChargingActivity::class.simpleName) {
                findViewById<RelativeLayout>(R.id.common_back_rl).visibility = View.GONE
                findViewById<Button>(R.id.charged_list_done).visibility = View.VISIBLE
            } else {
                findViewById<RelativeLayout>(R.id.common_back_rl).visibility = View.VISIBLE
                findViewById<Button>(R.id.charged_list_done).visibility = View.GONE
            }
        } else {
            // Without extras, serialnumber keeps its initial value and initData still sends the
            // request with it.
            showToast("无法获取到订单信息，请退出后重试~")
        }
    }

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv).text = getString(R.string.charged_list)
        // The loading dialog is dismissed in the observer on every emission, null included.
        LoadingManager.showLoading(this, getString(R.string.loading_wait))
        accountViewModel.loadChargeOrder(this, serialnumber)
        // LiveData hands an active observer its latest value, so an order posted before this line
        // is still shown.
        accountViewModel.chargeOrder.observe(this) {
            LoadingManager.dissmissLoading()
            if (it != null){
                findViewById<TextView>(R.id.charged_list_station).text = it.stationName
                findViewById<TextView>(R.id.charged_list_money).text = it.payMoney.toString()
                // The account-paid amount is payMoney minus deductServiceMoney, formatted by
                // getDF2DotString; for example, 30 paid with 5 deducted gives 25.
                findViewById<TextView>(R.id.charged_list_account_pay_money).text = MyUtils.getDF2DotString(it.payMoney - it.deductServiceMoney)
                findViewById<TextView>(R.id.charged_list_service_pay_money).text = it.deductServiceMoney.toString()//服务费抵扣
                findViewById<TextView>(R.id.charged_list_actual_amount).text = it.chargeMoney
                // The discount is shown with a leading minus sign, so 3 appears as "-3".
                findViewById<TextView>(R.id.charged_list_discount).text = "-${it.discountMoney}"
                findViewById<TextView>(R.id.charged_list_charging_amount).text = it.chargeAmount
                findViewById<TextView>(R.id.charged_list_preCharge_money).text = it.preChargeMoney
                findViewById<TextView>(R.id.charged_list_starting_data).text = it.chargeBeginDate
                findViewById<TextView>(R.id.charged_list_end_data).text = it.chargeEndDate
                findViewById<TextView>(R.id.charged_list_charging_time).text = it.chargeDur
                findViewById<TextView>(R.id.charged_list_order_number).text = it.serialnumber
                findViewById<TextView>(R.id.charged_list_service_money).text = it.serviceMoney
                findViewById<TextView>(R.id.charged_list_order_service_money).text = it.bookAmount
                findViewById<TextView>(R.id.charged_list_refund_money).text = it.refundMoney
                findViewById<TextView>(R.id.charged_list_electricity_fees_tv).text = it.electricMoney
                findViewById<TextView>(R.id.charged_list_parkLast_money).text = it.parkLastMoney
                findViewById<TextView>(R.id.charged_list_parkNow_money).text = it.parkNowMoney

                // The VIN, plate number and card number rows are each hidden when their value is
                // empty, and otherwise shown with it.
                if (it.vin.isEmpty()){
                    findViewById<LinearLayout>(R.id.charged_list_charging_carvin_ll).visibility = View.GONE
                }else{
                    findViewById<LinearLayout>(R.id.charged_list_charging_carvin_ll).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.charged_list_charging_carvin).text = it.vin
                }
                if (it.plateNumber.isEmpty()){
                    findViewById<LinearLayout>(R.id.charged_list_charging_carnum_ll).visibility = View.GONE
                }else{
                    findViewById<LinearLayout>(R.id.charged_list_charging_carnum_ll).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.charged_list_charging_carnum).text = it.plateNumber
                }
                if (it.cardno.isEmpty()){
                    findViewById<LinearLayout>(R.id.charged_list_card_num_ll).visibility = View.GONE
                }else{
                    findViewById<LinearLayout>(R.id.charged_list_card_num_ll).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.charged_list_card_num).text = it.cardno
                }
            } else{
                showToast(accountViewModel.errorInfo)
            }
        }
    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.common_back_rl).setOnClickListener(this)
        findViewById<Button>(R.id.charged_list_done).setOnClickListener(this)
    }

    override fun widgetClick(v: View?) {
        // The back area and the done button both finish the screen; after initView, only one of
        // them is visible.
        when(v!!.id){
            R.id.common_back_rl,R.id.charged_list_done -> closeActivity(this)
        }
    }
}
