/*
 * Shows the signed-in member's charge records as a paged list and opens an order detail screen for
 * a tapped record. initData makes the first loadData call, and each later page comes from
 * onLoadMore, which advances nowPage before calling loadData again. Results are appended through
 * addLastData into MyAdapter, which binds each ChargeRecordEntity into a MyViewHolder. nowPage,
 * loadMoreFlag and firstLoad are shared between the load-more listener and the HTTP callback.
 * Together they decide which page is fetched, whether paging continues, and whether the loading
 * dialog and the empty-list message appear.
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
import com.talvolio.entity.ChargeRecordEntity
import com.talvolio.entity.HttpResponseEntity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyHttpUtils
import com.talvolio.utils.MyUtils
import com.talvolio.widget.MyItemDecoration
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener

import ke.core.activity.BaseActivity
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH
import ke.core.recycler.OnItemClickListener
import ke.http.MyHttpCallBack
import ke.http.MyHttpParams

import kotlinx.android.synthetic.main.activity_charge_record.*

/**
 * 充电记录
 */
class ChargeRecordActivity : BaseActivity(R.layout.activity_charge_record, R.id.charge_record_title), OnLoadMoreListener, OnItemClickListener {
    // Page index sent to the server, starting at 1; onLoadMore raises it and onFailure lowers it
    // again, so a failed page is requested again on the next load-more.
    private var nowPage = 1
    private var pageSize = 10
    // Cleared once a page comes back shorter than pageSize; after that onLoadMore stops requesting
    // pages.
    private var loadMoreFlag = true
    // Stays true until the first non-empty page arrives; while true, each request shows the
    // loading dialog and an empty result shows the no-records toast.
    private var firstLoad = true
    private var myAdapter: MyAdapter? = null
    // Compared with MyAccountActivity's simple name in loadData to choose between the member's own
    // records endpoint and the team records endpoint.
    private var activityType = ""
    override fun onBackPressed() {
        closeActivity(this)
    }

    override fun widgetClick(view: View?) {
        if (view!!.id == R.id.common_back_rl) {
            closeActivity(this)
        }
    }

    override fun initView() {
        activityType = intent.getStringExtra("activityType")
        charge_record_rv.layoutManager = LinearLayoutManager(this)
        charge_record_swipe_layout.setOnLoadMoreListener(this)
        myAdapter = MyAdapter(this)
        charge_record_rv.addItemDecoration(MyItemDecoration(0, 0, 0, 1))
        charge_record_rv.adapter = myAdapter
    }

    override fun initListener() {
        common_back_rl.setOnClickListener(this)
        myAdapter!!.setOnItemClickListener(this)
    }

    /**
     * item单击事件
     */
    override fun onItemClick(view: View?, item: Any?, position: Int, id: Long) {
        // The adapter only receives ChargeRecordEntity items from addLastData, so the cast
        // matches; this class's simple name is passed so that ChargedOrderActivity closes only
        // itself when left.
        val chargeRecordEntity=item as ChargeRecordEntity
        val bundle = Bundle()
        bundle.putString("serialnumber", chargeRecordEntity.serialnumber)
        bundle.putString("currentActivityType", ChargeRecordActivity::class.simpleName)
        openActivity(ChargedOrderActivity::class.java,bundle)
    }

    override fun initData() {
        common_title_tv.text = getString(R.string.charge_record)
        loadData()
    }

    // Requests page nowPage of pageSize records for the current member; the callback updates the
    // paging state and the refresh layout, and activityType decides which endpoint is called.
    private fun loadData() {
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(this), *booleanArrayOf())
        params.put("nowPage", nowPage, *booleanArrayOf())
        params.put("pageSize", pageSize, *booleanArrayOf())
        val myHttpCallBack = object : MyHttpCallBack() {
            override fun onStart() {
                super.onStart()
                if (firstLoad) {
                    LoadingManager.showLoading(this@ChargeRecordActivity, getString(R.string.loading_wait))
                }
            }

            override fun onSuccess(s: String?) {
                val responseEntity = JSONObject.parseObject(s, HttpResponseEntity::class.java)
                if (responseEntity.errorCode == 0) {
                    //请求数据成功
                    val list = JSONArray.parseArray(responseEntity.data, ChargeRecordEntity::class.java)
                    if (list != null && list.size > 0) {
                        //第一次加载成功
                        firstLoad = false
                        // A short page is treated as the last one: with pageSize 10, a page of 7
                        // records stops paging, while a full page of 10 leaves paging on for the
                        // next call.
                        if (list.size < pageSize) {
                            loadMoreFlag = false
                            charge_record_swipe_layout.setNoMoreData(true)
                        }
                        addLastData(list)
                    } else {
                        if (firstLoad) {
                            showToast("暂无充电记录哦~请先进行充电")
                        }
                        charge_record_swipe_layout.setNoMoreData(true)
                    }
                } else {
                    showToast(responseEntity.errorInfo)
                }
                // Runs after every server reply, whether it carries data or an error code, so
                // neither the load-more footer nor the dialog is left open.
                charge_record_swipe_layout.finishLoadMore()
                LoadingManager.dissmissLoading()
            }

            override fun onFailure(s: String?) {
                // Page 1 is never lowered, so the counter stays at 1 or above.
                if (nowPage > 1) {
                    nowPage--
                }
                charge_record_swipe_layout.finishLoadMore(false)
                LoadingManager.dissmissLoading()
                showToast(getString(R.string.connect_server_failed))
            }

        }
        if(activityType==MyAccountActivity::class.java.simpleName){
            MyHttpUtils.getChargeRecord(this,params,myHttpCallBack)
        }else{
            MyHttpUtils.getTeamChargeRecord(this,params,myHttpCallBack)
        }
    }

    // Appends records in server order and redraws the whole list, so earlier pages stay above the
    // new ones.
    private fun addLastData(list: List<ChargeRecordEntity>) {
        list.forEach {
            myAdapter!!.addLast(it)
        }
        myAdapter!!.notifyDataSetChanged()
    }

    // Called by the refresh layout when the user pulls up; once loadMoreFlag is false it does
    // nothing, because the layout has already been told there is no more data.
    override fun onLoadMore(refreshlayout: RefreshLayout) {
        if (loadMoreFlag) {
            nowPage++
            loadData()
        }
    }

    inner class MyAdapter(private val context: Context) : BaseRecyclerAdapter() {

        override fun setVHData(vh: RecyclerView.ViewHolder?, item: Any?, position: Int) {
            val entity = item as ChargeRecordEntity
            val mVH = vh as MyViewHolder
            mVH.substName!!.text = entity.stationName
            mVH.costMoney!!.text = entity.chargeMoney
            mVH.costPower!!.text = entity.chargeAmount
            mVH.time!!.text = entity.tradeDate
        }

        /**
         * Inflates one row without attaching it to the parent and caches its four text views in
         * the holder, so setVHData can fill them without lookups.
         */
        override fun getViewHolder(p0: ViewGroup?, p1: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_charge_record, p0, false)
            val mVH = MyViewHolder(view)
            mVH.substName = view.findViewById(R.id.item_charge_record_subst_name_tv)
            mVH.costMoney = view.findViewById(R.id.item_charge_record_cost_money_tv)
            mVH.costPower = view.findViewById(R.id.item_charge_record_cost_power_tv)
            mVH.time = view.findViewById(R.id.item_charge_record_time_tv)
            return mVH
        }

    }

    inner class MyViewHolder(itemView: View) : BaseRecyclerVH(itemView) {
        var substName: TextView? = null
        var costMoney: TextView? = null
        var costPower: TextView? = null
        var time: TextView? = null
    }
}
