/*
 * Lets a member choose an amount, a payment route (account balance, Alipay or WeChat Pay), and
 * optionally a coupon and a charging mode, then place a paid charging order for one pile and gun.
 * loadData fetches the account into accountInfo, and freshView turns its flag fields into which
 * payment rows are shown. The click handler, the text watcher and checkInput share the amount,
 * payment-type and coupon fields, and the submit button is enabled only once an amount and a
 * payment type both exist. rechargeFun validates those fields and posts the order. On success it
 * either hands the server's payload to a payment SDK, whose outcome arrives in keCallBack, or
 * opens the charging screen directly for balance payment.
 */
package com.talvolio

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.alibaba.fastjson.JSONObject
import com.talvolio.entity.ChargeAccountEntity
import com.talvolio.entity.HttpResponseEntity
import com.talvolio.entity.PayEntity
import com.talvolio.entity.PromotionEntity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyHttpUtils
import com.talvolio.utils.MyUtils
import com.tencent.mm.sdk.modelpay.PayReq

import ke.core.activity.BaseActivity
import ke.http.MyHttpCallBack
import ke.http.MyHttpParams
import ke.pay.KECallBack
import ke.pay.KEPay
import ke.pay.KEResult

class RechargeInChargeActivity : BaseActivity(R.layout.activity_recharge_in_charge, R.id.recharge_in_charge_title) {
    /**
     * Read from the launching intent (0 if absent) and sent with the account, coupon and top-up
     * requests.
     */
    private var operatorId: Int = 0
    /**
     * Filled only by loadData's success callback; freshView and the balance check in rechargeFun
     * dereference it with !!, so both depend on the account load having finished.
     */
    private var accountInfo: ChargeAccountEntity? = null
    /**
     * Set from the coupon list result; when couponId is above 0, rechargeFun dereferences this
     * with !! to read its consumeMoney threshold.
     */
    private var promotion: PromotionEntity? = null
    /**
     * Held in hundredths: the 20 button stores 2000, and a typed "12.5" becomes 1250 in
     * checkInput.
     */
    private var amount: Int = 0//充值金额
    /**
     * 0 means none chosen, 1 Alipay, 2 WeChat Pay, 3 balance; the same code is sent to the server
     * and picks the branch in the order callback.
     */
    private var capitalType: Int = 0//充值方式
    private var moneyBtns = ArrayList<Button>()//充值金额按键
    /**
     * Lets checkInput tell, with an empty text field, that a preset amount is still chosen and
     * must be kept.
     */
    private var btnSelected = false//有无选中按钮
    /**
     * 0 means no coupon; taken from the selected promotion and sent as couponId with the order.
     */
    private var couponId: Int = 0//优惠券id
    private var pileCode: String = ""//充电桩编号
    private var gunId: String = ""//充电枪编号
    /**
     * Copied from the order response and forwarded to ChargingActivity by both the balance path
     * and keCallBack.
     */
    var paySerialnumber: String = ""

    /**
     * True while the operator name shows on one line with an end ellipsis; each tap on that text
     * flips it and the display.
     */
    private var flag = true
    //充电模式选择
    private var pileModel = 1
    /**
     * Read from the intent and only passed on to the charging-mode screen.
     */
    private var upMoney = 1.0
    /**
     * 0, 1 or 2, mapped to a label by loadChargeMode; sent as chargeLevel only on orders for piles
     * whose pileModel is not 1.
     */
    private var chargeLevel = 1//快充
    /**
     * Replaced only when the mode screen returns level 0; otherwise the earlier value is kept and
     * sent back to that screen.
     */
    private var todayFlag = false//是否当日结束
    /**
     * Sent as wantEndTime on non-model-1 orders; updated only when level 0 is returned.
     */
    private var endTime = "" //预约结束时间

    override fun onBackPressed() {
        closeActivity(this)
    }

    override fun widgetClick(clickedView: View?) {
        // The !! throws if the framework ever passes a null view.
        when (clickedView!!.id) {
            R.id.common_back_rl -> {
                closeActivity(this)
            }
            R.id.recharge_in_charge_company_tv -> {
                // Expanding clears the ellipsis and allows wrapping; collapsing restores
                // single-line display truncated at the end.
                if (flag) {
                    flag = false
                    findViewById<TextView>(R.id.recharge_in_charge_company_tv).ellipsize = null
                    findViewById<TextView>(R.id.recharge_in_charge_company_tv).isSingleLine = flag
                } else {
                    flag = true
                    findViewById<TextView>(R.id.recharge_in_charge_company_tv).ellipsize = TextUtils.TruncateAt.valueOf("END")
                    findViewById<TextView>(R.id.recharge_in_charge_company_tv).isSingleLine = flag
                }
            }
            R.id.recharge_in_charge_mode_ll -> {//充电模式
                // The current mode values go out so the mode screen can start from them; its
                // answer comes back under request code 1004.
                val bundle1 = Bundle()
                bundle1.putInt("chargeLevel", chargeLevel)
                bundle1.putDouble("upMoney", upMoney)
                bundle1.putString("endTime", endTime)
                bundle1.putBoolean("todayFlag", todayFlag)
                openActivity(ChargeModeActivity::class.java, bundle1, 1004)
            }
            R.id.recharge_in_charge_20_btn -> {
                // amount is set before selectRechargeMoney because that method clears the text
                // field, and the resulting checkInput keeps amount only while a preset button
                // counts as selected.
                amount = 2000
                selectRechargeMoney(findViewById<Button>(R.id.recharge_in_charge_20_btn))
            }
            R.id.recharge_in_charge_50_btn -> {
                amount = 5000
                selectRechargeMoney(findViewById<Button>(R.id.recharge_in_charge_50_btn))
            }
            R.id.recharge_in_charge_100_btn -> {
                amount = 10000
                selectRechargeMoney(findViewById<Button>(R.id.recharge_in_charge_100_btn))
            }
            R.id.recharge_in_charge_200_btn -> {
                amount = 20000
                selectRechargeMoney(findViewById<Button>(R.id.recharge_in_charge_200_btn))
            }
            R.id.recharge_in_charge_balancepay_ll -> {//余额支付
                // Each payment row selects its own icon and clears the other two, which
                // rechargeFun later rereads; submit is enabled only if an amount is already set.
                findViewById<ImageView>(R.id.recharge_in_charge_balancepay_iv).isSelected = true
                findViewById<ImageView>(R.id.recharge_in_charge_alipay_iv).isSelected = false
                findViewById<ImageView>(R.id.recharge_in_charge_wechatpay_iv).isSelected = false
                capitalType = 3
                findViewById<Button>(R.id.recharge_in_charge_btn).isEnabled = amount > 0
            }
            R.id.recharge_in_charge_alipay_ll -> {//支付宝支付
                findViewById<ImageView>(R.id.recharge_in_charge_balancepay_iv).isSelected = false
                findViewById<ImageView>(R.id.recharge_in_charge_alipay_iv).isSelected = true
                findViewById<ImageView>(R.id.recharge_in_charge_wechatpay_iv).isSelected = false
                capitalType = 1
                findViewById<Button>(R.id.recharge_in_charge_btn).isEnabled = amount > 0
            }
            R.id.recharge_in_charge_wechatpay_ll -> {//微信支付
                findViewById<ImageView>(R.id.recharge_in_charge_balancepay_iv).isSelected = false
                findViewById<ImageView>(R.id.recharge_in_charge_alipay_iv).isSelected = false
                findViewById<ImageView>(R.id.recharge_in_charge_wechatpay_iv).isSelected = true
                capitalType = 2
                findViewById<Button>(R.id.recharge_in_charge_btn).isEnabled = amount > 0
            }
            R.id.recharge_in_charge_btn -> {//充值
                rechargeFun()
            }
            R.id.recharge_in_charge_coupon_ll -> {//使用优惠券
                // The current promotion is passed so the list can start from it; the choice
                // returns under request code 1001.
                val bundle = Bundle()
                bundle.putInt("operatorId", operatorId)
                bundle.putSerializable("curPromotion", promotion)
                openActivity(PromotionListActivity::class.java, bundle, 1001)
            }
            R.id.charge_recharge_service_btn -> {//服务费充值
                // Both top-up screens reply with request code 1002, whose success result reloads
                // the account balances.
                val bundle1 = Bundle()
                bundle1.putInt("operatorId", operatorId)
                openActivity(RechargeInServiceActivity::class.java, bundle1, 1002)
            }
            R.id.charge_recharge_btn -> {//充值
                val bundle1 = Bundle()
                bundle1.putInt("operatorId", operatorId)
                openActivity(RechargeInOperatorActivity::class.java, bundle1, 1002)
            }
        }
    }

    override fun initView() {
        // selectRechargeMoney and checkInput walk this list to keep at most one preset amount
        // selected.
        moneyBtns.add(findViewById(R.id.recharge_in_charge_20_btn))
        moneyBtns.add(findViewById(R.id.recharge_in_charge_50_btn))
        moneyBtns.add(findViewById(R.id.recharge_in_charge_100_btn))
        moneyBtns.add(findViewById(R.id.recharge_in_charge_200_btn))
        //获取运营商及充电桩编号
        operatorId = intent.getIntExtra("operatorId", 0)
        // pileCode and gunId must be present in the intent; the !! throws when either is missing.
        pileCode = intent.getStringExtra("pileCode")!!
        gunId = intent.getStringExtra("gunId")!!
        //读取充电桩型号
        pileModel = intent.getIntExtra("pileModel", 1)
        upMoney = intent.getDoubleExtra("upMoney", 1.0)
        // pileModel 1 hides the charging-mode row; any other value shows it, and rechargeFun then
        // uses the other order endpoint with the mode fields.
        if (pileModel == 1) {
            findViewById<View>(R.id.recharge_in_charge_mode_divider_ll).visibility = View.GONE
            findViewById<LinearLayout>(R.id.recharge_in_charge_mode_ll).visibility = View.GONE
        } else {
            findViewById<View>(R.id.recharge_in_charge_mode_divider_ll).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.recharge_in_charge_mode_ll).visibility = View.VISIBLE
        }
        val fontSize = MyUtils.getFontSize()
        // Height is scaled by the factor from MyUtils.getFontSize, so a 100 px dimension with
        // factor 1.2 gives 120 px; the width stays unscaled.
        val cardHeight = (resources.getDimension(R.dimen.item_common_height) * fontSize).toInt()
        // 设置高度
        findViewById<LinearLayout>(R.id.recharge_in_charge_card_ll).layoutParams = LinearLayout.LayoutParams(resources.getDimension(R.dimen.item_common_width).toInt(), cardHeight)
    }

    override fun initData() {
        // loadChargeMode runs first, so the default level 1 shows the fast label before any
        // account data arrives.
        findViewById<TextView>(R.id.common_title_tv).text = getString(R.string.rechage_in_charge_title)
        //加载充电模式
        loadChargeMode()
        //加载账户信息
        loadData()
    }

    private fun loadChargeMode() {
        // A level outside 0 to 2 leaves the label unchanged.
        when (chargeLevel) {
            0 -> {
                findViewById<TextView>(R.id.recharge_in_charge_mode_tv).text = getString(R.string.charge_mode_easy)
            }
            1 -> {//快充
                findViewById<TextView>(R.id.recharge_in_charge_mode_tv).text = getString(R.string.charge_mode_fast)
            }
            2 -> {
                findViewById<TextView>(R.id.recharge_in_charge_mode_tv).text = getString(R.string.charge_mode_vip)
            }
        }
    }

    private fun selectRechargeMoney(btn: Button) {
        // Tapping the selected button deselects it and disables submit; the text clear below then
        // runs checkInput with btnSelected false, which resets amount to 0.
        if (btn.isSelected) {
            btn.isSelected = false
            btnSelected = false
            findViewById<Button>(R.id.recharge_in_charge_btn).isEnabled = false
        } else {
            btn.isSelected = true
            btnSelected = true
            // The tapped button is skipped by comparing ids, and every other preset is cleared.
            for (btnEntity in moneyBtns) {
                if (btnEntity.id.toInt() == btn.id.toInt()) {
                    continue
                }
                btnEntity.isSelected = false
            }
            // Submit is enabled here even without a payment type; the checkInput triggered by the
            // clear below can set it back to depend on capitalType.
            findViewById<Button>(R.id.recharge_in_charge_btn).isEnabled = true
        }
        // Clearing the typed amount keeps typed and preset amounts mutually exclusive.
        findViewById<EditText>(R.id.recharge_in_charge_else_et).setText("")
    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.common_back_rl).setOnClickListener(this)
        findViewById<Button>(R.id.charge_recharge_btn).setOnClickListener(this)
        findViewById<Button>(R.id.charge_recharge_service_btn).setOnClickListener(this)
        findViewById<Button>(R.id.recharge_in_charge_20_btn).setOnClickListener(this)
        findViewById<Button>(R.id.recharge_in_charge_50_btn).setOnClickListener(this)
        findViewById<Button>(R.id.recharge_in_charge_100_btn).setOnClickListener(this)
        findViewById<Button>(R.id.recharge_in_charge_200_btn).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.recharge_in_charge_coupon_ll).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.recharge_in_charge_balancepay_ll).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.recharge_in_charge_alipay_ll).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.recharge_in_charge_wechatpay_ll).setOnClickListener(this)
        findViewById<Button>(R.id.recharge_in_charge_btn).setOnClickListener(this)
        // The watcher rewrites typed text into a valid money format, and afterTextChanged
        // recomputes amount.
        findViewById<EditText>(R.id.recharge_in_charge_else_et).addTextChangedListener(ChargeTextWatcher())
        findViewById<EditText>(R.id.recharge_in_charge_else_et).setOnEditorActionListener(object :
            TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Reacts to action id 5 or the Enter key; the order is submitted only on key down
                // (or with no key event) and only when submit is enabled, yet the event is
                // consumed either way.
                if (actionId == 5 || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (findViewById<Button>(R.id.recharge_in_charge_btn).isEnabled &&
                        (event == null || event.action == KeyEvent.ACTION_DOWN)) {
                        rechargeFun()
                    }
                    return true
                }
                return false
            }
        })
        findViewById<TextView>(R.id.recharge_in_charge_company_tv).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.recharge_in_charge_mode_ll).setOnClickListener(this)
    }

    /**
     * An inner class, so it can reach the activity's views and checkInput.
     */
    private inner class ChargeTextWatcher : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // Runs after every change, including the corrective setText calls below, so amount
            // always follows the final text.
            checkInput()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Caps the text at two decimals: "3.456" has "." at 1 and 5-1-1 = 3 digits after it,
            // so it is cut to index 1+3, giving "3.45" with the cursor at the end.
            if (s.toString().contains(".")) {
                if (s!!.length - 1 - s.toString().indexOf(".") >
                    2
                ) {
                    findViewById<EditText>(R.id.recharge_in_charge_else_et).setText(
                        s.toString().subSequence(
                            0,
                            s.toString().indexOf(".") + 2 + 1
                        )
                    )
                    findViewById<EditText>(R.id.recharge_in_charge_else_et).setSelection(s.toString().subSequence(
                        0,
                        s.toString().indexOf(".") + 2 + 1
                    ).length)
                }
            }
            // Drops digits after a leading zero, so "05" becomes "0" with the cursor at 1, while
            // "0.5" passes because its second character is ".".
            if (s.toString().startsWith("0") &&
                s.toString().trim().length > 1
            ) {
                if (s.toString().substring(
                        1,
                        2
                    ) != "."
                ) {
                    findViewById<EditText>(R.id.recharge_in_charge_else_et).setText(
                        s?.subSequence(
                            0,
                            1
                        )
                    )
                    findViewById<EditText>(R.id.recharge_in_charge_else_et).setSelection(1)
                    return
                }
            }
            // substring(0) is the whole trimmed text, so this matches only when the field holds
            // exactly "."; it becomes "0." with the cursor after the point.
            if (s.toString().trim().substring(
                    0
                ) == ".") {
                findViewById<EditText>(R.id.recharge_in_charge_else_et).setText("0$s")
                findViewById<EditText>(R.id.recharge_in_charge_else_et).setSelection(2)
            }
        }
    }

    private fun checkInput(): Boolean {
        // Typed text takes priority: it clears every preset button and recomputes amount from the
        // field.
        if (!MyUtils.isEmpty(findViewById<EditText>(R.id.recharge_in_charge_else_et).text.toString())) {
            for (btnEntity in moneyBtns) {
                btnEntity.isSelected = false
                btnSelected = false
            }
            // Converts yuan text to hundredths with truncation: "12.5" gives 1250.
            amount = (findViewById<EditText>(R.id.recharge_in_charge_else_et).text.toString().toFloat() * 100).toInt()
            // A zero amount such as "0" or "0.00" keeps submit disabled; otherwise submit depends
            // on a payment type having been chosen.
            if (amount == 0) {
                findViewById<Button>(R.id.recharge_in_charge_btn).isEnabled = false
            } else {
                findViewById<Button>(R.id.recharge_in_charge_btn).isEnabled = capitalType != 0
            }
            return true
        } else {
            // With an empty field but a preset selected, amount keeps the preset value.
            if (btnSelected) {
                findViewById<Button>(R.id.recharge_in_charge_btn).isEnabled = capitalType != 0
                return true
            }
        }
        // Neither a typed nor a preset amount exists, so amount is reset to 0 and submit is
        // disabled.
        findViewById<Button>(R.id.recharge_in_charge_btn).isEnabled = false
        amount = 0
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // Coupon list result: a null extra means the user chose no coupon, which resets
            // couponId to 0 and the label.
            requestCode == 1001 && resultCode == Activity.RESULT_OK -> {
                if (data != null) {
                    promotion = data.getSerializableExtra("PromotionSelected") as PromotionEntity?
                    if (promotion != null) {
                        couponId = promotion!!.couponId
                        findViewById<TextView>(R.id.recharge_in_charge_coupon_tv).text = "已选择1张优惠券"
                        findViewById<TextView>(R.id.recharge_in_charge_coupon_tv).setTextColor(resources.getColor(R.color.couponTextColor))
                    } else {
                        couponId = 0
                        findViewById<TextView>(R.id.recharge_in_charge_coupon_tv).text = "未使用"
                        findViewById<TextView>(R.id.recharge_in_charge_coupon_tv).setTextColor(resources.getColor(R.color.hint_text))
                    }
                }
            }
            // A successful top-up from either top-up screen reloads balances and payment options.
            requestCode == 1002 && resultCode == Activity.RESULT_OK -> {//充值成功
                //加载账户信息
                loadData()
            }
            requestCode == 1004 && resultCode == Activity.RESULT_OK -> {//选择充电模式
                if (data != null) {
                    // The level defaults to 1; endTime must be present when level 0 is returned,
                    // or the !! throws.
                    chargeLevel = data.getIntExtra("chargeLevel", 1)
                    if (chargeLevel == 0) {
                        endTime = data.getStringExtra("endTime")!!
                        todayFlag = data.getBooleanExtra("todayFlag", false)
                    }
                    loadChargeMode()
                }
            }
        }
    }

    private fun freshView() {
        // Requires accountInfo to be loaded; every later access uses !!.
        findViewById<TextView>(R.id.recharge_in_charge_operator_tv).text = accountInfo?.operatorName
        findViewById<TextView>(R.id.recharge_in_charge_company_tv).text = accountInfo?.operatorName
        /**
         * 充电账户信息
         */
        var remainMoney = ""
        // When the text contains 元 its last character is dropped, so "12.50元" shows "12.50";
        // without 元 the field is set to an empty string.
        val remainMoneyStr = accountInfo!!.remainMoneyStr
        if (remainMoneyStr.contains("元")) {
            remainMoney = remainMoneyStr.substring(0, remainMoneyStr.length - 1)
        }
        var remainSend = ""
        val remainGiveStr = accountInfo!!.remainGiveStr
        if (remainGiveStr.contains("元")) {
            remainSend = remainGiveStr.substring(0, remainGiveStr.length - 1)
        }
        var serviceRemain = ""
        val serviceRemainStr = accountInfo!!.serviceRemainStr
        if (serviceRemainStr.contains("元")) {
            serviceRemain = serviceRemainStr.substring(0, serviceRemainStr.length - 1)
        }
        var serviceSend = ""
        val serviceGiveRemainStr = accountInfo!!.serviceGiveRemainStr
        if (serviceGiveRemainStr.contains("元")) {
            serviceSend = serviceGiveRemainStr.substring(0, serviceGiveRemainStr.length - 1)
        }
        // 设置数值到对应的tv上
        findViewById<TextView>(R.id.recharge_in_charge_remain_tv).text = remainMoney
        // The gift suffix is written only when the gift text is non-empty; otherwise the view
        // keeps its previous text.
        if (!TextUtils.isEmpty(accountInfo?.remainGiveStr)) {
            findViewById<TextView>(R.id.recharge_in_charge_present_tv).text = " + (赠)$remainSend"
        }
        findViewById<TextView>(R.id.recharge_in_charge_service_remain_tv).text = serviceRemain
        if (!TextUtils.isEmpty(accountInfo?.serviceGiveRemainStr)) {
            findViewById<TextView>(R.id.recharge_in_charge_service_present_tv).text = " + (赠)" + serviceSend
        }
        // Each reload rewrites the coupon label with the available count.
        findViewById<TextView>(R.id.recharge_in_charge_coupon_tv).text = "有" + accountInfo!!.couponNum.toString() + "张优惠券可用"
        /***
         * 客户端类型为偶数时，APP不支持当前充电桩充电
         */
        if (accountInfo!!.clientType % 2 == 0) {
            showToast("APP暂不支持当前充电桩充电")
            closeActivity(this)
            return
        }
        /***
         * 充值类型按位判断：第1位控制余额支付及充值入口，第0位控制APP支付方式
         */
        val clientType = accountInfo!!.chargeType
        // chargeType is read bitwise: bit 1 shows balance payment and both top-up buttons, and bit
        // 0 allows app payment. A value of 3 shows everything, and 2 shows balance only.
        if ((clientType ushr 1) % 2 == 1) {
            findViewById<LinearLayout>(R.id.recharge_in_charge_balancepay_ll).visibility = View.VISIBLE
            findViewById<Button>(R.id.charge_recharge_btn).visibility = View.VISIBLE
            findViewById<Button>(R.id.charge_recharge_service_btn).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.recharge_in_charge_balancepay_ll).visibility = View.GONE
            findViewById<Button>(R.id.charge_recharge_btn).visibility = View.GONE
            findViewById<Button>(R.id.charge_recharge_service_btn).visibility = View.GONE
        }
        if (clientType %2 == 1) {//APP支付
            // apppayType bit 0 shows Alipay and bit 1 WeChat Pay: 1 shows Alipay only, and 3 shows
            // both.
            val apppayType = accountInfo!!.apppayType
            if (apppayType % 2 == 1) {//支付宝支付
                findViewById<LinearLayout>(R.id.recharge_in_charge_alipay_ll).visibility =
                        View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.recharge_in_charge_alipay_ll).visibility =
                        View.GONE
            }
            if ((apppayType ushr 1) % 2 == 1) {//微信支付
                findViewById<LinearLayout>(R.id.recharge_in_charge_wechatpay_ll).visibility =
                        View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.recharge_in_charge_wechatpay_ll).visibility =
                        View.GONE
            }
        } else {
            findViewById<LinearLayout>(R.id.recharge_in_charge_alipay_ll).visibility = View.GONE
            findViewById<LinearLayout>(R.id.recharge_in_charge_wechatpay_ll).visibility = View.GONE
        }
    }

    /*************
     * Http Request
     **************/


    private fun loadData() {
        // The account is queried per member and operator.
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(this))
        params.put("operatorId", operatorId)
        val myHttpCallBack = object : MyHttpCallBack() {
            override fun onStart() {
                super.onStart()
                LoadingManager.showLoading(this@RechargeInChargeActivity, getString(R.string.loading_wait))
            }

            // The loading dialog is dismissed after both the success and the error branch.
            override fun onSuccess(arg0: String) {
                val responseEntity = JSONObject.parseObject(arg0, HttpResponseEntity::class.java)
                if (responseEntity.errorCode == 0) {
                    accountInfo = JSONObject.parseObject(
                        responseEntity.data,
                        ChargeAccountEntity::class.java
                    )
                    freshView()
                } else {
                    showToast(responseEntity.errorInfo)
                }
                LoadingManager.dissmissLoading()
            }

            override fun onFailure(arg0: String) {
                LoadingManager.dissmissLoading()
                showToast(getString(R.string.connect_server_failed))
            }
        }
        MyHttpUtils.getAccountInfo(this, params, myHttpCallBack)
    }

    private fun rechargeFun() {
        // The payment type is rederived from the icons; widgetClick keeps only one icon selected,
        // so at most one of these checks applies.
        if (findViewById<ImageView>(R.id.recharge_in_charge_alipay_iv).isSelected) {
            capitalType = 1
        }
        if (findViewById<ImageView>(R.id.recharge_in_charge_wechatpay_iv).isSelected) {
            capitalType = 2
        }
        if (findViewById<ImageView>(R.id.recharge_in_charge_balancepay_iv).isSelected) {
            capitalType = 3
        }
        // A payment type is required before any other check.
        if (capitalType == 0) {
            showToast("请选择支付方式")
            return
        }
        if (capitalType == 3) {
            // Balance payment is refused when amount exceeds the loaded remainMoney.
            if (amount > accountInfo!!.remainMoney) {
                showToast("账户余额不足")
                return
            }
        }
        // A chosen coupon requires amount to reach the promotion's consumeMoney.
        if (couponId > 0) {
            if (amount < promotion!!.consumeMoney) {
                showToast("未达到优惠券使用条件")
                return
            }
        }
        // Common order fields; the branch at the end adds mode fields for piles whose pileModel is
        // not 1.
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(this))
        params.put("capitalType", capitalType)
        params.put("pileCode", pileCode)
        params.put("gunId", gunId)
        params.put("couponId", couponId)
        params.put("amount", amount)

        val myHttpCallBack = object : MyHttpCallBack() {
            override fun onStart() {
                super.onStart()
                // Disabled during the request so the order is not submitted twice. onFailure
                // and a server error re-enable it.
                findViewById<Button>(R.id.recharge_in_charge_btn).isEnabled = false
                LoadingManager.showLoading(this@RechargeInChargeActivity, getString(R.string.loading_wait))
            }

            override fun onSuccess(arg0: String) {
                // An errorCode of 0 means the order was created, and its data holds the serial
                // number and any payment payload.
                val responseEntity = JSONObject.parseObject(arg0, HttpResponseEntity::class.java)
                if (responseEntity.errorCode == 0) {
                    val payEntity = JSONObject.parseObject(
                        responseEntity.data,
                        PayEntity::class.java
                    )
                    paySerialnumber = payEntity.paySerialnumber
                    when (capitalType) {
                        1 -> {//支付宝支付
                            // The server's response string is handed unchanged to the Alipay
                            // request, and the outcome arrives in keCallBack.
                            KEPay.getInstance(this@RechargeInChargeActivity).reqAliPay(
                                payEntity.response,
                                true,
                                keCallBack
                            )
                        }
                        2 -> {//微信支付
                            // The payload is parsed twice: fastjson builds the PayReq, and the
                            // "package" key is read separately with org.json and copied into
                            // packageValue.
                            val bResult = org.json.JSONObject(payEntity.response)
                            val req = JSONObject.parseObject(payEntity.response, PayReq::class.java)
                            req.packageValue = bResult.getString("package")
                            KEPay.getInstance(this@RechargeInChargeActivity).reqWXPay(
                                req,
                                keCallBack
                            )
                        }
                        3 -> {//余额充电
                            // Balance payment needs no SDK, so the charging screen opens
                            // immediately with the serial number and no request code.
                            val bundle = Bundle()
                            bundle.putString("serialnumber", paySerialnumber)
                            bundle.putString("activityType", RechargeInChargeActivity::class.simpleName)
                            openActivity(ChargingActivity::class.java, bundle)
                        }
                    }
                    // The loading dialog closes after dispatch, but the submit button stays
                    // disabled on this path; only the error paths re-enable it.
                    LoadingManager.dissmissLoading()
                } else {
                    showToast(responseEntity.errorInfo)
                    LoadingManager.dissmissLoading()
                    findViewById<Button>(R.id.recharge_in_charge_btn).isEnabled = true
                }
            }

            override fun onFailure(arg0: String) {
                LoadingManager.dissmissLoading()
                findViewById<Button>(R.id.recharge_in_charge_btn).isEnabled = true
                showToast(getString(R.string.connect_server_failed))
            }
        }
        // pileModel 1 posts to addChargeOrderPay; any other model posts to addTTUChargeOrderPay
        // with chargeLevel and wantEndTime.
        if (pileModel == 1) {
            MyHttpUtils.addChargeOrderPay(this, params, myHttpCallBack)
        } else {
            params.put("chargeLevel", chargeLevel)
            params.put("wantEndTime", endTime)
            MyHttpUtils.addTTUChargeOrderPay(this, params, myHttpCallBack)
        }
    }

    /**
     * Shared by the Alipay and WeChat requests; the body runs on the UI thread because it updates
     * views and starts activities.
     */
    val keCallBack = object : KECallBack {
        override fun done(result: KEResult?) {
            Log.i("WXPAY", "支付完成，回调接口")
            runOnUiThread {
                // result!! throws on a null result; a string matching none of the four branches
                // does nothing and leaves the loading dialog as it is.
                when (result!!.result) {
                    "SUCCESS" -> {
                        LoadingManager.dissmissLoading()
                        // A successful payment opens the charging screen with the serial number
                        // under request code 1003.
                        val bundle = Bundle()
                        bundle.putString("serialnumber", paySerialnumber)
                        bundle.putString("activityType", RechargeInChargeActivity::class.simpleName)
                        openActivity(ChargingActivity::class.java, bundle, 1003)
                        Log.i("WXPAY", "支付成功，查询订单")
                        Log.i("WXPAY", paySerialnumber)

                    }
                    "FAIL" -> {
                        Log.i("WXPAY", "支付失败，原因未知")
                        showToast("支付失败，原因未知")
                        LoadingManager.dissmissLoading()
                    }
                    "UNKNOWN" -> {
                        // An unknown outcome only closes the loading dialog, with no toast shown.
                        Log.i("WXPAY", "返回未知，查询订单")
                        LoadingManager.dissmissLoading()
                    }
                    "CANCEL" -> {
                        Log.i("WXPAY", "支付取消")
                        showToast("支付取消")
                        LoadingManager.dissmissLoading()
                    }
                }
            }
        }
    }
}
