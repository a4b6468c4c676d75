/*
 * Lets the user start a charging order paid from a team (operator) account. initView reads the
 * operator, pile, gun, pile model and upMoney from the launching intent, and initData then fetches
 * the account through loadData, which fills the screen in freshView. The user picks a preset
 * amount or types one; selectRechargeMoney, the text watcher and checkInput keep `amount`, the
 * preset buttons and the submit button in step. rechargeFun checks the balance and coupon
 * threshold, posts the order to one of two endpoints chosen by `pileModel`, and opens
 * ChargingActivity with the returned serial number. Coupon and charge-mode choices come back
 * through onActivityResult as request codes 1001 and 1004.
 */
package com.talvolio

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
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

import ke.core.activity.BaseActivity
import ke.http.MyHttpCallBack
import ke.http.MyHttpParams

/**
 * 团队充值
 */
class RechargeInTeamActivity: BaseActivity(R.layout.activity_recharge_in_team, R.id.recharge_in_team_title) {
    /**
     * Filled by initView in the order 20, 50, 100, 200; selectRechargeMoney and checkInput walk
     * this list so that at most one preset stays selected.
     */
    private val moneyBtns = ArrayList<Button>()
    /**
     * In hundredths of a yuan: the 100 preset sets 10000, and typed text "12.5" becomes 1250 in
     * checkInput; this value is sent as the "amount" parameter.
     */
    private var amount = 0
    /**
     * True while a preset button is selected; when the custom field is empty, checkInput uses it
     * to decide whether submit stays enabled.
     */
    private var btnSelected = false
    /**
     * Null until the first successful loadData response; while it is null, rechargeFun reloads
     * instead of submitting.
     */
    private var teamAccountInfo: ChargeAccountEntity? = null
    private var promotion: PromotionEntity? = null
    /**
     * Zero means no coupon. onActivityResult sets a positive id only together with a non-null
     * `promotion`, which is what rechargeFun's threshold check relies on.
     */
    private var couponId = 0
    private var pileCode = ""
    private var gunId = ""
    /**
     * Starts at 3 and is not reassigned in this class, so the balance check in rechargeFun applies
     * and checkInput's `capitalType != 0` test passes.
     */
    private var capitalType = 3
    private var operatorId = 0
    private var paySerialnumber = ""
    /**
     * True while the company name is shown on one ellipsized line; each tap on that text flips it.
     */
    private var flag = true
    /**
     * Value 1 hides the charge-mode row and sends orders to addTeamChargeOrderPay; any other value
     * shows the row and uses the TTU endpoint with chargeLevel and wantEndTime.
     */
    private var pileModel = 1
    /**
     * 0, 1 and 2 map to the easy, fast and VIP labels in loadChargeMode; only level 0 brings back
     * an end time from ChargeModeActivity.
     */
    private var chargeLevel = 1
    /**
     * Read from the intent and passed on unchanged to ChargeModeActivity.
     */
    private var upMoney = 1.0
    private var todayFlag = false
    private var endTime = ""

    override fun onBackPressed() {
        // Both the system back key and the title back button leave through closeActivity.
        closeActivity(this@RechargeInTeamActivity)
    }

    override fun initView() {
        moneyBtns.add(findViewById(R.id.recharge_in_team_20_btn))
        moneyBtns.add(findViewById(R.id.recharge_in_team_50_btn))
        moneyBtns.add(findViewById(R.id.recharge_in_team_100_btn))
        moneyBtns.add(findViewById(R.id.recharge_in_team_200_btn))
        // The defaults of 0 and 1 apply when the launcher omits these extras.
        operatorId = intent.getIntExtra("operatorId", 0)
        pileCode = intent.getStringExtra("pileCode")
        gunId = intent.getStringExtra("gunId")
        pileModel = intent.getIntExtra("pileModel", 1)
        upMoney = intent.getDoubleExtra("upMoney", 1.0)

        // The row is shown only for models whose orders carry a charge level (see the end of
        // rechargeFun).
        if (pileModel == 1) {
            findViewById<View>(R.id.recharge_in_charge_team_mode_divider_ll).visibility = View.GONE
            findViewById<LinearLayout>(R.id.recharge_in_charge_team_mode_ll).visibility = View.GONE
        } else {
            findViewById<View>(R.id.recharge_in_charge_team_mode_divider_ll).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.recharge_in_charge_team_mode_ll).visibility = View.VISIBLE
        }

        val fontSize = MyUtils.getFontSize()
        // The card row's height is the common item height times the user font scale, truncated to
        // Int; the width uses the unscaled common width.
        val itemHeight = (resources.getDimension(R.dimen.item_common_height) * fontSize).toInt()
        findViewById<LinearLayout>(R.id.recharge_in_team_card_ll).layoutParams = LinearLayout.LayoutParams(resources.getDimension(R.dimen.item_common_width).toInt(), itemHeight)
    }

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv).text = getString(R.string.rechage_in_charge_title)
        // Runs before any network result, so the default level 1 shows the fast label until
        // ChargeModeActivity returns another level.
        loadChargeMode()
        loadData()
    }

    private fun loadChargeMode() {
        // A level outside 0..2 leaves the label's previous text in place.
        when (chargeLevel) {
            0 -> findViewById<TextView>(R.id.recharge_in_charge_team_mode_tv).text = getString(R.string.charge_mode_easy)
            1 -> findViewById<TextView>(R.id.recharge_in_charge_team_mode_tv).text = getString(R.string.charge_mode_fast)
            2 -> findViewById<TextView>(R.id.recharge_in_charge_team_mode_tv).text = getString(R.string.charge_mode_vip)
        }
    }

    override fun widgetClick(v: View?) {
        // Each preset sets `amount` before selectRechargeMoney runs; if that call deselects the
        // button, the cleared text field makes checkInput reset `amount` to 0.
        when  (v!!.id) {
            R.id.common_back_rl -> closeActivity(this@RechargeInTeamActivity)
            R.id.recharge_in_team_100_btn -> {
                amount = 10000
                selectRechargeMoney(findViewById(R.id.recharge_in_team_100_btn))
            }
            R.id.recharge_in_team_200_btn -> {
                amount = 20000
                selectRechargeMoney(findViewById(R.id.recharge_in_team_200_btn))
            }
            R.id.recharge_in_team_20_btn -> {
                amount = 2000
                selectRechargeMoney(findViewById(R.id.recharge_in_team_20_btn))
            }
            R.id.recharge_in_team_50_btn -> {
                amount = 5000
                selectRechargeMoney(findViewById(R.id.recharge_in_team_50_btn))
            }
            R.id.recharge_in_team_coupon_ll -> {
                val bundle = Bundle()
                bundle.putInt("operatorId", operatorId)
                // The current promotion, possibly null, goes along so the list can start from the
                // present choice; the result arrives as request 1001.
                bundle.putSerializable("curPromotion", promotion)
                openActivity(PromotionListActivity::class.java, bundle, 1001)
            }
            R.id.recharge_in_team_btn -> rechargeFun()
            R.id.recharge_in_team_company_tv -> {
                // Tapping the company name switches between a full multi-line view and one line
                // truncated at the end.
                if (flag) {
                    flag = false
                    findViewById<TextView>(R.id.recharge_in_team_company_tv).ellipsize = null
                    findViewById<TextView>(R.id.recharge_in_team_company_tv).setSingleLine(flag)
                } else {
                    flag = true
                    findViewById<TextView>(R.id.recharge_in_team_company_tv).ellipsize = TextUtils.TruncateAt.valueOf("END")
                    findViewById<TextView>(R.id.recharge_in_team_company_tv).setSingleLine(flag)
                }
            }
            R.id.recharge_in_charge_team_mode_ll -> {
                val bundle = Bundle()
                // The current mode settings are handed over, and the result comes back as request
                // 1004.
                bundle.putInt("chargeLevel", chargeLevel)
                bundle.putDouble("upMoney", upMoney)
                bundle.putString("endTime", endTime)
                bundle.putBoolean("todayFlag", todayFlag)
                openActivity(ChargeModeActivity::class.java, bundle, 1004)
            }
        }
    }

    // 当前选择的金额
    private fun selectRechargeMoney(btn: Button) {
        // Tapping the already selected preset turns it off and disables submit. Tapping another
        // preset selects it, clears the other three and enables submit.
        if (btn.isSelected) {
            btn.isSelected = false
            btnSelected = false
            findViewById<Button>(R.id.recharge_in_team_btn).isEnabled = false
        } else {
            btn.isSelected = true
            btnSelected = true
            for (button in moneyBtns) {
                if (button.id != btn.id)
                    button.isSelected = false
            }
            findViewById<Button>(R.id.recharge_in_team_btn).isEnabled = true
        }
        // Clearing the custom field runs the text watcher and then checkInput. Because
        // `btnSelected` is already updated, checkInput keeps submit enabled for a selection and
        // sets `amount` to 0 after a deselection.
        findViewById<EditText>(R.id.recharge_in_team_else_et).setText("")
    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.common_back_rl).setOnClickListener(this@RechargeInTeamActivity)
        findViewById<Button>(R.id.recharge_in_team_20_btn).setOnClickListener(this@RechargeInTeamActivity)
        findViewById<Button>(R.id.recharge_in_team_50_btn).setOnClickListener(this@RechargeInTeamActivity)
        findViewById<Button>(R.id.recharge_in_team_100_btn).setOnClickListener(this@RechargeInTeamActivity)
        findViewById<Button>(R.id.recharge_in_team_200_btn).setOnClickListener(this@RechargeInTeamActivity)
        findViewById<LinearLayout>(R.id.recharge_in_team_coupon_ll).setOnClickListener(this@RechargeInTeamActivity)
        findViewById<Button>(R.id.recharge_in_team_btn).setOnClickListener(this@RechargeInTeamActivity)
        // The watcher cleans up typed text and then calls checkInput after every edit.
        findViewById<EditText>(R.id.recharge_in_team_else_et).addTextChangedListener(ChargeTextWatcher())
        findViewById<EditText>(R.id.recharge_in_team_else_et).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Either the keyboard's Next action or a hardware Enter key submits the order
                // when the submit button is enabled.
                if (actionId == EditorInfo.IME_ACTION_NEXT || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (findViewById<Button>(R.id.recharge_in_team_btn).isEnabled) {
                        rechargeFun()
                    }
                    // Returning true consumes the key even when submit is disabled; any other
                    // action returns false and gets the default handling.
                    return true
                }
                return false
            }
        })
        findViewById<TextView>(R.id.recharge_in_team_company_tv).setOnClickListener(this@RechargeInTeamActivity)
        findViewById<LinearLayout>(R.id.recharge_in_charge_team_mode_ll).setOnClickListener(this@RechargeInTeamActivity)
    }

    /**
     * 监听其它金额事件
     */
    private inner class ChargeTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        /**
         * Each setText call below re-enters this watcher, and the second pass finds the text
         * already clean.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (s.toString().contains(".")) {
                // This keeps at most two decimals. For "12.345", the dot index is 2 and 6 − 1 − 2
                // = 3 > 2, so the text becomes "12.34" with the cursor at 5.
                if (s!!.length - 1 - s.toString().indexOf(".") > 2) {
                    findViewById<EditText>(R.id.recharge_in_team_else_et).setText(s.toString().subSequence(0,
                            s.toString().indexOf(".") + 3))
                    findViewById<EditText>(R.id.recharge_in_team_else_et).setSelection(s.toString().subSequence(0,
                            s.toString().indexOf(".") + 3).length)
                }
            }

            // A leading zero may be followed only by a dot: "05" becomes "0" with the cursor at 1,
            // while "0.5" is kept.
            if (s.toString().startsWith("0")) {
                if (s.toString().trim().length > 1) {
                    if (s.toString().substring(1, 2) != ".") {
                        findViewById<EditText>(R.id.recharge_in_team_else_et).setText(s?.subSequence(0, 1))
                        findViewById<EditText>(R.id.recharge_in_team_else_et).setSelection(1)
                        return
                    }
                }
            }

            // A lone "." becomes "0." with the cursor after the dot.
            if (s.toString().trim() == ".") {
                findViewById<EditText>(R.id.recharge_in_team_else_et).setText("0" + s)
                findViewById<EditText>(R.id.recharge_in_team_else_et).setSelection(2)
            }
        }

        override fun afterTextChanged(s: Editable?) {
            checkInput()
        }
    }

    private fun checkInput(): Boolean {
        // Any typed amount takes precedence: all presets are cleared and `amount` comes from the
        // text.
        if (!MyUtils.isEmpty(findViewById<EditText>(R.id.recharge_in_team_else_et).text.toString())) {
            for (button in moneyBtns) {
                button.isSelected = false
                btnSelected = false
            }
            // 1元=100
            amount = Math.round(findViewById<EditText>(R.id.recharge_in_team_else_et).text.toString().toDouble() * 100).toInt()
            // Text such as "0" or "0.00" gives 0, which keeps submit disabled.
            if (amount == 0) {
                findViewById<Button>(R.id.recharge_in_team_btn).isEnabled = false
            } else {
                findViewById<Button>(R.id.recharge_in_team_btn).isEnabled =
                        capitalType != 0
            }
            return true
        } else {
            // With an empty field, submit stays enabled only for a selected preset; otherwise the
            // amount resets to 0.
            if (btnSelected) {
                findViewById<Button>(R.id.recharge_in_team_btn).isEnabled =
                        capitalType != 0
                return true
            } else {
                findViewById<Button>(R.id.recharge_in_team_btn).isEnabled = false
                amount = 0
                return false
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A RESULT_OK with a null promotion from the coupon list means no coupon, so `couponId`
        // goes back to 0 and the label reads unused.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                promotion = data.getSerializableExtra("PromotionSelected") as PromotionEntity?
                if (promotion != null) {
                    couponId = promotion!!.couponId
                    findViewById<TextView>(R.id.recharge_in_team_coupon_tv).text = "已选择1张优惠券"
                    findViewById<TextView>(R.id.recharge_in_team_coupon_tv).setTextColor(resources.getColor(R.color.couponTextColor))
                } else {
                    couponId = 0
                    findViewById<TextView>(R.id.recharge_in_team_coupon_tv).text = "未使用"
                    findViewById<TextView>(R.id.recharge_in_team_coupon_tv).setTextColor(resources.getColor(R.color.hint_text))
                }
            }
        } else if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
            // 返回刷新
            loadData()
        } else if (requestCode == 1004 && resultCode == Activity.RESULT_OK) {
            // For levels other than 0, `endTime` and `todayFlag` keep their earlier values and are
            // still sent with later TTU orders.
            if (data != null) {
                chargeLevel = data.getIntExtra("chargeLevel", 1)
                if (chargeLevel == 0) {
                    endTime = data.getStringExtra("endTime")
                    todayFlag = data.getBooleanExtra("todayFlag", false)
                }
                loadChargeMode()
            }
        }
    }

    private fun freshView() {
        // `teamAccountInfo` must be set before this runs; loadData calls it only after assigning a
        // parsed account.
        findViewById<TextView>(R.id.recharge_in_team_operator_tv).text = teamAccountInfo?.operatorName
        findViewById<TextView>(R.id.recharge_in_team_company_tv).text = teamAccountInfo?.operatorName
        // Each balance string must be non-null, or `!!` throws. The last character is dropped
        // whenever "元" appears, so "12.50元" shows as "12.50"; a string without "元" shows as empty.
        val remainMoneyStr = teamAccountInfo?.remainMoneyStr!!
        val money = if (remainMoneyStr.contains("元")) remainMoneyStr.substring(0, remainMoneyStr.length - 1) else ""

        val remainGiveStr = teamAccountInfo?.remainGiveStr!!
        val giveMoney = if (remainGiveStr.contains("元")) remainGiveStr.substring(0, remainGiveStr.length - 1) else ""

        val serviceRemainStr = teamAccountInfo?.serviceRemainStr!!
        val serviceMoney = if (serviceRemainStr.contains("元")) serviceRemainStr.substring(0, serviceRemainStr.length - 1) else ""

        val serviceGiveRemainStr = teamAccountInfo?.serviceGiveRemainStr!!
        val serviceGiveMoney = if (serviceGiveRemainStr.contains("元")) serviceGiveRemainStr.substring(0, serviceGiveRemainStr.length - 1) else ""

        findViewById<TextView>(R.id.recharge_in_team_remain_tv).text = money
        // The "(赠)" bonus parts are written only when the source string is non-empty; otherwise
        // these views keep their previous text.
        if (!TextUtils.isEmpty(teamAccountInfo?.remainGiveStr)) {
            findViewById<TextView>(R.id.recharge_in_team_present_tv).text = " + (赠)" + giveMoney
        }
        findViewById<TextView>(R.id.recharge_in_team_service_remain_tv).text = serviceMoney
        if (!TextUtils.isEmpty(teamAccountInfo?.serviceGiveRemainStr)) {
            findViewById<TextView>(R.id.recharge_in_team_service_present_tv).text = " + (赠)" + serviceGiveMoney
        }
        findViewById<TextView>(R.id.recharge_in_team_coupon_tv).text = "有" + teamAccountInfo!!.couponNum + "张优惠券可用"

        val clientType = teamAccountInfo?.clientType!!
        // An even client type, such as 2, shows the unsupported-pile toast and closes the screen,
        // while an odd one, such as 3, stays.
        if (clientType % 2 == 0) {
            showToast("APP暂不支持当前充电桩充电")
            closeActivity(this@RechargeInTeamActivity)
        }
    }

    /**
     * 查询团队账户信息
     */
    private fun loadData() {
        // The account is looked up by the stored member id and the operator passed in the intent.
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(this))
        params.put("operatorId", operatorId)
        MyHttpUtils.getTeamAccountInfo(this, params, object : MyHttpCallBack() {
            override fun onStart() {
                super.onStart()
                LoadingManager.showLoading(this@RechargeInTeamActivity, getString(R.string.loading_wait))
            }

            override fun onSuccess(t: String?) {
                // A non-zero errorCode leaves `teamAccountInfo` as it was and shows the server's
                // message. The loading dialog is dismissed on every path.
                val response = JSONObject.parseObject(t, HttpResponseEntity::class.java)
                if (response.errorCode == 0) {
                    teamAccountInfo = JSONObject.parseObject(response.data, ChargeAccountEntity::class.java)
                    freshView()
                } else {
                    showToast(response.errorInfo)
                }
                LoadingManager.dissmissLoading()
            }

            override fun onFailure(errorMsg: String?) {
                LoadingManager.dissmissLoading()
                showToast(getString(R.string.connect_server_failed))
            }
        })
    }

    private fun rechargeFun() {
        // Without account info, this call only reloads it and returns, so the user must tap submit
        // again after the data arrives.
        if (capitalType == 3) {
            if (teamAccountInfo == null) {
                loadData()
                return
            }
            // `amount` is compared directly with the account's `remainMoney`; a larger amount
            // stops the order with a balance toast.
            if (amount > teamAccountInfo!!.remainMoney) {
                showToast("账户余额不足")
                return
            }
        }

        if (couponId > 0) {
            // The `!!` holds because a positive `couponId` is set only together with a non-null
            // `promotion`. The order is refused when the amount is below the coupon's
            // `consumeMoney`.
            if (amount < promotion!!.consumeMoney) {
                showToast("未达到优惠券使用条件")
                return
            }
        }

        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(this))
        params.put("capitalType", capitalType)
        params.put("pileCode", pileCode)
        params.put("gunId", gunId)
        params.put("couponId", couponId)
        params.put("amount", amount)

        // Both order endpoints share this callback. Success leaves submit disabled and moves on to
        // ChargingActivity.
        val callback = object : MyHttpCallBack() {
            override fun onStart() {
                super.onStart()
                // Submit is disabled while the order request runs. It is re-enabled when the
                // request fails or returns an error.
                findViewById<Button>(R.id.recharge_in_team_btn).isEnabled = false
                LoadingManager.showLoading(this@RechargeInTeamActivity, getString(R.string.loading_wait))
            }

            override fun onSuccess(t: String?) {
                val response = JSONObject.parseObject(t, HttpResponseEntity::class.java)
                if (response.errorCode == 0) {
                    // The returned serial number and this class's simple name are passed on, and
                    // ChargingActivity can use them to follow the new order.
                    val payEntity = JSONObject.parseObject(response.data, PayEntity::class.java)
                    paySerialnumber = payEntity.paySerialnumber
                    val bundle = Bundle()
                    bundle.putString("serialnumber", paySerialnumber)
                    bundle.putString("activityType", RechargeInTeamActivity::class.simpleName)
                    openActivity(ChargingActivity::class.java, bundle)
                    LoadingManager.dissmissLoading()
                } else {
                    showToast(response.errorInfo)
                    LoadingManager.dissmissLoading()
                    findViewById<Button>(R.id.recharge_in_team_btn).isEnabled = true
                }
            }

            override fun onFailure(errorMsg: String?) {
                LoadingManager.dissmissLoading()
                findViewById<Button>(R.id.recharge_in_team_btn).isEnabled = true
                showToast(getString(R.string.connect_server_failed))
            }
        }

        // Only non-1 models add the charge level and the wanted end time to the same parameters
        // before posting.
        if (pileModel == 1) {
            MyHttpUtils.addTeamChargeOrderPay(this, params, callback)
        } else {
            params.put("chargeLevel", chargeLevel)
            params.put("wantEndTime", endTime)
            MyHttpUtils.addTTUTeamChargeOrderPay(this, params, callback)
        }
    }
}
