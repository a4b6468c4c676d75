/*
 * Lets a member top up their balance with one charging operator, paying through Alipay or WeChat
 * Pay. initData starts two independent requests: one fills four preset amount tiles with their
 * bonus amounts, the other loads the account and decides which payment methods show. The chosen
 * tile or typed amount is kept in amount (in fen) and the chosen method in capitalType, and the
 * recharge button is enabled only when both are set. rechargeFun creates a pay order and hands it
 * to KEPay; keCallBack then polls the order state through delayQuery and rechargeSucFun until the
 * payment is confirmed or the retries run out.
 */
package com.talvolio.ui.recharge

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.talvolio.R
import com.talvolio.entity.ChargeAccountEntity
import com.talvolio.entity.HttpResponseEntity
import com.talvolio.entity.PayAmountEntity
import com.talvolio.entity.PayEntity
import com.talvolio.entity.PaySucEntity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyHttpUtils
import com.talvolio.utils.MyUtils
import com.tencent.mm.sdk.modelpay.PayReq

import ke.core.activity.BaseActivity
import ke.http.MyHttpCallBack
import ke.http.MyHttpParams
import ke.pay.KECallBack
import ke.pay.KEPay

class RechargeInOperatorActivity : BaseActivity(R.layout.activity_recharge_in_operator) {
    /**
     * Preset amounts from loadPayAmount, null until that request succeeds; indices 0 to 3 match
     * the small, medium, normal and large tiles.
     */
    private var list: List<PayAmountEntity>? = null
    private var operatorId: Int = 0
    private var accountInfo: ChargeAccountEntity? = null
    /**
     * Filled in initView in the same tile order as list, so selection can be cleared across all
     * four tiles.
     */
    private val moneyll = ArrayList<LinearLayout>()
    /**
     * True while one preset tile is selected; checkInput uses it to keep the button enabled when
     * the custom field is empty.
     */
    private var llSelected = false
    /**
     * Amount to charge in fen, so a 50 yuan tile gives 5000; 0 means nothing is chosen.
     */
    private var amount: Int = 0
    /**
     * 0 while no method is picked, 1 for Alipay and 2 for WeChat Pay; it is sent to the server and
     * also picks the SDK call in rechargeFun.
     */
    private var capitalType: Int = 0
    /**
     * Set from the order that addPayOrder returns, and sent by rechargeSucFun to look up the
     * payment result.
     */
    private var paySerialnumber: String? = ""

    /**
     * Counts the status queries that have already failed to confirm payment; keCallBack resets it
     * to 0 before polling begins.
     */
    var retry = 0

    override fun initConfig() {
        setTitleViewID(R.id.recharge_in_operator_title)
    }

    override fun onBackPressed() {
        closeActivity(this)
    }

    override fun initView() {
        // With no extra given, 0 is sent to the server as the operator id.
        operatorId = intent.getIntExtra("operatorId", 0)
        moneyll.add(findViewById<View>(R.id.recharge_in_operator_recharge_small_ll) as LinearLayout)
        moneyll.add(findViewById<View>(R.id.recharge_in_operator_recharge_mediem_ll) as LinearLayout)
        moneyll.add(findViewById<View>(R.id.recharge_in_operator_recharge_normal_ll) as LinearLayout)
        moneyll.add(findViewById<View>(R.id.recharge_in_operator_recharge_large_ll) as LinearLayout)
        val fontSize = MyUtils.getFontSize()
        // The card height follows the user's font scale; for example a 48 px common height with a
        // factor of 1.25 gives 60 px. The width stays unscaled.
        val height = (resources.getDimension(R.dimen.item_common_height) * fontSize).toInt()
        val llCard = findViewById<View>(R.id.recharge_in_operator_card_ll) as LinearLayout
        llCard.layoutParams = LinearLayout.LayoutParams(resources.getDimension(R.dimen.item_common_width).toInt(), height)
    }

    override fun initData() {
        val commonTitleTV = findViewById<View>(R.id.common_title_tv) as TextView
        commonTitleTV.text = getString(R.string.account_recharge)
        // Neither request waits for the other, so tile clicks are ignored until list arrives.
        loadPayAmount()
        loadData()
    }

    override fun initListener() {
        findViewById<View>(R.id.common_back_rl).setOnClickListener(this)
        findViewById<View>(R.id.recharge_in_operator_recharge_small_ll).setOnClickListener(this)
        findViewById<View>(R.id.recharge_in_operator_recharge_mediem_ll).setOnClickListener(this)
        findViewById<View>(R.id.recharge_in_operator_recharge_normal_ll).setOnClickListener(this)
        findViewById<View>(R.id.recharge_in_operator_recharge_large_ll).setOnClickListener(this)
        findViewById<View>(R.id.recharge_in_operator_alipay_ll).setOnClickListener(this)
        findViewById<View>(R.id.recharge_in_operator_wechat_ll).setOnClickListener(this)
        findViewById<View>(R.id.recharge_in_operator_recharge_btn).setOnClickListener(this)
        (findViewById<View>(R.id.recharge_in_operator_recharge_else_et) as EditText).addTextChangedListener(PaymentTextWatcher())
        (findViewById<View>(R.id.recharge_in_operator_recharge_else_et) as EditText).setOnEditorActionListener { view, i, keyEvent ->
            if (i == EditorInfo.IME_ACTION_NEXT || (keyEvent != null && keyEvent.keyCode == KeyEvent.KEYCODE_ENTER)) {
                // Acts only on key down, or when the IME sends no key event, so one Enter press
                // does not start two recharges; the action is consumed even when the button is
                // disabled.
                if ((keyEvent == null || keyEvent.action == KeyEvent.ACTION_DOWN)
                        && (findViewById<View>(R.id.recharge_in_operator_recharge_btn) as Button).isEnabled) rechargeFun()
                true
            } else {
                false
            }
        }
        findViewById<View>(R.id.recharge_in_operator_payaccount_tv).setOnClickListener(this)
    }

    private inner class PaymentTextWatcher : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

        }

        override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            // A leading zero is only kept when followed by a decimal point
            if (charSequence.toString().startsWith("0") && charSequence.toString().trim().length > 1) {
                // The second character is checked, so "05" is cut back to "0" while "0.5" is kept.
                // The setText call fires this watcher again, but the one-character "0" ends that
                // loop, and setSelection puts the cursor after it.
                if (charSequence.toString().substring(1, 2) != ".") {
                    (findViewById<View>(R.id.recharge_in_operator_recharge_else_et) as EditText).setText(charSequence?.subSequence(0, 1))
                    (findViewById<View>(R.id.recharge_in_operator_recharge_else_et) as EditText).setSelection(1)
                }
            }
        }

        override fun afterTextChanged(editable: Editable?) {
            // Every edit, including the programmatic clear in selectRechargeMoney, updates amount
            // and the button state.
            checkInput()
        }
    }

    private fun selectRechargeMoney(LL: LinearLayout) {
        // Tapping the selected tile again deselects it, giving toggle behaviour.
        if (LL.isSelected) {
            LL.isSelected = false
            llSelected = false
            val rechargeBtn = findViewById<View>(R.id.recharge_in_operator_recharge_btn) as Button
            rechargeBtn.isEnabled = false
        } else {
            LL.isSelected = true
            llSelected = true
            for (ll in moneyll) {
                // Tiles are compared by view id, so only the tapped tile stays selected.
                if (ll.id != LL.id) {
                    ll.isSelected = false
                }
            }
            val rechargeBtn = findViewById<View>(R.id.recharge_in_operator_recharge_btn) as Button
            rechargeBtn.isEnabled = true
        }
        (findViewById<View>(R.id.recharge_in_operator_recharge_else_et) as EditText).setText("")
    }

    override fun widgetClick(v: View) {
        when (v.id) {
            R.id.common_back_rl -> closeActivity(this)
            R.id.recharge_in_operator_recharge_small_ll -> {
                // Returns without effect if the amounts have not loaded yet; otherwise the tile's
                // yuan value is stored in fen before selecting it.
                amount = (list ?: return)[0].payAmount * 100
                selectRechargeMoney(findViewById<View>(R.id.recharge_in_operator_recharge_small_ll) as LinearLayout)
            }
            R.id.recharge_in_operator_recharge_mediem_ll -> {
                amount = (list ?: return)[1].payAmount * 100
                selectRechargeMoney(findViewById<View>(R.id.recharge_in_operator_recharge_mediem_ll) as LinearLayout)
            }
            R.id.recharge_in_operator_recharge_normal_ll -> {
                amount = (list ?: return)[2].payAmount * 100
                selectRechargeMoney(findViewById<View>(R.id.recharge_in_operator_recharge_normal_ll) as LinearLayout)
            }
            R.id.recharge_in_operator_recharge_large_ll -> {
                amount = (list ?: return)[3].payAmount * 100
                selectRechargeMoney(findViewById<View>(R.id.recharge_in_operator_recharge_large_ll) as LinearLayout)
            }
            R.id.recharge_in_operator_alipay_ll -> {
                (findViewById<View>(R.id.recharge_in_operator_alipay_payment_iv) as ImageView).isSelected = true
                (findViewById<View>(R.id.recharge_in_operator_wechat_iv) as ImageView).isSelected = false
                // Choosing a method only enables the button when an amount is already set, so the
                // order of choices does not matter.
                capitalType = 1
                (findViewById<View>(R.id.recharge_in_operator_recharge_btn) as Button).isEnabled = amount > 0
            }
            R.id.recharge_in_operator_wechat_ll -> {
                (findViewById<View>(R.id.recharge_in_operator_alipay_payment_iv) as ImageView).isSelected = false
                (findViewById<View>(R.id.recharge_in_operator_wechat_iv) as ImageView).isSelected = true
                capitalType = 2
                (findViewById<View>(R.id.recharge_in_operator_recharge_btn) as Button).isEnabled = amount > 0
            }
            R.id.recharge_in_operator_recharge_btn -> rechargeFun()
            // flag alternates the account text between a single ellipsized line and the full
            // wrapped text.
            R.id.recharge_in_operator_payaccount_tv -> if (flag) {
                flag = false
                (findViewById<View>(R.id.recharge_in_operator_payaccount_tv) as TextView).ellipsize = null
                (findViewById<View>(R.id.recharge_in_operator_payaccount_tv) as TextView).setSingleLine(flag)
            } else {
                flag = true
                (findViewById<View>(R.id.recharge_in_operator_payaccount_tv) as TextView).ellipsize = TextUtils.TruncateAt.valueOf("END")
                (findViewById<View>(R.id.recharge_in_operator_payaccount_tv) as TextView).setSingleLine(flag)
            }
        }
    }

    private fun freshView() {
        (findViewById<View>(R.id.recharge_in_operator_company_tv) as TextView).text = accountInfo!!.operatorName
        val remainMoney: String
        // When the text contains 元, its last character is removed, so "35.00元" shows as "35.00";
        // otherwise the field stays blank.
        if (accountInfo!!.remainMoneyStr!!.contains("元"))
            remainMoney = accountInfo!!.remainMoneyStr!!.substring(0, accountInfo!!.remainMoneyStr!!.length - 1)
        else
            remainMoney = ""
        val remainGiven: String
        if (accountInfo!!.remainGiveStr!!.contains("元"))
            remainGiven = accountInfo!!.remainGiveStr!!.substring(0, accountInfo!!.remainGiveStr!!.length - 1)
        else
            remainGiven = ""

        (findViewById<View>(R.id.recharge_in_operator_remain_tv) as TextView).text = remainMoney
        // The bonus label is set only when the server sent a gift balance string.
        if (!TextUtils.isEmpty(accountInfo!!.remainGiveStr)) {
            (findViewById<View>(R.id.recharge_in_operator_present_tv) as TextView).text = " + (赠)$remainGiven"
        }
        (findViewById<View>(R.id.recharge_in_operator_payaccount_tv) as TextView).text = accountInfo!!.operatorName
        // An even clientType means the operator's chargers are not supported in the app, so the
        // screen closes before the payment options are set.
        if (accountInfo!!.clientType!! % 2 == 0) {
            showToast("APP暂不支持当前充电桩充电")
            closeActivity(this)
            return
        }
        // apppayType bit 0 enables Alipay, bit 1 enables WeChat Pay
        if (accountInfo!!.apppayType!! % 2 == 1) {
            (findViewById<View>(R.id.recharge_in_operator_alipay_ll) as LinearLayout).visibility = View.VISIBLE
        } else {
            (findViewById<View>(R.id.recharge_in_operator_alipay_ll) as LinearLayout).visibility = View.GONE
        }
        // Shifting right by one reads bit 1; for example apppayType 3 shows both methods and 2
        // shows only WeChat Pay.
        if ((accountInfo!!.apppayType!! ushr 1) % 2 == 1) {
            (findViewById<View>(R.id.recharge_in_operator_wechat_ll) as LinearLayout).visibility = View.VISIBLE
        } else {
            (findViewById<View>(R.id.recharge_in_operator_wechat_ll) as LinearLayout).visibility = View.GONE
        }
    }

    private var flag = true

    /**
     * Fetches the preset amounts and their bonus caps for this operator without showing a loading
     * dialog.
     */
    private fun loadPayAmount() {
        val params = MyHttpParams()
        params.put("operatorId", operatorId)
        val myHttpCallBack = object : MyHttpCallBack() {
            override fun onSuccess(s: String) {

                val responseEntity = JSONObject.parseObject(s, HttpResponseEntity::class.java)
                if (responseEntity.errorCode == 0) {
                    list = JSONArray.parseArray(responseEntity.data, PayAmountEntity::class.java)
                    if (list != null && list!!.size >= 0) {
                        // addToItem reads indices 0 to 3, so the server must return at least four
                        // entries.
                        addToItem(list!!)
                    }
                } else {
                    showToast(responseEntity.errorInfo)
                }
            }

            override fun onFailure(error: String) {
                showToast(getString(R.string.connect_server_failed))
            }
        }
        MyHttpUtils.getPromotionMaxMoney(this, params, myHttpCallBack)
    }

    /**
     * For each of the four tiles, writes the amount as "N元" and either a "赠N元" bonus line or, when
     * promotionMaxMoney is 0 or less, hides that bonus view.
     */
    private fun addToItem(entityList: List<PayAmountEntity>) {
        (findViewById<View>(R.id.recharge_in_operator_recharge_small_tv) as TextView).text = entityList[0].payAmount.toString() + "元"
        if (entityList[0].promotionMaxMoney > 0) {
            (findViewById<View>(R.id.recharge_in_operator_recharge_small_coupon_tv) as TextView).text = "赠" + entityList[0].promotionMaxMoney.toString() + "元"
        } else {
            (findViewById<View>(R.id.recharge_in_operator_recharge_small_coupon_tv) as TextView).visibility = View.GONE
        }
        (findViewById<View>(R.id.recharge_in_operator_recharge_mediem_tv) as TextView).text = entityList[1].payAmount.toString() + "元"
        if (entityList[1].promotionMaxMoney > 0) {
            (findViewById<View>(R.id.recharge_in_operator_recharge_mediem_coupon_tv) as TextView).text = "赠" + entityList[1].promotionMaxMoney.toString() + "元"
        } else {
            (findViewById<View>(R.id.recharge_in_operator_recharge_mediem_coupon_tv) as TextView).visibility = View.GONE
        }
        (findViewById<View>(R.id.recharge_in_operator_recharge_normal_tv) as TextView).text = entityList[2].payAmount.toString() + "元"
        if (entityList[2].promotionMaxMoney > 0) {
            (findViewById<View>(R.id.recharge_in_operator_recharge_normal_coupon_tv) as TextView).text = "赠" + entityList[2].promotionMaxMoney.toString() + "元"
        } else {
            (findViewById<View>(R.id.recharge_in_operator_recharge_normal_coupon_tv) as TextView).visibility = View.GONE
        }
        (findViewById<View>(R.id.recharge_in_operator_recharge_large_tv) as TextView).text = entityList[3].payAmount.toString() + "元"
        if (entityList[3].promotionMaxMoney > 0) {
            (findViewById<View>(R.id.recharge_in_operator_recharge_large_coupon_tv) as TextView).text = "赠" + entityList[3].promotionMaxMoney.toString() + "元"
        } else {
            (findViewById<View>(R.id.recharge_in_operator_recharge_large_coupon_tv) as TextView).visibility = View.GONE
        }
    }

    /**
     * Loads this member's account with the operator behind a loading dialog, then applies it
     * through freshView.
     */
    private fun loadData() {
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(this))
        params.put("operatorId", operatorId)
        val myHttpCallBack = object : MyHttpCallBack() {
            override fun onStart() {
                super.onStart()
                LoadingManager.showLoading(this@RechargeInOperatorActivity, getString(R.string.loading_wait))
            }

            override fun onSuccess(s: String) {

                val responseEntity = JSONObject.parseObject(s, HttpResponseEntity::class.java)
                if (responseEntity.errorCode == 0) {
                    accountInfo = JSONObject.parseObject(responseEntity.data, ChargeAccountEntity::class.java)
                    freshView()
                } else {
                    showToast(responseEntity.errorInfo)
                }
                LoadingManager.dissmissLoading()
            }

            override fun onFailure(error: String) {
                LoadingManager.dissmissLoading()
                showToast(getString(R.string.connect_server_failed))
            }
        }
        MyHttpUtils.getAccountInfo(this, params, myHttpCallBack)
    }

    /**
     * The selected icons are read again here because the Enter key path reaches this method
     * without going through widgetClick.
     */
    private fun rechargeFun() {
        if ((findViewById<View>(R.id.recharge_in_operator_alipay_payment_iv) as ImageView).isSelected) {
            capitalType = 1
        }
        if ((findViewById<View>(R.id.recharge_in_operator_wechat_iv) as ImageView).isSelected) {
            capitalType = 2
        }
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(this))
        params.put("capitalType", capitalType)
        params.put("operatorId", operatorId)
        params.put("amount", amount)
        val myHttpCallBack = object : MyHttpCallBack() {
            override fun onStart() {
                super.onStart()
                LoadingManager.showLoading(this@RechargeInOperatorActivity, getString(R.string.loading_wait))
            }

            override fun onSuccess(s: String) {

                val responseEntity = JSONObject.parseObject(s, HttpResponseEntity::class.java)
                if (responseEntity.errorCode == 0) {
                    val entity = JSONObject.parseObject(responseEntity.data, PayEntity::class.java)
                    // Saved before the SDK starts so the status polls after payment can name this
                    // order.
                    paySerialnumber = entity.paySerialnumber
                    when (capitalType) {
                        1 -> KEPay.getInstance(this@RechargeInOperatorActivity).reqAliPay(entity.response, true, keCallBack)
                        2 -> {
                            // fastjson maps fields by name, and PayReq keeps the package value in
                            // packageValue, so that value is copied by hand from the raw "package"
                            // key.
                            val jsonObject = org.json.JSONObject(entity.response)
                            val request = JSONObject.parseObject(entity.response, PayReq::class.java)
                            request.packageValue = jsonObject.getString("package")
                            KEPay.getInstance(this@RechargeInOperatorActivity).reqWXPay(request, keCallBack)
                        }
                    }
                } else {
                    showToast(responseEntity.errorInfo)
                }
                // The dialog closes as soon as the SDK has been started; the payment result
                // arrives later through keCallBack.
                LoadingManager.dissmissLoading()
            }

            override fun onFailure(error: String) {
                LoadingManager.dissmissLoading()
                showToast(getString(R.string.connect_server_failed))
            }
        }
        MyHttpUtils.addPayOrder(this, params, myHttpCallBack)
    }

    /**
     * Works out amount and the button state from the custom field or the selected tile, and
     * returns whether any amount source is present.
     */
    private fun checkInput(): Boolean {
        // Typed text takes priority over a selected tile.
        if (!MyUtils.isEmpty((findViewById<View>(R.id.recharge_in_operator_recharge_else_et) as EditText).text.toString())) {// 自定义输入
            for (ll in moneyll) {
                ll.isSelected = false
                llSelected = false
            }
            // Yuan are converted to fen with rounding, so "12.5" gives 1250; text that cannot be
            // parsed, such as ".", gives 0 and disables the button.
            amount = Math.round(((findViewById<View>(R.id.recharge_in_operator_recharge_else_et) as EditText).text.toString().toDoubleOrNull() ?: 0.0) * 100).toInt()
            if (amount == 0)
                (findViewById<View>(R.id.recharge_in_operator_recharge_btn) as Button).isEnabled = false
            else
                (findViewById<View>(R.id.recharge_in_operator_recharge_btn) as Button).isEnabled = capitalType != 0
            return true
        } else if (llSelected) {// 选择了金额
            (findViewById<View>(R.id.recharge_in_operator_recharge_btn) as Button).isEnabled = capitalType != 0
            return true
        } else {// 未输入或者选择金额
            (findViewById<View>(R.id.recharge_in_operator_recharge_btn) as Button).isEnabled = false
            // Nothing is entered or selected, so any earlier amount is cleared so that a later
            // method choice cannot enable the button.
            amount = 0
            return false
        }
    }

    /**
     * Handles the result reported by KEPay for either payment method, switching to the UI thread
     * before touching dialogs and toasts.
     */
    val keCallBack = KECallBack { result ->
        Log.i("WXPAY", "支付完成，回调接口")
        runOnUiThread {
            when (result!!.result) {
                "SUCCESS" -> {
                    retry = 0
                    LoadingManager.dissmissLoading()
                    // The SDK result alone does not confirm the top-up, so the server is asked for
                    // the order state one second later.
                    delayQuery(1)
                    Log.i("WXPAY", "支付成功，查询订单")
                }
                "FAIL" -> {
                    Log.i("WXPAY", "支付失败，原因未知")
                    showToast("支付失败，原因未知")
                    LoadingManager.dissmissLoading()
                }
                "CANCEL" -> {
                    Log.i("WXPAY", "支付取消")
                    showToast("支付取消")
                    LoadingManager.dissmissLoading()
                }
                "UNKNOWN" -> {
                    Log.i("WXPAY", "返回未知，查询订单")
                    retry = 0
                    LoadingManager.dissmissLoading()
                    // An unknown result is treated like success: the order state is polled from
                    // the start.
                    delayQuery(1)
                }
            }
        }
    }

    /**
     * time is in seconds. The Handler is created on the calling thread's looper, which here is the
     * UI thread.
     */
    fun delayQuery(time: Long) {
        Handler().postDelayed({
            rechargeSucFun()
        }, time * 1000)
    }

    /**
     * Asks the server whether the order in paySerialnumber has been paid, closing the screen with
     * RESULT_OK on success and otherwise scheduling another query.
     */
    private fun rechargeSucFun() {
        val params = MyHttpParams()
        params.put("paySerialnumber", paySerialnumber)

        val myHttpCallBack = object : MyHttpCallBack() {
            override fun onStart() {
                super.onStart()
                // The loading dialog is shown only on the first query of a polling round, not on
                // each retry.
                if (retry == 0)
                    LoadingManager.showLoading(this@RechargeInOperatorActivity, getString(R.string.loading_wait))
            }

            override fun onSuccess(s: String) {
                val responseEntity = JSONObject.parseObject(s, HttpResponseEntity::class.java)
                if (responseEntity.errorCode == 0) {
                    val entity = JSONObject.parseObject(responseEntity.data, PaySucEntity::class.java)
                    // successFlag 1 means the payment has been received; the caller gets
                    // RESULT_OK.
                    if (entity.successFlag == 1) {
                        showToast("充值成功！！")
                        val intent = Intent()
                        setResult(Activity.RESULT_OK, intent)
                        closeActivity(this@RechargeInOperatorActivity)
                    } else {
                        // With retry starting at 0, up to four queries run one second apart before
                        // "充值失败" is shown.
                        if (retry < 3) {
                            retry++
                            delayQuery(1)
                        } else {
                            LoadingManager.dissmissLoading()
                            showToast("充值失败！！")
                        }
                    }
                } else {
                    showToast(responseEntity.errorInfo)
                }
                // Runs after every answer, including one that scheduled another poll.
                LoadingManager.dissmissLoading()
            }

            override fun onFailure(error: String) {
                LoadingManager.dissmissLoading()
                showToast(getString(R.string.connect_server_failed))
            }
        }
        MyHttpUtils.getRechargeState(this, params, myHttpCallBack)
    }
}
