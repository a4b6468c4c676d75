/*
 * Drives the charging screens under Robolectric against the stub backend. Each test first pays an
 * order through ChargeViewModel (order), then opens ChargingActivity, ChargingListActivity,
 * OrderDetailActivity or ChargedOrderActivity and checks what they show and which activity they
 * start. The server answers asynchronously, so every check waits through TestApp.waitUntil or poll
 * instead of asserting at once. Server-side changes come from backend.setGunState and
 * backend.advanceClock between polls. setUp signs in before each test, and tearDown closes the
 * screens opened through Flow so none outlives its test.
 */
package com.talvolio.ui.recharge

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.talvolio.R
import com.talvolio.TestApp
import com.talvolio.ui.account.ChargedOrderActivity
import com.talvolio.ui.home.CaptureActivity
import com.talvolio.ui.home.ChargingActivity
import com.talvolio.ui.home.ChargingListActivity
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.ChargeViewModel
import com.talvolio.viewmodel.HomeViewModel
import ke.pay.KECallBack
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend
import java.util.Date

/** An order after payment — its progress, stop/refund/operator/change-gun, the list, a reservation, the bill. */
@RunWith(RobolectricTestRunner::class)
class ChargingTest {
    /**
     * The stub server shared by the tests; its gun states and clock are changed directly to steer
     * what the screens are answered.
     */
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = TestApp.backend()
        // Signing in per test gives order() a member to pay with, without depending on another
        // test having run first.
        TestApp.signIn()
    }

    @After
    fun tearDown() = Flow.closeAll()

    private fun <T : Activity> open(type: Class<T>, intent: Intent): T = Flow.open(type, intent)

    /** Helpers shared with the change-gun job (ui/home/CaptureTest). */
    internal companion object {
        /** A paid order made by the pay page's own ViewModel (balance): immediate, or a booking [minutes] ahead. */
        fun order(code: String, gun: String, yuan: Int, bookType: Int = 0, minutes: Int = 30): String {
            // A throwaway host activity, since recharge and rechargeByOrder take an Activity and
            // no pay screen is opened here.
            val host = Robolectric.buildActivity(Activity::class.java).setup().get()
            // bookType 0 pays for an immediate charge; any other value makes the booking branch
            // below run.
            val vm = ChargeViewModel().apply { pileCode = code; gunId = gun; this.bookType = bookType }
            vm.supportModeSelect.value = false
            if (bookType == 0) {
                // The amount goes over in hundredths of a yuan: order(..., 50) sends 5000.
                vm.recharge(host, 3, 0, yuan * 100, 1, "", 1, "", KECallBack { })
            } else {
                // The booking window starts at the local time now and ends minutes later; with the
                // default 30 the end is 1 800 000 ms after the start. Both times are formatted
                // with the app's own ymdHmsFormatter.
                val now = System.currentTimeMillis()
                vm.orderTime = minutes
                vm.orderStartTime = MyUtils.ymdHmsFormatter.format(Date(now))
                vm.orderEndTime = MyUtils.ymdHmsFormatter.format(Date(now + minutes * 60_000L))
                vm.rechargeByOrder(host, 3, 0, yuan * 100, 1, "", KECallBack { })
            }
            // rechargeFlag stays null until the server answers; false means the payment failed,
            // and errorInfo then becomes the assertion's message.
            TestApp.waitUntil { vm.rechargeFlag.value != null }
            assertTrue(vm.errorInfo, vm.rechargeFlag.value!!)
            // The serial number the server gave the paid order; the later screens and the backend
            // look the order up by it.
            return vm.paySerialnumber
        }

        // from goes into the activityType extra; manageReservation passes "OrderDetailActivity" to
        // open the screen as the booking detail would.
        fun charging(serial: String, from: String = "RechargeActivity") = Flow.open(ChargingActivity::class.java,
            Intent(TestApp.app(), ChargingActivity::class.java).putExtra("serialnumber", serial).putExtra("activityType", from))

        /** Waits for [done], pressing the screen's refresh now and then as the person would (its own poll is 15 s). */
        fun poll(s: ChargingActivity, done: () -> Boolean) {
            // Counts checks so that refresh is clicked on the 1st, 41st, 81st… check, and done()
            // is evaluated right after each click.
            var n = 0
            try {
                TestApp.waitUntil(20_000) { if (n++ % 40 == 0) s.findViewById<View>(R.id.charging_refresh_btn).performClick(); done() }
            } catch (e: IllegalStateException) {
                throw AssertionError("button '${button(s).text}', ${ShadowToast.getTextOfLatestToast()}", e)
            }
        }

        // The single action button; its text changes with the order state (stop, refund, change
        // gun, operator).
        fun button(s: Activity) = s.findViewById<Button>(R.id.charging_finishCharge_btn)

        /** The screen shows "stop" for a charge the server has started: the layout's button already reads "stop" before any answer. */
        fun stopShown(s: ChargingActivity) = button(s).text == s.getString(R.string.charging_finished) &&
            ViewModelProviders.of(s).get(HomeViewModel::class.java).chargingData.value?.chargeState == 3
    }

    /**
     * Waits until the screen starts an activity of the given class and returns its Intent. Each
     * intent is taken once from Flow.nextStarted, so intents of other classes are passed over, and
     * a match is kept even if later checks find nothing. poller, when given, runs on the 1st,
     * 41st… check to make the screen ask the server again.
     */
    private fun startedOf(s: Activity, type: Class<*>, poller: (() -> Unit)? = null): Intent {
        var started: Intent? = null
        var n = 0
        TestApp.waitUntil {
            if (poller != null && n++ % 40 == 0) poller()
            started = Flow.nextStarted(s)?.takeIf { it.component?.className == type.name } ?: started
            started != null
        }
        return started!!
    }

    /** The paid order is started, its progress grows with the server's clock, and stop settles it into the bill. */
    @Test
    fun watchProgressAndStop() {
        // 50 yuan paid for an immediate charge on gun 1.
        val s = charging(order("KE0101000001", "1", 50))
        poll(s) { stopShown(s) }
        // Before the clock moves, the started charge reports no energy yet.
        assertEquals("0.00度", s.findViewById<TextView>(R.id.charging_chargeDl_tv).text.toString())
        // Twenty minutes of server time, so the session's energy and money grow without the test
        // waiting for them.
        backend.advanceClock(20 * 60_000)
        poll(s) { s.findViewById<TextView>(R.id.charging_chargeDl_tv).text.toString() != "0.00度" }
        assertNotEquals("0.00", s.findViewById<TextView>(R.id.charging_chargeMoney_tv).text.toString())
        // Stop disables the button while the order settles. The bill opens only after a refresh
        // sees the finished order, hence the refresh poller.
        button(s).performClick()
        TestApp.waitUntil { !button(s).isEnabled }
        val bill = startedOf(s, ChargedOrderActivity::class.java) { s.findViewById<View>(R.id.charging_refresh_btn).performClick() }
        // The bill is told that it was opened from the charge screen.
        assertEquals("ChargingActivity", bill.getStringExtra("currentActivityType"))
    }

    /** The one button follows chargeOperState: refund after a start that failed on a faulty gun, change gun when the car is unplugged, call the operator on a fault mid-charge. */
    @Test
    fun buttonFollowsOrderState() {
        // Per the backend's setGunState, state 2 is a plugged-in car, so the order can be paid.
        // Switching to 51 (fault) straight after makes the start fail, and the screen then offers
        // a refund.
        backend.setGunState("KE0101000003", 1, 2)
        val broken = order("KE0101000003", "1", 20)
        backend.setGunState("KE0101000003", 1, 51)
        val s1 = charging(broken)
        poll(s1) { button(s1).text == s1.getString(R.string.refund) }
        button(s1).performClick()
        // The refund settles the order and opens its bill.
        startedOf(s1, ChargedOrderActivity::class.java) { s1.findViewById<View>(R.id.charging_refresh_btn).performClick() }

        val unplugged = order("KE0101000001", "1", 20)
        // State 1 after paying: the car is unplugged, so the button offers another gun.
        backend.setGunState("KE0101000001", 1, 1)
        val s2 = charging(unplugged)
        poll(s2) { button(s2).text == s2.getString(R.string.change_gun) }
        button(s2).performClick()
        // The scanner is started with the same serial and with the charge screen as its origin.
        val scan = startedOf(s2, CaptureActivity::class.java)
        assertEquals(unplugged, scan.getStringExtra("serialnumber"))
        assertEquals("ChargingActivity", scan.getStringExtra("activityType"))

        // A third pile, so its fault does not touch the guns the first two orders used. The fault
        // is set only after stop is shown, that is, mid-charge.
        val s3 = charging(order("CK0104000001", "1", 20))
        poll(s3) { stopShown(s3) }
        backend.setGunState("CK0104000001", 1, 51)
        poll(s3) { button(s3).text == s3.getString(R.string.connect_company) }
        button(s3).performClick()
        // The operator button opens the dialer (ACTION_DIAL with a tel: URI) rather than placing a
        // call.
        val dial = Flow.nextStarted(s3)!!
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:400-800-2002", dial.data.toString())
    }

    /** The ongoing orders; an immediate one opens the charge screen, a booking not yet charging opens its detail. */
    @Test
    fun ongoingOrders() {
        // One immediate order and one booking, each on its own pile; the list must show both.
        val now = order("KE0101000001", "1", 50)
        val booked = order("KE0101000002", "1", 50, bookType = 1)
        val list = open(ChargingListActivity::class.java, Intent(TestApp.app(), ChargingListActivity::class.java))
        val rv = list.findViewById<RecyclerView>(R.id.charging_list_rv)
        // Rows appear only after the list's request has been answered.
        TestApp.waitUntil { Flow.rows(rv) == 2 }
        // Rows are found by serial in the ViewModel's list, because the row order is whatever the
        // server returns.
        val items = ViewModelProviders.of(list).get(HomeViewModel::class.java).chargingList.value!!
        Flow.row(rv, items.indexOfFirst { it.serialnumber == now }).performClick()
        assertEquals(ChargingActivity::class.java.name, Flow.nextStarted(list)!!.component!!.className)
        Flow.row(rv, items.indexOfFirst { it.serialnumber == booked }).performClick()
        // The booking is not yet charging, so it opens its detail with the list as origin.
        val detail = Flow.nextStarted(list)!!
        assertEquals(OrderDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("ChargingListActivity", detail.getStringExtra("activityType"))
    }

    /** A reservation is placed on the pile, its end time extended, then cancelled; another one is charged at once. */
    @Test
    fun manageReservation() {
        // A booking on gun 2 of the pile that the other tests charge on gun 1.
        val serial = order("KE0101000001", "2", 50, bookType = 1)
        val d = open(OrderDetailActivity::class.java, Intent(TestApp.app(), OrderDetailActivity::class.java)
            .putExtra("serialnumber", serial).putExtra("activityType", "OrderActivity").putExtra("pileCode", "KE0101000001"))
        val vm = ViewModelProviders.of(d).get(ChargeViewModel::class.java)
        val cancel = d.findViewById<Button>(R.id.order_detail_cancel_btn)
        TestApp.waitUntil { vm.orderFunFlag.value == true }           // cmd 3 placed the booking
        vm.loadOrderData(d, serial)                                   // the screen's 30 s poll
        // Cancel becomes enabled after the reloaded order arrives.
        TestApp.waitUntil { cancel.isEnabled }
        assertEquals("KE0101000001", d.findViewById<TextView>(R.id.order_detail_pile_code_tv).text.toString())

        // Extending: the end-time picker is answered, then the update row opens a popup whose
        // confirm button sends the change. The popup is found as the application's latest popup
        // window.
        d.findViewById<View>(R.id.order_detail_end_time_date_tv).performClick()
        Flow.pickTime(60)
        d.findViewById<View>(R.id.order_detail_update_rl).performClick()
        TestApp.app().let { org.robolectric.Shadows.shadowOf(it).latestPopupWindow }!!
            .contentView.findViewById<View>(R.id.popup_update_order_time_confirm).performClick()
        // updateOrderFlag is set on any answer, so success is checked through the toast text.
        TestApp.waitUntil { vm.updateOrderFlag.value != null }
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast())

        // Cancelling also asks through a popup, found the same way and confirmed with a button of
        // the same id.
        cancel.performClick()
        org.robolectric.Shadows.shadowOf(TestApp.app()).latestPopupWindow!!
            .contentView.findViewById<View>(R.id.popup_update_order_time_confirm).performClick()
        TestApp.waitUntil { ShadowToast.getTextOfLatestToast() == "取消预约成功~" }
        // Reloading after the cancel turns the cancel button off.
        vm.loadOrderData(d, serial)
        TestApp.waitUntil { !cancel.isEnabled }

        // A second booking on another pile is charged at once from its detail. The charge screen
        // is then opened as the detail would open it, and it must reach stop.
        val other = order("KE0101000002", "1", 50, bookType = 1)
        val d2 = open(OrderDetailActivity::class.java, Intent(TestApp.app(), OrderDetailActivity::class.java)
            .putExtra("serialnumber", other).putExtra("activityType", "OrderActivity").putExtra("pileCode", "KE0101000002"))
        val vm2 = ViewModelProviders.of(d2).get(ChargeViewModel::class.java)
        TestApp.waitUntil { vm2.orderFunFlag.value == true }
        vm2.loadOrderData(d2, other)
        val now = d2.findViewById<Button>(R.id.order_detail_charge_btn)
        TestApp.waitUntil { now.isEnabled }
        now.performClick()
        val s = charging(other, "OrderDetailActivity")
        poll(s) { stopShown(s) }
    }

    /** A finished charge's bill adds up: paid from the account = prepaid - refund, shown with the charge's energy. */
    @Test
    fun finishedChargeBill() {
        val serial = order("KE0101000001", "1", 50)
        // The charge is driven through HomeViewModel alone, with no screen: load the order, start
        // it with setCharging, then finish it.
        val home = HomeViewModel().apply { this.serialnumber = serial }
        home.loadChargingData(TestApp.app())
        TestApp.waitUntil { home.chargingData.value != null }
        home.setCharging(TestApp.app(), "5000")
        TestApp.waitUntil { home.setCharging.value != null }
        // Ten minutes of server time, so the finished charge has energy and money to settle.
        backend.advanceClock(10 * 60_000)
        home.finishCharging(TestApp.app())
        // The bill is opened only once finishCharging reports true.
        TestApp.waitUntil { home.finishCharging.value == true }

        val bill = open(ChargedOrderActivity::class.java, Intent(TestApp.app(), ChargedOrderActivity::class.java)
            .putExtra("serialnumber", serial).putExtra("currentActivityType", "ChargingActivity"))
        fun shown(id: Int) = bill.findViewById<TextView>(id).text.toString()
        // The bill has loaded once the order number shows the serial.
        TestApp.waitUntil { shown(R.id.charged_list_order_number) == serial }
        assertEquals("王府井大街充电站", shown(R.id.charged_list_station))
        // These two amounts carry a 元 suffix that is stripped before parsing. The account and
        // service figures are parsed without one.
        val prepaid = shown(R.id.charged_list_preCharge_money).removeSuffix("元").toDouble()
        val refund = shown(R.id.charged_list_refund_money).removeSuffix("元").toDouble()
        // The 50 yuan paid in order().
        assertEquals(50.0, prepaid, 0.001)
        // what the account paid is the prepaid amount less the refund; the service-fee balance paid the rest
        assertEquals(prepaid - refund, shown(R.id.charged_list_account_pay_money).toDouble(), 0.001)
        // After ten minutes of charging, the service-fee part is above zero.
        assertTrue(shown(R.id.charged_list_service_pay_money).toDouble() > 0)
        assertFalse(shown(R.id.charged_list_charging_amount).startsWith("0.00"))
        assertEquals(View.VISIBLE, bill.findViewById<View>(R.id.charged_list_done).visibility)
    }
}
