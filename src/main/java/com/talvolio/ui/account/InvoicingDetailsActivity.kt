/*
 * Shows the details of one issued invoice. initView reads the invoice id and createYear from the
 * intent. initData shows a loading dialog, asks AccountViewModel to load the details, then
 * observes invoicedDetails. Each value that arrives closes the dialog and either fills the text
 * views or shows errorInfo. The back control is the only interaction.
 */
package com.talvolio.ui.account

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.talvolio.R
import com.talvolio.entity.InvoicingDetailsEntity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.AccountViewModel

import ke.core.activity.BaseActivity

/**
发票详情页面
 */
class InvoicingDetailsActivity : BaseActivity(R.layout.activity_invoicing_details) {

    private lateinit var  accountViewModel: AccountViewModel
    private var invoicedId:Int = 0 //发票id
    /**
     * Sent together with invoicedId to loadInvoicedDetails, so both values select the record.
     */
    private var year:Int = 0 //发票生成的年份

    override fun initConfig() {
        //配置状态栏
        titleViewID = R.id.invoicing_details_title
    }

    override fun initView() {
        //按MyApp.bgBlack为页面设置颜色矩阵
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack));
        //获取ViewModel实例
        accountViewModel = ViewModelProviders.of(this).get<AccountViewModel>(AccountViewModel::class.java)

        try {
            //获取invoicedId
            invoicedId = intent.getIntExtra("id",0)
            year = intent.getIntExtra("createYear",0)
        }catch (e:Exception){
            showToast(e.message)
        }
    }

    override fun initData() {
        //设置标题栏内容
        findViewById<TextView>(R.id.common_title_tv).text = this.getString(R.string.invoice_details)
        //加载等待框
        LoadingManager.showLoading(this, this@InvoicingDetailsActivity.getString(R.string.loading_wait))
        // The request starts before the observer is attached. LiveData hands its current value to
        // a new active observer, so a result that arrives first is still shown.
        accountViewModel.loadInvoicedDetails(this@InvoicingDetailsActivity, invoicedId, year);
        //观察获取发票信息的内容
        accountViewModel.invoicedDetails.observe(this, Observer<InvoicingDetailsEntity> {invoicingDetailsEntity ->
            LoadingManager.dissmissLoading()
            // A null value means the load failed. The toast appears only when errorInfo is
            // non-empty, and the dialog is closed either way.
            if(invoicingDetailsEntity != null){
                with(invoicingDetailsEntity){
                    //收件人
                    findViewById<TextView>(R.id.invoicing_details_recipient_tv).text = this.receiver
                    //联系方式
                    findViewById<TextView>(R.id.invoicing_details_telephone_tv).text = this.mobile
                    //收件地址
                    findViewById<TextView>(R.id.invoicing_details_address_tv).text = this.address
                    //发票抬头
                    findViewById<TextView>(R.id.invoicing_details_head_tv).text = this.title
                    //纳税人识别号
                    if(taxno.isEmpty()){
                        // An empty tax number, as with a personal header, shows the "none" string
                        // instead of a blank field.
                        findViewById<TextView>(R.id.invoicing_details_taxpayer_number_tv).text = this@InvoicingDetailsActivity.getString(R.string.none)
                    }else{
                        findViewById<TextView>(R.id.invoicing_details_taxpayer_number_tv).text = this.taxno
                    }
                    //发票内容
                    findViewById<TextView>(R.id.invoicing_details_content_tv).text = this.content

                    //发票金额
                    findViewById<TextView>(R.id.invoicing_details_money_tv).text = this.voiceMoneyView
                    //申请时间
                    findViewById<TextView>(R.id.invoicing_details_time_tv).text = this.applyDate
                    //开户行
                    findViewById<TextView>(R.id.invoicing_details_bank_tv).text = this.bank
                }
            }else{
                if(accountViewModel.errorInfo.isNotEmpty()){
                    showToast(accountViewModel.errorInfo)
                }
            }
        })

    }

    override fun initListener() {
        //返回页面
        findViewById<RelativeLayout>(R.id.common_back_rl).setOnClickListener(this)
    }

    /**
     * Only the back control is registered, so every other id does nothing.
     */
    override fun widgetClick(p0: View?) {
        when (p0!!.id) {
            R.id.common_back_rl -> closeActivity(this) //返回页面
            else -> {
            }
        }
    }
}
