/*
 * Drives the account screens against a freshly seeded backend, signed in as the team owner. It
 * covers per-operator balances and their top-up buttons, paged recharge records, own and team
 * charge records, usable and expired coupons, and what an empty account shows. Screens load their
 * data over HTTP, so each test waits on the looper until a list has items, then lays the list out
 * with rows and reads its text views. An activity that a screen starts is taken from Robolectric's
 * queue of started intents and opened by hand with that intent, so it keeps the extras the app
 * set.
 */
package com.talvolio.ui.account

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talvolio.R
import com.talvolio.TestApp
import com.talvolio.ui.recharge.RechargeInOperatorActivity
import com.talvolio.ui.recharge.RechargeInServiceActivity
import ke.core.manager.BaseActivityManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend
import java.net.URL

/** Balances, recharge and charge records, coupons, the team account. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Kept so a test can change the seeded data, such as marking pay orders paid.
     */
    private lateinit var backend: Backend
    /**
     * Every activity that open builds, in order, for tearDown to finish through
     * BaseActivityManager.
     */
    private val opened = ArrayList<Activity>()

    @Before
    fun setUp() {
        // backend comes first: it reseeds the data and clears what earlier tests left behind, and
        // signIn's HTTP login depends on that.
        backend = TestApp.backend()
        TestApp.signIn()
    }

    @After
    fun tearDown() = opened.forEach { BaseActivityManager.getAppManager().finishActivity(it) }

    /**
     * setup takes the activity through create, start and resume. With no intent given, it is
     * started plainly with its own class.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent ?: Intent(TestApp.app(), type)).setup().get().also { opened.add(it) }

    /** Lays the list out on a phone-sized area and returns its rows. */
    private fun rows(rv: RecyclerView, height: Int = 4000): List<View> {
        // Measuring and laying out at a fixed size makes the RecyclerView create its rows. Only
        // rows that fit in the height become children, so 4000 holds every row of a short list and
        // 600 only the first few.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, height)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /**
     * Collects the text of every TextView under v, depth first, so a message can be found anywhere
     * in a layout without knowing its id.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    @Test
    fun balancesPerOperatorOpenTheirTopUps() {
        val screen = open(MyAccountActivity::class.java)
        val rv = screen.findViewById<RecyclerView>(R.id.my_account_company_rv)
        TestApp.waitUntil { (rv.adapter?.itemCount ?: 0) > 0 }
        // Cards are keyed by operator name, so the order of the rows does not matter.
        val cards = rows(rv).associateBy { text(it, R.id.my_account_item_company_tv) }
        assertEquals(setOf("京电新能源", "城市快充"), cards.keys)
        val first = cards.getValue("京电新能源")
        assertEquals("200.00", text(first, R.id.my_account_item_remain_tv))
        // The gift amount is matched exactly, including the leading space and plus sign.
        assertEquals(" + (赠)10.00", text(first, R.id.my_account_item_present_tv))
        assertEquals("5.00", text(first, R.id.my_account_item_service_charge_tv))

        // The service-fee button starts RechargeInServiceActivity for a result with request code
        // 1001 and this card's operator id 1. The other card's plain recharge button starts
        // RechargeInOperatorActivity with operator id 2.
        first.findViewById<View>(R.id.my_account_item_service_charge_recharge_btn).performClick()
        val started = shadowOf(screen).nextStartedActivityForResult
        assertEquals(RechargeInServiceActivity::class.java.name, started.intent.component!!.className)
        assertEquals(1001, started.requestCode)
        assertEquals(1, started.intent.getIntExtra("operatorId", 0))
        cards.getValue("城市快充").findViewById<View>(R.id.my_account_item_recharge_btn).performClick()
        val topUp = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(RechargeInOperatorActivity::class.java.name, topUp.component!!.className)
        assertEquals(2, topUp.getIntExtra("operatorId", 0))
    }

    @Test
    fun rechargeRecordsLoadMoreUntilAShortPage() {
        // 9 more paid top-ups beside the 2 seeded: a full first page of 10 and a second page of 1
        repeat(9) {
            // Pay orders are created through the backend's HTTP interface, not through the app,
            // with amounts (it + 1) * 1000, from 1000 up to 9000. Every pending order is then
            // marked paid so that it shows as a record.
            URL("http://api.example:${Backend.PORT}${Backend.CONTEXT}/payController/addPayOrder.action?memberId=10001&operatorId=2&capitalType=1&amount=${(it + 1) * 1000}").readText()
        }
        backend.pendingPayOrders().forEach { backend.markPaid(it) }
        val screen = open(RechargeRecordActivity::class.java)
        val rv = screen.findViewById<RecyclerView>(R.id.recharge_record_rv)
        TestApp.waitUntil { (rv.adapter?.itemCount ?: 0) > 0 }
        // The first page holds 10 of the 11 records.
        assertEquals(10, rv.adapter!!.itemCount)
        val row = rows(rv).first()
        // The top row is one of the operator-2 top-ups.
        assertEquals("城市快充", text(row, R.id.recharge_record_company_tv))
        assertEquals("账户充值--支付宝", text(row, R.id.recharge_record_type_tv))

        // Laying out 600 high leaves rows off screen, so the scroll has room to move and reach the
        // end of the list.
        rows(rv, 600)
        rv.scrollBy(0, 100_000)   // the user scrolls to the end: the next page is asked for
        TestApp.waitUntil { rv.adapter!!.itemCount > 10 }
        // idle gives any further load time to arrive, so the count of 11 is the settled one.
        TestApp.idle(500)
        assertEquals(11, rv.adapter!!.itemCount)
        rows(rv, 600)
        // Scrolling back up and down again reaches the end a second time, which would ask for
        // another page if loading had not stopped.
        rv.scrollBy(0, -100_000)
        rv.scrollBy(0, 100_000)   // after a short page nothing more is asked for
        TestApp.idle(1000)
        assertEquals(11, rv.adapter!!.itemCount)
        // The end-of-list message is searched for anywhere under the swipe layout.
        assertTrue(texts(screen.findViewById(R.id.recharge_record_swipe_layout)).contains("没有更多数据了"))
    }

    @Test
    fun ownChargeRecordOpensItsBill() {
        val account = open(MyAccountActivity::class.java)
        account.findViewById<View>(R.id.my_account_charge_record_ll).performClick()
        // The tap only queues an intent, and ChargeRecordActivity is built from that intent so it
        // gets the same extras.
        val screen = open(ChargeRecordActivity::class.java, shadowOf(account).nextStartedActivity)
        val rv = screen.findViewById<RecyclerView>(R.id.charge_record_rv)
        TestApp.waitUntil { (rv.adapter?.itemCount ?: 0) > 0 }
        val list = rows(rv)
        // The owner's three seeded charges, in the order the server lists them.
        assertEquals(listOf("王府井大街充电站", "中关村科技园充电站", "西单商业区充电站"), list.map { text(it, R.id.item_charge_record_subst_name_tv) })
        assertEquals("18.60度", text(list[0], R.id.item_charge_record_cost_power_tv))

        list[0].performClick()
        val bill = open(ChargedOrderActivity::class.java, shadowOf(screen).nextStartedActivity)
        // The bill loads its order over HTTP, so the test waits for the station name before
        // reading the other fields.
        TestApp.waitUntil { bill.findViewById<TextView>(R.id.charged_list_station).text.isNotEmpty() }
        assertEquals("王府井大街充电站", bill.findViewById<TextView>(R.id.charged_list_station).text.toString())
        assertEquals("18.60度", bill.findViewById<TextView>(R.id.charged_list_charging_amount).text.toString())
    }

    @Test
    fun teamAccountShowsTeamBalancesAndRecords() {
        val screen = open(TeamAccountActivity::class.java)
        val rv = screen.findViewById<RecyclerView>(R.id.team_account_company_rv)
        TestApp.waitUntil { (rv.adapter?.itemCount ?: 0) > 0 }
        val cards = rows(rv).associate { text(it, R.id.team_account_item_company_tv) to text(it, R.id.team_account_item_remain_tv) }
        // The team's balances, 1000.00 and 300.00, differ from the owner's own 200.00 with the
        // first operator.
        assertEquals(mapOf("京电新能源" to "1000.00", "城市快充" to "300.00"), cards)

        screen.findViewById<View>(R.id.team_account_charge_record_ll).performClick()
        val records = open(ChargeRecordActivity::class.java, shadowOf(screen).nextStartedActivity)
        val list = records.findViewById<RecyclerView>(R.id.charge_record_rv)
        TestApp.waitUntil { (list.adapter?.itemCount ?: 0) > 0 }
        // the member's charge paid by the team, not the owner's own three
        assertEquals(listOf("国贸CBD充电站"), rows(list).map { text(it, R.id.item_charge_record_subst_name_tv) })
    }

    @Test
    fun couponsUsableAndExpired() {
        val screen = open(CouponActivity::class.java)
        val rv = screen.findViewById<RecyclerView>(R.id.coupon_list_rv)
        TestApp.waitUntil { (rv.adapter?.itemCount ?: 0) > 0 }
        val usable = rows(rv)
        // Values and conditions are read row by row in list order, so 10 pairs with the 50.00
        // minimum, 5 with no minimum and 20 with the 100.00 minimum.
        assertEquals(listOf("10", "5", "20"), usable.map { text(it, R.id.item_promotion_value_tv) })
        assertEquals(listOf("满50.00元可用", "无门槛使用", "满100.00元可用"), usable.map { text(it, R.id.item_promotion_condition_tv) })

        screen.findViewById<View>(R.id.coupon_expired_tv).performClick()
        val expired = open(CouponExpiredActivity::class.java, shadowOf(screen).nextStartedActivity)
        val list = expired.findViewById<RecyclerView>(R.id.coupon_expired_list_rv)
        TestApp.waitUntil { (list.adapter?.itemCount ?: 0) > 0 }
        // The expired list is a separate screen with its own request and item layout.
        assertEquals(listOf("8", "3"), rows(list).map { text(it, R.id.item_coupon_value_tv) })
    }

    @Test
    fun emptyAccountsSayWhy() {
        // a member with no coupons and no records sees the server's reason, not an empty screen
        TestApp.signIn(TestApp.MEMBER)
        open(CouponActivity::class.java)
        // The server's empty answer comes out as a toast. waitUntil fails after 10 s if that text
        // never appears.
        TestApp.waitUntil { ShadowToast.getTextOfLatestToast() == "暂无可用优惠卷" }
        open(RechargeRecordActivity::class.java)
        // The coupon toast is already counted, so this wait ends only once the latest toast is the
        // records message.
        TestApp.waitUntil { ShadowToast.shownToastCount() > 0 && ShadowToast.getTextOfLatestToast() == "暂无充值记录哦~请先进行充值" }
    }
}
