/*
 * Shows three text fields prefilled from the launching intent's "addrtel", "remark" and "bank"
 * extras and hands edited values back to the caller. initView reads the extras into the private
 * fields, initData copies them into the edit texts, and submitInfo compares the current text with
 * those stored originals. Only when at least one field differs does it set RESULT_OK with all
 * three values before calling closeActivity. Otherwise no result is set.
 */
package com.talvolio.ui.account

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.view.View

import com.talvolio.R
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils

import ke.core.activity.BaseActivity

import kotlinx.android.synthetic.main.activity_invoicing_more.*

class InvoicingMoreActivity : BaseActivity(R.layout.activity_invoicing_more) {

    // These hold the values as received and are never updated from the edit texts, so submitInfo
    // can tell whether the user changed anything.
    private var addrtel = ""
    private var remark = ""
    private var bank = ""

    override fun initConfig() {
        titleViewID = R.id.invoicing_more_title
    }

    override fun initView() {
        // The decor view is drawn through a hardware layer using the Paint that MyUtils.getMatrix
        // builds from MyApp.bgBlack, so that paint applies to the whole window.
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE,  MyUtils.getMatrix(MyApp.bgBlack))
        try {
            // getStringExtra gives null for a missing key, which is taken as empty text.
            addrtel = intent.getStringExtra("addrtel") ?: ""
            remark = intent.getStringExtra("remark") ?: ""
            bank = intent.getStringExtra("bank") ?: ""
        } catch (e: Exception) {
            // On failure the message is toasted, and any field not yet read keeps its initial
            // empty value.
            showToast(e.message)
        }
    }

    override fun initData() {
        common_title_tv.text = getString(R.string.invoicing_more_message)
        invoicing_more_remarks_et.setText(remark)
        invoicing_more_addrtel_et.setText(addrtel)
        invoicing_more_bank_et.setText(bank)
    }

    override fun initListener() {
        common_back_rl.setOnClickListener(this)
        invoicing_more_submit_btn.setOnClickListener(this)
    }

    override fun widgetClick(v: View?) {
        when (v!!.id) {
            R.id.common_back_rl -> {
                closeActivity(this)
            }
            R.id.invoicing_more_submit_btn -> {
                submitInfo()
            }
        }
    }

    private fun submitInfo() {

        // TextUtils.equals compares a String with the Editable by content. For example, if "bank"
        // arrived as "X" and the field still reads "X", this branch counts as unchanged for bank.
        if (TextUtils.equals(this.addrtel, invoicing_more_addrtel_et.text)
            && TextUtils.equals(this.remark, invoicing_more_remarks_et.text)
            && TextUtils.equals(this.bank, invoicing_more_bank_et.text)
        ) {
            // Nothing was edited, so no result is set and the caller receives Android's default
            // RESULT_CANCELED.
            closeActivity(this)
        } else {
            val intent = Intent()
            // All three values are returned even if only one changed, so the caller can overwrite
            // its copies without merging.
            intent.putExtra("addrtel", invoicing_more_addrtel_et.text.toString())
            intent.putExtra("remark", invoicing_more_remarks_et.text.toString())
            intent.putExtra("bank", invoicing_more_bank_et.text.toString())
            setResult(Activity.RESULT_OK, intent)
            closeActivity(this)
        }
    }
}
