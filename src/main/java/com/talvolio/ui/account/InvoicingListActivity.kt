/*
 * Lists invoiceable items filtered by one of three types, lets the user switch the filter, and
 * opens an invoicing screen for a tapped item. selectType keeps the three buttons in typeBtns
 * mutually exclusive, and curType remembers the active filter so the list can be reloaded with it
 * after an invoice is issued. A single observer, registered in initData, handles every
 * invoicingList emission: it stores the response's sYmd and eYmd range and fills or clears the
 * adapter. That range and the tapped item are forwarded to InvoicingActivity, and a successful
 * return under request code 1003 triggers the reload.
 */
package com.talvolio.ui.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talvolio.R
import com.talvolio.entity.InvoicingItemEntity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.AccountViewModel
import ke.core.activity.BaseActivity
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH
import ke.core.recycler.OnItemClickListener

/**
 * 开发票列表
 */
class InvoicingListActivity : BaseActivity(R.layout.activity_invoicing_list), OnItemClickListener {

    private var myAdapter: MyAdapter? = null
    private lateinit var accountViewModel: AccountViewModel
    private val typeBtns = arrayListOf<Button>()
    /**
     * Holds the date range from the most recent successful response. It stays empty until the
     * first response arrives and is passed on unchanged when an item is opened.
     */
    private var sYmd = "" //起始日期
    private var eYmd = "" //截止日期
    /**
     * Starts at 1 to match the type 1 button selected in initView and the load in initData, so
     * changing the default means changing all three.
     */
    private var curType = 1 //当前选择的类型

    override fun initConfig() {
        setTitleViewID(R.id.invoicing_list_title)
    }

    override fun initView() {
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))
        accountViewModel = ViewModelProviders.of(this).get(AccountViewModel::class.java)
        // selectType compares ids, so the order here does not matter, but every type button must
        // be added or an unlisted one would never be deselected.
        typeBtns.add(findViewById(R.id.invoicing_list_type_1_btn))
        typeBtns.add(findViewById(R.id.invoicing_list_type_2_btn))
        typeBtns.add(findViewById(R.id.invoicing_list_type_3_btn))
        findViewById<Button>(R.id.invoicing_list_type_1_btn).isSelected = true
        findViewById<RecyclerView>(R.id.invoicing_list_rv).layoutManager = LinearLayoutManager(this)
        myAdapter = MyAdapter(this)
        findViewById<RecyclerView>(R.id.invoicing_list_rv).adapter = myAdapter
        myAdapter!!.setOnItemClickListener(this)
    }

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv).text = getString(R.string.invoicing_list_title)
        // The loading dialog is shown only for this first load. Reloads from the type buttons or
        // from onActivityResult run without it, though dismissLoading still runs on every
        // emission.
        LoadingManager.showLoading(this, getString(R.string.loading_wait))
        accountViewModel.loadInvoicingList(this, 1)
        accountViewModel.invoicingList.observe(this, Observer {
            LoadingManager.dissmissLoading()
            if (null != it) {
                sYmd = it.sYmd
                eYmd = it.eYmd
                val list = it.list
                // An empty or null list inside a successful response clears the rows, calls
                // notifyDataSetChanged so the RecyclerView redraws, and tells the user there is
                // nothing to invoice.
                if (!list.isNullOrEmpty()) {
                    myAdapter!!.setList(MyUtils.transListToLinkedList(list))
                } else {
                    myAdapter!!.removeAll()
                    myAdapter!!.notifyDataSetChanged()
                    showToast("暂无可开票的账单哦~")
                }
            } else {
                // A null response also empties the list, so rows from the previous filter do not
                // linger under the newly selected button.
                myAdapter!!.removeAll()
                myAdapter!!.notifyDataSetChanged()
                if (accountViewModel.errorInfo.isNotEmpty()) {
                    showToast(accountViewModel.errorInfo)
                }
            }
        })
    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.common_back_rl).setOnClickListener(this)
        findViewById<Button>(R.id.invoicing_list_type_1_btn).setOnClickListener(this)
        findViewById<Button>(R.id.invoicing_list_type_2_btn).setOnClickListener(this)
        findViewById<Button>(R.id.invoicing_list_type_3_btn).setOnClickListener(this)
    }

    override fun widgetClick(view: View?) {
        when (view!!.id) {
            R.id.common_back_rl -> closeActivity(this)
            R.id.invoicing_list_type_1_btn -> {
                // Tapping the already selected button does nothing, so repeated taps never start
                // duplicate loads. Otherwise the selection, curType and the load all switch to the
                // same type number.
                if (!findViewById<Button>(R.id.invoicing_list_type_1_btn).isSelected) {
                    selectType(findViewById(R.id.invoicing_list_type_1_btn))
                    curType = 1
                    accountViewModel.loadInvoicingList(this, 1)
                }
            }
            R.id.invoicing_list_type_2_btn -> {
                if (!findViewById<Button>(R.id.invoicing_list_type_2_btn).isSelected) {
                    selectType(findViewById(R.id.invoicing_list_type_2_btn))
                    curType = 2
                    accountViewModel.loadInvoicingList(this, 2)
                }
            }
            R.id.invoicing_list_type_3_btn -> {
                if (!findViewById<Button>(R.id.invoicing_list_type_3_btn).isSelected) {
                    selectType(findViewById(R.id.invoicing_list_type_3_btn))
                    curType = 3
                    accountViewModel.loadInvoicingList(this, 3)
                }
            }
        }
    }

    inner class MyAdapter(private val context: Context) : BaseRecyclerAdapter() {

        override fun getViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_invoicing, parent, false)
            return MyViewHolder(view!!).apply {
                operatorName = view.findViewById(R.id.item_invoicing_operator_name_tv)
                money = view.findViewById(R.id.item_invoicing_money_tv)
            }
        }

        override fun setVHData(holder: RecyclerView.ViewHolder?, item: Any?, position: Int) {
            item as InvoicingItemEntity
            val vh = holder as MyViewHolder
            vh.operatorName!!.text = item.operatorName
            vh.money!!.text = item.chargeMoneyStr
        }

    }

    override fun onItemClick(view: View?, item: Any?, position: Int, id: Long) {
        item as InvoicingItemEntity
        val mBundle = Bundle().apply {
            // InvoicingItemEntity must be Serializable for this call to compile.
            putSerializable("InvoicingItemEntity", item)
            putString("sYmd", sYmd)
            putString("eYmd", eYmd)
        }
        // Request code 1003 must match the check in onActivityResult, or the list will not refresh
        // after invoicing.
        openActivity(InvoicingActivity::class.java, mBundle, 1003)
    }

    inner class MyViewHolder(itemView: View) : BaseRecyclerVH(itemView) {
        var operatorName: TextView? = null
        var money: TextView? = null
    }

    private fun selectType(btn: Button) {
        btn.isSelected = true
        // Deselects every other button by comparing ids. For example, choosing type 2 leaves only
        // invoicing_list_type_2_btn selected.
        for (child in typeBtns) {
            if (child.id != btn.id) {
                child.isSelected = false
            }
        }
    }

    // region 开具发票返回
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // Reloads with curType rather than 1, so the user stays on the filter they chose.
            // Cancelled results and other request codes are ignored.
            requestCode == 1003 && resultCode == RESULT_OK -> accountViewModel.loadInvoicingList(this, curType)
        }
    }
    // endregion 开具发票返回

}
