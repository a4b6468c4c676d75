/*
 * Shows invoice history records loaded through AccountViewModel and opens a detail screen for a
 * tapped record. initView creates the view model and adapter, and initData then starts the load
 * and observes invoicedHistory, so initView must run first or reading the lateinit
 * accountViewModel fails. Each emitted list is handed to MyAdapter, which binds the time, the
 * amount and an invoiced or not-invoiced label for each row. onItemClick forwards the row's id and
 * createYear to InvoicingDetailsActivity.
 */
package com.talvolio.ui.account

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talvolio.R
import com.talvolio.entity.InvoicingHistoryEntity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.AccountViewModel
import com.talvolio.widget.MyItemDecoration
import ke.core.activity.BaseActivity
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH
import ke.core.recycler.OnItemClickListener

/**
 * 发票历史记录
 */
class InvoicingHistoryActivity : BaseActivity(R.layout.activity_invoicing_history), OnItemClickListener {

    private var myAdapter: MyAdapter? = null
    private lateinit var accountViewModel: AccountViewModel

    override fun initConfig() {
        setTitleViewID(R.id.invoicing_history_title)
    }

    override fun initView() {
        // Renders the whole window through a hardware layer drawn with the Paint returned by
        // MyUtils.getMatrix(MyApp.bgBlack).
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))
        accountViewModel = ViewModelProviders.of(this).get(AccountViewModel::class.java)
        myAdapter = MyAdapter(this)
        findViewById<RecyclerView>(R.id.invoicing_history_rv).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.invoicing_history_rv).addItemDecoration(MyItemDecoration(0, 0, 0, 1))
        findViewById<RecyclerView>(R.id.invoicing_history_rv).adapter = myAdapter
        // The activity itself is the click listener, so row taps arrive in onItemClick below.
        myAdapter!!.setOnItemClickListener(this)
    }

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv).text = getString(R.string.invoice_history)
        LoadingManager.showLoading(this, getString(R.string.loading_wait))
        accountViewModel.loadInvoicedHistory(this)
        // The loading dialog shown above is dismissed on every emission, success or failure. A
        // null value is treated as a failed load: the adapter keeps whatever rows it already had,
        // and the view model's errorInfo is toasted only when it is non-empty.
        accountViewModel.invoicedHistory.observe(this, Observer {
            LoadingManager.dissmissLoading()
            if (null != it) {
                // setList receives the result of MyUtils.transListToLinkedList rather than the
                // emitted list itself.
                myAdapter!!.setList(MyUtils.transListToLinkedList(it))
            } else {
                if (accountViewModel.errorInfo.isNotEmpty()) {
                    showToast(accountViewModel.errorInfo)
                }
            }
        })
    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.common_back_rl).setOnClickListener(this)
    }

    override fun widgetClick(view: View?) {
        // view is force-unwrapped, so a null view throws; only the back button is wired to this
        // handler in initListener.
        when (view!!.id) {
            R.id.common_back_rl -> closeActivity(this)
        }
    }

    inner class MyAdapter(private val context: Context) : BaseRecyclerAdapter() {

        override fun getViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_invoicing_history, parent, false)
            // Views are looked up once here and stored in the holder's nullable fields. setVHData
            // force-unwraps them, so any new field must also be assigned here.
            return MyViewHolder(view!!).apply {
                historyTime = view.findViewById(R.id.item_invoicing_history_time_tv)
                chargeMoney = view.findViewById(R.id.item_invoicing_history_money_tv)
                chargeState = view.findViewById(R.id.item_invoicing_history_state_tv)
            }
        }

        override fun setVHData(holder: RecyclerView.ViewHolder?, item: Any?, position: Int) {
            item as InvoicingHistoryEntity
            val vh = holder as MyViewHolder
            vh.historyTime!!.text = item.createYmdHms
            vh.chargeMoney!!.text = item.amountMoney
            // Only invoiceFlag 0 counts as not invoiced. Any other value, for example 1 or 2,
            // shows the success text in colorPrimary.
            if (item.invoiceFlag == 0) {
                //未开票
                vh.chargeState!!.text = getString(R.string.invoicing_history_state_false)
                vh.chargeState!!.setTextColor(resources.getColor(R.color.couponTextColor))
            } else {
                //已开票
                vh.chargeState!!.setTextColor(resources.getColor(R.color.colorPrimary))
                vh.chargeState!!.text = getString(R.string.invoicing_history_state_success)
            }
        }

    }

    override fun onItemClick(view: View?, item: Any?, position: Int, id: Long) {
        // The details screen receives only the record id and its createYear as ints under the keys
        // "id" and "createYear", so the receiving screen must read those exact keys.
        item as InvoicingHistoryEntity
        val mBundle = Bundle().apply {
            putInt("id", item.id)
            putInt("createYear", item.createYear)
        }
        openActivity(InvoicingDetailsActivity::class.java, mBundle)
    }

    inner class MyViewHolder(itemView: View) : BaseRecyclerVH(itemView) {
        var historyTime: TextView? = null
        var chargeMoney: TextView? = null
        var chargeState: TextView? = null
    }
}
