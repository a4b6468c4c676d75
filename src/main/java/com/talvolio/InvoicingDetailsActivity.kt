/*
 * Shows the details of one invoice. It reads the invoice id and creation year from the launching
 * intent, sends both to the server, and fills the screen's text views from the parsed reply.
 * initData sends the id and year fields that initView sets, so the request only carries real
 * values once initView has run. A loading dialog opens in the callback's onStart, and both
 * onSuccess and onFailure close it.
 */
package com.talvolio

import android.view.View
import android.widget.TextView

import com.alibaba.fastjson.JSONObject
import com.talvolio.entity.HttpResponseEntity
import com.talvolio.entity.InvoicingDetailsEntity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyHttpUtils

import ke.core.activity.BaseActivity
import ke.http.MyHttpCallBack
import ke.http.MyHttpParams

import kotlinx.android.synthetic.main.activity_invoicing_details.*

class InvoicingDetailsActivity :
    BaseActivity(R.layout.activity_invoicing_details, R.id.invoicing_details_title) {
    // Invoice id taken from the "id" intent extra; stays 0 when the extra is absent, and that 0 is
    // still sent in the request.
    private var id = 0
    // Filled from the "createYear" extra but sent to the server under the key "year".
    private var year = 0

    // Only the back button is handled and any other id is ignored; v!! throws if a null view is
    // passed in.
    override fun widgetClick(v: View?) {
        v!!.let {
            when (it.id) {
                R.id.common_back_rl -> {
                    closeActivity(this)
                }
            }
        }
    }

    override fun initView() {
        // These keys must match the ones InvoicingHistoryActivity.onItemClick puts in its Bundle,
        // or both values silently fall back to 0.
        id = intent.getIntExtra("id", 0)
        year = intent.getIntExtra("createYear", 0)
    }

    override fun initListener() {
        common_back_rl.setOnClickListener(this)
    }

    override fun initData() {
        common_title_tv.text = getString(R.string.invoice_details)

        val myHttpParams = MyHttpParams()
        myHttpParams.put("id", id)
        myHttpParams.put("year", year)

        val myHttpCallBack = object : MyHttpCallBack() {
            override fun onStart() {
                super.onStart()
                LoadingManager.showLoading(
                    this@InvoicingDetailsActivity,
                    getString(R.string.loading_wait)
                )
            }

            // The parse has two steps: the reply is read as a HttpResponseEntity envelope, and on
            // errorCode 0 its data string is parsed again as an InvoicingDetailsEntity.
            override fun onSuccess(t: String?) {
                val httpResponseEntity = JSONObject.parseObject(
                    t,
                    HttpResponseEntity::class.java
                )
                if (httpResponseEntity.errorCode == 0) {
                    val invoicingDetailsEntity = JSONObject.parseObject(
                        httpResponseEntity.data,
                        InvoicingDetailsEntity::class.java
                    )
                    invoicing_details_recipient_tv.text = invoicingDetailsEntity.receiver
                    invoicing_details_telephone_tv.text = invoicingDetailsEntity.mobile
                    invoicing_details_address_tv.text = invoicingDetailsEntity.address
                    invoicing_details_head_tv.text = invoicingDetailsEntity.title

                    // An empty tax number shows the localized "none" string rather than leaving
                    // the field blank.
                    if (invoicingDetailsEntity.taxno.isEmpty()) {
                        invoicing_details_taxpayer_number_tv.text = getString(R.string.none)
                    } else {
                        invoicing_details_taxpayer_number_tv.text = invoicingDetailsEntity.taxno
                    }

                    invoicing_details_content_tv.text = invoicingDetailsEntity.content
                    invoicing_details_money_tv.text = invoicingDetailsEntity.voiceMoneyView
                    invoicing_details_time_tv.text = invoicingDetailsEntity.applyDate
                    invoicing_details_bank_tv.text = invoicingDetailsEntity.bank
                } else {
                    showToast(httpResponseEntity.errorInfo)
                }
                // Runs after both the success and error-code branches, so the dialog closes
                // whatever errorCode the server returned.
                LoadingManager.dissmissLoading()
            }

            override fun onFailure(t: String?) {
                LoadingManager.dissmissLoading()
                showToast(getString(R.string.connect_server_failed))
            }
        }
        MyHttpUtils.getInvoiceDetails(this, myHttpParams, myHttpCallBack)
    }

    // The system back press goes through the same closeActivity call as the on-screen back button.
    override fun onBackPressed() {
        closeActivity(this)
    }
}
