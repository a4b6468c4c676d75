/*
 * Lists the current member's invoice records and opens the details screen for a tapped row.
 * initView builds the RecyclerView with a MyAdapter and registers this activity as its item click
 * listener. initData then requests the records by member id and hands the parsed list to that
 * adapter, so initView must have run first. Tapping a row passes the record's id and createYear in
 * a Bundle to InvoicingDetailsActivity. The adapter binds each row in setVHData through the
 * TextViews that getViewHolder looks up once and caches in MyViewHolder.
 */
package com.talvolio

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.talvolio.entity.HttpResponseEntity
import com.talvolio.entity.InvoicingHistoryEntity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyHttpUtils
import com.talvolio.utils.MyUtils
import com.talvolio.widget.MyItemDecoration

import ke.core.activity.BaseActivity
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH
import ke.core.recycler.OnItemClickListener
import ke.http.MyHttpCallBack
import ke.http.MyHttpParams

import kotlinx.android.synthetic.main.activity_invoicing_history.*

class InvoicingHistoryActivity :
    BaseActivity(R.layout.activity_invoicing_history, R.id.invoicing_history_title),
    OnItemClickListener {
    // Created in initView and afterwards used with !!, so any use before initView throws a
    // NullPointerException.
    private var myAdapter: MyAdapter? = null

    // The row's data is cast to InvoicingHistoryEntity, which throws if the adapter ever holds
    // another type.
    override fun onItemClick(v: View?, data: Any?, position: Int, itemId: Long) {
        data as InvoicingHistoryEntity

        val bundle = Bundle()
        // "id" and "createYear" are the keys InvoicingDetailsActivity.initView reads; renaming
        // either side makes the details request send 0.
        bundle.putInt("id", data.id)
        bundle.putInt("createYear", data.createYear)
        openActivity(InvoicingDetailsActivity::class.java, bundle)
    }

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
        myAdapter = MyAdapter(this)
        invoicing_history_rv.layoutManager = LinearLayoutManager(this)
        invoicing_history_rv.addItemDecoration(MyItemDecoration(0, 0, 0, 1))
        invoicing_history_rv.adapter = myAdapter
        myAdapter!!.setOnItemClickListener(this)
    }

    override fun initListener() {
        common_back_rl.setOnClickListener(this)
    }

    override fun initData() {
        common_title_tv.text = getString(R.string.invoice_history)

        val myHttpParams = MyHttpParams()
        // The records are fetched only for the member id that MyUtils.obtainMemberId returns for
        // this context.
        myHttpParams.put("memberId", MyUtils.obtainMemberId(this))

        val myHttpCallBack = object : MyHttpCallBack() {
            override fun onStart() {
                super.onStart()
                LoadingManager.showLoading(
                    this@InvoicingHistoryActivity,
                    getString(R.string.loading_wait)
                )
            }

            override fun onSuccess(t: String?) {
                val httpResponseEntity = JSONObject.parseObject(
                    t,
                    HttpResponseEntity::class.java
                )
                if (httpResponseEntity.errorCode == 0) {
                    val list = JSONArray.parseArray(
                        httpResponseEntity.data,
                        InvoicingHistoryEntity::class.java
                    )

                    // A null or empty list leaves the adapter's current contents untouched and
                    // only shows a fixed toast message.
                    if (list != null && list.size > 0) {
                        // The parsed list is converted to a LinkedList before it is passed to the
                        // adapter's setList.
                        myAdapter!!.setList(MyUtils.transListToLinkedList(list))
                    } else {
                        showToast("暂无开票记录哦~请先申请发票开具")
                    }
                } else {
                    // A nonzero errorCode shows the server's errorInfo text and leaves the list as
                    // it was.
                    showToast(httpResponseEntity.errorInfo)
                }
                // Called in both branches, so the loading dialog closes after any parsed reply;
                // onFailure closes it on its own.
                LoadingManager.dissmissLoading()
            }

            override fun onFailure(t: String?) {
                LoadingManager.dissmissLoading()
                showToast(getString(R.string.connect_server_failed))
            }
        }
        MyHttpUtils.getInvoiceRecord(this, myHttpParams, myHttpCallBack)
    }

    override fun onBackPressed() {
        closeActivity(this)
    }

    inner class MyAdapter(private val context: Context) : BaseRecyclerAdapter() {
        /**
         * Only invoiceFlag 0 shows the "false" state string in couponTextColor; any other value,
         * such as 1 or -1, shows the success string in colorPrimary. Both text and color are set
         * in each branch, so a recycled row never keeps the previous row's color.
         */
        override fun setVHData(viewHolder: RecyclerView.ViewHolder?, data: Any?, position: Int) {
            data as InvoicingHistoryEntity

            viewHolder as MyViewHolder

            viewHolder.historyTime!!.text = data.createYmdHms
            viewHolder.chargeMoney!!.text = data.amountMoney

            if (data.invoiceFlag == 0) {
                viewHolder.chargeState!!.text = getString(R.string.invoicing_history_state_false)
                viewHolder.chargeState!!.setTextColor(resources.getColor(R.color.couponTextColor))
            } else {
                viewHolder.chargeState!!.setTextColor(resources.getColor(R.color.colorPrimary))
                viewHolder.chargeState!!.text = getString(R.string.invoicing_history_state_success)
            }
        }

        /**
         * The row is inflated with its parent for layout params but not attached, because
         * RecyclerView attaches it itself. Its three TextViews are found once here and cached on
         * the holder, so setVHData does no further lookups.
         */
        override fun getViewHolder(p0: ViewGroup?, p1: Int): RecyclerView.ViewHolder {
            val inflate = LayoutInflater.from(context)
                .inflate(R.layout.item_invoicing_history, p0, false)
            val viewHolder = MyViewHolder(inflate!!)
            viewHolder.historyTime = inflate.findViewById(R.id.item_invoicing_history_time_tv)
            viewHolder.chargeMoney = inflate.findViewById(R.id.item_invoicing_history_money_tv)
            viewHolder.chargeState = inflate.findViewById(R.id.item_invoicing_history_state_tv)
            return viewHolder
        }
    }

    // The three views are null until getViewHolder assigns them right after construction;
    // setVHData depends on that assignment and uses !! on each.
    inner class MyViewHolder(itemView: View) : BaseRecyclerVH(itemView) {
        var historyTime: TextView? = null
        var chargeMoney: TextView? = null
        var chargeState: TextView? = null
    }

}
