/*
 * Lets the user top up a charging-service account. The operator id from the launching intent is
 * stored on ChargeViewModel, whose preset amounts fill four fixed tiles and whose account details
 * fill the header and choose which payment rows show. The user picks one tile or types an amount,
 * then picks a payment row; the shared fields amount, capitalType and llSelected carry that choice
 * between the click handler, selectRechargeMoney, checkInput and rechargeFun. rechargeFun hands
 * keCallBack to rechargeInAccount. On a SUCCESS or UNKNOWN result the activity waits a second and
 * asks the view model to confirm; the paySucFlag observer then closes with RESULT_OK or queries
 * again.
 */
package com.talvolio.ui.recharge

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
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.talvolio.R
import com.talvolio.entity.ChargeAccountEntity
import com.talvolio.entity.PayAmountEntity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.ChargeViewModel

import ke.core.activity.BaseActivity
import ke.pay.KECallBack
import ke.pay.KEResult

class RechargeInServiceActivity : BaseActivity(R.layout.activity_recharge_in_service) {
    private lateinit var chargeViewModel: ChargeViewModel
    /**
     * Always the chosen value times 100, so a tile whose payAmount is 50 stores 5000; 0 means
     * nothing is chosen.
     */
    private var amount = 0
    /**
     * 0 until a payment row is tapped, then 1 for the alipay row or 2 for the wechat row; this
     * value goes to rechargeInAccount unchanged.
     */
    private var capitalType = 0
    /**
     * True while a preset tile is selected; checkInput reads it to decide the button state when
     * the free-entry field is empty.
     */
    private var llSelected = false
    /**
     * Holds the four amount tiles so one selection can clear the others; checkInput also clears
     * them all.
     */
    private val moneyll = ArrayList<LinearLayout>()
    /**
     * Counts confirmation queries after a payment; keCallBack resets it to 0 before the first
     * query.
     */
    private var retry = 0
    override fun initConfig() {
        setTitleViewID(R.id.recharge_in_service_title)
    }

    override fun initView() {
        // 开启 GPU 渲染
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))
        chargeViewModel = ViewModelProviders.of(this).get(ChargeViewModel::class.java)
        try {
            // A missing extra yields 0 rather than an exception.
            chargeViewModel!!.operatorId = intent.getIntExtra("operatorId", 0)
        } catch (e: Exception) {
            showToast(e.message)
        }


        //初始化充电金额item
        moneyll.add(findViewById(R.id.recharge_in_service_recharge_small_ll))
        moneyll.add(findViewById(R.id.recharge_in_service_recharge_mediem_ll))
        moneyll.add(findViewById(R.id.recharge_in_service_recharge_normal_ll))
        moneyll.add(findViewById(R.id.recharge_in_service_recharge_large_ll))

        //重设账号信息高度
        val chargeCardHeight = (MyUtils.getFontSize()
                * resources.getDimension(R.dimen.item_common_height)).toInt()
        val chargeCardWidth = resources.getDimension(R.dimen.item_common_width).toInt()
        // The card gets new LayoutParams, so its height is the dimension scaled by
        // MyUtils.getFontSize, e.g. 1.2 × 60px gives 72px, while its width is not scaled; any
        // margins set in the layout for this view are dropped.
        findViewById<LinearLayout>(R.id.recharge_in_service_card_ll).setLayoutParams(LinearLayout.LayoutParams(chargeCardWidth, chargeCardHeight))
    }

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv).text = getString(R.string.service_recharge)
        chargeViewModel!!.loadPayAmount(this, 1)
        //获取充电账号信息
        chargeViewModel!!.getChargeDetail(this)
        //充值金额
        chargeViewModel!!.payAmountList.observe(this, Observer { aPayAmountEntities: ArrayList<PayAmountEntity>? ->
            if (aPayAmountEntities != null) {
                // A null list means loading failed, and the view model's errorInfo is shown
                // instead.
                addToItem(aPayAmountEntities)
            } else {
                showToast(chargeViewModel!!.errorInfo)
            }
        })
        //账号信息
        chargeViewModel!!.changeDetail.observe(this, Observer { accountInfo: ChargeAccountEntity? ->
            if (accountInfo != null) {
                freshView(accountInfo)
            } else {
                showToast(chargeViewModel!!.errorInfo)
            }
        })
        //充值
        chargeViewModel!!.payFlag.observe(this, Observer { payFlag ->
            if (!payFlag) {
                if (chargeViewModel!!.errorInfo.length > 0) {
                    showToast(chargeViewModel!!.errorInfo)
                }
            }
        })
        //充值成功
        chargeViewModel!!.paySucFlag.observe(this, Observer { aBoolean: Boolean ->
            if (aBoolean) {
                showToast("充值成功！！")
                // The empty Intent carries no data; the caller gets only RESULT_OK.
                setResult(RESULT_OK, Intent())
                closeActivity(this)
            } else {
                if (retry < 3) {
                    retry++
                    delayQuery(1)
                } else {
                    // Once retries are exhausted the spinner is cleared and the button re-enabled,
                    // so the user can submit again.
                    LoadingManager.dissmissLoading()
                    showToast(chargeViewModel!!.errorInfo)
                    findViewById<Button>(R.id.recharge_in_service_recharge_btn).isEnabled = true
                }

            }
        })
    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.common_back_rl).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.recharge_in_service_recharge_small_ll)
                .setOnClickListener(this)
        findViewById<LinearLayout>(R.id.recharge_in_service_recharge_mediem_ll)
                .setOnClickListener(this)
        findViewById<LinearLayout>(R.id.recharge_in_service_recharge_normal_ll)
                .setOnClickListener(this)
        findViewById<LinearLayout>(R.id.recharge_in_service_recharge_large_ll)
                .setOnClickListener(this)
        findViewById<LinearLayout>(R.id.recharge_in_service_alipay_ll).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.recharge_in_service_wechat_ll).setOnClickListener(this)
        findViewById<Button>(R.id.recharge_in_service_recharge_btn).setOnClickListener(this)
        findViewById<EditText>(R.id.recharge_in_service_recharge_else_et).addTextChangedListener(PaymentTextWatcher())
        // Fires on the IME Next action or a hardware Enter key (&& binds tighter than ||). For a
        // key event only ACTION_DOWN submits, so one press does not submit twice. Returning true
        // consumes the action even when the button is disabled.
        findViewById<EditText>(R.id.recharge_in_service_recharge_else_et).setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_NEXT || event != null
                    && KeyEvent.KEYCODE_ENTER == event.keyCode) {
                if ((event == null || event.action == KeyEvent.ACTION_DOWN)
                        && findViewById<Button>(R.id.recharge_in_service_recharge_btn).isEnabled) {
                    rechargeFun()
                }
                return@setOnEditorActionListener true
            }
            false
        }
        findViewById<TextView>(R.id.recharge_in_service_payaccount_tv).setOnClickListener(this)
    }

    /**
     * True while the pay-account text is one line, ellipsized at the end; each tap on it flips
     * between that and full multi-line text.
     */
    private var flag = true
    override fun widgetClick(view: View?) {
        when (view!!.id) {
            R.id.recharge_in_service_wechat_ll -> {
                findViewById<ImageView>(R.id.recharge_in_service_alipay_payment_iv).isSelected = false
                findViewById<ImageView>(R.id.recharge_in_service_wechat_iv).isSelected = true
                capitalType = 2
                // The button enables only once an amount is also set, so picking a payment row
                // first leaves it disabled.
                findViewById<Button>(R.id.recharge_in_service_recharge_btn).isEnabled = amount > 0
            }
            R.id.recharge_in_service_alipay_ll -> {
                findViewById<ImageView>(R.id.recharge_in_service_alipay_payment_iv).isSelected = true
                findViewById<ImageView>(R.id.recharge_in_service_wechat_iv).isSelected = false
                capitalType = 1
                findViewById<Button>(R.id.recharge_in_service_recharge_btn).isEnabled = amount > 0
            }
            R.id.recharge_in_service_recharge_small_ll -> {
                // If the list has not loaded, `?: return` leaves with nothing selected. addToItem
                // hides tiles past the list's size, and a hidden view gets no clicks, so each
                // index is reached only when its tile is shown.
                amount = (chargeViewModel!!.payAmountList.value ?: return)[0].payAmount * 100
                selectRechargeMoney(findViewById(R.id.recharge_in_service_recharge_small_ll))
            }
            R.id.recharge_in_service_recharge_mediem_ll -> {
                amount = (chargeViewModel!!.payAmountList.value ?: return)[1].payAmount * 100
                selectRechargeMoney(findViewById(R.id.recharge_in_service_recharge_mediem_ll))
            }
            R.id.recharge_in_service_recharge_normal_ll -> {
                amount = (chargeViewModel!!.payAmountList.value ?: return)[2].payAmount * 100
                selectRechargeMoney(findViewById(R.id.recharge_in_service_recharge_normal_ll))
            }
            R.id.recharge_in_service_recharge_large_ll -> {
                amount = (chargeViewModel!!.payAmountList.value ?: return)[3].payAmount * 100
                selectRechargeMoney(findViewById(R.id.recharge_in_service_recharge_large_ll))
            }
            R.id.recharge_in_service_recharge_btn -> rechargeFun()
            R.id.common_back_rl -> closeActivity(this)
            R.id.recharge_in_service_payaccount_tv -> {
                if (flag) {
                    flag = false
                    findViewById<TextView>(R.id.recharge_in_service_payaccount_tv).ellipsize = null
                    findViewById<TextView>(R.id.recharge_in_service_payaccount_tv).isSingleLine = flag
                } else {
                    flag = true
                    // valueOf("END") gives TruncateAt.END.
                    findViewById<TextView>(R.id.recharge_in_service_payaccount_tv).ellipsize = TextUtils.TruncateAt.valueOf("END")
                    findViewById<TextView>(R.id.recharge_in_service_payaccount_tv).isSingleLine = flag
                }
            }
            else -> {
            }
        }
    }

    /**
     * Tapping the selected tile again deselects it and disables the button. Selecting a tile
     * clears the other three, so at most one stays selected.
     */
    private fun selectRechargeMoney(view: LinearLayout) {
        if (view.isSelected) {
            view.isSelected = false
            llSelected = false
            findViewById<Button>(R.id.recharge_in_service_recharge_btn).isEnabled = false
        } else {
            view.isSelected = true
            llSelected = true
            for (ly in moneyll) {
                if (ly.id != view.id) {
                    ly.isSelected = false
                }
            }
            findViewById<Button>(R.id.recharge_in_service_recharge_btn).isEnabled = true
        }
        // Clearing the field fires PaymentTextWatcher, so checkInput runs after llSelected is
        // updated and sets the button's final state. With a tile selected the button stays enabled
        // only if capitalType is non-zero; with none selected, amount is reset to 0.
        findViewById<EditText>(R.id.recharge_in_service_recharge_else_et).setText("")
    }

    /**
     * 刷新页面
     *
     * @param accountInfo
     */
    private fun freshView(accountInfo: ChargeAccountEntity) {
        // The header shows the main balance, with any gift balance appended after it.
        findViewById<TextView>(R.id.recharge_in_service_company_tv).text = accountInfo.operatorName
        var remain = accountInfo.serviceRemainStr
        var give = accountInfo.serviceGiveRemainStr
        // When the string contains 元, its last character is dropped, e.g. "12.50元" becomes
        // "12.50".
        if (remain.contains("元")) {
            remain = remain.substring(0, remain.length - 1)
        }
        if (give.contains("元")) {
            give = give.substring(0, give.length - 1)
        }
        if (!TextUtils.isEmpty(remain)) {
            findViewById<TextView>(R.id.recharge_in_service_remain_tv).text = remain
        }
        if (!TextUtils.isEmpty(give)) {
            findViewById<TextView>(R.id.recharge_in_service_present_tv).text = " + (赠)$give"
        }
        findViewById<TextView>(R.id.recharge_in_service_payaccount_tv).text = accountInfo.operatorName
        //bit0 为 0 时 APP 不支持充电
        if (accountInfo.clientType % 2 == 0) {
            showToast("APP暂不支持当前充电桩充电")
            closeActivity(this)
            return
        }
        //支付方式 bit0:支付宝, bit1:微信
        if (accountInfo.apppayType % 2 == 1) {
            findViewById<LinearLayout>(R.id.recharge_in_service_alipay_ll).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.recharge_in_service_alipay_ll).visibility = View.GONE
        }
        if ((accountInfo.apppayType ushr 1) % 2 == 1) {
            findViewById<LinearLayout>(R.id.recharge_in_service_wechat_ll).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.recharge_in_service_wechat_ll).visibility = View.GONE
        }
    }

    /**
     * 添加充值金额
     */
    private fun addToItem(aPayAmountEntities: List<PayAmountEntity>) {
        // Fills tiles in list order with "N元" and shows a coupon label "抵M元" only when
        // promotionMaxMoney is positive. At the first missing index, that tile and every later one
        // are hidden and the method returns. Two entries, for example, show small and medium and
        // hide normal and large; an empty list hides all four.
        if (aPayAmountEntities.isNotEmpty()) {
            findViewById<TextView>(R.id.recharge_in_service_recharge_small_tv).text = aPayAmountEntities[0].payAmount.toString() + "元"
            if (aPayAmountEntities[0].promotionMaxMoney > 0) findViewById<TextView>(R.id.recharge_in_service_recharge_small_coupon_tv).text = "抵" + aPayAmountEntities[0].promotionMaxMoney + "元"
            else findViewById<TextView>(R.id.recharge_in_service_recharge_small_coupon_tv).visibility = View.GONE
            if (aPayAmountEntities.size > 1) findViewById<TextView>(R.id.recharge_in_service_recharge_mediem_tv).text = aPayAmountEntities[1].payAmount.toString() + "元"
            else {
                findViewById<LinearLayout>(R.id.recharge_in_service_recharge_mediem_ll).visibility = View.GONE
                findViewById<LinearLayout>(R.id.recharge_in_service_recharge_normal_ll).visibility = View.GONE
                findViewById<LinearLayout>(R.id.recharge_in_service_recharge_large_ll).visibility = View.GONE
                return
            }
            if (aPayAmountEntities.size > 1 && aPayAmountEntities[1].promotionMaxMoney > 0) findViewById<TextView>(R.id.recharge_in_service_recharge_mediem_coupon_tv).text = "抵" + aPayAmountEntities[1].promotionMaxMoney + "元"
            else findViewById<TextView>(R.id.recharge_in_service_recharge_mediem_coupon_tv).visibility = View.GONE
            if (aPayAmountEntities.size > 2) findViewById<TextView>(R.id.recharge_in_service_recharge_normal_tv).text = aPayAmountEntities[2].payAmount.toString() + "元"
            else {
                findViewById<LinearLayout>(R.id.recharge_in_service_recharge_normal_ll).visibility = View.GONE
                findViewById<LinearLayout>(R.id.recharge_in_service_recharge_large_ll).visibility = View.GONE
                return
            }
            if (aPayAmountEntities.size > 1 && aPayAmountEntities[2].promotionMaxMoney > 0) findViewById<TextView>(R.id.recharge_in_service_recharge_normal_coupon_tv).text = "抵" + aPayAmountEntities[2].promotionMaxMoney + "元"
            else findViewById<TextView>(R.id.recharge_in_service_recharge_normal_coupon_tv).visibility = View.GONE
            if (aPayAmountEntities.size > 3) findViewById<TextView>(R.id.recharge_in_service_recharge_large_tv).text = aPayAmountEntities[3].payAmount.toString() + "元"
            else {
                findViewById<LinearLayout>(R.id.recharge_in_service_recharge_large_ll).visibility = View.GONE
                return
            }
            if (aPayAmountEntities.size > 1 && aPayAmountEntities[3].promotionMaxMoney > 0) findViewById<TextView>(R.id.recharge_in_service_recharge_large_coupon_tv).text = "抵" + aPayAmountEntities[3].promotionMaxMoney + "元"
            else findViewById<TextView>(R.id.recharge_in_service_recharge_large_coupon_tv).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.recharge_in_service_recharge_small_ll).visibility = View.GONE
            findViewById<LinearLayout>(R.id.recharge_in_service_recharge_mediem_ll).visibility = View.GONE
            findViewById<LinearLayout>(R.id.recharge_in_service_recharge_normal_ll).visibility = View.GONE
            findViewById<LinearLayout>(R.id.recharge_in_service_recharge_large_ll).visibility = View.GONE
        }
    }

    /**
     * 开始充值
     */
    private fun rechargeFun() {
        // The button stays disabled until keCallBack reports FAIL, CANCEL or UNKNOWN, or until the
        // confirmation retries run out.
        findViewById<Button>(R.id.recharge_in_service_recharge_btn).isEnabled = false
        // capitalType is read again from the icon selection; if neither icon is selected, the
        // earlier value stays, which may be 0.
        if (findViewById<ImageView>(R.id.recharge_in_service_alipay_payment_iv).isSelected)
            capitalType = 1
        if (findViewById<ImageView>(R.id.recharge_in_service_wechat_iv).isSelected)
            capitalType = 2
        LoadingManager.showLoading(this, "正在支付请稍后...")
        // amount is passed in its times-100 form, and keCallBack gets the payment result.
        chargeViewModel!!.rechargeInAccount(this, capitalType, amount, keCallBack, 1)
    }

    /**
     * 输入框值校验
     */
    private fun checkInput(): Boolean {
        // Typed text takes priority over a tile: every tile is deselected and amount becomes the
        // input times 100, so "30" gives 3000.
        val inputContext = findViewById<EditText>(R.id.recharge_in_service_recharge_else_et).text.toString()
        if (!MyUtils.isEmpty(inputContext)) {
            for (ly in moneyll) {
                ly.isSelected = false
                llSelected = false
            }
            findViewById<Button>(R.id.recharge_in_service_recharge_btn).isEnabled = capitalType != 0
            amount = findViewById<EditText>(R.id.recharge_in_service_recharge_else_et).text.toString().toInt() * 100
            return true
        }
        // With the field empty, a selected tile keeps its amount, and the button enables only when
        // a payment type is set.
        if (llSelected) {
            findViewById<Button>(R.id.recharge_in_service_recharge_btn).isEnabled = capitalType != 0
            return true
        }
        findViewById<Button>(R.id.recharge_in_service_recharge_btn).isEnabled = false
        amount = 0
        return false
    }

    /**
     * Only afterTextChanged does work; it runs on every edit, including the setText("") in
     * selectRechargeMoney.
     */
    private inner class PaymentTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            checkInput()
        }
    }

    //延时查询
    private fun delayQuery(time: Long) {
        // Handler() binds to the calling thread's Looper, which is the main thread here since
        // callers run in an observer or inside runOnUiThread. time is in seconds, so 1 gives 1000
        // ms. rechargeSuc's answer comes back through the paySucFlag observer.
        Handler().postDelayed({ chargeViewModel!!.rechargeSuc(this) }, time * 1000)
    }

    //支付回调
    val keCallBack: KECallBack = KECallBack { result: KEResult? ->
        Log.i("WXPAY", "支付完成，回调接口")
        // The result is handled on the main thread because every branch touches views or the
        // loading dialog.
        runOnUiThread {
            // A result string other than the four handled ones does nothing, and the spinner and
            // disabled button stay as they are.
            when (result!!.result) {
                "SUCCESS" -> {
                    // retry restarts at 0 so the paySucFlag observer allows its full set of
                    // confirmation queries for this payment.
                    retry = 0
                    LoadingManager.dissmissLoading()
                    delayQuery(1)
                    Log.i("WXPAY", "支付成功，查询订单")
                }
                "FAIL" -> {
                    Log.i("WXPAY", "支付失败，原因未知")
                    showToast("支付失败，原因未知")
                    LoadingManager.dissmissLoading()
                    findViewById<Button>(R.id.recharge_in_service_recharge_btn).isEnabled = true
                }
                "CANCEL" -> {
                    Log.i("WXPAY", "支付取消")
                    showToast("支付取消")
                    LoadingManager.dissmissLoading()
                    findViewById<Button>(R.id.recharge_in_service_recharge_btn).isEnabled = true
                }
                "UNKNOWN" -> {
                    Log.i("WXPAY", "返回未知，查询订单")
                    retry = 0
                    LoadingManager.dissmissLoading()
                    // Unlike SUCCESS, this branch re-enables the button at once, while the
                    // confirmation queries are still running.
                    delayQuery(1)
                    findViewById<Button>(R.id.recharge_in_service_recharge_btn).isEnabled = true
                }
            }
        }
    }
}
