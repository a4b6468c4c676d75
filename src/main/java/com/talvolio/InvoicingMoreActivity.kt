/*
 * Lets the user edit three optional invoice fields (addrtel, remark and bank) that arrive as
 * intent extras, and returns them to the caller on submit. initView copies the extras into fields,
 * initData writes them into the text boxes, and submitInfo compares the boxes against those
 * starting values to decide whether to set a result.
 */
package com.talvolio

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import ke.core.activity.BaseActivity

/**
 * 选填 项
 * */
class InvoicingMoreActivity : BaseActivity(R.layout.activity_invoicing_more, R.id.invoicing_more_title) {

    /**
     * These are the caller's starting values, and submitInfo compares against them to detect
     * edits.
     */
    private var addrtel = ""
    private var remark = ""
    private var bank = ""
    override fun widgetClick(view: View) {
        when (view.id) {
            R.id.common_back_rl -> {
                closeActivity(this)
            }
            R.id.invoicing_more_submit_btn -> {
                submitInfo()
            }
        }
    }

    private fun submitInfo() {
        // If all three boxes still match their starting values, the screen closes without
        // setResult, so the caller gets no RESULT_OK. Any single change returns all three values.
        if (TextUtils.equals(addrtel, findViewById<EditText>(R.id.invoicing_more_addrtel_et).text) &&
                TextUtils.equals(remark, findViewById<EditText>(R.id.invoicing_more_remarks_et).text) &&
                TextUtils.equals(bank, findViewById<EditText>(R.id.invoicing_more_bank_et).text)
        ) {
            closeActivity(this)
        } else {
            //返回值
            val intent = Intent()
            intent.putExtra("addrtel", findViewById<EditText>(R.id.invoicing_more_addrtel_et).text.toString())
            intent.putExtra("remark", findViewById<EditText>(R.id.invoicing_more_remarks_et).text.toString())
            intent.putExtra("bank", findViewById<EditText>(R.id.invoicing_more_bank_et).text.toString())
            setResult(RESULT_OK, intent)
            closeActivity(this)
        }
    }

    override fun initView() {
        // The caller must supply all three extras, because a missing one makes !! throw.
        addrtel = intent.getStringExtra("addrtel")!!
        remark = intent.getStringExtra("remark")!!
        bank = intent.getStringExtra("bank")!!
    }

    /**
     * Back closes without setting a result, so edits are not returned.
     */
    override fun onBackPressed() {
        closeActivity(this)
    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.common_back_rl).setOnClickListener(this)
        findViewById<Button>(R.id.invoicing_more_submit_btn).setOnClickListener(this)
    }

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv).text = getString(R.string.invoicing_more_message)
        // Relies on initView having already copied the extras into the fields.
        findViewById<EditText>(R.id.invoicing_more_remarks_et).setText(remark)
        findViewById<EditText>(R.id.invoicing_more_addrtel_et).setText(addrtel)
        findViewById<EditText>(R.id.invoicing_more_bank_et).setText(bank)
    }
}
