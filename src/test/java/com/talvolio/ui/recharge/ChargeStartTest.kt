/*
 * Exercises the charging and booking flows under Robolectric, from a scanned pile to a started
 * charge or a booking. The Flow object keeps the controllers of every screen it opens, reads the
 * activity-scoped ChargeViewModel, finds the nav host's current page, lays out RecyclerView rows
 * so they can be clicked, drives the time popup and hands a child screen's result back to its
 * caller. Most tests follow one path: set a gun's state on the test Backend, open RechargeActivity
 * or OrderActivity, tap a gun, wait for the pay page's data, choose amount and payment, then wait
 * for ChargingActivity or OrderDetailActivity to be started. tearDown closes every screen and
 * resets the static payment settings so one test's choices don't reach the next.
 */
package com.talvolio.ui.recharge

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.NumberPicker
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.TimePicker
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.PayTask
import com.talvolio.R
import com.talvolio.TestApp
import com.talvolio.popupwindow.DatePopup
import com.talvolio.ui.home.ChargingActivity
import com.talvolio.viewmodel.ChargeViewModel
import com.talvolio.viewmodel.HomeViewModel
import com.tencent.mm.sdk.openapi.WXAPIFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend
import java.util.Calendar

/** Screens of the charge and booking flows as a person works them (shared by the tests of this area). */
internal object Flow {
    /**
     * Lives in an object, so it outlasts a test; only closeAll empties it.
     */
    private val opened = ArrayList<ActivityController<*>>()

    /** Opens a screen; [closeAll] destroys it after the test, so the app's activity stack (which refuses a second copy of an open screen) starts empty. */
    fun <T : Activity> open(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).also { opened.add(it) }.setup().get()

    fun closeAll() {
        // Destroyed in the order they were opened; the controllers are dropped afterwards so the
        // next test can't touch them.
        opened.forEach { it.pause().stop().destroy() }      // also ends the screens' polling threads
        opened.clear()
    }

    /**
     * ViewModelProviders scopes the model to the activity, so repeated calls on one activity
     * return the same instance.
     */
    fun vm(a: FragmentActivity): ChargeViewModel = ViewModelProviders.of(a).get(ChargeViewModel::class.java)

    /** The page the nav host shows now. */
    fun page(a: FragmentActivity, host: Int = R.id.nav_charge_fragment): Fragment =
        a.supportFragmentManager.findFragmentById(host)!!.childFragmentManager.fragments.last()

    /** RechargeActivity on a pile, as the scanner opens it, with its guns loaded. */
    fun pile(code: String): RechargeActivity {
        // The pile code is the only extra the screen gets here.
        val intent = Intent(TestApp.app(), RechargeActivity::class.java).putExtra("pileCode", code)
        val a = open(RechargeActivity::class.java, intent)
        // Ready means the order flag has an answer and the gun grid has at least one row, so a row
        // can be tapped.
        TestApp.waitUntil { vm(a).orderFlag.value != null && rows(a.findViewById(R.id.fragment_charging_gun_grid_recycler)) > 0 }
        return a
    }

    /**
     * Zero while the adapter isn't set yet, which keeps the wait loops from throwing.
     */
    fun rows(rv: RecyclerView) = rv.adapter?.itemCount ?: 0

    /** The row's view, laid out as on a phone screen. */
    fun row(rv: RecyclerView, pos: Int): View {
        // Robolectric runs no layout pass by itself; without one no view holder is bound and
        // findViewHolderForAdapterPosition returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        // Fails with a null error if the row doesn't fit in the 1920-pixel height.
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    fun click(f: Fragment, id: Int) = f.requireView().findViewById<View>(id).performClick()

    fun text(f: Fragment, id: Int) = f.requireView().findViewById<TextView>(id).text.toString()

    /** Picks a time [minutes] from now in the DatePopup the screen just opened and confirms it. */
    fun pickTime(minutes: Int) {
        // Only valid right after the screen opened its DatePopup; another popup here fails the
        // cast.
        val popup = shadowOf(TestApp.app()).latestPopupWindow as DatePopup
        val at = Calendar.getInstance().apply { add(Calendar.MINUTE, minutes) }
        // Rolls into tomorrow when adding the minutes crosses midnight: 23:50 plus 30 gives 00:20
        // on the next day of the year.
        val tomorrow = at.get(Calendar.DAY_OF_YEAR) != Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        val tp = popup.contentView.findViewById<TimePicker>(R.id.popup_date_tp)
        // Only hour and minute are set, so the seconds of now are dropped.
        tp.hour = at.get(Calendar.HOUR_OF_DAY)
        tp.minute = at.get(Calendar.MINUTE)
        // The popup's private today field is set to 1 by reflection, matching the day picker value
        // 1 set next.
        if (tomorrow) DatePopup::class.java.getDeclaredField("today").apply { isAccessible = true }.setInt(popup, 1)
        // Day picker: 0 for today, 1 for tomorrow.
        popup.contentView.findViewById<NumberPicker>(R.id.popup_date_np).value = if (tomorrow) 1 else 0
        popup.contentView.findViewById<View>(R.id.popup_date_confirm).performClick()
    }

    /** Waits for the pay page's account, mode-select and parking answers. */
    fun payPageReady(a: FragmentActivity) {
        val vm = vm(a)
        // When bookType isn't 0 the charge-mode answer isn't waited for; account detail and
        // parking detail are always needed.
        TestApp.waitUntil { vm.changeDetail.value != null && (vm.bookType != 0 || vm.supportModeSelect.value != null) && vm.parkDetails.value != null }
    }

    /**
     * Removes the intent it returns from the shadow's queue.
     */
    fun nextStarted(a: Activity): Intent? = shadowOf(a).nextStartedActivity

    fun waitForStart(a: Activity, type: Class<*>): Intent {
        var started: Intent? = null
        // Each poll pops one started intent; intents for other screens are discarded, and a match
        // once found is kept by the elvis fallback until the loop ends.
        TestApp.waitUntil { started = nextStarted(a)?.takeIf { it.component?.className == type.name } ?: started; started != null }
        return started!!
    }

    /** Answers the activity [a] started for a result with what [answer] finished with. */
    fun answer(a: Activity, request: Intent, answer: Activity) {
        // Reads the code and data the answering screen set with setResult before finishing.
        val s = shadowOf(answer)
        // Delivers them to a as the result of request, the way the system would on return.
        shadowOf(a).receiveResult(request, s.resultCode, s.resultIntent)
    }
}

@RunWith(RobolectricTestRunner::class)
class ChargeStartTest {
    /**
     * Reset per test; used to set gun states and read pending pay orders.
     */
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = TestApp.backend()
    }

    @After
    fun tearDown() {
        Flow.closeAll()
        // Clears any WeChat pay answer a test set.
        WXAPIFactory.testPayAnswer = null
        // Puts back the Alipay result status payByWeChatOrAlipay starts from, since it may set
        // another.
        PayTask.testResultStatus = "6001"
    }

    /**
     * The latest toast's text, or null if none has been shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** Personal account, through charge-now, a coupon, the VIP charge mode and the balance; the charge starts. */
    @Test
    fun chargeWithPersonalAccount() {
        TestApp.signIn()
        // Gun 1 of this pile set to state 2; payPageRules shows state 2 is what makes a gun
        // usable.
        backend.setGunState("KE0101000002", 1, 2)
        val a = Flow.pile("KE0101000002")
        Flow.row(a.findViewById(R.id.fragment_charging_gun_grid_recycler), 0).performClick()
        // Lets the navigation to the time page settle before it is read.
        TestApp.idle(400)
        // Charge now on the personal account leads to the RechargeInChargeFragment pay page.
        Flow.click(Flow.page(a) as OrderTimeFragment, R.id.fragment_order_time_money_person_btn)
        TestApp.idle(400)
        val pay = Flow.page(a) as RechargeInChargeFragment
        Flow.payPageReady(a)

        Flow.click(pay, R.id.fragment_recharge_in_charge_coupon_ll)
        // The coupon list is started for a result; the same intent opens it so its extras match.
        val couponsAsked = Flow.nextStarted(a)!!
        val coupons = Flow.open(PromotionListActivity::class.java, couponsAsked)
        TestApp.waitUntil { Flow.rows(coupons.findViewById(R.id.promotion_list_rv)) > 0 }
        Flow.row(coupons.findViewById(R.id.promotion_list_rv), 0).performClick()
        // The chosen coupon comes back to the pay page as the result of that request.
        Flow.answer(a, couponsAsked, coupons)
        assertEquals("已选择1张优惠券", Flow.text(pay, R.id.fragment_recharge_in_charge_coupon_tv))

        Flow.click(pay, R.id.fragment_recharge_in_charge_mode_ll)
        val modeAsked = Flow.nextStarted(a)!!
        val mode = Flow.open(ChargeModeActivity::class.java, modeAsked)
        // Picks the mode labelled charge_mode_vip and commits it, which sets the result read by
        // answer.
        mode.findViewById<View>(R.id.charge_mode_super_mode).performClick()
        mode.findViewById<View>(R.id.commit_charge_mode_btn).performClick()
        Flow.answer(a, modeAsked, mode)
        assertEquals(a.getString(R.string.charge_mode_vip), Flow.text(pay, R.id.fragment_recharge_in_charge_mode_tv))

        // 100 is the amount later shown as the prepaid money on the charge screen.
        Flow.click(pay, R.id.fragment_recharge_in_charge_100_btn)
        Flow.click(pay, R.id.fragment_recharge_in_charge_balancepay_ll)
        Flow.click(pay, R.id.fragment_recharge_in_charge_btn)
        // Balance pay starts ChargingActivity directly once the server accepts the order.
        val charging = Flow.waitForStart(a, ChargingActivity::class.java)

        val screen = Flow.open(ChargingActivity::class.java, charging)
        val stop = screen.findViewById<Button>(R.id.charging_finishCharge_btn)
        TestApp.waitUntil {
            // Taps refresh on each poll until the stop button shows the finished-charge text.
            if (stop.text != screen.getString(R.string.charging_finished)) screen.findViewById<View>(R.id.charging_refresh_btn).performClick()
            // the layout's own button text is the stop text too: wait for the order's answer itself
            screen.findViewById<TextView>(R.id.charging_serialnumber_tv).text.isNotEmpty() &&
                stop.text == screen.getString(R.string.charging_finished) && stop.visibility == View.VISIBLE
        }
        // The amount chosen on the pay page, formatted with two decimals.
        assertEquals("100.00元", screen.findViewById<TextView>(R.id.charging_prechargeMoney_tv).text.toString())
    }

    /** Paying by WeChat/Alipay: the stand-ins answer unpaid and the screen says so; paid (as only a test may set), the charge screen opens. */
    @Test
    fun payByWeChatOrAlipay() {
        TestApp.signIn()
        backend.setGunState("KE0101000003", 1, 2)
        val a = Flow.pile("KE0101000003")
        Flow.row(a.findViewById(R.id.fragment_charging_gun_grid_recycler), 0).performClick()
        TestApp.idle(400)
        val pay = Flow.page(a) as RechargeInChargeFragment
        Flow.payPageReady(a)
        Flow.click(pay, R.id.fragment_recharge_in_charge_20_btn)

        Flow.click(pay, R.id.fragment_recharge_in_charge_wechatpay_ll)
        Flow.click(pay, R.id.fragment_recharge_in_charge_btn)
        // WeChat pay ends at this toast without starting a screen.
        TestApp.waitUntil { toast() == "您尚未安装微信或者安装的微信版本不支持！" }

        Flow.click(pay, R.id.fragment_recharge_in_charge_alipay_ll)
        Flow.click(pay, R.id.fragment_recharge_in_charge_btn)
        TestApp.waitUntil { toast() == "支付取消" }
        // After a failed pay the submit button is usable again.
        assertTrue(pay.requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_btn).isEnabled)
        assertNull(Flow.nextStarted(a))
        // Each of the two attempts leaves one unpaid order on the backend.
        assertEquals(2, backend.pendingPayOrders().size)

        // With this status the Alipay answer counts as paid, and the same tap now starts the
        // charge.
        PayTask.testResultStatus = "9000"
        Flow.click(pay, R.id.fragment_recharge_in_charge_btn)
        val charging = Flow.waitForStart(a, ChargingActivity::class.java)
        // The charge screen gets the order's serial number.
        assertTrue(charging.getStringExtra("serialnumber")!!.isNotEmpty())
    }

    /** A team member picks the team account in the popup and pays from the org's balance. */
    @Test
    fun chargeWithTeamAccount() {
        // A team member, so the gun tap offers a choice of account.
        TestApp.signIn(TestApp.MEMBER)
        val home = HomeViewModel()
        // Team state is loaded and waited for before the pile opens.
        home.getTeamState(TestApp.app())
        TestApp.waitUntil { home.teamFlag.value != null }
        val a = Flow.pile("CK0104000001")
        Flow.row(a.findViewById(R.id.fragment_charging_gun_grid_recycler), 0).performClick()
        TestApp.idle(400)
        // The account-type popup shown after the gun tap.
        val popup = shadowOf(TestApp.app()).latestPopupWindow as PopupWindow
        popup.contentView.findViewById<View>(R.id.popup_show_account_type_team).performClick()
        TestApp.idle(100)
        val pay = Flow.page(a) as RechargeInTeamFragment
        // The team page needs the team account detail and the parking detail before paying.
        TestApp.waitUntil { Flow.vm(a).teamChangeDetail.value != null && Flow.vm(a).parkDetails.value != null }
        Flow.click(pay, R.id.fragment_recharge_in_team_50_btn)
        Flow.click(pay, R.id.fragment_recharge_in_team_btn)
        val charging = Flow.waitForStart(a, ChargingActivity::class.java)
        // The charge screen is told it came from the team pay page.
        assertEquals("RechargeInTeamFragment", charging.getStringExtra("activityType"))
    }

    /** After scanning, a timed start half an hour ahead becomes a booking order on that gun. */
    @Test
    fun timedStart() {
        TestApp.signIn()
        val a = Flow.pile("KE0101000001")
        Flow.row(a.findViewById(R.id.fragment_charging_gun_grid_recycler), 0).performClick()
        TestApp.idle(400)
        val time = Flow.page(a) as OrderTimeFragment
        // Switches the time page to a timed start before the time is picked.
        Flow.click(time, R.id.fragment_order_time_order_start_rl)
        Flow.click(time, R.id.fragment_order_time_order_time_tv)
        Flow.pickTime(30)
        Flow.click(time, R.id.fragment_order_time_money_person_btn)
        TestApp.idle(400)
        val pay = Flow.page(a) as RechargeInChargeFragment
        // With a start time chosen the pay button reads start booking.
        assertEquals("开始预约", Flow.text(pay, R.id.fragment_recharge_in_charge_btn))
        Flow.payPageReady(a)
        Flow.click(pay, R.id.fragment_recharge_in_charge_50_btn)
        Flow.click(pay, R.id.fragment_recharge_in_charge_balancepay_ll)
        Flow.click(pay, R.id.fragment_recharge_in_charge_btn)
        // A booking opens the order detail, not the charge screen.
        val detail = Flow.waitForStart(a, OrderDetailActivity::class.java)
        assertEquals("RechargeActivity", detail.getStringExtra("activityType"))
        // bookType 2 for a booking made after scanning; bookPileAhead gets 1 from OrderActivity.
        assertEquals(2, Flow.vm(a).bookType)
        // pickTime drops seconds, so 30 minutes ahead at 10:00:40 is picked as 10:30, about 29
        // minutes away.
        assertTrue(Flow.vm(a).orderTime in 29..30)
    }

    /** Parking-fee arrears are shown before payment; refused, nothing is paid and pay can be tapped again; confirmed, the charge is paid. */
    @Test
    fun parkingArrearsFirst() {
        TestApp.signIn(TestApp.MEMBER)
        backend.setGunState("KE0101000003", 1, 2)
        val a = Flow.pile("KE0101000003")
        Flow.row(a.findViewById(R.id.fragment_charging_gun_grid_recycler), 0).performClick()
        TestApp.idle(400)
        val pay = Flow.page(a) as RechargeInChargeFragment
        Flow.payPageReady(a)
        Flow.click(pay, R.id.fragment_recharge_in_charge_20_btn)
        Flow.click(pay, R.id.fragment_recharge_in_charge_balancepay_ll)

        Flow.click(pay, R.id.fragment_recharge_in_charge_btn)
        // Instead of paying, the first tap shows the arrears popup.
        var popup = shadowOf(TestApp.app()).latestPopupWindow as PopupWindow
        // Parking fee due and the chosen amount, both with two decimals.
        assertEquals("6.00元", (popup.contentView.findViewById<TextView>(R.id.popup_park_money_tv)).text.toString())
        assertEquals("20.00元", (popup.contentView.findViewById<TextView>(R.id.popup_park_amount_tv)).text.toString())
        popup.contentView.findViewById<View>(R.id.popup_park_cancel_tv).performClick()
        // Time for any start to happen; none may.
        TestApp.idle(500)
        assertNull(Flow.nextStarted(a))
        assertTrue(pay.requireView().findViewById<View>(R.id.fragment_recharge_in_charge_btn).isEnabled)

        Flow.click(pay, R.id.fragment_recharge_in_charge_btn)
        popup = shadowOf(TestApp.app()).latestPopupWindow as PopupWindow
        // Confirming pays and starts the charge.
        popup.contentView.findViewById<View>(R.id.popup_park_confirm_tv).performClick()
        Flow.waitForStart(a, ChargingActivity::class.java)
    }

    /** From a station's pile, book an idle gun ahead; the booking is paid and its detail opens. */
    @Test
    fun bookPileAhead() {
        TestApp.signIn()
        val intent = Intent(TestApp.app(), OrderActivity::class.java)
            .putExtra("pileId", 1).putExtra("pileCode", "KE0101000001").putExtra("orginActivity", 1)
        val a = Flow.open(OrderActivity::class.java, intent)
        val guns = a.findViewById<RecyclerView>(R.id.fragment_book_pile_detail_gun_rv)
        // At least two rows, since row 1 is tapped.
        TestApp.waitUntil { Flow.vm(a).orderFlag.value != null && Flow.rows(guns) > 1 }
        // Row 1's gun has a visible book button.
        val book = Flow.row(guns, 1).findViewById<View>(R.id.item_charging_pile_detail_gun_order_btn)
        assertEquals(View.VISIBLE, book.visibility)
        // Row 0's gun shows no book button.
        assertEquals(View.GONE, Flow.row(guns, 0).findViewById<View>(R.id.item_charging_pile_detail_gun_order_btn).visibility)
        book.performClick()
        TestApp.idle(400)
        // OrderActivity's pages sit in nav_order_fragment, not the charge host.
        val time = Flow.page(a, R.id.nav_order_fragment) as OrderTimeFragment
        Flow.click(time, R.id.fragment_order_time_order_time_tv)
        Flow.pickTime(40)
        Flow.click(time, R.id.fragment_order_time_money_person_btn)
        TestApp.idle(400)
        val pay = Flow.page(a, R.id.nav_order_fragment) as RechargeInChargeFragment
        Flow.payPageReady(a)
        Flow.click(pay, R.id.fragment_recharge_in_charge_50_btn)
        Flow.click(pay, R.id.fragment_recharge_in_charge_balancepay_ll)
        Flow.click(pay, R.id.fragment_recharge_in_charge_btn)
        val detail = Flow.waitForStart(a, OrderDetailActivity::class.java)
        assertEquals("OrderActivity", detail.getStringExtra("activityType"))
        // bookType 1 marks a booking made from OrderActivity.
        assertEquals(1, Flow.vm(a).bookType)
    }

    /** Booking times: a time past the pile's limit (120 min here) or already gone is refused and the page stays. */
    @Test
    fun bookingTimeWindow() {
        TestApp.signIn()
        val a = Flow.pile("KE0101000001")
        Flow.row(a.findViewById(R.id.fragment_charging_gun_grid_recycler), 0).performClick()
        TestApp.idle(400)
        val time = Flow.page(a) as OrderTimeFragment
        // The tip text shows this pile's limit of two hours.
        assertEquals("* 最多预约未来2小时", Flow.text(time, R.id.fragment_order_time_tip_tv))
        Flow.click(time, R.id.fragment_order_time_order_start_rl)
        // 150 minutes is past the 120-minute limit, -10 is already gone; each is refused and the
        // time page stays.
        for (minutes in listOf(150, -10)) {
            Flow.click(time, R.id.fragment_order_time_order_time_tv)
            Flow.pickTime(minutes)
            Flow.click(time, R.id.fragment_order_time_money_person_btn)
            TestApp.idle(400)
            assertEquals("时间选择有误，请重新选择时间", toast())
            assertTrue(Flow.page(a) is OrderTimeFragment)
        }
    }

    /** The rules the pay page checks before it sends anything: a gun's usability, amount, balance, coupon threshold, booking time window. */
    @Test
    fun payPageRules() {
        TestApp.signIn()
        val a = Flow.pile("KE0101000003")
        val grid = a.findViewById<RecyclerView>(R.id.fragment_charging_gun_grid_recycler)
        // Gun 1 still has its initial state, so the tap is refused and the pile page stays.
        Flow.row(grid, 0).performClick()      // car gun idle, not plugged in
        assertEquals("该充电枪不可使用", toast())
        assertTrue(Flow.page(a) is ChargingPileDetailFragment)

        backend.setGunState("KE0101000003", 1, 2)
        val vm = Flow.vm(a)
        // The pile detail is fetched again after changing the gun on the backend.
        vm.getPileDetail(a)
        // Waits until the first gun reads state 2 before tapping it again.
        TestApp.waitUntil { vm.pileInfo.value?.gunList?.get(0)?.gunState?.toInt() == 2 }
        Flow.row(grid, 0).performClick()
        TestApp.idle(400)
        val pay = Flow.page(a) as RechargeInChargeFragment
        Flow.payPageReady(a)
        val submit = pay.requireView().findViewById<Button>(R.id.fragment_recharge_in_charge_btn)
        val typed = pay.requireView().findViewById<TextView>(R.id.fragment_recharge_in_charge_else_et)

        Flow.click(pay, R.id.fragment_recharge_in_charge_balancepay_ll)
        // Submit stays disabled until an amount is set.
        assertFalse(submit.isEnabled)                  // no amount yet
        // Zero counts as no amount.
        typed.text = "0.00"
        assertFalse(submit.isEnabled)
        // Extra decimals are cut, not rounded: 12.345 becomes 12.34.
        typed.text = "12.345"                          // two decimals kept
        assertEquals("12.34", typed.text.toString())
        assertTrue(submit.isEnabled)
        // 250.50 is more than the 200.00 balance; the check runs on the tap, not on typing.
        typed.text = "250.5"                           // more than the 200.00 balance
        submit.performClick()
        assertEquals("账户余额不足", toast())
        // A refused tap leaves submit enabled.
        assertTrue(submit.isEnabled)

        // a coupon needing 50 yuan refuses 30 yuan
        val threshold = com.talvolio.entity.PromotionEntity().apply { couponId = 99; consumeMoney = 5000 }
        // Delivers a coupon straight to the pay page as a coupon result, without opening the list.
        pay.onActivityResult(1001, Activity.RESULT_OK, Intent().putExtra("PromotionSelected", threshold))
        typed.text = "30"
        // 30 is below the coupon's consumeMoney of 5000, the 50 yuan threshold.
        submit.performClick()
        assertEquals("未达到优惠券使用条件", toast())
        // The refused pay starts no screen.
        assertNull(Flow.nextStarted(a))
    }
}
