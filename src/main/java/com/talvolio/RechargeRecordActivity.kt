/*
 * Shows the signed-in member's recharge history as a list that grows a page at a time as the user
 * pulls up. Setup builds the adapter, then initData requests page 1, and each later onLoadMore
 * advances nowPage and requests the next page. A successful response appends rows through
 * RCAdapter. The page counter and the loadMoreFlag and firstLoad flags are shared between the pull
 * handler and the HTTP callback, so a failed page is rolled back, and the loading dialog and the
 * no-records toast appear only until some page has returned rows.
 */
package com.talvolio

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.talvolio.entity.HttpResponseEntity
import com.talvolio.entity.RechargeRecordEntity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyHttpUtils
import com.talvolio.utils.MyUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener

import ke.core.activity.BaseActivity
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH
import ke.http.MyHttpCallBack
import ke.http.MyHttpParams

class RechargeRecordActivity : BaseActivity(R.layout.activity_recharge_record, R.id.recharge_record_title), OnLoadMoreListener {
    private var rAdapter: RCAdapter? = null
    /**
     * Pages are counted from 1; the counter is advanced before a load-more request and stepped
     * back if that request fails.
     */
    private var nowPage = 1
    private var pageSize = 10
    /**
     * Cleared once a page returns fewer than pageSize rows; with pageSize 10, a page of 7 rows
     * marks the end of the list.
     */
    private var loadMoreFlag = true
    /**
     * Stays true until a page returns at least one row.
     */
    private var firstLoad = true
    /**
     * Shared by every row, so it holds only the single-line value applied by the most recent tap.
     */
    var flag = true

    override fun widgetClick(v: View?) {
        when (v!!.id) {
            R.id.common_back_rl -> closeActivity(this)
        }
    }

    override fun initView() {
        findViewById<SmartRefreshLayout>(R.id.recharge_record_swipe_layout).setOnLoadMoreListener(this)
        rAdapter = RCAdapter(this@RechargeRecordActivity)
        val rv: RecyclerView = findViewById(R.id.recharge_record_rv)
        rv.layoutManager = LinearLayoutManager(this@RechargeRecordActivity)
        rv.adapter = rAdapter
    }

    override fun onBackPressed() {
        closeActivity(this@RechargeRecordActivity)
    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.common_back_rl).setOnClickListener(this)
    }

    /**
     * Once the last page is known, pulls send no request, so nowPage stays on that page.
     */
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        if (loadMoreFlag) {
            nowPage++
            loadData()
        }
    }

    /**
     * Sends memberId, nowPage and pageSize. The callback below decides whether rows are appended,
     * the end is flagged or the page is rolled back.
     */
    private fun loadData() {
        val parmas = MyHttpParams()
        parmas.put("memberId", MyUtils.obtainMemberId(this@RechargeRecordActivity))
        parmas.put("nowPage", nowPage)
        parmas.put("pageSize", pageSize)


        val callBack = object : MyHttpCallBack() {

            override fun onSuccess(json: String?) {
                val responseEntity = JSONObject.parseObject(json, HttpResponseEntity::class.java)
                // An errorCode of 0 means data holds a JSON array that is parsed into entities.
                if (responseEntity.errorCode == 0) {
                    val list = JSONArray.parseArray(responseEntity.data, RechargeRecordEntity::class.java)
                    if (list != null && list.size > 0) {
                        firstLoad = false
                        // A short page is taken as the last one, so both the local flag and the
                        // refresh layout's footer are set to stop further loading.
                        if (list.size < pageSize) {
                            loadMoreFlag = false
                            findViewById<SmartRefreshLayout>(R.id.recharge_record_swipe_layout).setNoMoreData(true)
                        }
                        addLastData(list)
                    } else {
                        // The toast is shown only if no rows have arrived yet. An empty later page
                        // just shows the no-more-data footer.
                        if (firstLoad) {
                            showToast("暂无充值记录哦~请先进行充值")
                        }
                        findViewById<SmartRefreshLayout>(R.id.recharge_record_swipe_layout).setNoMoreData(true)
                    }
                } else {
                    // Rolls back the increment from onLoadMore, so the next pull asks for the same
                    // page again. Page 1 is never decremented.
                    if (nowPage > 1) nowPage--
                    showToast(responseEntity.errorInfo)
                }
                // Both success branches end the load-more animation and close any loading dialog.
                findViewById<SmartRefreshLayout>(R.id.recharge_record_swipe_layout).finishLoadMore()
                LoadingManager.dissmissLoading()
            }

            // Undoes the page step and stops the footer and dialog, as the error branch of
            // onSuccess does.
            override fun onFailure(strMsg: String?) {
                if (nowPage > 1) nowPage--
                LoadingManager.dissmissLoading()
                findViewById<SmartRefreshLayout>(R.id.recharge_record_swipe_layout).finishLoadMore()
                showToast(getString(R.string.connect_server_failed))
            }

            // The blocking dialog is used only before the first rows arrive; later pages rely on
            // the refresh footer.
            override fun onStart() {
                super.onStart()
                if (firstLoad) {
                    LoadingManager.showLoading(this@RechargeRecordActivity, getString(R.string.loading_wait))
                }
            }
        }
        MyHttpUtils.getRechargeRecord(this@RechargeRecordActivity, parmas, callBack)
    }

    /**
     * Adds every entity to the end of the list, then makes one notifyDataSetChanged call to redraw
     * it.
     */
    private fun addLastData(list: MutableList<RechargeRecordEntity>) {
        list.forEach { r ->
            rAdapter!!.addLast(r)
        }
        rAdapter!!.notifyDataSetChanged()
    }

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv).text = getString(R.string.recharge_record)
        loadData()
    }

    /**
     * Binds one RechargeRecordEntity to each row, using the views cached in MyViewHolder.
     */
    inner class RCAdapter(private val context: Context) : BaseRecyclerAdapter() {


        override fun setVHData(vh: RecyclerView.ViewHolder?, obj: Any?, index: Int) {
            val entity = obj as RechargeRecordEntity
            val holder = vh as MyViewHolder
            holder.company!!.text = entity.operatorName
            // The listener is set again on every bind, and it reads the holder's current TextView
            // when it runs.
            holder.company!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Each row keeps its own expand state in its view's tag.
                    if (holder.company!!.tag != true) {
                        flag = false
                        holder.company!!.tag = true
                        holder.company!!.ellipsize = null // 展开
                        holder.company!!.setSingleLine(flag)
                    } else {
                        flag = true
                        holder.company!!.tag = false
                        holder.company!!.ellipsize = TextUtils.TruncateAt.valueOf("END");// 收缩
                        holder.company!!.setSingleLine(flag)
                    }
                }
            })
            holder.serialNum!!.text = entity.serialnumber
            holder.chargeData!!.text = entity.payDate
            holder.chargeMoney!!.text = entity.payMoney
            holder.chargeWay!!.text = entity.payType
            // The type line joins feeType and payType, so "A" and "B" give "A--B". An empty or
            // null payType shows feeType alone.
            if (!TextUtils.isEmpty(entity.payType)) {
                holder.feeType!!.text = entity.feeType + "--" + entity.payType
            } else {
                holder.feeType!!.text = entity.feeType
            }
        }

        /**
         * Inflates a row and looks up its six TextViews once, so setVHData can use them without
         * further lookups.
         */
        override fun getViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_recharge_record, parent, false)
            val holder = MyViewHolder(view)
            holder.company = view.findViewById(R.id.recharge_record_company_tv)
            holder.serialNum = view.findViewById(R.id.recharge_record_serial_num__tv)
            holder.chargeData = view.findViewById(R.id.recharge_record_data_tv)
            holder.chargeMoney = view.findViewById(R.id.recharge_record_money_tv)
            holder.chargeWay = view.findViewById(R.id.recharge_record_way_tv)
            holder.feeType = view.findViewById(R.id.recharge_record_type_tv)
            return holder
        }
    }

    /**
     * Every field is set in getViewHolder before setVHData dereferences it with !!.
     */
    inner class MyViewHolder(v: View) : BaseRecyclerVH(v) {
        var company: TextView? = null
        var serialNum: TextView? = null
        var chargeData: TextView? = null
        var chargeMoney: TextView? = null
        var chargeWay: TextView? = null
        var feeType: TextView? = null
    }


}
