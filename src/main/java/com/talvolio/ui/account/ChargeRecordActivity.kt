/*
 * Lists the user's charging records page by page in a RecyclerView with load-more paging. initData
 * shows a loading dialog, requests page 1 from AccountViewModel and observes its chargeRecord
 * LiveData. Each emitted page is appended to the adapter, and onLoadMore asks for the next page
 * until a short or null page marks the end. The record type sent to the view model is 0 when the
 * "activityType" extra names MyAccountActivity and 1 otherwise. Tapping a row opens
 * ChargedOrderActivity with that record's serial number.
 */
package com.talvolio.ui.account

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talvolio.R
import com.talvolio.entity.ChargeRecordEntity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.AccountViewModel
import com.talvolio.widget.MyItemDecoration
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import ke.core.activity.BaseActivity
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH
import ke.core.recycler.OnItemClickListener
import kotlinx.android.synthetic.main.activity_charge_record.*

class ChargeRecordActivity : BaseActivity(R.layout.activity_charge_record), OnLoadMoreListener, OnItemClickListener {

    private lateinit var accountViewModel : AccountViewModel
    private var myAdapter : MyAdapter?= null

    // Page numbers start at 1, and onLoadMore raises this by one before each further request.
    private var nowPage = 1
    private var pageSize = 10
    // Cleared once a page returns fewer than pageSize rows; after that, onLoadMore requests
    // nothing.
    private var loadMoreFlag = true                 //是否继续加载更多
    // Stays true until the first non-null page arrives, so the empty-records toast shows only when
    // the first response is null.
    private var firstLoad = true                    //是否是第一次加载

    // Compared with "MyAccountActivity" to choose record type 0; any other value, including an
    // empty one, gives type 1.
    private var activityType = ""                   //上一个页面的类名

    override fun initConfig() {
        setTitleViewID(R.id.charge_record_title)
    }

    override fun initView() {
        this.window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))
        accountViewModel = ViewModelProviders.of(this).get(AccountViewModel::class.java)

        try {
            activityType = intent.getStringExtra("activityType").toString()
        }catch (e: Exception){
            showToast(e.message)
        }

        charge_record_rv.layoutManager = LinearLayoutManager(this)
        charge_record_swipe_layout.setOnLoadMoreListener(this)
        myAdapter = MyAdapter(this)
        charge_record_rv.addItemDecoration(MyItemDecoration(0,0,0,1))
        charge_record_rv.adapter = myAdapter
    }

    override fun initData() {
        common_title_tv.text = getString(R.string.charge_record)
        LoadingManager.showLoading(this, getString(R.string.loading_wait))
        if(activityType == "MyAccountActivity"){
            // The request is issued before the observer is attached; LiveData hands its latest
            // value to an observer once it becomes active, so an earlier result is still
            // delivered.
            accountViewModel.loadChargeData(this, nowPage, pageSize, 0)
        }else{
            accountViewModel.loadChargeData(this, nowPage, pageSize, 1)
        }

        accountViewModel.chargeRecord.observe(this, Observer {
            LoadingManager.dissmissLoading()
            if(null != it){
                firstLoad = false
                // With pageSize 10, a page of 7 rows is appended and paging stops. A page of
                // exactly 10 leaves paging on, and if the next request then yields null, the else
                // branch ends it.
                if(it.size < pageSize){
                    loadMoreFlag = false
                    charge_record_swipe_layout.setNoMoreData(true)
                }
                addLastData(it)
            }else{
                if(firstLoad){showToast("暂无充电记录哦~请先进行充电")}
                charge_record_swipe_layout.setNoMoreData(true)
                // A non-empty errorInfo on the view model is shown in addition to the empty-list
                // handling.
                if(accountViewModel.errorInfo.isNotEmpty()){
                    showToast(accountViewModel.errorInfo)
                }
            }
            // Runs on every emission, whether or not rows arrived, so the load-more spinner always
            // stops.
            charge_record_swipe_layout.finishLoadMore()
        })

    }

    override fun initListener() {
        common_back_rl.setOnClickListener(this)
        myAdapter!!.setOnItemClickListener(this)
    }

    override fun widgetClick(p0: View?) {
        when(p0!!.id){
            R.id.common_back_rl -> {
                closeActivity(this)
            }
        }
    }

    // p1 is the tapped row's item; the bundle passes its serial number and this class's simple
    // name as currentActivityType.
    override fun onItemClick(p0: View?, p1: Any?, p2: Int, p3: Long) {
        val entity = p1 as ChargeRecordEntity
        val intent = Bundle()
        intent.putString("serialnumber", entity.serialnumber)
        intent.putString("currentActivityType", ChargeRecordActivity::class.simpleName)
        openActivity(ChargedOrderActivity::class.java, intent)
    }

    // Items are appended one by one, followed by a single full refresh of the list.
    private fun addLastData(list: List<ChargeRecordEntity>){
        list.forEach {
            myAdapter!!.addLast(it)
        }
        myAdapter!!.notifyDataSetChanged()
    }

    override fun onLoadMore(p0: RefreshLayout) {
        if(loadMoreFlag){
            // Advances to the next page and repeats the record type choice made in initData.
            nowPage ++
            if(activityType == "MyAccountActivity"){
                accountViewModel.loadChargeData(this, nowPage, pageSize, 0)
            }else{
                accountViewModel.loadChargeData(this, nowPage, pageSize, 1)
            }
        }
    }

    inner class MyAdapter constructor(private var context: Context): BaseRecyclerAdapter(){
        /**
         * Binds the record's station name, charge money, charge amount and trade date to the four
         * cached TextViews.
         */
        override fun setVHData(p0: RecyclerView.ViewHolder?, p1: Any?, p2: Int) {
            val entity = p1 as ChargeRecordEntity

            (p0 as MyViewHolder).substName!!.text = entity.stationName
            p0.costMoney!!.text = entity.chargeMoney
            p0.costPower!!.text = entity.chargeAmount
            p0.time!!.text = entity.tradeDate

        }

        /**
         * Inflates the row without attaching it to the parent, since RecyclerView attaches it
         * itself, and looks up the four TextViews once here so binding can reuse them.
         */
        override fun getViewHolder(p0: ViewGroup?, p1: Int): RecyclerView.ViewHolder {
            val rootView = LayoutInflater.from(context).inflate(R.layout.item_charge_record,p0,false)
            val viewHolder = MyViewHolder(rootView!!)
            viewHolder.substName = rootView.findViewById(R.id.item_charge_record_subst_name_tv)
            viewHolder.costMoney = rootView.findViewById(R.id.item_charge_record_cost_money_tv)
            viewHolder.costPower = rootView.findViewById(R.id.item_charge_record_cost_power_tv)
            viewHolder.time = rootView.findViewById(R.id.item_charge_record_time_tv)
            return viewHolder
        }


    }

    // The view fields stay null until getViewHolder fills them in.
    inner class MyViewHolder constructor(itemView: View): BaseRecyclerVH(itemView){
        var substName : TextView?= null
        var costMoney : TextView?= null
        var costPower : TextView?= null
        var time : TextView?= null
    }
}
