/*
 * Shows a paged list of recharge records. initData opens a loading dialog, asks AccountViewModel
 * for page 1 and observes rechargeRecord. Each list it emits is appended to RCAdapter. Pulling up
 * on the SmartRefreshLayout calls onLoadMore, which asks for the next page into the same LiveData.
 * The observer and onLoadMore share nowPage, loadMoreFlag and firstLoad. A page shorter than
 * pageSize, or a null result, ends paging. initData reads accountViewModel and rAdapter, which are
 * set in initView, so initView has to run first.
 */
package com.talvolio.ui.account

import android.content.Context
import android.text.TextUtils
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
import com.talvolio.entity.RechargeRecordEntity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.AccountViewModel
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener

import ke.core.activity.BaseActivity
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH

/**
 * 充值记录界面
 */
class RechargeRecordActivity : BaseActivity(RechargeRecordActivity@ R.layout.activity_recharge_record), OnLoadMoreListener {
    /**
     * Page numbers start at 1 and only grow, since nothing resets this field.
     */
    private var nowPage = 1 //当前请求的页码
    /**
     * Also serves as the end-of-data threshold: a page with fewer items than this ends paging.
     */
    private var pageSize = 10 //每页最多10条数据
    /**
     * Cleared once a short page arrives, and never set back. After that onLoadMore neither bumps
     * nowPage nor requests anything.
     */
    private var loadMoreFlag = true //上拉加载更多的标识
    /**
     * Stays true until the first non-null list arrives. A null first result shows the no-records
     * toast, while later nulls only show errorInfo.
     */
    private var firstLoad = true //第一次请求的标识
    lateinit private var accountViewModel: AccountViewModel
    lateinit private var rAdapter: RCAdapter //适配器
    /**
     * Shared by every row, but each click recomputes it from that row's ellipsize, so it carries
     * nothing from one click to the next.
     */
    var flag = true

    override fun initConfig() {
        titleViewID = R.id.recharge_record_title
    }

    override fun initView() {
        getWindow().getDecorView()
                .setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))
        //拿到accountViewModel
        accountViewModel = ViewModelProviders.of(RechargeRecordActivity@ this).get(AccountViewModel::class.java)
        //recyclerview的上拉加载
        findViewById<SmartRefreshLayout>(R.id.recharge_record_swipe_layout).setOnLoadMoreListener(this)
        //新建适配器
        rAdapter = RCAdapter(this)
        //设置布局管理器
        findViewById<RecyclerView>(R.id.recharge_record_rv).layoutManager = LinearLayoutManager(this)
        //设置适配器
        findViewById<RecyclerView>(R.id.recharge_record_rv).adapter = rAdapter;
    }

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv).text = getString(R.string.recharge_record);
        //开启loading
        LoadingManager.showLoading(RechargeRecordActivity@ this, getString(R.string.loading_wait))
        //请求充值数据
        accountViewModel.loadRechargeRecordData(RechargeRecordActivity@ this, nowPage, pageSize)
        // Registered after the first request is issued. LiveData still delivers a value that was
        // set earlier once the activity is active. Both branches end with finishLoadMore, which
        // stops the footer's loading state.
        accountViewModel.rechargeRecord.observe(RechargeRecordActivity@ this, Observer<ArrayList<RechargeRecordEntity>> {
            it ->
            //关闭loading
            LoadingManager.dissmissLoading()
            //根据返回的结果填充数据或提示
            if (it != null) {//请求成功，则填充数据
                //修改首次加载的标识
                firstLoad = false
                // Example: with pageSize 10, a page of 4 items clears loadMoreFlag and shows the
                // no-more footer. A full page of 10 keeps paging on, so the next pull may come
                // back empty or null.
                if (it.size < pageSize) {//不足一页，说明没有更多数据了
                    //上拉加载数据结束了
                    loadMoreFlag = false
                    //设置没有更多数据
                    findViewById<SmartRefreshLayout>(R.id.recharge_record_swipe_layout).setNoMoreData(true)
                }
                //追加当前页的记录
                addLastData(it)
            } else {//请求异常或没有数据
                //首次加载的时候如果是空的说明没有充值记录
                if (firstLoad == true) {
                    //弹出暂无充值记录的提示
                    showToast("暂无充值记录哦~请先进行充值")
                }
                //设置加载更多的状态为没有更多
                findViewById<SmartRefreshLayout>(R.id.recharge_record_swipe_layout).setNoMoreData(true)
                //页面提示errorInfo的内容
                if (accountViewModel.errorInfo.length > 0) {
                    // errorInfo is only shown in the null branch, and only when it is non-empty.
                    showToast(accountViewModel.errorInfo)
                }
            }
            //关闭加载更多
            findViewById<SmartRefreshLayout>(R.id.recharge_record_swipe_layout).finishLoadMore()
        })
    }

    override fun initListener() {
        //返回
        findViewById<RelativeLayout>(R.id.common_back_rl).setOnClickListener(RechargeRecordActivity@ this)
    }

    override fun widgetClick(v: View?) {
        // A null view throws here rather than being ignored.
        when (v!!.id) {
            //返回上一步
            R.id.common_back_rl -> closeActivity(RechargeRecordActivity@ this)
        }
    }

    /**
     * 上拉加载更多，请求下一页
     */
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        // When the flag is false no request is made, so the observer does not fire and nowPage
        // stays unchanged.
        if (loadMoreFlag == true) {
            //获取更多时，将控制页码+1
            nowPage += 1
            //请求填充数据
            accountViewModel.loadRechargeRecordData(RechargeRecordActivity@ this, nowPage, pageSize)
        }
    }

    /**
     * 追加当前页的记录
     * @param: list 当前页的记录
     */
    private fun addLastData(list: List<RechargeRecordEntity>) {
        // Items are appended one by one, then a single notifyDataSetChanged redraws the whole
        // list.
        for (item in list) {
            rAdapter.addLast(item)
        }
        rAdapter.notifyDataSetChanged()
    }

    /**
     * These lateinit fields are filled in getViewHolder right after construction. Reading one
     * earlier throws.
     */
    inner class MyViewHolder(itemV: View) : BaseRecyclerVH(itemV) {
        lateinit var company: TextView
        lateinit var serialNum: TextView
        lateinit var chargeData: TextView
        lateinit var chargeMoney: TextView
        lateinit var chargeWay: TextView
        lateinit var feeType: TextView
    }

    inner class RCAdapter(private val context: Context) : BaseRecyclerAdapter() {

        override fun setVHData(viewHolder: RecyclerView.ViewHolder?, data: Any?, position: Int) {
            // Both casts assume every item is a RechargeRecordEntity and every holder came from
            // getViewHolder; anything else throws ClassCastException.
            val item = data as RechargeRecordEntity
            val holder = viewHolder as MyViewHolder
            //内容填充
            holder.company.text = item.operatorName
            // Each bind resets the row to collapsed single-line text, so a recycled row that was
            // expanded shows collapsed again.
            holder.company.setEllipsize(TextUtils.TruncateAt.END)
            holder.company.setSingleLine(true)
            // A new listener is attached on every bind and replaces the one from the row's
            // previous binding.
            holder.company.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // flag is taken from this row's current display, so a click expands a
                    // collapsed row and collapses an expanded one.
                    flag = holder.company.ellipsize != null
                    if (flag) {
                        flag = false
                        //展开：取消末尾省略
                        holder.company.setEllipsize(null)
                        //允许多行显示
                        holder.company.setSingleLine(flag)
                    } else {
                        flag = true
                        // valueOf("END") yields the same constant as TruncateAt.END used at bind
                        // time.
                        holder.company.setEllipsize(TextUtils.TruncateAt.valueOf("END"))//收起：末尾省略
                        holder.company.setSingleLine(flag)//单行显示
                    }
                }
            })
            holder.serialNum.text = item.serialnumber
            holder.chargeData.text = item.payDate
            holder.chargeMoney.text = item.payMoney
            holder.chargeWay.text = item.payType
            // Example: feeType "A" with payType "B" shows "A--B". A null or empty payType shows
            // "A" alone, and chargeWay shows payType as is.
            if (!TextUtils.isEmpty(item.payType))
                holder.feeType.text = item.feeType + "--" + item.payType
            else
                holder.feeType.text = item.feeType
        }

        override fun getViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            // Passing parent with false gives the row the parent's layout params but leaves
            // attaching to RecyclerView.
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
}
