/*
 * Lets the user top up a service-fee balance for one operator by picking one of four preset
 * amounts or typing their own, choosing Alipay or WeChat, creating an order on the server and
 * handing it to the payment SDK. initData fires two independent requests: loadPayAmount fills the
 * four preset tiles from list, and loadData fetches the account into accountInfo, which freshView
 * renders and uses to decide which payment methods are shown. Clicks, the custom-amount watcher
 * and the editor action all write the shared amount and capitalType, which rechargeFun reads. Once
 * keCallBack reports a result, delayQuery drives rechargeSucFun to poll the recharge state, and on
 * confirmed success the activity closes with RESULT_OK.
 */
package com.talvolio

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
import android.widget.LinearLayout
import android.widget.TextView
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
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
import kotlinx.android.synthetic.main.activity_recharge_in_service.*

class RechargeInServiceActivity : BaseActivity(R.layout.activity_recharge_in_service, R.id.recharge_in_service_title) {
    // Holds the four preset tiles in the order small, mediem, normal, large, so that selecting one
    // can clear the others.
    private val moneyll=ArrayList<LinearLayout>()
    // Chosen amount as the displayed value times 100, e.g. a preset of 50 gives 5000. A value of 0
    // means nothing is chosen.
    private var amount:Int=0
    // Payment method: 0 for none, 1 for Alipay, 2 for WeChat. rechargeFun only launches a payment
    // for 1 or 2.
    private var capitalType:Int=0
    // Operator from the launching intent, 0 if absent. It is sent with the amount, account and
    // order requests.
    private var operatorId=0
    // Serial number returned by the order request; rechargeSucFun sends it to query the payment
    // state.
    private var paySerialnumber=""
    // Set by loadData; freshView dereferences its fields with !!.
    private var accountInfo:ChargeAccountEntity?=null
    // True while the account text is single-line and ellipsized at the end; toggled by tapping it.
    private var flag=true
    // Preset amounts from loadPayAmount, null until that succeeds. Indexes 0 to 3 map to the tiles
    // in moneyll order.
    private var list: List<PayAmountEntity>? = null
    // Tracks whether a preset tile is selected, so checkInput can keep the button usable when the
    // custom text is cleared.
    private var llSelected=false
    override fun widgetClick(v: View?) {
        when (v!!.id) {
            R.id.common_back_rl -> {
                closeActivity(this)
            }
            R.id.recharge_in_service_recharge_small_ll -> {
                // The index matches the tile order used by addToItem, so the amount charged is the
                // one displayed on the tile.
                amount = list!![0].payAmount* 100
                selectRechargeMoney(recharge_in_service_recharge_small_ll)
            }
            R.id.recharge_in_service_recharge_mediem_ll -> {
                amount = list!![1].payAmount* 100
                selectRechargeMoney(recharge_in_service_recharge_mediem_ll)
            }
            R.id.recharge_in_service_recharge_normal_ll -> {
                amount = list!![2].payAmount* 100
                selectRechargeMoney(recharge_in_service_recharge_normal_ll)
            }
            R.id.recharge_in_service_recharge_large_ll->{
                amount =list!![3].payAmount* 100
                selectRechargeMoney(recharge_in_service_recharge_large_ll)
            }
            R.id.recharge_in_service_alipay_ll->{
                // The two payment icons are kept mutually exclusive, and the button is enabled
                // only if an amount was already chosen.
                recharge_in_service_alipay_payment_iv.isSelected=true
                recharge_in_service_wechat_iv.isSelected=false
                capitalType=1
                recharge_in_service_recharge_btn.isEnabled=amount>0
            }
            R.id.recharge_in_service_wechat_ll->{
                recharge_in_service_alipay_payment_iv.isSelected=false
                recharge_in_service_wechat_iv.isSelected=true
                capitalType=2
                recharge_in_service_recharge_btn.isEnabled=amount>0
            }
            R.id.recharge_in_service_recharge_btn->{
                rechargeFun()
            }
            R.id.recharge_in_service_payaccount_tv->{
                // Switches between the full multi-line account text and a single line truncated at
                // the end.
                if (flag){
                    flag=false
                    recharge_in_service_payaccount_tv.setEllipsize(null)
                    recharge_in_service_payaccount_tv.setSingleLine(flag)
                }else{
                    flag=true
                    recharge_in_service_payaccount_tv.setEllipsize( TextUtils.TruncateAt.valueOf("END"))
                    recharge_in_service_payaccount_tv.setSingleLine(flag)
                }
            }
        }
    }

    override fun initView() {
        operatorId=intent.getIntExtra("operatorId",0)
        moneyll.add(recharge_in_service_recharge_small_ll)
        moneyll.add(recharge_in_service_recharge_mediem_ll)
        moneyll.add(recharge_in_service_recharge_normal_ll)
        // This order must match the indexes 0 to 3 used in widgetClick and addToItem.
        moneyll.add(recharge_in_service_recharge_large_ll)
        //根据字体大小重新设置控件大小
        val rate = MyUtils.getFontSize()
        // Only the height scales with the font rate; e.g. a rate of 1.2 on a 100px dimension gives
        // 120px, while the width stays fixed.
        val cardHeight = (resources.getDimension(R.dimen.item_common_height) * rate).toInt()
        recharge_in_service_card_ll.layoutParams = LinearLayout.LayoutParams(resources.getDimension(R.dimen.item_common_width).toInt(), cardHeight)
    }

    override fun onBackPressed() {
        closeActivity(this)
    }

    override fun initListener() {
        common_back_rl.setOnClickListener(this)
        recharge_in_service_recharge_small_ll.setOnClickListener(this)
        recharge_in_service_recharge_mediem_ll.setOnClickListener(this)
        recharge_in_service_recharge_normal_ll.setOnClickListener(this)
        recharge_in_service_recharge_large_ll.setOnClickListener(this)
        recharge_in_service_alipay_ll.setOnClickListener(this)
        recharge_in_service_wechat_ll.setOnClickListener(this)
        recharge_in_service_recharge_btn.setOnClickListener(this)
        // Each change to the custom amount goes through checkInput, which overrides any preset
        // selection.
        recharge_in_service_recharge_else_et.addTextChangedListener(PaymentTextWatcher())
        recharge_in_service_recharge_else_et
                .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                        // IME next or Enter submits only when both an amount and a payment method
                        // are set. It returns true so the key is consumed either way.
                        if (actionId == EditorInfo.IME_ACTION_NEXT
                                || event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                            if (amount > 0 && capitalType != 0) rechargeFun()
                            return true
                        }
                        return false
                    }
                })
        recharge_in_service_payaccount_tv.setOnClickListener(this)
    }

    override fun initData() {
        common_title_tv.text = getString(R.string.service_recharge)
        // The two requests run independently, so the tiles and the account info may fill in either
        // order.
        loadPayAmount()
        loadData()
    }

    /**
     * 选择充电金额
     */
    private fun selectRechargeMoney(rechargell:LinearLayout){
        // Tapping the already selected tile deselects it and disables the button.
        if (rechargell.isSelected){
            rechargell.isSelected=false
            llSelected=false
            recharge_in_service_recharge_btn.isEnabled=false
        }else{
            rechargell.isSelected=true
            llSelected=true
            for (ll in moneyll){
                if (ll.id!=rechargell.id){
                    ll.isSelected=false
                }
            }
            recharge_in_service_recharge_btn.isEnabled=true
        }
        // Clearing the text fires checkInput. After a selection, llSelected is true, so the button
        // ends up enabled only if capitalType is non-zero, which replaces the enable just above.
        // After a deselection, it sets amount to 0.
        recharge_in_service_recharge_else_et.setText("")
    }

    private fun freshView(){
        recharge_in_service_company_tv.text=accountInfo?.operatorName
        // Drops the last character when the string contains "元", e.g. "12.50元" becomes "12.50".
        // Without "元" the label is empty.
        var remainStr=if(accountInfo?.serviceRemainStr!!.contains("元")) {
            accountInfo?.serviceRemainStr!!.substring(0,accountInfo?.serviceRemainStr!!.length-1)
        } else {
            ""
        }
        var presentStr=if (accountInfo?.serviceGiveRemainStr!!.contains("元")){
            accountInfo?.serviceGiveRemainStr!!.substring(0,accountInfo?.serviceGiveRemainStr!!.length-1)
        }else{
            ""
        }
        recharge_in_service_remain_tv.text=remainStr
        // The gift line is written only when the gift string is non-empty.
        if (!TextUtils.isEmpty(accountInfo?.serviceGiveRemainStr))
            recharge_in_service_present_tv.text=" + (赠)${presentStr}"
        recharge_in_service_payaccount_tv.text=accountInfo?.operatorName
        // An even clientType, e.g. 2, closes the screen with a toast; odd values such as 3
        // continue. The labels above are already set by then.
        if (accountInfo?.clientType!! %2 == 0){
            showToast("APP暂不支持当前充电桩充电")
            closeActivity(this)
            return
        }
        // apppayType is read as bit flags: bit 0 shows Alipay, bit 1 shows WeChat. So 3 shows
        // both, 2 only WeChat, 1 only Alipay.
        if (accountInfo?.apppayType!! %2 == 1){
            recharge_in_service_alipay_ll.visibility=View.VISIBLE
        }else{
            recharge_in_service_alipay_ll.visibility=View.GONE
        }
        if ((accountInfo?.apppayType!! ushr 1) %2 == 1){
            recharge_in_service_wechat_ll.visibility=View.VISIBLE
        }else{
            recharge_in_service_wechat_ll.visibility=View.GONE
        }
    }

    /**
     * 查询服务费充值赠送金额
     */
    private fun loadPayAmount() {
        val params = MyHttpParams()
        params.put("operatorId", operatorId)
        val httpCallback = object : MyHttpCallBack() {
            override fun onSuccess(str: String) {
                // In the response envelope, errorCode 0 means data carries the payload; otherwise
                // errorInfo is shown.
                val responseEntity = JSONObject.parseObject(str, HttpResponseEntity::class.java)
                val errorCode = responseEntity.errorCode
                if (errorCode == 0) {
                    list = JSONArray.parseArray(responseEntity.data, PayAmountEntity::class.java)
                    // With fewer than four entries, list is still stored but the tiles keep their
                    // layout text.
                    if (list!=null && list!!.size >= 4){
                        addToItem(list!!)
                    }
                } else {
                    showToast(responseEntity.errorInfo)
                }
            }

            override fun onFailure(str: String) {
                showToast(getString(R.string.connect_server_failed))
            }
        }
        MyHttpUtils.getServicePromotion(this, params, httpCallback)
    }

    // Writes each tile's amount label. Each coupon label shows "抵" plus the promotion money only
    // when it is above zero; otherwise the label is hidden.
    private fun addToItem(payAmount:List<PayAmountEntity>){
        recharge_in_service_recharge_small_tv.text = payAmount[0].payAmount.toString() + "元"
        if(payAmount[0].promotionMaxMoney>0) {
            recharge_in_service_recharge_small_coupon_tv.text = "抵" + payAmount[0].promotionMaxMoney.toString() + "元"
        }else{
            recharge_in_service_recharge_small_coupon_tv.visibility = View.GONE
        }
        recharge_in_service_recharge_mediem_tv.text = payAmount[1].payAmount.toString() + "元"
        if(payAmount[1].promotionMaxMoney>0){
            recharge_in_service_recharge_mediem_coupon_tv.text = "抵"+payAmount[1].promotionMaxMoney.toString() + "元"
        }else{
            recharge_in_service_recharge_mediem_coupon_tv.visibility=View.GONE
        }
        recharge_in_service_recharge_normal_tv.text = payAmount[2].payAmount.toString() + "元"
        if(payAmount[2].promotionMaxMoney>0) {
            recharge_in_service_recharge_normal_coupon_tv.text = "抵"+payAmount[2].promotionMaxMoney.toString() + "元"
        }else{
            recharge_in_service_recharge_normal_coupon_tv.visibility=View.GONE
        }
        recharge_in_service_recharge_large_tv.text = payAmount[3].payAmount.toString() + "元"
        if(payAmount[3].promotionMaxMoney>0){
            recharge_in_service_recharge_large_coupon_tv.text = "抵"+payAmount[3].promotionMaxMoney.toString() + "元"
        }else{
            recharge_in_service_recharge_large_coupon_tv.visibility=View.GONE
        }
    }

    /**
     * 查询用户余额信息
     */
    private fun loadData() {
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(this!!))
        params.put("operatorId",operatorId)
        val httpCallback = object : MyHttpCallBack() {
            // The loading dialog shown here is dismissed in both the success and failure paths.
            override fun onStart() {
                super.onStart()
                LoadingManager.showLoading(this@RechargeInServiceActivity, getString(R.string.loading_wait))
            }

            override fun onSuccess(str: String) {
                val responseEntity = JSONObject.parseObject(str, HttpResponseEntity::class.java)
                val errorCode = responseEntity.errorCode
                if (errorCode == 0) {
                    accountInfo=JSONObject.parseObject(responseEntity.data, ChargeAccountEntity::class.java)
                    freshView()
                } else {
                    showToast(responseEntity.errorInfo)
                }
                LoadingManager.dissmissLoading()
            }

            override fun onFailure(str: String) {
                LoadingManager.dissmissLoading()
                showToast(getString(R.string.connect_server_failed))
            }
        }
        MyHttpUtils.getAccountInfo(this!!, params, httpCallback)
    }

    /**
     * 执行充值
     */
    private fun rechargeFun() {
        // capitalType is re-derived from the icons' selected state. If neither icon is selected,
        // the previous value is kept.
        if (recharge_in_service_alipay_payment_iv.isSelected) {
            capitalType = 1
        }
        if (recharge_in_service_wechat_iv.isSelected) {
            capitalType = 2
        }
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(this!!))
        params.put("capitalType",capitalType)
        params.put("operatorId",operatorId)
        params.put("amount",amount)
        val httpCallback = object : MyHttpCallBack() {
            override fun onStart() {
                super.onStart()
                LoadingManager.showLoading(this@RechargeInServiceActivity, getString(R.string.loading_wait))
            }

            override fun onSuccess(str: String) {
                val responseEntity = JSONObject.parseObject(str, HttpResponseEntity::class.java)
                val errorCode = responseEntity.errorCode
                if (errorCode == 0) {
                    // The order response carries the serial number for later polling and the SDK
                    // request string in response.
                    var payEntity=JSONObject.parseObject(responseEntity.data,PayEntity::class.java)
                    paySerialnumber=payEntity.paySerialnumber
                    when(capitalType){
                        1->{
                            KEPay.getInstance(this@RechargeInServiceActivity).reqAliPay(payEntity.response, true, keCallBack)
                        }
                        2->{
                            // fastjson fills the PayReq fields by name, but the JSON key "package"
                            // is read separately with org.json and put into packageValue.
                            var j= org.json.JSONObject(payEntity.response)
                            val request = JSONObject.parseObject(payEntity.response, PayReq::class.java)
                            request.packageValue = j.getString("package")
                            KEPay.getInstance(this@RechargeInServiceActivity).reqWXPay(request, keCallBack)
                        }
                    }

                } else {
                    showToast(responseEntity.errorInfo)
                }
                // The dialog closes as soon as the SDK is invoked; the result arrives later
                // through keCallBack.
                LoadingManager.dissmissLoading()
            }

            override fun onFailure(str: String) {
                LoadingManager.dissmissLoading()
                showToast(getString(R.string.connect_server_failed))
            }
        }
        MyHttpUtils.addServiceOrder(this!!, params, httpCallback)
    }


    // Number of extra state polls made so far. keCallBack resets it to 0 before the first poll.
    private var retry = 0
    private inner class PaymentTextWatcher : TextWatcher {
        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
        override fun afterTextChanged(editable: Editable) {
            checkInput()
        }
    }
    // A non-empty custom amount clears every preset tile and sets amount. An empty one keeps the
    // button state only when a preset is still selected, otherwise it resets amount to 0. Returns
    // whether an amount is set.
    private fun checkInput():Boolean{
        if (!MyUtils.isEmpty(recharge_in_service_recharge_else_et.text.toString())){
            for (ll in moneyll){
                ll.isSelected=false
                llSelected=false
            }
            recharge_in_service_recharge_btn.isEnabled=capitalType != 0
            // Typed text is parsed as a whole number and scaled, e.g. "30" gives 3000.
            amount=recharge_in_service_recharge_else_et.text.toString().toInt()*100
            return true
        }else{
            if(llSelected){
                recharge_in_service_recharge_btn.isEnabled=capitalType != 0
                return true
            }else{
                recharge_in_service_recharge_btn.isEnabled=false
                amount=0
                return false
            }
        }
    }

    // Runs the handling on the UI thread. SUCCESS and UNKNOWN both start polling one second later,
    // because the server decides the outcome. CANCEL and FAIL only show a toast.
    val keCallBack = KECallBack { payResp ->
        Log.i("WXPAY","支付完成，回调接口")
        runOnUiThread{
            when (payResp!!.result) {
                "SUCCESS" -> {
                    retry=0
                    LoadingManager.dissmissLoading()
                    delayQuery(1)
                    Log.i("WXPAY","支付成功，查询订单")
                }
                "CANCEL" -> {
                    Log.i("WXPAY","支付取消")
                    showToast("支付取消")
                    LoadingManager.dissmissLoading()
                }
                "UNKNOWN" -> {
                    Log.i("WXPAY","返回未知，查询订单")
                    LoadingManager.dissmissLoading()
                    retry=0
                    delayQuery(1)
                }
                "FAIL" -> {
                    Log.i("WXPAY","支付失败，原因未知")
                    showToast("支付失败，原因未知")
                    LoadingManager.dissmissLoading()
                }
            }
        }
    }

    // The delay is in seconds; the Handler posts to the looper of the calling thread, which is the
    // UI thread in the paths above.
    internal fun delayQuery(time: Long) {
        Handler().postDelayed({ rechargeSucFun() }, time * 1000)
    }

    /**
     * 查询服务费充值状态
     */
    private fun rechargeSucFun() {
        val params = MyHttpParams()
        params.put("paySerialnumber",paySerialnumber)
        val httpCallback = object : MyHttpCallBack() {
            override fun onStart() {
                super.onStart()
                // The dialog is shown only on the first poll, so retries do not open it again.
                if (retry==0){
                    LoadingManager.showLoading(this@RechargeInServiceActivity, getString(R.string.loading_wait))
                }
            }
            override fun onSuccess(str: String) {
                val responseEntity = JSONObject.parseObject(str, HttpResponseEntity::class.java)
                val errorCode = responseEntity.errorCode
                if (errorCode == 0) {
                    // successFlag 1 returns RESULT_OK to the caller and closes the screen.
                    if (JSONObject.parseObject(responseEntity.data, PaySucEntity::class.java).successFlag==1){
                        showToast("充值成功！！")
                        val intent= Intent()
                        setResult(Activity.RESULT_OK,intent)
                        closeActivity(this@RechargeInServiceActivity)
                    }else{
                        // Trace: polls run with retry 0, 1, 2 and then 3. Only the fourth
                        // unsuccessful poll shows the failure toast, so at most four queries are
                        // made, one second apart.
                        if (retry>=3){
                            LoadingManager.dissmissLoading()
                            showToast("充值失败！！")
                        }else{
                            retry++
                            delayQuery(1)
                        }
                    }
                } else {
                    showToast(responseEntity.errorInfo)
                }
                // Runs after every outcome, including while another poll is already scheduled.
                LoadingManager.dissmissLoading()
            }

            override fun onFailure(str: String) {
                LoadingManager.dissmissLoading()
                showToast(getString(R.string.connect_server_failed))
            }
        }
        MyHttpUtils.getRechargeState(this@RechargeInServiceActivity, params, httpCallback)
    }

}
