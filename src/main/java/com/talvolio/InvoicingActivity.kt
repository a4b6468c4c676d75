/*
 * Lets the user request an invoice for one charge item whose data and date range arrive through
 * the launching intent. initView reads the intent extras, and initData then fetches any saved
 * invoice details for the member and pre-fills the form. headerTypeSwitch switches between the
 * enterprise and personal modes. The more-info row opens a sub-screen whose result is written back
 * into invoicingEntity. invoicingEntity and the selected state of the enterprise image are shared
 * state that the submit step, InvoicingFun, reads when it builds its request.
 */
package com.talvolio

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.alibaba.fastjson.JSONObject
import com.talvolio.entity.HttpResponseEntity
import com.talvolio.entity.InvoicingEntity
import com.talvolio.entity.InvoicingItemEntity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyHttpUtils
import com.talvolio.utils.MyUtils

import ke.core.activity.BaseActivity
import ke.http.MyHttpCallBack
import ke.http.MyHttpParams

class InvoicingActivity : BaseActivity(R.layout.activity_invoicing, R.id.invoicing_title) {
    /**
     * Stays null until initView fills it from the intent. It supplies the displayed amount, and at
     * submit time the operatorId and chargeMoney, all dereferenced with !!.
     */
    private var invoicingItemEntity: InvoicingItemEntity? = null
    /**
     * sYmd and eYmd come from the intent and are forwarded unchanged as startYmd and endYmd on
     * submit.
     */
    private var sYmd = ""
    private var eYmd = ""
    /**
     * Starts as an empty instance so the more-info screen and onActivityResult have an object to
     * use before the fetch returns. A successful fetch replaces it wholesale. Submit dereferences
     * bank, addrtel and remark with !!, so the server reply or the more-info screen must have set
     * them.
     */
    private var invoicingEntity: InvoicingEntity? = InvoicingEntity()

    override fun widgetClick(v: View?) {
        when (v!!.id) {
            R.id.common_back_rl -> {
                closeActivity(this)
            }
            R.id.invoicing_header_enterprise_ll -> {
                // 企业
                headerTypeSwitch(0)
            }
            R.id.invoicing_header_personal_ll -> {
                // 个人
                headerTypeSwitch(1)
            }
            // Sends the current extra fields to the sub-screen; request code 1002 is the one
            // onActivityResult matches.
            R.id.invoicing_more_message_ll -> {
                val bundle = Bundle()
                bundle.putString("addrtel", invoicingEntity?.addrtel)
                bundle.putString("remark", invoicingEntity?.remark)
                bundle.putString("bank", invoicingEntity?.bank)
                openActivity(InvoicingMoreActivity::class.java, bundle, 1002)
            }
            R.id.invoicing_submit_btn -> {
                // 提交
                InvoicingFun()
            }
        }
    }

    /**
     * Type 0 means enterprise and type 1 means personal; any other value changes nothing. The
     * selected state of the enterprise image set here is the only record of the mode, and
     * InvoicingFun reads it back. For example, a server type of 1 selects personal and hides the
     * taxpayer-number row and its divider.
     */
    private fun headerTypeSwitch(type: Int) {
        when (type) {
            0 -> {
                // 企业
                findViewById<ImageView>(R.id.invoicing_enterprise_iv).isSelected = true
                findViewById<ImageView>(R.id.invoicing_personal_iv).isSelected = false
                findViewById<EditText>(R.id.invoicing_input_company_et).hint = getString(R.string.invoicing_header_input_company)
                findViewById<LinearLayout>(R.id.invoicing_input_taxpayer_number_ll).visibility = View.VISIBLE
                findViewById<View>(R.id.invoicing_taxpayer_number_divider).visibility = View.VISIBLE
            }
            1 -> {
                // 个人
                findViewById<ImageView>(R.id.invoicing_enterprise_iv).isSelected = false
                findViewById<ImageView>(R.id.invoicing_personal_iv).isSelected = true
                findViewById<EditText>(R.id.invoicing_input_company_et).hint = getString(R.string.invoicing_header_input_user_org)
                findViewById<LinearLayout>(R.id.invoicing_input_taxpayer_number_ll).visibility = View.GONE
                findViewById<View>(R.id.invoicing_taxpayer_number_divider).visibility = View.GONE
            }
        }
    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.common_back_rl).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.invoicing_header_enterprise_ll).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.invoicing_header_personal_ll).setOnClickListener(this)
        findViewById<ImageView>(R.id.invoicing_enterprise_iv).setOnClickListener(this)
        findViewById<ImageView>(R.id.invoicing_personal_iv).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.invoicing_more_message_ll).setOnClickListener(this)
        findViewById<Button>(R.id.invoicing_submit_btn).setOnClickListener(this)
    }

    override fun initView() {
        // The cast to a non-null type throws if the extra is missing, so this screen must be
        // started with an InvoicingItemEntity.
        invoicingItemEntity = intent.getSerializableExtra("InvoicingItemEntity") as InvoicingItemEntity
        sYmd = intent.getStringExtra("sYmd")
        eYmd = intent.getStringExtra("eYmd")
    }

    override fun onBackPressed() {
        closeActivity(this)
    }

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv).text = getString(R.string.invoice)
        // This depends on initView having already set invoicingItemEntity; otherwise the !!
        // throws.
        findViewById<TextView>(R.id.invoicing_money_tv).text = invoicingItemEntity!!.chargeMoneyStr

        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(this))
        MyHttpUtils.getInvoiceInfoByMemberId(this, params, object : MyHttpCallBack() {
            override fun onStart() {
                super.onStart()
                LoadingManager.showLoading(this@InvoicingActivity, getString(R.string.loading_wait))
            }

            override fun onSuccess(t: String?) {
                // errorCode 0 marks success; the data field is parsed again as an InvoicingEntity.
                val httpResponse = JSONObject.parseObject(t, HttpResponseEntity::class.java)
                if (httpResponse.errorCode == 0) {
                    invoicingEntity = JSONObject.parseObject(httpResponse.data, InvoicingEntity::class.java)
                    // The server's type picks the header mode before the text fields are filled.
                    headerTypeSwitch(invoicingEntity!!.type)
                    findViewById<EditText>(R.id.invoicing_input_company_et).setText(invoicingEntity?.title)
                    findViewById<EditText>(R.id.invoicing_input_taxpayer_number_et).setText(invoicingEntity?.taxno)
                    findViewById<TextView>(R.id.invoicing_content_tv).text = invoicingEntity!!.content
                    findViewById<EditText>(R.id.invoicing_receiver_et).setText(invoicingEntity?.receiver)
                    findViewById<EditText>(R.id.invoicing_telephone_et).setText(invoicingEntity?.mobile)
                    findViewById<EditText>(R.id.invoicing_address_et).setText(invoicingEntity?.address)
                } else {
                    // The form stays blank for manual entry, and invoicingEntity remains the empty
                    // instance.
                    showToast("获取不到公司或个人信息，请自行输入申请开票")
                }
                // The loading dialog is dismissed after either branch of the success callback.
                LoadingManager.dissmissLoading()
            }

            override fun onFailure(t: String?) {
                LoadingManager.dissmissLoading()
                showToast(getString(R.string.connect_server_failed))
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request 1002 with RESULT_OK and non-null data updates the extras, so cancelling
        // keeps the earlier values.
        when (requestCode) {
            1002 -> {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // The ?. calls do nothing if invoicingEntity is null, and a missing extra
                        // key stores null here.
                        invoicingEntity?.remark = data.getStringExtra("remark")
                        invoicingEntity?.bank = data.getStringExtra("bank")
                        invoicingEntity?.addrtel = data.getStringExtra("addrtel")
                    }
                }
            }
        }
    }

    /**
     * Company, receiver, telephone and address must all be non-empty. Enterprise mode also
     * requires a taxpayer number. Both checks fail with the same toast.
     */
    private fun InvoicingFun() {
        if (findViewById<EditText>(R.id.invoicing_input_company_et).text.isNotEmpty()
                && findViewById<EditText>(R.id.invoicing_receiver_et).text.isNotEmpty()
                && findViewById<EditText>(R.id.invoicing_telephone_et).text.isNotEmpty()
                && findViewById<EditText>(R.id.invoicing_address_et).text.isNotEmpty()){
            if (findViewById<ImageView>(R.id.invoicing_enterprise_iv).isSelected
                    && findViewById<EditText>(R.id.invoicing_input_taxpayer_number_et).text.isEmpty()) {
                showToast("内容不能为空")
            }else{
                val params = MyHttpParams()
                params.put("operatorid", invoicingItemEntity!!.operatorId!!)
                params.put("memberid", MyUtils.obtainMemberId(this))
                // The type comes from the enterprise image's selected state. Personal mode sends
                // an empty taxno even if the hidden field still holds text.
                if (findViewById<ImageView>(R.id.invoicing_enterprise_iv).isSelected) {
                    params.put("type", 0)
                    params.put("taxno", findViewById<EditText>(R.id.invoicing_input_taxpayer_number_et).text.toString())
                } else {
                    params.put("type", 1)
                    params.put("taxno", "")
                }
                params.put("title", findViewById<EditText>(R.id.invoicing_input_company_et).text.toString())
                // Content is taken from the fetched entity, not from the on-screen TextView.
                params.put("content", invoicingEntity!!.content)
                params.put("bank", invoicingEntity!!.bank!!)
                params.put("addrtel", invoicingEntity!!.addrtel!!)
                params.put("remark", invoicingEntity!!.remark!!)
                params.put("receiver", findViewById<EditText>(R.id.invoicing_receiver_et).text.toString())
                params.put("address", findViewById<EditText>(R.id.invoicing_address_et).text.toString())
                params.put("mobile", findViewById<EditText>(R.id.invoicing_telephone_et).text.toString())
                // The raw chargeMoney is sent, while the screen shows chargeMoneyStr.
                params.put("voiceMoney", invoicingItemEntity!!.chargeMoney!!)
                params.put("changeInvoiceFlag", 1)
                params.put("startYmd", sYmd)
                params.put("endYmd", eYmd)

                MyHttpUtils.insertInvoiceRecord(this, params, object : MyHttpCallBack() {
                    override fun onStart() {
                        super.onStart()
                        LoadingManager.showLoading(this@InvoicingActivity, getString(R.string.loading_wait))
                    }

                    override fun onSuccess(t: String?) {
                        val httpResponse = JSONObject.parseObject(t, HttpResponseEntity::class.java)
                        if (httpResponse.errorCode == 0) {
                            showToast(httpResponse.errorInfo)
                            // On success the server message is shown, and a 2000 ms timer (ticks
                            // ignored) sets RESULT_OK and closes the screen, leaving the message
                            // visible for two seconds.
                            object : CountDownTimer(2000, 1000){
                                override fun onFinish() {
                                    setResult(Activity.RESULT_OK)
                                    closeActivity(this@InvoicingActivity)
                                }

                                override fun onTick(p0: Long) {
                                }
                            }.start()
                        } else {
                            // On a server-side error the screen stays open with the form intact,
                            // so the user can edit and submit again.
                            showToast(httpResponse.errorInfo)
                        }
                        LoadingManager.dissmissLoading()
                    }

                    override fun onFailure(t: String?) {
                        // A network failure also keeps the screen open after the loading dialog is
                        // dismissed.
                        LoadingManager.dissmissLoading()
                        showToast(getString(R.string.connect_server_failed))
                    }
                })
            }
        }else{
            showToast("内容不能为空")
        }
    }
}
