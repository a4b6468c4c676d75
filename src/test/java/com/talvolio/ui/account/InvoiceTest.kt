/*
 * Follows an invoice request from the list of operators with orders still to invoice, through the
 * form and its optional extra details, to submission, the invoice history and one invoice's
 * details. It also checks that the form refuses a blank title or tax number. form() is the shared
 * start: it opens the list, picks one operator's row, opens the form from the intent queued for a
 * result, and waits for the toast saying no saved details exist. Results between screens are
 * passed by hand with receiveResult, and the backend's invoice list is read directly over HTTP to
 * see what was stored.
 */
package com.talvolio.ui.account

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talvolio.R
import com.talvolio.TestApp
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
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend
import java.net.URL

/** Requesting an invoice for charged orders, the invoice history and one invoice; the form's checks. */
@RunWith(RobolectricTestRunner::class)
class InvoiceTest {
    private val opened = ArrayList<Activity>()

    @Before
    fun setUp() {
        TestApp.backend()
        TestApp.signIn()
    }

    @After
    fun tearDown() = opened.forEach { BaseActivityManager.getAppManager().finishActivity(it) }

    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent ?: Intent(TestApp.app(), type)).setup().get().also { opened.add(it) }

    private fun rows(rv: RecyclerView): List<View> {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 2000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * A toast shown earlier with the same text would end the wait at once, which is why the form
     * test resets toasts between two identical messages.
     */
    private fun toast(text: String) = TestApp.waitUntil { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Reads member 10001's invoice records directly from the backend, without going through the
     * app.
     */
    private fun invoices() = URL("http://api.example:${Backend.PORT}${Backend.CONTEXT}/memberInvoice/listInvoiceRecord.action?memberId=10001").readText()

    /** The list of operators with orders to invoice, and the form for the first, once the saved details are asked for. */
    private fun form(): Triple<InvoicingListActivity, ShadowActivity.IntentForResult, InvoicingActivity> {
        val list = open(InvoicingListActivity::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.invoicing_list_rv)
        TestApp.waitUntil { (rv.adapter?.itemCount ?: 0) > 0 }
        // single fails unless exactly one row belongs to this operator.
        val row = rows(rv).single { it.findViewById<TextView>(R.id.item_invoicing_operator_name_tv).text == "京电新能源" }
        row.performClick()
        // The request is kept so the form's result can later be handed back to the list.
        val request = shadowOf(list).nextStartedActivityForResult
        val form = open(InvoicingActivity::class.java, request.intent)
        // nothing saved yet: the member types the details in
        toast("获取不到公司或个人信息，请自行输入申请开票")
        // The form shows the amount the chosen row showed.
        assertEquals(row.findViewById<TextView>(R.id.item_invoicing_money_tv).text, form.text(R.id.invoicing_money_tv))
        return Triple(list, request, form)
    }

    private fun fill(form: InvoicingActivity, title: String, taxNo: String) {
        form.type(R.id.invoicing_input_company_et, title)
        form.type(R.id.invoicing_input_taxpayer_number_et, taxNo)
        form.type(R.id.invoicing_receiver_et, "张三")
        form.type(R.id.invoicing_telephone_et, "13800138000")
        form.type(R.id.invoicing_address_et, "北京市东城区王府井大街1号")
    }

    @Test
    fun requestAnInvoiceThenSeeItInTheHistory() {
        val account = open(MyAccountActivity::class.java)
        account.findViewById<View>(R.id.my_account_invoice_ll).performClick()
        assertEquals(InvoicingListActivity::class.java.name, shadowOf(account).nextStartedActivity.component!!.className)
        val (list, request, form) = form()
        // Two operators have orders to invoice before the request is made.
        assertEquals(2, list.findViewById<RecyclerView>(R.id.invoicing_list_rv).adapter!!.itemCount)
        // The enterprise header is selected by default, which is why the form also shows the
        // tax-number field.
        assertTrue(form.findViewById<View>(R.id.invoicing_enterprise_iv).isSelected)
        fill(form, "北京示例科技有限公司", "91110000MA01ABCD1X")

        form.findViewById<View>(R.id.invoicing_more_message_ll).performClick()
        val moreRequest = shadowOf(form).nextStartedActivityForResult
        // The extra-details screen is opened from the form's for-result intent and returns the
        // bank line as its result.
        val more = open(InvoicingMoreActivity::class.java, moreRequest.intent)
        more.type(R.id.invoicing_more_bank_et, "招商银行北京分行 6225880000000000")
        more.findViewById<View>(R.id.invoicing_more_submit_btn).performClick()
        assertTrue(more.isFinishing)
        // Submitting finishes the details screen, and receiveResult hands its result code and
        // intent to the form, as the system would.
        shadowOf(form).receiveResult(moreRequest.intent, shadowOf(more).resultCode, shadowOf(more).resultIntent)

        form.findViewById<View>(R.id.invoicing_submit_btn).performClick()
        toast("开票申请已提交，我们将尽快为您开具发票")
        // The form does not finish immediately after the toast, so the looper clock is advanced
        // 500 ms on every check until it finishes.
        TestApp.waitUntil { TestApp.idle(500); form.isFinishing }
        // The list receives the form's result code with no data. After that the invoiced operator
        // drops out and one row is left.
        shadowOf(list).receiveResult(request.intent, shadowOf(form).resultCode, null)
        val rv = list.findViewById<RecyclerView>(R.id.invoicing_list_rv)
        TestApp.waitUntil { rv.adapter!!.itemCount == 1 }
        assertEquals("城市快充", rows(rv).single().findViewById<TextView>(R.id.item_invoicing_operator_name_tv).text.toString())

        // the history and the invoice's details
        account.findViewById<View>(R.id.my_account_invoice_history_ll).performClick()
        val history = open(InvoicingHistoryActivity::class.java, shadowOf(account).nextStartedActivity)
        val records = history.findViewById<RecyclerView>(R.id.invoicing_history_rv)
        TestApp.waitUntil { (records.adapter?.itemCount ?: 0) > 0 }
        val row = rows(records).single()
        assertEquals(history.getString(R.string.invoicing_history_state_false), row.findViewById<TextView>(R.id.item_invoicing_history_state_tv).text.toString())
        // The history row shows the same amount the form showed.
        assertEquals(form.text(R.id.invoicing_money_tv), row.findViewById<TextView>(R.id.item_invoicing_history_money_tv).text.toString())
        row.performClick()
        val details = open(InvoicingDetailsActivity::class.java, shadowOf(history).nextStartedActivity)
        // The details load over HTTP, so the wait is on the title before the other fields are
        // read.
        TestApp.waitUntil { details.text(R.id.invoicing_details_head_tv) == "北京示例科技有限公司" }
        assertEquals("91110000MA01ABCD1X", details.text(R.id.invoicing_details_taxpayer_number_tv))
        assertEquals("招商银行北京分行 6225880000000000", details.text(R.id.invoicing_details_bank_tv))
        assertEquals("张三", details.text(R.id.invoicing_details_recipient_tv))
    }

    @Test
    fun formRefusesMissingTitleAndTaxNumber() {
        val (_, _, form) = form()
        fill(form, "", "91110000MA01ABCD1X")
        form.findViewById<View>(R.id.invoicing_submit_btn).performClick()
        // A blank title is refused with a toast.
        toast("内容不能为空")
        fill(form, "北京示例科技有限公司", "")
        // reset clears the earlier identical toast, so the next wait only ends on a new one.
        ShadowToast.reset()
        form.findViewById<View>(R.id.invoicing_submit_btn).performClick()
        toast("内容不能为空")
        TestApp.idle(500)
        // With time given for any request to finish, the backend still has no invoice records, so
        // neither refused submit reached it.
        assertTrue(invoices().contains("暂无开票记录"))

        // a personal invoice needs no tax number
        form.findViewById<View>(R.id.invoicing_header_personal_ll).performClick()
        // Choosing personal hides the tax-number row. The title still holds the company name from
        // the last fill, and the empty tax number no longer counts, so this submit goes through.
        assertEquals(View.GONE, form.findViewById<View>(R.id.invoicing_input_taxpayer_number_ll).visibility)
        form.findViewById<View>(R.id.invoicing_submit_btn).performClick()
        toast("开票申请已提交，我们将尽快为您开具发票")
        // The stored record names the operator, so the request reached the backend.
        assertTrue(invoices().contains("京电新能源"))
    }
}
