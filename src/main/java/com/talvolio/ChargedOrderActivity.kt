/*
 * Shows the details of one charge order, fetched by its serial number, and decides how leaving the
 * screen unwinds the activities that led to it. initView reads the extras and picks which exit
 * button is visible. initData requests the order and fills the labels. The back key, the back
 * button and the done button all go through chargedListFun. That method closes this screen and,
 * when it was opened from ChargingActivity, also closes the earlier screens named by activityType.
 */
package com.talvolio

import android.view.View

import com.alibaba.fastjson.JSONObject
import com.talvolio.entity.ChargedListEntity
import com.talvolio.entity.HttpResponseEntity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyHttpUtils
import com.talvolio.utils.MyUtils
import com.talvolio.zxing.CaptureActivity
import com.tencent.bugly.crashreport.CrashReport

import ke.core.activity.BaseActivity
import ke.http.MyHttpCallBack
import ke.http.MyHttpParams

import kotlinx.android.synthetic.main.activity_charged_list.*

/**
 * 订单页
 */
class ChargedOrderActivity : BaseActivity(R.layout.activity_charged_list, R.id.charged_list_title){
    private var serialnumber=""//订单号
    // Read only when the opener is ChargingActivity; it names the screen that started the charge
    // and picks which screens chargedListFun closes.
    private var activityType=""
    // Simple class name of the opener; chargedListFun acts on ChargingActivity or
    // ChargeRecordActivity.
    private var currentActivityType=""
    override fun widgetClick(view: View?) {
        when (view!!.id) {
            R.id.common_back_rl -> {
                chargedListFun()
            }
            R.id.charged_list_done -> {
                chargedListFun()
            }
        }
    }

    override fun initListener() {
        common_back_rl.setOnClickListener(this)
        charged_list_done.setOnClickListener(this)
    }

    // Matches simple class names. From ChargingActivity it closes this screen, ChargingActivity
    // and the screens of that path; for example, from ChargingPileDetailActivity it also closes
    // the pile detail and capture screens. From ChargeRecordActivity it closes only this screen,
    // and any other value closes nothing. Exceptions are reported through Bugly's CrashReport and
    // are not rethrown.
    private fun chargedListFun(){
        try {
            when (currentActivityType) {
                ChargingActivity::class.simpleName -> {
                    when (this.activityType) {
                        ChargingListActivity::class.simpleName -> {
                            closeActivity(this)
                            closeActivity(ChargingActivity::class.java)
                            closeActivity(ChargingListActivity::class.java)
                        }
                        ChargingPileDetailActivity::class.simpleName -> {
                            closeActivity(this)
                            closeActivity(ChargingActivity::class.java)
                            closeActivity(ChargingPileDetailActivity::class.java)
                            closeActivity(CaptureActivity::class.java)
                        }
                        RechargeInChargeActivity::class.simpleName -> {
                            closeActivity(this)
                            closeActivity(ChargingActivity::class.java)
                            closeActivity(RechargeInChargeActivity::class.java)
                            closeActivity(ChargingPileDetailActivity::class.java)
                            closeActivity(CaptureActivity::class.java)
                        }
                        RechargeInTeamActivity::class.simpleName -> {
                            closeActivity(this)
                            closeActivity(ChargingActivity::class.java)
                            closeActivity(RechargeInTeamActivity::class.java)
                            closeActivity(ChargingPileDetailActivity::class.java)
                            closeActivity(CaptureActivity::class.java)
                        }
                    }
                }
                ChargeRecordActivity::class.simpleName -> {
                    closeActivity(this)
                }
            }
        }catch (e:Exception){
            CrashReport.postCatchedException(e)
        }
    }
    override fun initView() {
        serialnumber = intent.getStringExtra("serialnumber")
        currentActivityType = intent.getStringExtra("currentActivityType")
        // When opened after a charge, the screen offers only the done button and needs
        // activityType to know which screens to close.
        if(currentActivityType== ChargingActivity::class.simpleName){
            common_back_rl.visibility = View.GONE
            charged_list_done.visibility = View.VISIBLE
            activityType = intent.getStringExtra("activityType")
        }else{
            common_back_rl.visibility = View.VISIBLE
            charged_list_done.visibility = View.GONE
        }
    }

    // Routed through chargedListFun so the hardware back key unwinds the same screens as the
    // on-screen buttons.
    override fun onBackPressed() {
        chargedListFun()
    }

    override fun initData() {
        common_title_tv.text=getString(R.string.charged_list)
        val params =MyHttpParams()
        params.put("serialnumber",serialnumber)
        val myHttpCallBack=object :MyHttpCallBack(){
            override fun onStart() {
                super.onStart()
                // Unlike the record list, this screen shows the dialog on every request, because
                // it loads only once.
                LoadingManager.showLoading(this@ChargedOrderActivity,getString(R.string.loading_wait))
            }
            override fun onSuccess(s: String?) {
                val responseEntity=JSONObject.parseObject(s, HttpResponseEntity::class.java)
                if(responseEntity.errorCode==0){
                    val chargedListEntity=JSONObject.parseObject(responseEntity.data,ChargedListEntity::class.java)
                    charged_list_station.text=chargedListEntity.stationName
                    charged_list_money.text=chargedListEntity.payMoney.toString()
                    // The amount paid from the account is payMoney minus deductServiceMoney,
                    // formatted by MyUtils.getDF2DotString; for example, 50.0 - 5.0 gives 45.0.
                    // These two fields are numbers, while most other fields are shown as given.
                    charged_list_account_pay_money.text=MyUtils.getDF2DotString(chargedListEntity.payMoney-chargedListEntity.deductServiceMoney)
                    charged_list_service_pay_money.text=chargedListEntity.deductServiceMoney.toString()
                    charged_list_actual_amount.text=chargedListEntity.chargeMoney
                    // The discount is shown with a leading minus sign, so 3.00 appears as -3.00.
                    charged_list_discount.text="-"+chargedListEntity.discountMoney
                    charged_list_charging_amount.text=chargedListEntity.chargeAmount
                    //预充值
                    charged_list_preCharge_money.text=chargedListEntity.preChargeMoney
                    charged_list_starting_data.text=chargedListEntity.chargeBeginDate
                    charged_list_end_data.text=chargedListEntity.chargeEndDate
                    charged_list_charging_time.text=chargedListEntity.chargeDur
                    charged_list_order_number.text=chargedListEntity.serialnumber
                    charged_list_service_money.text=chargedListEntity.serviceMoney
                    charged_list_refund_money.text=chargedListEntity.refundMoney
                    charged_list_electricity_fees_tv.text=chargedListEntity.electricMoney
                }else{
                    showToast(responseEntity.errorInfo)
                }
                // Dismissed after both outcomes; a non-zero errorCode leaves the labels unchanged
                // and shows errorInfo instead.
                LoadingManager.dissmissLoading()
            }

            override fun onFailure(s: String?) {
                LoadingManager.dissmissLoading()
                showToast(getString(R.string.connect_server_failed))
            }
        }
        // The request carries only the serial number read in initView.
        MyHttpUtils.getChargeRecordDetail(this,params,myHttpCallBack)
    }

}
