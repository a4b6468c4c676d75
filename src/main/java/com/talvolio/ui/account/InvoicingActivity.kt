/*
 * Collects invoice details for one recharge item and submits them through AccountViewModel.
 * initView reads the recharge item and its date range from the intent. initData then shows the
 * amount, requests the default invoice info and observes two results: invoicedInfo fills the form,
 * and sumitFlag reports whether the submission worked. The selected state of the enterprise check
 * image records the header type, which headerTypeSwitch sets and InvoicingFun reads. The addrtel,
 * remark and bank fields are edited in InvoicingMoreActivity under request 1002 and written back
 * into the current invoicedInfo object, not into the form.
 */
package com.talvolio.ui.account

import android.os.Bundle
import android.os.CountDownTimer
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.talvolio.R
import com.talvolio.entity.InvoicingEntity
import com.talvolio.entity.InvoicingItemEntity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.AccountViewModel

import ke.core.activity.BaseActivity

/**
开具发票页面
 */
class InvoicingActivity : BaseActivity(R.layout.activity_invoicing) {

    private lateinit var accountViewModel: AccountViewModel
    /**
     * Stays null until initView reads it from the intent; initData dereferences it with !!, and
     * InvoicingFun submits nothing while it is null.
     */
    private var invoicingItemEntity: InvoicingItemEntity? = null//需要开具发票的充值信息项
    /**
     * sYmd and eYmd are passed unchanged to invocie as the start and end date of the recharge
     * range.
     */
    private var sYmd: String = ""
    private var eYmd: String = ""
    override fun initConfig() {
        //配置状态栏
        titleViewID = R.id.invoicing_title
    }

    override fun initView() {
        //按MyApp.bgBlack为页面设置颜色矩阵
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack));

        //获取ViewModel实例
        accountViewModel = ViewModelProviders.of(this).get<AccountViewModel>(AccountViewModel::class.java)

        // If the cast fails, the two date reads after it are skipped, so sYmd and eYmd stay "" and
        // the item stays null; the exception message is shown instead.
        try {
            //获取待开具的充值项信息
            invoicingItemEntity = intent.getSerializableExtra("InvoicingItemEntity") as InvoicingItemEntity
            sYmd = intent.getStringExtra("sYmd").toString()
            eYmd = intent.getStringExtra("eYmd").toString()
        } catch (e: Exception) {
            showToast(e.message)
        }
    }

    override fun initData() {
        //设置Title
        findViewById<TextView>(R.id.common_title_tv).text = this.getString(R.string.invoice)
        //设置充值金额
        findViewById<TextView>(R.id.invoicing_money_tv).text = invoicingItemEntity!!.chargeMoneyStr
        //加载发票默认信息
        accountViewModel.loadInvoiceInfo(this)
        //观察获取发票默认值方法的响应内容
        accountViewModel.invoicedInfo.observe(this, Observer<InvoicingEntity> { invoicingEntity ->
            //默认发票信息处理
            invoicingEntity?.apply {
                // Type 0 selects enterprise and 1 selects personal; any other value leaves both
                // check images as they were.
                headerTypeSwitch(type)
                findViewById<EditText>(R.id.invoicing_input_company_et).setText(title)
                findViewById<EditText>(R.id.invoicing_input_taxpayer_number_et).setText(taxno)
                findViewById<TextView>(R.id.invoicing_content_tv).text = content
                findViewById<EditText>(R.id.invoicing_receiver_et).setText(receiver)
                findViewById<EditText>(R.id.invoicing_telephone_et).setText(mobile)
                findViewById<EditText>(R.id.invoicing_address_et).setText(address)
            }
            // An error text is shown even when an entity arrived, because the check does not
            // depend on the entity being null.
            if (accountViewModel.errorInfo.isNotEmpty()) {
                showToast(accountViewModel.errorInfo)
            }

        })
        //观察提交发票请求的响应内容
        accountViewModel.sumitFlag.observe(this, Observer<Boolean> { b ->
            //请求完毕后关闭加载框
            LoadingManager.dissmissLoading()
            // On success the timer waits 2000 ms; onTick does nothing, so the 1000 ms interval has
            // no visible effect. It then returns RESULT_OK so the caller can refresh.
            if (b) {
                //如果提交成功则延时两秒退出开具发票并返回刷新
                object : CountDownTimer(2000, 1000) {
                    override fun onTick(l: Long) {
                    }

                    override fun onFinish() {
                        this@InvoicingActivity.setResult(RESULT_OK)
                        closeActivity(this@InvoicingActivity)
                    }
                }.start()
            }
            // Runs for both success and failure, so errorInfo supplies the message in either case.
            showToast(accountViewModel.errorInfo)
        })
    }

    override fun initListener() {
        //返回页面
        findViewById<RelativeLayout>(R.id.common_back_rl).setOnClickListener(this)
        //企事业单位切换
        findViewById<LinearLayout>(R.id.invoicing_header_enterprise_ll).setOnClickListener(this)
        //发票抬头个人单位切换
        findViewById<LinearLayout>(R.id.invoicing_header_personal_ll).setOnClickListener(this)
        //企事业单位切换复选框
        findViewById<ImageView>(R.id.invoicing_enterprise_iv).setOnClickListener(this)
        //发票抬头个人单位切换复选框
        findViewById<ImageView>(R.id.invoicing_personal_iv).setOnClickListener(this)
        //更多发票信息
        findViewById<LinearLayout>(R.id.invoicing_more_message_ll).setOnClickListener(this)
        //提交发票信息
        findViewById<Button>(R.id.invoicing_submit_btn).setOnClickListener(this)
    }

    /**
     * Handles the views registered in initListener; the two check images have no branch, so
     * tapping them falls through to else.
     */
    override fun widgetClick(p0: View?) {
        when (p0!!.id) {
            R.id.common_back_rl -> closeActivity(this) //返回页面

            R.id.invoicing_header_enterprise_ll//企事业单位切换
            -> headerTypeSwitch(0)

            R.id.invoicing_header_personal_ll//发票抬头个人单位切换
            -> headerTypeSwitch(1)

            R.id.invoicing_more_message_ll -> {//更多发票信息
                val bundle = Bundle()
                // With no info loaded yet, all three values are sent as "". A loaded entity must
                // carry non-null addrtel, remark and bank.
                with(accountViewModel.invoicedInfo.value) {
                    bundle.putString("addrtel", if (this != null) this.addrtel!! else "")
                    bundle.putString("remark", if (this != null) this.remark!! else "")
                    bundle.putString("bank", if (this != null) this.bank!! else "")
                }
                // Request code 1002 must match the branch in onActivityResult that reads the
                // edited values back.
                openActivity(InvoicingMoreActivity::class.java, bundle, 1002)
            }
            R.id.invoicing_submit_btn -> InvoicingFun()//提交发票信息
            else -> {
            }
        }
    }

    //企事业单位与个人切换，0表示单位，1表示个人
    private fun headerTypeSwitch(type: Int) {
        // Personal mode hides the taxpayer row, but InvoicingFun still sends whatever text that
        // field holds.
        if (type == 0) {//企事业单位
            findViewById<ImageView>(R.id.invoicing_enterprise_iv).isSelected = true
            findViewById<ImageView>(R.id.invoicing_personal_iv).isSelected = false
            findViewById<EditText>(R.id.invoicing_input_company_et).hint = this.getString(R.string.invoicing_header_input_company)
            findViewById<LinearLayout>(R.id.invoicing_input_taxpayer_number_ll).visibility = View.VISIBLE
            findViewById<View>(R.id.invoicing_taxpayer_number_divider).visibility = View.VISIBLE

        } else if (type == 1) {//个人
            findViewById<ImageView>(R.id.invoicing_enterprise_iv).isSelected = false
            findViewById<ImageView>(R.id.invoicing_personal_iv).isSelected = true
            findViewById<EditText>(R.id.invoicing_input_company_et).hint = this.getString(R.string.invoicing_header_input_user_org)
            findViewById<LinearLayout>(R.id.invoicing_input_taxpayer_number_ll).visibility = View.GONE
            findViewById<View>(R.id.invoicing_taxpayer_number_divider).visibility = View.GONE
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1002 -> {
                // Only extras that are present overwrite fields, and nothing is stored if
                // invoicedInfo has no value. Changing a property does not set a new LiveData
                // value, so the form observer does not run again.
                if (resultCode == RESULT_OK && data != null) {
                    with(data) {
                        getStringExtra("remark")?.let { accountViewModel.invoicedInfo.value?.remark = it }
                        getStringExtra("bank")?.let { accountViewModel.invoicedInfo.value?.bank = it }
                        getStringExtra("addrtel")?.let { accountViewModel.invoicedInfo.value?.addrtel = it }
                    }
                }
            }
        }
    }

    //开具发票执行内容
    private fun InvoicingFun() {
        //公司名称
        val company = findViewById<EditText>(R.id.invoicing_input_company_et).text
        // run is inline, so this return leaves InvoicingFun. Fields are checked in the order
        // company, receiver, telephone, address, tax number, and the first empty one stops the
        // submission with the same toast.
        if (company.isEmpty()) run {
            showToast("内容不能为空")
            return
        }
        //收件人
        val receiver = findViewById<EditText>(R.id.invoicing_receiver_et).text
        if (receiver.isEmpty()) run {
            showToast("内容不能为空")
            return
        }
        //电话
        val telephone = findViewById<EditText>(R.id.invoicing_telephone_et).text
        if (telephone.isEmpty()) run {
            showToast("内容不能为空")
            return
        }
        //地址
        val address = findViewById<EditText>(R.id.invoicing_address_et).text
        if (address.isEmpty()) run {
            showToast("内容不能为空")
            return
        }
        // A tax number is required only while the enterprise image is selected, that is, after
        // headerTypeSwitch(0).
        if (findViewById<ImageView>(R.id.invoicing_enterprise_iv).isSelected) {
            //税号
            val taxpayer = findViewById<EditText>(R.id.invoicing_input_taxpayer_number_et).text
            if (taxpayer.isEmpty()) run {
                showToast("内容不能为空")
                return
            }
        }

        // When the item is null nothing happens: no loading dialog, no request, and no message.
        invoicingItemEntity?.apply {
            //开具发票提示
            LoadingManager.showLoading(this@InvoicingActivity, "正在提交请稍后...")
            //开具发票请求
            accountViewModel.invocie(this@InvoicingActivity,
                    operatorId!!,//运营商Id
                    findViewById<ImageView>(R.id.invoicing_enterprise_iv).isSelected,//是否是企事业单位
                    findViewById<EditText>(R.id.invoicing_input_taxpayer_number_et).text.toString(),//税号
                    findViewById<EditText>(R.id.invoicing_input_company_et).text.toString(),//公司名称
                    findViewById<EditText>(R.id.invoicing_receiver_et).text.toString(),//收件人
                    findViewById<EditText>(R.id.invoicing_address_et).text.toString(),//地址
                    findViewById<EditText>(R.id.invoicing_telephone_et).text.toString(),//电话
                    chargeMoney!!,//充值金额
                    sYmd,//开始日期
                    eYmd)//结束日期
        }
    }
}
