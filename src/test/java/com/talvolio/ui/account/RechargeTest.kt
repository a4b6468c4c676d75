/*
 * Tops up an operator balance with Alipay and the service-fee balance with WeChat, and checks how
 * the amount tiles, a typed amount and the pay method decide whether the pay button is enabled.
 * The payment libraries answer through static test fields, PayTask.testResultStatus and
 * WXAPIFactory.testPayAnswer, which tests set before paying and tearDown resets. The backend holds
 * each pay order as pending until the test marks it paid. After paying, the screens check the pay
 * state on a delay, so the tests advance the looper clock until the screen finishes, then check
 * the toast, the result and the new balances.
 */
package com.talvolio.ui.account

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.PayTask
import com.talvolio.R
import com.talvolio.TestApp
import com.talvolio.ui.recharge.RechargeInOperatorActivity
import com.talvolio.ui.recharge.RechargeInServiceActivity
import com.tencent.mm.sdk.openapi.WXAPIFactory
import ke.core.manager.BaseActivityManager
import ke.pay.KEWXPayEntryActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** Topping up an operator balance and the service-fee balance; the amount and pay choices. */
@RunWith(RobolectricTestRunner::class)
class RechargeTest {
    private lateinit var backend: Backend
    private val opened = ArrayList<Activity>()

    @Before
    fun setUp() {
        backend = TestApp.backend()
        TestApp.signIn()
    }

    @After
    fun tearDown() {
        // These static answers outlive a single test. Resetting them keeps one test's successful
        // payment or WeChat answer from changing the next test.
        PayTask.testResultStatus = "6001"
        WXAPIFactory.testPayAnswer = null
        opened.forEach { BaseActivityManager.getAppManager().finishActivity(it) }
    }

    private fun <T : Activity> open(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).setup().get().also { opened.add(it) }

    /**
     * Puts the operator id in the extra under the same key that MyAccountActivity's buttons use.
     */
    private fun <T : Activity> open(type: Class<T>, operatorId: Int): T =
        open(type, Intent(TestApp.app(), type).putExtra("operatorId", operatorId))

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Clicks the views in the given order, so a tile, a pay method and the pay button can be
     * pressed in one call.
     */
    private fun Activity.click(vararg ids: Int) = ids.forEach { findViewById<View>(it).performClick() }

    private fun toast(text: String) = TestApp.waitUntil { ShadowToast.getTextOfLatestToast() == text }

    /** Runs the looper's clock on until [done]: the app asks for the pay state a second after paying. */
    private fun runUntil(done: () -> Boolean) = TestApp.waitUntil { TestApp.idle(200); done() }

    @Test
    fun topUpOperatorBalanceWithAlipay() {
        val account = open(MyAccountActivity::class.java, Intent(TestApp.app(), MyAccountActivity::class.java))
        val rv = account.findViewById<RecyclerView>(R.id.my_account_company_rv)
        TestApp.waitUntil { (rv.adapter?.itemCount ?: 0) > 0 }
        // Laid out 800 high so that row 0, the card whose balance is 200.00, exists as a child.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 800)
        rv.getChildAt(0).findViewById<View>(R.id.my_account_item_recharge_btn).performClick()
        val request = shadowOf(account).nextStartedActivityForResult

        val screen = open(RechargeInOperatorActivity::class.java, request.intent)
        // Waits for both the tiles and the balance before reading the gift labels.
        TestApp.waitUntil { screen.text(R.id.recharge_in_operator_recharge_small_tv) == "50元" && screen.text(R.id.recharge_in_operator_remain_tv) == "200.00" }
        // the tiles are the server's promotions: 50 (no gift), 100 (+10), 200 (+30), 500 (+100)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.recharge_in_operator_recharge_small_coupon_tv).visibility)
        assertEquals("赠10元", screen.text(R.id.recharge_in_operator_recharge_mediem_coupon_tv))
        assertEquals("赠100元", screen.text(R.id.recharge_in_operator_recharge_large_coupon_tv))

        // WeChat is not on this device: a pay order is made, nothing is paid, and the screen says so
        screen.click(R.id.recharge_in_operator_recharge_mediem_ll, R.id.recharge_in_operator_wechat_ll, R.id.recharge_in_operator_recharge_btn)
        toast("您尚未安装微信或者安装的微信版本不支持！")
        assertEquals(1, backend.pendingPayOrders().size)
        // Alipay answers unpaid (the user left it)
        screen.click(R.id.recharge_in_operator_alipay_ll, R.id.recharge_in_operator_recharge_btn)
        // The same tile with Alipay makes a second pending order. Because testResultStatus is not
        // "9000", the answer is a cancel and the screen stays open.
        toast("支付取消")
        assertFalse(screen.isFinishing)

        PayTask.testResultStatus = "9000"
        screen.click(R.id.recharge_in_operator_recharge_btn)
        // A third attempt with "9000" makes a third pending order. The first two stay pending, and
        // the test marks the last one listed paid.
        TestApp.waitUntil { backend.pendingPayOrders().size == 3 }
        assertTrue(backend.markPaid(backend.pendingPayOrders().last()))
        // runUntil advances the clock until the delayed pay-state check sees the order paid. The
        // screen then shows the success toast and finishes with RESULT_OK.
        runUntil { screen.isFinishing }
        assertEquals("充值成功！！", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)

        // Passing RESULT_OK to the account screen makes it load the balances again. The screen is
        // laid out afresh on every check, because the rows are rebound when the new data arrives.
        shadowOf(account).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        TestApp.waitUntil {
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
            rv.layout(0, 0, 1080, 800)
            rv.getChildAt(0).findViewById<TextView>(R.id.my_account_item_remain_tv).text.toString() == "300.00"
        }
        // 200.00 plus the 100 paid gives 300.00, and the gift total goes from 10.00 to 20.00 with
        // the tile's gift of 10.
        assertEquals(" + (赠)20.00", rv.getChildAt(0).findViewById<TextView>(R.id.my_account_item_present_tv).text.toString())
    }

    @Test
    fun topUpServiceFeeBalanceWithWeChat() {
        // Set before paying. With a non-null answer, the WeChat path goes on and answers through
        // an activity started on the application.
        WXAPIFactory.testPayAnswer = 0
        val screen = open(RechargeInServiceActivity::class.java, 1)
        TestApp.waitUntil { screen.text(R.id.recharge_in_service_recharge_large_tv) == "200元" && screen.text(R.id.recharge_in_service_remain_tv) == "5.00" }
        assertEquals("抵40元", screen.text(R.id.recharge_in_service_recharge_large_coupon_tv))
        screen.click(R.id.recharge_in_service_recharge_large_ll, R.id.recharge_in_service_wechat_ll, R.id.recharge_in_service_recharge_btn)

        // WeChat answers through the app's pay entry screen
        var answer: Intent? = null
        // The loop polls the application's queue of started activities until the answer intent
        // appears.
        TestApp.waitUntil { answer = shadowOf(TestApp.app()).nextStartedActivity; answer != null }
        assertEquals("com.talvolio.wxapi.WXPayEntryActivity", answer!!.component!!.className)
        // Exactly one order is pending, and it is paid before the answer is delivered, so the
        // pay-state check finds it paid.
        assertTrue(backend.markPaid(backend.pendingPayOrders().single()))
        // The answer intent is run through KEWXPayEntryActivity, which passes it on to the waiting
        // recharge screen.
        Robolectric.buildActivity(KEWXPayEntryActivity::class.java, answer).setup()
        runUntil { screen.isFinishing }
        assertEquals("充值成功！！", ShadowToast.getTextOfLatestToast())

        val again = open(RechargeInServiceActivity::class.java, 1)
        // A fresh screen for the same operator shows 5.00 plus the 200 paid, which is 205.00, and
        // a gift of 40.00.
        TestApp.waitUntil { again.text(R.id.recharge_in_service_remain_tv) == "205.00" }
        assertEquals(" + (赠)40.00", again.text(R.id.recharge_in_service_present_tv))
    }

    @Test
    fun amountAndPayChoices() {
        val screen = open(RechargeInOperatorActivity::class.java, 1)
        TestApp.waitUntil { screen.text(R.id.recharge_in_operator_recharge_small_tv) == "50元" }
        val button = screen.findViewById<View>(R.id.recharge_in_operator_recharge_btn)
        val small = screen.findViewById<View>(R.id.recharge_in_operator_recharge_small_ll)
        val other = screen.findViewById<EditText>(R.id.recharge_in_operator_recharge_else_et)

        screen.click(R.id.recharge_in_operator_recharge_small_ll)
        // A tile alone does not enable paying; a pay method must also be chosen.
        assertFalse("no way to pay chosen yet", button.isEnabled)
        screen.click(R.id.recharge_in_operator_alipay_ll)
        assertTrue(button.isEnabled)
        screen.click(R.id.recharge_in_operator_recharge_small_ll)
        // Tapping the selected tile again deselects it and disables the button, even though Alipay
        // is still chosen.
        assertFalse("a second tap takes the tile back", small.isSelected || button.isEnabled)
        screen.click(R.id.recharge_in_operator_recharge_small_ll)
        other.setText("05")
        // The field keeps only "0" of the typed "05".
        assertEquals("0", other.text.toString())
        assertFalse("a typed amount replaces the tile; zero is no amount", small.isSelected || button.isEnabled)
        other.setText("30")
        // 30 is a real amount and Alipay is still chosen, so the button is enabled.
        assertTrue(button.isEnabled)

        // the typed amount is what is ordered
        PayTask.testResultStatus = "9000"
        // The button pays the typed 30, not a tile amount, and the backend holds that single order
        // as pending until it is marked paid.
        screen.click(R.id.recharge_in_operator_recharge_btn)
        TestApp.waitUntil { backend.pendingPayOrders().isNotEmpty() }
        backend.markPaid(backend.pendingPayOrders().single())
        runUntil { screen.isFinishing }
        val records = URL("http://api.example:${Backend.PORT}${Backend.CONTEXT}/payRecordController/listPayRecord.action?memberId=10001").readText().replace("\\", "")
        // Read from the backend's pay records with backslashes removed, the new record shows
        // 30.00, the typed amount.
        assertTrue(records, records.contains("\"payMoney\":\"30.00元\""))

        // an operator that takes Alipay only offers no WeChat
        val alipayOnly = open(RechargeInOperatorActivity::class.java, 3)
        // The operator name loading tells the test this screen's data has arrived.
        TestApp.waitUntil { alipayOnly.text(R.id.recharge_in_operator_company_tv) == "社区慢充" }
        // For operator 3 the WeChat option is hidden and only Alipay is shown.
        assertEquals(View.GONE, alipayOnly.findViewById<View>(R.id.recharge_in_operator_wechat_ll).visibility)
        assertEquals(View.VISIBLE, alipayOnly.findViewById<View>(R.id.recharge_in_operator_alipay_ll).visibility)
    }
}
