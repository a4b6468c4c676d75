/*
 * Lists the user's coupons. initView builds a RecyclerView with MyAdapter, and initData requests
 * coupons through AccountViewModel and hands each non-null couponsList emission to the adapter.
 * The toolbar controls either close the screen or open CouponExpiredActivity. MyAdapter inflates
 * item_promotion rows into MyViewHolder, fills its view fields once, and binds each
 * PromotionEntity to them. initView must run before initData, because both fields used there are
 * set in initView.
 */
package com.talvolio.ui.account

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talvolio.R
import com.talvolio.entity.PromotionEntity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.AccountViewModel
import com.talvolio.widget.MyItemDecoration

import ke.core.activity.BaseActivity
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH

/**
 * 优惠券
 */
class CouponActivity : BaseActivity(R.layout.activity_coupon) {

    private lateinit var accountViewModel: AccountViewModel
    /**
     * Set in initView and dereferenced with !! in the observer, so it must exist before
     * couponsList emits.
     */
    private var myAdapter: MyAdapter? = null

    override fun initConfig() {
        setTitleViewID(R.id.coupon_toolbar)
    }

    override fun initView() {
        window.decorView.setLayerType(
            View.LAYER_TYPE_HARDWARE,
            MyUtils.getMatrix(MyApp.bgBlack)
        )
        accountViewModel = ViewModelProviders.of(this).get(AccountViewModel::class.java)

        myAdapter = MyAdapter(this)
        // The same RecyclerView is looked up separately for the layout manager, the decoration and
        // the adapter.
        findViewById<RecyclerView>(R.id.coupon_list_rv).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.coupon_list_rv).addItemDecoration(MyItemDecoration(0,0,20,0))
        findViewById<RecyclerView>(R.id.coupon_list_rv).adapter = myAdapter
    }

    override fun initData() {
        LoadingManager.showLoading(this, getString(R.string.loading_wait))
        // The request is issued before observing; LiveData still delivers the latest value once
        // the observer is active.
        accountViewModel.loadCoupons(this,0)
        accountViewModel.couponsList.observe(this) {
            LoadingManager.dissmissLoading()
            if (it != null) {
                // The list is copied into a LinkedList by MyUtils before it reaches setList.
                myAdapter!!.setList(MyUtils.transListToLinkedList(it))
            }else{
                // A null list with an empty errorInfo ends silently, with only the loading dialog
                // dismissed.
                if(accountViewModel.errorInfo.isNotEmpty()){
                    showToast(accountViewModel.errorInfo)
                }
            }
        }
    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.coupon_back_rl).setOnClickListener(this)
        findViewById<TextView>(R.id.coupon_expired_tv).setOnClickListener(this)
    }

    override fun widgetClick(v: View?) {
        when(v!!.id){
            R.id.coupon_back_rl -> closeActivity(this)
            R.id.coupon_expired_tv -> openActivity(CouponExpiredActivity::class.java)//已过期优惠券
        }
    }

    /**
     * Adapter for coupon rows: getViewHolder creates the holders and setVHData binds a
     * PromotionEntity to one.
     */
    inner class MyAdapter(private val context: Context) : BaseRecyclerAdapter() {
        override fun setVHData(holder: RecyclerView.ViewHolder?, data: Any?, position: Int) {
            // Each data item is cast to PromotionEntity and each holder to MyViewHolder; any other
            // type throws ClassCastException.
            val entity = data as PromotionEntity
            val myViewHolder = holder as MyViewHolder
            myViewHolder.operatorName!!.text = entity.operatorName
            myViewHolder.beginDate!!.text = entity.effectDate
            myViewHolder.endDate!!.text = entity.expiredDate
            // The shown value is couponMoney divided by 100.
            myViewHolder.couponMoney!!.text = (entity.couponMoney / 100).toString()
            myViewHolder.consumeDesc!!.text = entity.consumeMoneyView
            // Coupons cannot be selected on this screen, so the selection icon is hidden on every
            // row.
            myViewHolder.selectIV!!.visibility = View.GONE//不显示选择

            // The type label is shown for every couponType except 1.
            if(entity.couponType == 1){
                myViewHolder.type!!.visibility = View.GONE
            }else{
                myViewHolder.type!!.visibility = View.VISIBLE
            }
        }

        override fun getViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            val view: View =
                LayoutInflater.from(context).inflate(R.layout.item_promotion, parent, false)
            // Child views are looked up once here and kept on the holder, so binding only sets
            // their values.
            val holder = MyViewHolder(view)
            holder.operatorName = view.findViewById(R.id.item_promotion_operator_name_tv)
            holder.beginDate = view.findViewById(R.id.item_promotion_begin_date_tv)
            holder.endDate = view.findViewById(R.id.item_promotion_end_date_tv)
            holder.couponMoney = view.findViewById(R.id.item_promotion_value_tv)
            holder.consumeDesc = view.findViewById(R.id.item_promotion_condition_tv)
            holder.selectIV = view.findViewById(R.id.item_promotion_selected_iv)
            holder.type = view.findViewById(R.id.item_promotion_type_tv)
            return holder
        }
    }

    /**
     * The nullable fields are assigned in getViewHolder; setVHData assumes each was found in
     * item_promotion.
     */
    inner class MyViewHolder(itemView: View) : BaseRecyclerVH(itemView) {
        var operatorName: TextView? = null
        var beginDate: TextView? = null
        var endDate: TextView? = null
        var couponMoney: TextView? = null
        var consumeDesc: TextView? = null
        var selectIV: ImageView? = null
        var type: TextView? = null
    }
}
