/*
 * Collects a charge amount, payment method, coupon and charging options, then starts a paid charge
 * or booking through a ChargeViewModel that is shared with the host activity. initView must run
 * first because it assigns the lateinit view model and fills the preset button list; initData then
 * sends the detail and parking requests and registers the LiveData observers that refresh the
 * screen. Clicks are sorted by view id in widgetClick and change the fields amount, capitalType,
 * couponId, chargeLevel and modeSelect, while selectRechargeMoney and checkInput keep the start
 * button's enabled state in line with them. rechargeFun checks those fields and calls recharge or
 * rechargeByOrder, optionally behind a parking-fee popup. The outcome arrives either through the
 * rechargeFlag observer or through keCallBack, and both of them navigate by bookType in the same
 * way.
 */
package com.talvolio.ui.recharge

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.talvolio.R
import com.talvolio.entity.ChargeAccountEntity
import com.talvolio.entity.PromotionEntity
import com.talvolio.popupwindow.ModeSelectPopupWindow
import com.talvolio.popupwindow.ParkPopupWindow
import com.talvolio.ui.drawer.MyCollectionActivity
import com.talvolio.ui.home.CaptureActivity
import com.talvolio.ui.home.ChargingActivity
import com.talvolio.ui.home.StationDetailActivity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.ChargeViewModel
import java.math.BigDecimal
import ke.core.fragment.BaseFragment
import ke.pay.KECallBack

/**
 * 充电-充值界面
 */

class RechargeInChargeFragment : BaseFragment(R.layout.fragment_recharge_in_charge) {

    /**
     * True while one of the four preset amount buttons is selected; checkInput uses it to keep the
     * preset amount and the start button when the custom amount field is empty.
     */
    private var btnSelected = false
    /**
     * 0 means no method has been chosen yet, and rechargeFun refuses to pay while it stays 0.
     */
    private var capitalType = 0//1-支付宝 2-微信 3-余额
    /**
     * Preset buttons set 2000, 5000, 10000 or 20000; the custom field is multiplied by 100, so
     * typing 12.5 gives 1250.
     */
    private var amount = 0//充值金额(分)
    /**
     * 0 means no coupon; only a positive id makes rechargeFun check the coupon's consumeMoney
     * threshold.
     */
    private var couponId = 0//使用优惠券ID
    /**
     * Set when the detail LiveData delivers null; while true, every amount and payment handler
     * forces the start button off.
     */
    private var noCompany = false//运营商为空
    /**
     * Filled by initView in the order 20, 50, 100, 200 and used to clear the other buttons so that
     * only one is selected at a time.
     */
    private val moneyBtns = ArrayList<Button>()
    private var promotion: PromotionEntity? = null//选中的优惠券
    /**
     * True shows the company name on a single ellipsized line and false shows it in full; the
     * rechargeFlag observer's lambda parameter of the same name shadows this field inside that
     * lambda.
     */
    private var flag = true
    /**
     * Starts at 1, is shown as a label by loadChargeMode, is replaced by the ChargeModeActivity
     * result (request 1004) and is sent with every recharge call.
     */
    private var chargeLevel = 1
    /**
     * Only kept when ChargeModeActivity returns chargeLevel 0; any other level resets it to empty.
     */
    private var endTime = ""
    /**
     * Updated only when chargeLevel 0 comes back, then passed back to ChargeModeActivity the next
     * time it opens.
     */
    private var todayFlag = false
    /**
     * Also handed to ModeSelectPopupWindow as the current choice; modes 2 and 3 require text in
     * select_mode_et before rechargeFun will pay.
     */
    private var modeSelect = 1//充电模式 1-按金额 2-按电量 3-按时长
    /**
     * Becomes true only when parkDetails reports parkArrearsFlag == 1; it sends rechargeFun
     * through ParkPopupWindow before payment.
     */
    private var showParkPopup = false

    /**
     * Scoped to the activity, so other fragments of the same activity read and write the same
     * bookType, currentPage and result LiveData.
     */
    private lateinit var chargeViewModel: ChargeViewModel

    /**
     * Sets which rows are visible from the view model's activityType, bookType and pileModel
     * before any data arrives; it also assigns chargeViewModel, so it must run before initData and
     * any click handler.
     */
    override fun initView() {
        // Draws the root view on a hardware layer using the paint returned by MyUtils.getMatrix
        // for MyApp.bgBlack.
        view?.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))
        //初始化变量
        chargeViewModel = ViewModelProviders.of(requireActivity()).get(ChargeViewModel::class.java)

        // Button order here matters only for selectRechargeMoney, which compares ids; every call
        // to initView appends another four entries.
        moneyBtns.add(requireView().findViewById(R.id.fragment_recharge_in_charge_20_btn))
        moneyBtns.add(requireView().findViewById(R.id.fragment_recharge_in_charge_50_btn))
        moneyBtns.add(requireView().findViewById(R.id.fragment_recharge_in_charge_100_btn))
        moneyBtns.add(requireView().findViewById(R.id.fragment_recharge_in_charge_200_btn))

        // With activityType 1, bookType 0 asks the server whether mode selection is supported, and
        // bookTypes 1 and 2 hide that row at once; any other activityType always asks.
        if (chargeViewModel.activityType == 1) {
            when (chargeViewModel.bookType) {
                0 -> {
                    chargeViewModel.isSupportModeSelect(requireContext())
                }
                1 -> {
                    requireView().findViewById<LinearLayout>(R.id.fragment_recharge_in_charge_select_mode_ll).visibility = View.GONE
                }
                2 -> {
                    requireView().findViewById<LinearLayout>(R.id.fragment_recharge_in_charge_select_mode_ll).visibility = View.GONE
                }
            }
            // Posts the page index to the shared view model, where other components that observe
            // currentPage can react to it.
            chargeViewModel.currentPage.value = 2
        } else {
            chargeViewModel.isSupportModeSelect(requireContext())
            chargeViewModel.currentPage.value = 1
        }
        // pileModel 1 hides the charge level row together with its divider; any other value shows
        // both.
        if (chargeViewModel.pileModel == 1) {
            requireView().findViewById<View>(R.id.fragment_recharge_in_charge_mode_divider_ll).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.fragment_recharge_in_charge_mode_ll).visibility = View.GONE
        } else {
            requireView().findViewById<View>(R.id.fragment_recharge_in_charge_mode_divider_ll).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.fragment_recharge_in_charge_mode_ll).visibility = View.VISIBLE
        }
        // Any non-zero bookType goes down the booking path, so the start button is relabelled.
        if (chargeViewModel.bookType != 0) {
            requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_btn).text = "开始预约"
        }
        // The card row height grows with the font scale, while the width does not: with a 48px
        // height and a scale of 1.25, y = 60; toInt truncates any fraction.
        val scale = MyUtils.getFontSize()
        val y = (resources.getDimension(R.dimen.item_common_height) * scale).toInt()
        requireView().findViewById<LinearLayout>(R.id.fragment_recharge_in_charge_card_ll).layoutParams =
            LinearLayout.LayoutParams(resources.getDimension(R.dimen.item_common_width).toInt(), y)
    }

    /**
     * Sets the mode label, then sends the account detail and parking requests and observes their
     * replies, along with the mode support and recharge results.
     */
    override fun initData() {
        loadChargeMode()
        // The request is sent before observe is called; LiveData still delivers its latest value
        // to a newly active observer, so an early reply is not lost.
        chargeViewModel.getChargeDetail(requireContext())

        // A null detail is read as "no operator found": payment stays blocked and the view model's
        // errorInfo is shown.
        chargeViewModel.changeDetail.observe(this, Observer { it ->
            if (it != null) {
                freshView(it)
                // Cleared only after freshView has filled in the operator data; freshView may
                // close the activity for an unsupported pile.
                noCompany = false
            } else {
                noCompany = true
                showToast(chargeViewModel.errorInfo)
            }
        })
        // Acts only while the fragment is resumed; the select mode row appears only when the
        // server supports it and bookType is 0.
        chargeViewModel.supportModeSelect.observe(this, Observer {
            if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                if (it) {
                    if (chargeViewModel.bookType == 0) {
                        requireView().findViewById<LinearLayout>(R.id.fragment_recharge_in_charge_select_mode_ll).visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.fragment_recharge_in_charge_select_mode_ll).visibility = View.GONE
                    }
                } else {
                    requireView().findViewById<LinearLayout>(R.id.fragment_recharge_in_charge_select_mode_ll).visibility = View.GONE
                }
            }
        })

        // Result of a payment that completes through the view model and not through keCallBack; on
        // success it navigates exactly as keCallBack's SUCCESS branch does, and on failure it lets
        // the user retry.
        chargeViewModel.rechargeFlag.observe(this, Observer { flag ->
            if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                LoadingManager.dissmissLoading()
                if (flag) {
                    val bundle = Bundle()
                    bundle.putString("serialnumber", chargeViewModel.paySerialnumber)
                    when (chargeViewModel.bookType) {
                        0 -> {
                            bundle.putString("activityType", RechargeActivity::class.java.simpleName)
                            openActivity(ChargingActivity::class.java, bundle)
                            // The current activity and CaptureActivity are both closed so that
                            // Back from ChargingActivity does not return to the scanner or to this
                            // payment screen.
                            closeActivity(requireActivity())
                            closeActivity(CaptureActivity::class.java)
                        }
                        1 -> {
                            bundle.putString("activityType", OrderActivity::class.java.simpleName)
                            bundle.putString("pileCode", chargeViewModel.pileCode)
                            openActivity(OrderDetailActivity::class.java, bundle)
                            closeActivity(requireActivity())
                            closeActivity(StationDetailActivity::class.java)
                            // The booking path also closes StationDetailActivity, and closes
                            // MyCollectionActivity when orginActity is 0.
                            if (chargeViewModel.orginActity == 0) {//为0说明是由我的收藏中预约链接
                                closeActivity(MyCollectionActivity::class.java)
                            }
                        }
                        2 -> {
                            bundle.putString("activityType", RechargeActivity::class.java.simpleName)
                            bundle.putString("pileCode", chargeViewModel.pileCode)
                            openActivity(OrderDetailActivity::class.java, bundle)
                            closeActivity(requireActivity())
                            closeActivity(CaptureActivity::class.java)
                        }
                    }
                } else {
                    // rechargeFun disabled the button before paying; it is re-enabled here so the
                    // user can try again.
                    requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_btn).isEnabled = true
                    showToast(chargeViewModel.errorInfo)
                }
            }
        })
        // The parking reply only sets showParkPopup; it has no effect on the UI until the user
        // presses start.
        chargeViewModel.getParkDetails(requireContext())//请求停车费相关信息
        chargeViewModel.parkDetails.observe(this, Observer {
            if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                if (it != null) {
                    showParkPopup = it.parkArrearsFlag == 1  //是否有欠费标识
                } else {
                    // A null reply with an empty errorInfo is ignored, and showParkPopup keeps its
                    // previous value.
                    if (chargeViewModel.errorInfo.isNotEmpty()) {
                        showToast(chargeViewModel.errorInfo)
                    }
                }
            }

        })
    }

    /**
     * Every view registered with this fragment as its click listener is handled by the id switch
     * in widgetClick; the custom amount field gets a text watcher and an editor action handler
     * instead.
     */
    override fun initListener() {
        requireView().findViewById<Button>(R.id.fragment_charge_recharge_btn).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.fragment_charge_recharge_service_btn).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_20_btn).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_50_btn).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_100_btn).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_200_btn).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.fragment_recharge_in_charge_coupon_ll).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.fragment_recharge_in_charge_balancepay_ll).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.fragment_recharge_in_charge_alipay_ll).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.fragment_recharge_in_charge_wechatpay_ll).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_btn).setOnClickListener(this)
        // The watcher cleans up the typed amount and calls checkInput after every change,
        // including changes made in code.
        requireView().findViewById<EditText>(R.id.fragment_recharge_in_charge_else_et).addTextChangedListener(ChargeTextWatcher())
        // The IME Next action or an Enter key event submits the payment, but only when the start
        // button is already enabled; the event is consumed either way, and any other action
        // returns false so default handling continues.
        requireView().findViewById<EditText>(R.id.fragment_recharge_in_charge_else_et).setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_NEXT
                || event != null && KeyEvent.KEYCODE_ENTER == event.keyCode
            ) {
                if (requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_btn).isEnabled) {
                    rechargeFun()
                }
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        requireView().findViewById<TextView>(R.id.fragment_recharge_in_charge_company_tv).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.fragment_recharge_in_charge_mode_ll).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.fragment_recharge_in_charge_select_mode_ll).setOnClickListener(this)
    }

    /**
     * Sorts clicks by view id; amounts are stored in fen, and each payment row recomputes whether
     * the start button may be enabled.
     */
    override fun widgetClick(v: View?) {
        // Throws if called with a null view.
        val it = v!!
        when (it.id) {
            R.id.fragment_recharge_in_charge_20_btn//选择20元按钮
            -> {
                // The amount is set before selectRechargeMoney runs, so a second tap that
                // deselects the button leaves amount at 2000.
                amount = 2000
                selectRechargeMoney(requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_20_btn))
            }
            R.id.fragment_recharge_in_charge_50_btn//选择50按钮
            -> {
                amount = 5000
                selectRechargeMoney(requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_50_btn))
            }
            R.id.fragment_recharge_in_charge_100_btn//选择100按钮
            -> {
                amount = 10000
                selectRechargeMoney(requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_100_btn))
            }
            R.id.fragment_recharge_in_charge_200_btn//选择200按钮
            -> {
                amount = 20000
                selectRechargeMoney(requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_200_btn))
            }
            // The three payment rows behave like radio buttons through their icons' selected
            // state; rechargeFun later rereads these icons to work out capitalType.
            R.id.fragment_recharge_in_charge_balancepay_ll//余额支付按钮
            -> {
                requireView().findViewById<ImageView>(R.id.fragment_recharge_in_charge_balancepay_iv).isSelected = true
                requireView().findViewById<ImageView>(R.id.fragment_recharge_in_charge_alipay_iv).isSelected = false
                requireView().findViewById<ImageView>(R.id.fragment_recharge_in_charge_wechatpay_iv).isSelected = false
                capitalType = 3
                if (noCompany) {
                    requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_btn).isEnabled = false
                } else {
                    // The start button is enabled only when an operator exists and an amount has
                    // been chosen, for example amount 5000 with balance selected.
                    requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_btn).isEnabled = amount > 0
                }
            }
            R.id.fragment_recharge_in_charge_alipay_ll//支付宝支付按钮
            -> {
                requireView().findViewById<ImageView>(R.id.fragment_recharge_in_charge_balancepay_iv).isSelected = false
                requireView().findViewById<ImageView>(R.id.fragment_recharge_in_charge_alipay_iv).isSelected = true
                requireView().findViewById<ImageView>(R.id.fragment_recharge_in_charge_wechatpay_iv).isSelected = false
                capitalType = 1
                if (noCompany) {
                    requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_btn).isEnabled = false
                } else {
                    requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_btn).isEnabled = amount > 0
                }
            }
            R.id.fragment_recharge_in_charge_wechatpay_ll//微信支付按钮
            -> {
                requireView().findViewById<ImageView>(R.id.fragment_recharge_in_charge_balancepay_iv).isSelected = false
                requireView().findViewById<ImageView>(R.id.fragment_recharge_in_charge_alipay_iv).isSelected = false
                requireView().findViewById<ImageView>(R.id.fragment_recharge_in_charge_wechatpay_iv).isSelected = true
                capitalType = 2
                if (noCompany) {
                    requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_btn).isEnabled = false
                } else {
                    requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_btn).isEnabled = amount > 0
                }
            }
            // Passes the operator id and the current promotion to the coupon list; the chosen
            // coupon comes back under request 1001 in onActivityResult.
            R.id.fragment_recharge_in_charge_coupon_ll//选择优惠券按钮
            -> {
                val bundle = Bundle()
                bundle.putInt("operatorId", chargeViewModel.operatorId)
                bundle.putSerializable("curPromotion", promotion)
                //启动优惠券列表
                openActivity(PromotionListActivity::class.java, bundle, 1001)
            }
            R.id.fragment_recharge_in_charge_btn//充值并充电按钮
            -> rechargeFun()
            // Request 1002 is shared with the service fee recharge, and either result reloads the
            // account detail so that balances refresh.
            R.id.fragment_charge_recharge_btn//账户充值按钮
            -> {
                val bundle1 = Bundle()
                bundle1.putInt("operatorId", chargeViewModel.operatorId)
                openActivity(RechargeInOperatorActivity::class.java, bundle1, 1002)
            }
            R.id.fragment_charge_recharge_service_btn//服务费充值按钮
            -> {
                val bundle2 = Bundle()
                bundle2.putInt("operatorId", chargeViewModel.operatorId)
                openActivity(RechargeInServiceActivity::class.java, bundle2, 1002)
            }
            // Each tap toggles between a single ellipsized line and full wrapped text, keeping
            // flag and setSingleLine in step.
            R.id.fragment_recharge_in_charge_company_tv//运营商信息
            -> {
                if (flag) {
                    flag = false
                    requireView().findViewById<TextView>(R.id.fragment_recharge_in_charge_company_tv).ellipsize = null
                    requireView().findViewById<TextView>(R.id.fragment_recharge_in_charge_company_tv).setSingleLine(flag)
                } else {
                    flag = true
                    requireView().findViewById<TextView>(R.id.fragment_recharge_in_charge_company_tv).ellipsize =
                        TextUtils.TruncateAt.valueOf("END")
                    requireView().findViewById<TextView>(R.id.fragment_recharge_in_charge_company_tv).setSingleLine(flag)
                }
            }//充电模式选择
            // Sends the current level, the day flag, the view model's upMoney and endTime so the
            // mode screen opens on the present choice; the reply is read under request 1004.
            R.id.fragment_recharge_in_charge_mode_ll -> {
                val bundle4 = Bundle()
                bundle4.putBoolean("todayFlag", todayFlag)
                bundle4.putInt("chargeLevel", chargeLevel)
                bundle4.putDouble("upMoney", chargeViewModel.upMoney)
                bundle4.putString("endTime", endTime)
                openActivity(ChargeModeActivity::class.java, bundle4, 1004)
            }
            // The chosen mode is applied when the popup is dismissed, not when it is clicked.
            R.id.fragment_recharge_in_charge_select_mode_ll -> {
                showModePopupWindow()
            }
            else -> ""
        }
    }

    /**
     * 充电模式加载
     */
    private fun loadChargeMode() {
        // Values outside 0..2 leave the label as it is.
        when (chargeLevel) {
            0 ->
                requireView().findViewById<TextView>(R.id.fragment_recharge_in_charge_mode_tv).text = getString(R.string.charge_mode_easy)
            1 ->
                requireView().findViewById<TextView>(R.id.fragment_recharge_in_charge_mode_tv).text = getString(R.string.charge_mode_fast)
            2 ->
                requireView().findViewById<TextView>(R.id.fragment_recharge_in_charge_mode_tv).text = getString(R.string.charge_mode_vip)
            else -> {
            }
        }
    }

    /**
     * 选择充电模式PopWindow
     */
    private fun showModePopupWindow() {
        // Reads popupWindow.selectType on dismiss: 1 hides the extra input, 2 asks for energy with
        // a degree unit, 3 asks for time with a minute unit; any other value leaves the row and
        // modeSelect unchanged.
        val popupWindow =
            ModeSelectPopupWindow(requireActivity(), modeSelect)
        popupWindow.setOnDismissListener {
            when (popupWindow.selectType) {
                1 -> {
                    requireView().findViewById<TextView>(R.id.fragment_recharge_in_charge_select_mode_tv).text = getString(R.string.mode_select_money)
                    requireView().findViewById<EditText>(R.id.fragment_recharge_in_charge_select_mode_et).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.fragment_recharge_in_charge_select_mode_unit_tv).visibility = View.GONE
                    modeSelect = 1

                    // Clearing the input on each switch stops a number typed for one mode (kWh,
                    // for example) from being sent as another mode's value (minutes).
                    requireView().findViewById<EditText>(R.id.fragment_recharge_in_charge_select_mode_et).setText("")
                }
                2 -> {
                    requireView().findViewById<TextView>(R.id.fragment_recharge_in_charge_select_mode_tv).text = getString(R.string.mode_select_energy)
                    requireView().findViewById<EditText>(R.id.fragment_recharge_in_charge_select_mode_et).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.fragment_recharge_in_charge_select_mode_unit_tv).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.fragment_recharge_in_charge_select_mode_unit_tv).text = getString(R.string.unit_degree)
                    modeSelect = 2

                    requireView().findViewById<EditText>(R.id.fragment_recharge_in_charge_select_mode_et).setText("")
                }
                3 -> {
                    requireView().findViewById<TextView>(R.id.fragment_recharge_in_charge_select_mode_tv).text = getString(R.string.mode_select_time)
                    requireView().findViewById<EditText>(R.id.fragment_recharge_in_charge_select_mode_et).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.fragment_recharge_in_charge_select_mode_unit_tv).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.fragment_recharge_in_charge_select_mode_unit_tv).text = getString(R.string.unit_minute)
                    modeSelect = 3

                    requireView().findViewById<EditText>(R.id.fragment_recharge_in_charge_select_mode_et).setText("")
                }
            }
        }
        // Centred over the activity's decor view, so it does not depend on where the row sits in
        // the layout.
        popupWindow.showAtLocation(requireActivity().window.decorView, Gravity.CENTER, 0, 0)
    }

    /**
     * 金额选择按钮单选效果
     * @param selectedBtn 选中的按钮
     */
    private fun selectRechargeMoney(selectedBtn: Button) {
        // With no operator it only disables the start button and shows a toast; in every case it
        // then clears the custom amount field.
        if (noCompany) {
            requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_btn).isEnabled = false
            showToast("未获取到运营商，无法充电充值，请检查后重试")
        } else {
            // Tapping the selected button again deselects it and disables start, which gives
            // toggle behaviour.
            if (selectedBtn.isSelected) {
                selectedBtn.isSelected = false
                btnSelected = false
                requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_btn).isEnabled = false
            } else {
                selectedBtn.isSelected = true
                btnSelected = true
                // Clears all other presets by id so that at most one stays selected.
                for (button in moneyBtns) {
                    if (button.id != selectedBtn.id) {
                        button.isSelected = false
                    }
                }
                // Enabled even if no payment method is chosen yet; the custom field is cleared
                // just below, and that can change this result.
                requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_btn).isEnabled = true
            }
        }
        // Clearing the field runs ChargeTextWatcher and so checkInput: with a preset selected,
        // start is then enabled only if capitalType != 0, and with nothing selected, start is
        // disabled and amount is reset to 0.
        requireView().findViewById<EditText>(R.id.fragment_recharge_in_charge_else_et).setText("")
    }

    /**
     * 充值金额输入框监听
     */
    private inner class ChargeTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Example: "12.345" has its dot at index 2 and three digits after it (6 - 1 - 2 = 3 >
            // 2), so it is cut to "12.34" and the cursor moves to the end.
            if (s.toString().contains(".")) {
                if (s!!.length - 1 - s.toString().indexOf(".") > 2) {
                    requireView().findViewById<EditText>(R.id.fragment_recharge_in_charge_else_et).setText(s.toString().subSequence(0, s.toString().indexOf(".") + 2 + 1))
                    requireView().findViewById<EditText>(R.id.fragment_recharge_in_charge_else_et).setSelection(s.toString().subSequence(0, s.toString().indexOf(".") + 2 + 1).length)
                }
            }
            // "05" becomes "0" with the cursor after it, while "0.5" passes; the return skips the
            // dot check below.
            if (s.toString().startsWith("0") && s.toString().trim().length > 1) {
                if (s.toString().substring(1, 2) != ".") {
                    requireView().findViewById<EditText>(R.id.fragment_recharge_in_charge_else_et).setText(s?.subSequence(0, 1))
                    requireView().findViewById<EditText>(R.id.fragment_recharge_in_charge_else_et).setSelection(1)
                    return
                }
            }
            // substring(0) is the whole trimmed text, so only a field that is exactly "." is
            // rewritten, to "0." with the cursor at index 2.
            if (s.toString().trim().substring(0) == ".") {
                requireView().findViewById<EditText>(R.id.fragment_recharge_in_charge_else_et).setText("0$s")
                requireView().findViewById<EditText>(R.id.fragment_recharge_in_charge_else_et).setSelection(2)
            }
        }

        /**
         * Runs after the corrections above have settled, so checkInput always sees the normalized
         * text.
         */
        override fun afterTextChanged(s: Editable?) {
            checkInput()
        }
    }

    /**
     * 判断充值金额是否为空
     * @return true 不为空，false 为空
     */
    private fun checkInput(): Boolean {
        // Whatever MyUtils.isEmpty reports as empty is sent to the preset/cleared branches below.
        val isNull = MyUtils.isEmpty(requireView().findViewById<EditText>(R.id.fragment_recharge_in_charge_else_et).text.toString())
        if (!isNull) {
            // A typed amount overrides any preset, so all preset buttons are cleared.
            for (button in moneyBtns) {
                button.isSelected = false
                btnSelected = false
            }

            // Converts yuan text to fen: "12.34" becomes 1234, while "0." or "0.00" gives 0 and
            // keeps start disabled; toInt drops digits finer than a fen.
            amount = BigDecimal(requireView().findViewById<EditText>(R.id.fragment_recharge_in_charge_else_et).text.toString()).multiply(
                BigDecimal("100")
            ).toInt()
            if (noCompany) {
                requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_btn).isEnabled = false
            } else if (amount == 0) {
                requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_btn).isEnabled = false
            } else {
                // With a valid amount and an operator present, start still waits for a payment
                // method.
                requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_btn).isEnabled = capitalType != 0
            }
            return true
        } else if (btnSelected) {
            if (noCompany) {
                requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_btn).isEnabled = false
            } else {
                requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_btn).isEnabled = capitalType != 0
            }
            return true
        }
        // Neither a typed amount nor a preset, so amount is reset to 0 and start is disabled.
        requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_btn).isEnabled = false
        amount = 0
        return false
    }

    /**
     * Handles the three request codes used by widgetClick: 1001 for the coupon list, 1002 for
     * either account recharge screen and 1004 for the charge mode screen; results that are not
     * RESULT_OK are ignored.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {//从优惠券列表返回
            if (data != null) {
                // A null extra means the user cleared the coupon, so couponId goes back to 0 and
                // rechargeFun skips the threshold check.
                promotion = data.getSerializableExtra("PromotionSelected") as PromotionEntity?
                if (promotion != null) {
                    couponId = promotion!!.couponId
                    requireView().findViewById<TextView>(R.id.fragment_recharge_in_charge_coupon_tv).text = "已选择1张优惠券"
                    requireView().findViewById<TextView>(R.id.fragment_recharge_in_charge_coupon_tv).setTextColor(
                        resources.getColor(R.color.couponTextColor)
                    )
                } else {
                    couponId = 0
                    requireView().findViewById<TextView>(R.id.fragment_recharge_in_charge_coupon_tv).text = "未使用"
                    requireView().findViewById<TextView>(R.id.fragment_recharge_in_charge_coupon_tv).setTextColor(
                        resources.getColor(R.color.hint_text)
                    )
                }
            }
        } else if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {//账户充值或服务费充值返回
            // Reloading the detail makes the changeDetail observer run freshView again with the
            // new balances.
            chargeViewModel.getChargeDetail(requireContext())
        } else if (requestCode == 1004 && resultCode == Activity.RESULT_OK && data != null) {//充电模式
            // A missing extra falls back to level 1, the same default as the field.
            chargeLevel = data.getIntExtra("chargeLevel", 1)
            if (chargeLevel == 0) {
                // A null or empty endTime becomes "", so later calls never receive null.
                endTime = if (data.getStringExtra("endTime").isNullOrEmpty()) "" else data.getStringExtra("endTime").toString()
                todayFlag = data.getBooleanExtra("todayFlag", false)
            } else {
                endTime = ""
            }
            loadChargeMode()
        }
    }

    /**
     * 刷新界面充电联盟相关信息
     * @param model 联盟充电账户信息
     */
    private fun freshView(model: ChargeAccountEntity) {
        // The operator_tv and company_tv views both display model.operatorName.
        requireView().findViewById<TextView>(R.id.fragment_recharge_in_charge_operator_tv).text = model.operatorName
        requireView().findViewById<TextView>(R.id.fragment_recharge_in_charge_company_tv).text = model.operatorName
        var remainMoneyStr = model.remainMoneyStr//余额
        var remainGiveStr = model.remainGiveStr//赠送金额
        var serviceRemainStr = model.serviceRemainStr//充电服务费余额
        var serviceGiveRemainStr = model.serviceGiveRemainStr//充电服务费赠送金额

        // Drops the last character when the text contains 元 anywhere, so "35.00元" becomes "35.00".
        if (remainMoneyStr.contains("元")) {
            remainMoneyStr = remainMoneyStr.substring(0, remainMoneyStr.length - 1)
        }
        if (remainGiveStr.contains("元")) {
            remainGiveStr = remainGiveStr.substring(0, remainGiveStr.length - 1)
        }
        if (serviceRemainStr.contains("元")) {
            serviceRemainStr = serviceRemainStr.substring(0, serviceRemainStr.length - 1)
        }
        if (serviceGiveRemainStr.contains("元")) {
            serviceGiveRemainStr = serviceGiveRemainStr.substring(0, serviceGiveRemainStr.length - 1)
        }

        // Empty values leave the previous text on screen instead of clearing it.
        if (!TextUtils.isEmpty(remainMoneyStr)) {
            requireView().findViewById<TextView>(R.id.fragment_recharge_in_charge_remain_tv).text = remainMoneyStr
        }
        if (!TextUtils.isEmpty(remainGiveStr)) {
            requireView().findViewById<TextView>(R.id.fragment_recharge_in_charge_present_tv).text = " + " + "(赠)" + remainGiveStr
        }
        if (!TextUtils.isEmpty(serviceRemainStr)) {
            requireView().findViewById<TextView>(R.id.fragment_recharge_in_charge_service_remain_tv).text = serviceRemainStr
        }
        if (!TextUtils.isEmpty(serviceGiveRemainStr)) {
            requireView().findViewById<TextView>(R.id.fragment_recharge_in_charge_service_present_tv).text = " + " + "(赠)" + serviceGiveRemainStr
        }
        val couponTv = requireView().findViewById<TextView>(R.id.fragment_recharge_in_charge_coupon_tv)
        // Each refresh, including the reload after request 1002, rewrites this label with the
        // count of available coupons.
        couponTv.text = "有" + model.couponNum.toString() + "张优惠券可用"

        // An even clientType has bit 0 clear: the user is told the pile is unsupported, the
        // activity closes, and the payment rows are not set up.
        if (model.clientType % 2 == 0) {
            showToast("APP暂不支持当前充电桩充电")
            closeActivity(requireActivity())
            return
        }
        // Parsed as ((chargeType ushr 1) and 1) == 1, which tests bit 1: chargeType 2 or 3 shows
        // balance payment and both account recharge buttons, 0 or 1 hides them.
        val chargeType = model.chargeType ushr 1 and 1 == 1//充电支付方式 第1位是否支持余额支付（0：不支持 1：支持）
        if (chargeType) {
            requireView().findViewById<LinearLayout>(R.id.fragment_recharge_in_charge_balancepay_ll).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.fragment_charge_recharge_btn).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.fragment_charge_recharge_service_btn).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.fragment_recharge_in_charge_balancepay_ll).visibility = View.GONE
            requireView().findViewById<Button>(R.id.fragment_charge_recharge_btn).visibility = View.GONE
            requireView().findViewById<Button>(R.id.fragment_charge_recharge_service_btn).visibility = View.GONE
        }
        // Bit 0 of chargeType gates in-app payment: with chargeType 1 or 3, the app rows are then
        // chosen from apppayType.
        val apppayType = model.chargeType % 2 == 1//充电支付方式 第0位是否支持APP支付（0：不支持 1：支持）
        if (apppayType) {
            // Bit 0 of apppayType shows the alipay row and bit 1 the wechatpay row: 3 shows both,
            // 2 shows only wechatpay.
            if (model.apppayType % 2 == 1) {//支付类型
                requireView().findViewById<LinearLayout>(R.id.fragment_recharge_in_charge_alipay_ll).visibility = View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.fragment_recharge_in_charge_alipay_ll).visibility = View.GONE
            }
            if (model.apppayType ushr 1 and 1 == 1) {//支付类型
                requireView().findViewById<LinearLayout>(R.id.fragment_recharge_in_charge_wechatpay_ll).visibility = View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.fragment_recharge_in_charge_wechatpay_ll).visibility = View.GONE
            }
        } else {
            // Without in-app payment both rows are hidden, leaving balance (if bit 1 of chargeType
            // is set) as the only option.
            requireView().findViewById<LinearLayout>(R.id.fragment_recharge_in_charge_alipay_ll).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.fragment_recharge_in_charge_wechatpay_ll).visibility = View.GONE
        }
    }

    /**
     * 校验支付条件后发起支付
     */
    private fun rechargeFun() {
        // Disabled first to block a second submit while this one runs; every early return below
        // re-enables it.
        requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_btn).isEnabled = false
        // Works out the method from the selected icons, where a later check wins; with no icon
        // selected, capitalType keeps its previous value.
        if (requireView().findViewById<ImageView>(R.id.fragment_recharge_in_charge_alipay_iv).isSelected) {
            capitalType = 1//用支付宝支付
        }
        if (requireView().findViewById<ImageView>(R.id.fragment_recharge_in_charge_wechatpay_iv).isSelected) {
            capitalType = 2//用微信支付
        }
        if (requireView().findViewById<ImageView>(R.id.fragment_recharge_in_charge_balancepay_iv).isSelected) {
            capitalType = 3//用余额支付
        }
        if (capitalType == 0) {
            requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_btn).isEnabled = true
            showToast("请选择支付方式")
            return
        }
        //余额支付时判断余额是否足够
        if (chargeViewModel.changeDetail.value != null) {
            if (capitalType == 3 &&
                amount > chargeViewModel.changeDetail.value!!.remainMoney
            ) {//余额支付且金额大于余额
                requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_btn).isEnabled = true
                showToast("账户余额不足")
                return
            }
        }
        // Only an active coupon is checked: for example, amount 2000 against consumeMoney 3000 is
        // refused.
        if (couponId > 0) {
            if (promotion != null && amount < promotion!!.consumeMoney) {
                requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_btn).isEnabled = true
                showToast("未达到优惠券使用条件")
                return
            }
        }

        // Energy and time modes need a value typed in select_mode_et, which recharge receives as a
        // string.
        if (modeSelect == 2) {
            if (requireView().findViewById<EditText>(R.id.fragment_recharge_in_charge_select_mode_et).text.isNullOrEmpty()) {
                requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_btn).isEnabled = true
                showToast("电量不能为空")
                return
            }
        }
        if (modeSelect == 3) {
            if (requireView().findViewById<EditText>(R.id.fragment_recharge_in_charge_select_mode_et).text.isNullOrEmpty()) {
                requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_btn).isEnabled = true
                showToast("时间不能为空")
                return
            }
        }

        // With parking arrears, payment waits for ParkPopupWindow, which receives the amount, the
        // parking order serial and the parking fee.
        if (showParkPopup) {
            if (chargeViewModel.parkDetails != null) {

                ParkPopupWindow(
                    requireActivity(), amount,
                    chargeViewModel.parkDetails.value!!.orderSerial, chargeViewModel.parkDetails.value!!.parkMoney
                ).run {

                    setOnDismissListener {
                        // Pays only when the popup reports getPayFlag() true on dismiss; otherwise
                        // the button is re-enabled and nothing is sent.
                        if (this.getPayFlag()) {//可以支付
                            LoadingManager.showLoading(requireContext(), "正在支付请稍后...")
                            // bookType 0 goes through recharge with the mode and its input; other
                            // bookTypes go through rechargeByOrder, which takes no mode.
                            if (chargeViewModel.bookType == 0) {
                                chargeViewModel.recharge(
                                    requireActivity(), capitalType,
                                    couponId, amount, chargeLevel, endTime, modeSelect, requireView().findViewById<EditText>(R.id.fragment_recharge_in_charge_select_mode_et).text.toString(), keCallBack
                                )
                            } else {
                                chargeViewModel.rechargeByOrder(requireActivity(), capitalType, couponId, amount, chargeLevel, endTime, keCallBack)
                            }
                        } else {
                            requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_btn).isEnabled = true
                        }
                    }
                    showAtLocation(requireActivity().window.decorView, Gravity.CENTER, 0, 0)
                }

            } else {
                requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_btn).isEnabled = true
                showToast("停车费相关参数获取失败")
            }

        } else {
            //弹出加载框
            LoadingManager.showLoading(requireContext(), "正在支付请稍后...")
            // The loading dialog shown above is dismissed by the rechargeFlag observer or by
            // keCallBack, depending on which path reports back.
            if (chargeViewModel.bookType == 0) {
                chargeViewModel.recharge(
                    requireActivity(), capitalType,
                    couponId, amount, chargeLevel, endTime, modeSelect, requireView().findViewById<EditText>(R.id.fragment_recharge_in_charge_select_mode_et).text.toString(), keCallBack
                )
            } else {
                chargeViewModel.rechargeByOrder(requireActivity(), capitalType, couponId, amount, chargeLevel, endTime, keCallBack)
            }
        }
    }

    /**
     * 支付回调
     */
    val keCallBack = KECallBack { result ->
        Log.i("WXPAY", "支付完成，回调接口")
        // Switches to the UI thread before touching views, since the payment library may call back
        // on another thread; SUCCESS navigates as the rechargeFlag observer does, UNKNOWN only
        // re-enables start, FAIL and CANCEL also show a toast, and other values do nothing.
        requireActivity().runOnUiThread {
            // Throws if the callback delivers a null result.
            when (result!!.result) {
                "SUCCESS" -> {
                    //支付成功
                    LoadingManager.dissmissLoading()
                    val bundle = Bundle()
                    bundle.putString("serialnumber", chargeViewModel.paySerialnumber)

                    when (chargeViewModel.bookType) {
                        0 -> {
                            bundle.putString("activityType", RechargeActivity::class.java.simpleName)
                            openActivity(ChargingActivity::class.java, bundle)
                            closeActivity(requireActivity())
                            closeActivity(CaptureActivity::class.java)
                        }
                        1 -> {
                            bundle.putString("activityType", OrderActivity::class.java.simpleName)
                            bundle.putString("pileCode", chargeViewModel.pileCode)
                            openActivity(OrderDetailActivity::class.java, bundle)
                            closeActivity(requireActivity())
                            closeActivity(StationDetailActivity::class.java)
                            if (chargeViewModel.orginActity == 0) {//为0说明是由我的收藏中预约链接
                                closeActivity(MyCollectionActivity::class.java)
                            }
                        }
                        2 -> {
                            bundle.putString("activityType", RechargeActivity::class.java.simpleName)
                            bundle.putString("pileCode", chargeViewModel.pileCode)
                            openActivity(OrderDetailActivity::class.java, bundle)
                            closeActivity(requireActivity())
                            closeActivity(CaptureActivity::class.java)
                        }
                    }

                    // These logs run after navigation has been requested and the activities
                    // closed.
                    Log.i("WXPAY", "支付成功，查询订单")
                    Log.i("WXPAY", chargeViewModel.paySerialnumber)
                }
                "UNKNOWN" -> {
                    // UNKNOWN gives no toast; the button is re-enabled so the user can try again.
                    Log.i("WXPAY", "返回未知，查询订单")
                    LoadingManager.dissmissLoading()
                    requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_btn).isEnabled = true
                }
                "FAIL" -> {
                    Log.i("WXPAY", "支付失败，原因未知")
                    showToast("支付失败，原因未知")
                    LoadingManager.dissmissLoading()
                    requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_btn).isEnabled = true
                }
                "CANCEL" -> {
                    Log.i("WXPAY", "支付取消")
                    showToast("支付取消")
                    LoadingManager.dissmissLoading()
                    requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_btn).isEnabled = true
                }
                else -> {
                }
            }
        }
    }
}
