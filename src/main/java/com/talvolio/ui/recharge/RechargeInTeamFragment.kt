/*
 * Runs a fleet recharge screen: the user picks a preset amount or types one, can pick a coupon and
 * a charge mode, then starts a recharge through the activity-scoped ChargeViewModel. initView
 * binds views, initData requests team account and park details and observes the results, and
 * initListener wires clicks and the amount field. The preset buttons, the text watcher and
 * checkInput keep amount (in fen) and the submit button's enabled state in step. rechargeFun
 * checks balance and coupon rules and may first show a park arrears popup; a successful result
 * opens ChargingActivity and closes this screen.
 */
package com.talvolio.ui.recharge

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProviders

import com.talvolio.R
import com.talvolio.entity.ChargeAccountEntity
import com.talvolio.entity.PromotionEntity
import com.talvolio.popupwindow.ParkPopupWindow
import com.talvolio.ui.home.CaptureActivity
import com.talvolio.ui.home.ChargingActivity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.ChargeViewModel

import java.math.BigDecimal

import ke.core.fragment.BaseFragment

/**
 * 车队充值
 */
class RechargeInTeamFragment : BaseFragment(R.layout.fragment_recharge_in_team){

    /**
     * Coupon returned by the coupon list screen (request 1001), or null when none is chosen; it is
     * sent back to that screen so it can show the current choice.
     */
    private var promotion: PromotionEntity? = null
    /**
     * Preset buttons in the order 20, 50, 100, 200, filled in initView; selectRechargeMoney and
     * checkInput use this list to clear the other selections.
     */
    private val moneyBtns: ArrayList<Button?> = ArrayList()
    private lateinit var chargeViewModel: ChargeViewModel

    private var amount = 0      //充值的金额 分
    private var capitalType = 3//分配的那个账户
    private var btnSelected = false//是否已经选中条件按钮了
    private var flag = true         //是否缩小显示企业选择 true:缩小显示 false:放大显示
    private var couponId = 0        //优惠券id

    //充电模式0便捷模式，1.快速模式，2.VIP模式
    private var chargeLevel = 1
    private var endTime = ""//用车截止时间
    private var todayFlag = false//当天充完结束充电
    /**
     * Set from parkDetails when parkArrearsFlag is 1; when true, rechargeFun shows ParkPopupWindow
     * before paying.
     */
    private var showParkPopup = false

    override fun initView() {
        // Draws the whole view through a hardware layer using the paint that MyUtils.getMatrix
        // builds from MyApp.bgBlack.
        view?.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))
        // The ViewModel is scoped to the activity, so this fragment shares its state (currentPage,
        // pileModel, operatorId, upMoney) with whatever else uses that activity.
        chargeViewModel = ViewModelProviders.of(requireActivity()).get(ChargeViewModel::class.java)
        // The order of these adds must match moneyBtns' intended order; only ids are compared
        // later, so the order only matters for readability.
        moneyBtns.add(view?.findViewById<Button>(R.id.fragment_recharge_in_team_20_btn))
        moneyBtns.add(view?.findViewById<Button>(R.id.fragment_recharge_in_team_50_btn))
        moneyBtns.add(view?.findViewById<Button>(R.id.fragment_recharge_in_team_100_btn))
        moneyBtns.add(view?.findViewById<Button>(R.id.fragment_recharge_in_team_200_btn))

        chargeViewModel.currentPage.value = 2
        // When pileModel is 1 the charge mode row and its divider are hidden, so the mode stays at
        // chargeLevel's default of 1 (fast).
        if (chargeViewModel.pileModel == 1) {
            view?.findViewById<View>(R.id.fragment_recharge_in_charge_team_mode_divider_ll)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.fragment_recharge_in_charge_team_mode_ll)?.visibility = View.GONE
        } else {
            view?.findViewById<View>(R.id.fragment_recharge_in_charge_team_mode_divider_ll)?.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.fragment_recharge_in_charge_team_mode_ll)?.visibility = View.VISIBLE
        }

        val fontSize = MyUtils.getFontSize()
        // Card height scales with the user font size, e.g. a 48 px item height at font size 1.2
        // gives 57.6, truncated to 57.
        val btnHeight: Int = (resources.getDimension(R.dimen.item_common_height) * fontSize).toInt()
        view?.findViewById<LinearLayout>(R.id.fragment_recharge_in_team_card_ll)?.layoutParams =
            LinearLayout.LayoutParams(resources.getDimension(R.dimen.item_common_width).toInt(), btnHeight)
    }

    override fun initData() {
        // Shows the label for the default chargeLevel before any mode is chosen.
        loadChargeMode()
        chargeViewModel.getTeamChargeDetail(requireContext())
        // Observers run only while the fragment is RESUMED, so values that arrive while it is
        // paused or stopped are not acted on then.
        chargeViewModel.teamChangeDetail.observe(this, { entity ->
            if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                if (entity != null) {
                    freshView(entity)
                } else {
                    showToast(chargeViewModel.errorInfo)
                }
            }
        })

        // True means the recharge request succeeded; false re-enables the submit button that
        // rechargeFun disabled and shows the error.
        chargeViewModel.rechargeFlag.observe(this, {
            if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                if (it) {
                    val bundle = Bundle()
                    bundle.putString("serialnumber", chargeViewModel.paySerialnumber)
                    bundle.putString("activityType", RechargeInTeamFragment::class.simpleName)
                    openActivity(ChargingActivity::class.java, bundle)
                    // Closes the host activity and CaptureActivity so going back from
                    // ChargingActivity skips this payment flow.
                    closeActivity(requireActivity())
                    closeActivity(CaptureActivity::class.java)
                } else {
                    view?.findViewById<Button>(R.id.fragment_recharge_in_team_btn)?.isEnabled = true
                    showToast(chargeViewModel.errorInfo)
                }
            }
        })

        chargeViewModel.getParkDetails(requireContext())
        chargeViewModel.parkDetails.observe(this, {
            if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                if (it != null) {
                    // A null result with an empty errorInfo shows no toast, and showParkPopup
                    // keeps its earlier value.
                    showParkPopup = it.parkArrearsFlag == 1
                } else {
                    if (chargeViewModel.errorInfo.isNotEmpty()) {
                        showToast(chargeViewModel.errorInfo)
                    }
                }
            }
        })
    }

    override fun initListener() {
        view?.findViewById<Button>(R.id.fragment_recharge_in_team_20_btn)?.setOnClickListener(this)
        view?.findViewById<Button>(R.id.fragment_recharge_in_team_50_btn)?.setOnClickListener(this)
        view?.findViewById<Button>(R.id.fragment_recharge_in_team_100_btn)?.setOnClickListener(this)
        view?.findViewById<Button>(R.id.fragment_recharge_in_team_200_btn)?.setOnClickListener(this)
        view?.findViewById<LinearLayout>(R.id.fragment_recharge_in_team_coupon_ll)?.setOnClickListener(this)
        view?.findViewById<Button>(R.id.fragment_recharge_in_team_btn)?.setOnClickListener(this)
        view?.findViewById<EditText>(R.id.fragment_recharge_in_team_else_et)?.addTextChangedListener(ChargeTextWatcher())
        // Typing Next or pressing Enter submits, but only on key down (or with no key event) and
        // only if the submit button is enabled, so it obeys the same rules as tapping it; the
        // action is consumed either way.
        view?.findViewById<EditText>(R.id.fragment_recharge_in_team_else_et)?.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_NEXT || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                if ((event == null || event.action == KeyEvent.ACTION_DOWN) &&
                    view?.findViewById<Button>(R.id.fragment_recharge_in_team_btn)?.isEnabled == true) {
                    rechargeFun()
                }
                return@setOnEditorActionListener true
            }
            false
        }
        view?.findViewById<TextView>(R.id.fragment_recharge_in_team_company_tv)?.setOnClickListener(this)
        view?.findViewById<LinearLayout>(R.id.fragment_recharge_in_charge_team_mode_ll)?.setOnClickListener(this)
    }

    /**
     * Dispatches clicks from the listeners set in initListener; a null view would throw at the
     * non-null assertion.
     */
    override fun widgetClick(clickedView: View?) {
        when (clickedView!!.id) {
            R.id.fragment_recharge_in_team_company_tv -> {
                //切换企业名称的单行/完整显示
                if (flag) {
                    flag = false
                    view?.findViewById<TextView>(R.id.fragment_recharge_in_team_company_tv)?.ellipsize = null
                    view?.findViewById<TextView>(R.id.fragment_recharge_in_team_company_tv)?.setSingleLine(flag)
                } else {
                    flag = true
                    view?.findViewById<TextView>(R.id.fragment_recharge_in_team_company_tv)?.ellipsize = TextUtils.TruncateAt.valueOf("END")
                    view?.findViewById<TextView>(R.id.fragment_recharge_in_team_company_tv)?.setSingleLine(flag)
                }
            }

            R.id.fragment_recharge_in_team_btn -> {
                rechargeFun()
            }

            R.id.fragment_recharge_in_team_20_btn -> {
                // Amounts are in fen, so the 20 button sets 2000.
                amount = 2000
                selectRechargeMoney(view?.findViewById(R.id.fragment_recharge_in_team_20_btn)!!)
            }

            R.id.fragment_recharge_in_team_50_btn -> {
                amount = 5000
                selectRechargeMoney(view?.findViewById(R.id.fragment_recharge_in_team_50_btn)!!)
            }

            R.id.fragment_recharge_in_team_100_btn -> {
                amount = 10000
                selectRechargeMoney(view?.findViewById(R.id.fragment_recharge_in_team_100_btn)!!)
            }

            R.id.fragment_recharge_in_team_200_btn -> {
                amount = 20000
                selectRechargeMoney(view?.findViewById(R.id.fragment_recharge_in_team_200_btn)!!)
            }

            R.id.fragment_recharge_in_team_coupon_ll -> {
                val bundle = Bundle()
                // Passes the current coupon so the list screen can show it; the result comes back
                // in onActivityResult under 1001.
                bundle.putInt("operatorId", chargeViewModel.operatorId)
                bundle.putSerializable("curPromotion", promotion)
                openActivity(PromotionListActivity::class.java, bundle, 1001)
            }

            R.id.fragment_recharge_in_charge_team_mode_ll -> {
                val bundle = Bundle()
                // Passes the current mode settings so ChargeModeActivity starts from them; the
                // choice returns under 1004.
                bundle.putInt("chargeLevel", chargeLevel)
                bundle.putDouble("upMoney", chargeViewModel.upMoney)
                bundle.putString("endTime", endTime)
                bundle.putBoolean("todayFlag", todayFlag)
                openActivity(ChargeModeActivity::class.java, bundle, 1004)
            }
        }
    }

    /**
     * Tapping a selected button deselects it and disables submit; tapping another selects it,
     * clears the others and enables submit. Clearing the amount field runs checkInput through the
     * watcher, which keeps a preset amount (e.g. 5000) while a button is selected, or sets amount
     * to 0 when none is.
     */
    private fun selectRechargeMoney(btn: Button) {
        if (btn.isSelected) {
            btn.isSelected = false
            btnSelected = false
            view?.findViewById<Button>(R.id.fragment_recharge_in_team_btn)?.isEnabled = false
        } else {
            btn.isSelected = true
            btnSelected = true
            for (element in moneyBtns) {
                if (element?.id != btn.id) {
                    element?.isSelected = false
                }
            }
            view?.findViewById<Button>(R.id.fragment_recharge_in_team_btn)?.isEnabled = true
        }
        view?.findViewById<EditText>(R.id.fragment_recharge_in_team_else_et)?.setText("")
    }

    private fun loadChargeMode() {
        // Any chargeLevel outside 0 to 2 leaves the label as it was.
        when (chargeLevel) {
            0 -> {
                view?.findViewById<TextView>(R.id.fragment_recharge_in_charge_team_mode_tv)?.text = getString(R.string.charge_mode_easy)
            }

            1 -> {
                view?.findViewById<TextView>(R.id.fragment_recharge_in_charge_team_mode_tv)?.text = getString(R.string.charge_mode_fast)
            }

            2 -> {
                view?.findViewById<TextView>(R.id.fragment_recharge_in_charge_team_mode_tv)?.text = getString(R.string.charge_mode_vip)
            }
        }
    }

    /**
     * Returns whether a usable amount is set. Typed text wins over a preset: it clears every
     * preset button and derives amount from the text, e.g. "12.5" times 100 is 1250. Submit is
     * enabled only for a nonzero amount and a nonzero capitalType; empty text with no preset
     * disables submit and sets amount to 0.
     */
    private fun checkInput(): Boolean {
        val isEmpty = MyUtils.isEmpty(view?.findViewById<EditText>(R.id.fragment_recharge_in_team_else_et)!!.text.toString())
        return if (!isEmpty) {
            for (i in moneyBtns.indices) {
                moneyBtns[i]!!.isSelected = false
                btnSelected = false
            }
            val m = BigDecimal(view?.findViewById<EditText>(R.id.fragment_recharge_in_team_else_et)!!.text.toString()).multiply(BigDecimal("100"))
            amount = m.toInt()
            if (amount == 0) {
                view?.findViewById<Button>(R.id.fragment_recharge_in_team_btn)?.isEnabled = false
            } else {
                view?.findViewById<Button>(R.id.fragment_recharge_in_team_btn)?.isEnabled = capitalType != 0
            }
            true
        } else {
            if (btnSelected) {
                view?.findViewById<Button>(R.id.fragment_recharge_in_team_btn)?.isEnabled = capitalType != 0
                true
            } else {
                view?.findViewById<Button>(R.id.fragment_recharge_in_team_btn)?.isEnabled = false
                amount = 0
                false
            }
        }
    }

    /**
     * Request codes match those passed to openActivity: 1001 coupon list, 1004 charge mode; 1002
     * reloads the team account details.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // A null coupon in the result clears couponId back to 0 and resets the label.
                promotion = data.getSerializableExtra("PromotionSelected") as PromotionEntity?
                if (promotion != null) {
                    couponId = promotion!!.couponId
                    view?.findViewById<TextView>(R.id.fragment_recharge_in_team_coupon_tv)?.text = "已选择1张优惠券"
                    view?.findViewById<TextView>(R.id.fragment_recharge_in_team_coupon_tv)?.setTextColor(resources.getColor(R.color.couponTextColor))
                } else {
                    couponId = 0
                    view?.findViewById<TextView>(R.id.fragment_recharge_in_team_coupon_tv)?.text = "未使用"
                    view?.findViewById<TextView>(R.id.fragment_recharge_in_team_coupon_tv)?.setTextColor(resources.getColor(R.color.hint_text))
                }
            }
        } else if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
            chargeViewModel.getTeamChargeDetail(requireContext())
        } else if (requestCode == 1004 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // Defaults to 1 (fast) when absent; endTime and todayFlag are only replaced for
                // mode 0, so other modes keep the earlier values.
                chargeLevel = data.getIntExtra("chargeLevel", 1)
                if (chargeLevel == 0) {
                    endTime = data.getStringExtra("endTime").toString()
                    todayFlag = data.getBooleanExtra("todayFlag", false)
                }
                loadChargeMode()
            }
        }
    }

    /**
     * Fills the operator name and balances from the account details, then closes the screen when
     * clientType is even.
     */
    private fun freshView(entity: ChargeAccountEntity) {
        view?.findViewById<TextView>(R.id.fragment_recharge_in_team_operator_tv)?.text = entity.operatorName
        view?.findViewById<TextView>(R.id.fragment_recharge_in_team_company_tv)?.text = entity.operatorName

        var remainMoney = entity.remainMoneyStr//预存款可用余额
        var remainGive = entity.remainGiveStr//预存款赠送部分
        var serviceRemain = entity.serviceRemainStr//质保金可用余额
        var serviceGive = entity.serviceGiveRemainStr//质保金赠送部分
        // Each balance drops its final character when it contains the unit, e.g. "12.50元" becomes
        // "12.50"; empty results leave the old text in place.
        if (remainMoney.contains("元")) {
            remainMoney = remainMoney.substring(0, remainMoney.length - 1)
        }
        if (remainGive.contains("元")) {
            remainGive = remainGive.substring(0, remainGive.length - 1)
        }
        if (serviceRemain.contains("元")) {
            serviceRemain = serviceRemain.substring(0, serviceRemain.length - 1)
        }
        if (serviceGive.contains("元")) {
            serviceGive = serviceGive.substring(0, serviceGive.length - 1)
        }
        if (!TextUtils.isEmpty(remainMoney)) {
            view?.findViewById<TextView>(R.id.fragment_recharge_in_team_remain_tv)?.text = remainMoney
        }
        if (!TextUtils.isEmpty(remainGive)) {
            view?.findViewById<TextView>(R.id.fragment_recharge_in_team_present_tv)?.text = " + (赠)$remainGive"
        }
        if (!TextUtils.isEmpty(serviceRemain)) {
            view?.findViewById<TextView>(R.id.fragment_recharge_in_team_service_remain_tv)?.text = serviceRemain
        }
        if (!TextUtils.isEmpty(serviceGive)) {
            view?.findViewById<TextView>(R.id.fragment_recharge_in_team_service_present_tv)?.text = " + (赠)$serviceGive"
        }
        // Replaces any coupon choice label with the available count each time details arrive.
        view?.findViewById<TextView>(R.id.fragment_recharge_in_team_coupon_tv)?.text = "有${entity.couponNum}张优惠券可用"
        if (entity.clientType % 2 == 0) {
            //双数类型不支持在APP充电
            showToast("APP暂不支持当前充电桩充电")
            closeActivity(requireActivity())
        }
    }

    /**
     * Limits typed amounts to two decimals, removes extra digits after a leading zero and prefixes
     * a lone dot with zero; afterTextChanged then runs checkInput. Each setText here fires the
     * watcher again with the corrected text.
     */
    private inner class ChargeTextWatcher : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (s.toString().contains(".")) {
                // Counts digits after the dot, e.g. "12.345" has 3, so it is cut to "12.34" and
                // the cursor moved to the end.
                if (s.toString().length - 1 - s.toString().indexOf(".") > 2) {
                    view?.findViewById<EditText>(R.id.fragment_recharge_in_team_else_et)?.setText(s.toString().subSequence(0, s.toString().indexOf(".") + 2 + 1))
                    view?.findViewById<EditText>(R.id.fragment_recharge_in_team_else_et)?.setSelection(s.toString().subSequence(0, s.toString().indexOf(".") + 2 + 1).length)
                }
            }

            if (s.toString().startsWith("0")) {
                // "05" becomes "0", while "0.5" is kept because its second character is the dot.
                if (s.toString().trim().length > 1 && s.toString().substring(1, 2) != ".") {
                    view?.findViewById<EditText>(R.id.fragment_recharge_in_team_else_et)?.setText(s?.subSequence(0, 1))
                    view?.findViewById<EditText>(R.id.fragment_recharge_in_team_else_et)?.setSelection(1)
                    return
                }
            }

            // A lone "." becomes "0." with the cursor after the dot.
            if (s.toString().trim().substring(0) == ".") {
                view?.findViewById<EditText>(R.id.fragment_recharge_in_team_else_et)?.setText("0$s")
                view?.findViewById<EditText>(R.id.fragment_recharge_in_team_else_et)?.setSelection(2)
            }
        }

        override fun afterTextChanged(s: Editable?) {
            checkInput()
        }
    }

    private fun rechargeFun() {
        // Disabled first so repeated taps cannot start a second request; every early return and
        // the failed-result observer turn it back on.
        view?.findViewById<Button>(R.id.fragment_recharge_in_team_btn)?.isEnabled = false
        // The balance check only applies when capitalType is 3 and account details have loaded;
        // the amount is compared with remainMoney.
        if (chargeViewModel.teamChangeDetail.value != null && capitalType == 3 && amount > chargeViewModel.teamChangeDetail.value!!.remainMoney) {
            showToast("账户余额不足")
            view?.findViewById<Button>(R.id.fragment_recharge_in_team_btn)?.isEnabled = true
            return
        }

        // A chosen coupon needs amount to reach its consumeMoney, e.g. a coupon with consumeMoney
        // 5000 rejects a 2000 recharge.
        if (couponId > 0 && promotion != null && amount < promotion!!.consumeMoney) {
            showToast("未达到优惠券使用条件")
            view?.findViewById<Button>(R.id.fragment_recharge_in_team_btn)?.isEnabled = true
            return
        }
        if (showParkPopup) {
            val parkPopupWindow = ParkPopupWindow(
                requireActivity(), amount, chargeViewModel.parkDetails.value!!.orderSerial, chargeViewModel.parkDetails.value!!.parkMoney
            )
            // The recharge starts only if the popup reports payFlag after closing; otherwise
            // submit is simply enabled again.
            parkPopupWindow.setOnDismissListener {
                if (parkPopupWindow.payFlag) {
                    LoadingManager.showLoading(requireContext(), "正在支付请稍后...")
                    chargeViewModel.rechargeInTeam(requireActivity(), capitalType, couponId, amount, chargeLevel, endTime)
                } else {
                    view?.findViewById<Button>(R.id.fragment_recharge_in_team_btn)?.isEnabled = true
                }
            }
            parkPopupWindow.showAtLocation(requireActivity().window.decorView, Gravity.CENTER, 0, 0)
        } else {
            LoadingManager.showLoading(requireContext(), "正在支付请稍后...")
            chargeViewModel.rechargeInTeam(requireActivity(), capitalType, couponId, amount, chargeLevel, endTime)
        }
    }
}
