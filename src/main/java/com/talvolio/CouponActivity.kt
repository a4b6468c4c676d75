/*
 * Shows the member's usable coupons in a vertical list. initView builds the adapter and attaches
 * it to the RecyclerView, then initData sends one coupon-list request with useFlag 0. The request
 * callback hands the parsed PromotionEntity items to the adapter, or shows a toast when nothing
 * usable comes back. The adapter inflates item_promotion rows and fills each one with the coupon's
 * operator, dates, amount and condition text. The back button and the system back key both close
 * the screen, and the expired-coupons link opens CouponExpiredActivity.
 */
package com.talvolio

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.talvolio.entity.HttpResponseEntity
import com.talvolio.entity.PromotionEntity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyHttpUtils
import com.talvolio.utils.MyUtils
import com.talvolio.widget.MyItemDecoration
import ke.core.activity.BaseActivity
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH
import ke.http.MyHttpCallBack
import ke.http.MyHttpParams

class CouponActivity : BaseActivity(R.layout.activity_coupon,R.id.coupon_toolbar) {

    /**
     * Created in initView. The request callback writes to it, so initView must have run before a
     * response arrives.
     */
    private lateinit var myAdapter:MyAdapter

    override fun widgetClick(v: View?) {
        when (v!!.id) {
            R.id.coupon_back_rl -> { //返回
                closeActivity(this)
            }

            R.id.coupon_expired_tv -> { //失效优惠券
                openActivity(CouponExpiredActivity::class.java)
            }
        }
    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.coupon_back_rl).setOnClickListener(this) //返回
        findViewById<TextView>(R.id.coupon_expired_tv).setOnClickListener(this) //失效优惠券
    }

    override fun initData() {
        // One request per screen creation; nothing in this class reloads the list afterwards.
        loadCoupons()
    }

    override fun initView() {
        myAdapter = MyAdapter(this)
        findViewById<RecyclerView>(R.id.coupon_list_rv).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.coupon_list_rv).addItemDecoration(MyItemDecoration(0,0,20,0))
        findViewById<RecyclerView>(R.id.coupon_list_rv).adapter = myAdapter
    }

    override fun onBackPressed() {
        closeActivity(this)
    }

    //加载有效优惠券列表
    private fun loadCoupons(){
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(this))
        // useFlag 0 asks for the valid coupons; CouponExpiredActivity sends the same request with
        // 1.
        params.put("useFlag",0)
        val callBack = object:MyHttpCallBack(){
            override fun onStart() {
                super.onStart()
                // The dialog stays up until onSuccess or onFailure dismisses it.
                LoadingManager.showLoading(this@CouponActivity,getString(R.string.loading_wait))
            }

            override fun onSuccess(t: String?) {
                val response = JSONObject.parseObject(t, HttpResponseEntity::class.java)
                // errorCode 0 is the only success case; any other code shows the server's
                // errorInfo as a toast.
                if (response.errorCode==0){
                    val datas = JSONArray.parseArray(response.data, PromotionEntity::class.java)
                    // A null or empty array leaves the adapter's list as it was and shows the
                    // no-coupons toast instead.
                    if (datas != null && datas.size>0){
                        // The adapter receives the parsed list after MyUtils converts it to a
                        // LinkedList.
                        myAdapter.setList(MyUtils.transListToLinkedList(datas))
                    }else{
                        showToast("暂无可用优惠卷")
                    }
                }else{
                    showToast(response.errorInfo)
                }
                // Reached after every branch above, so the dialog closes whether coupons came
                // back, the list was empty or the server reported an error.
                LoadingManager.dissmissLoading()
            }

            // errorMsg is not shown; the user sees the generic connection-failed string.
            override fun onFailure(errorMsg: String?) {
                LoadingManager.dissmissLoading()
                showToast(getString(R.string.connect_server_failed))
            }
        }
        MyHttpUtils.getCouponList(this,params,callBack)
    }

    /**
     * Binds PromotionEntity items into item_promotion rows, working from the list handed over
     * through setList.
     */
    inner class MyAdapter(private val context: Context):BaseRecyclerAdapter(){

        override fun setVHData(holder: RecyclerView.ViewHolder?, data: Any?, position: Int) {
            // Both casts assume every item is a PromotionEntity and every holder was created by
            // getViewHolder below.
            val myData = data as PromotionEntity
            val myHolder = holder as MyViewHolder
            myHolder.operatorName.text = myData.operatorName
            myHolder.beginDate.text = myData.effectDate
            myHolder.endDate.text = myData.expiredDate
            // The stored amount is divided by 100 before display.
            myHolder.couponMoney.text = (myData.couponMoney / 100).toString()
            myHolder.consumeDesc.text = myData.consumeMoneyView
            myHolder.selectIV.visibility = View.GONE // 不许选择
            // The type label is hidden only for couponType 1; any other value, for example 2,
            // shows it.
            if (myData.couponType==1){
                myHolder.type.visibility = View.GONE
            }else{
                myHolder.type.visibility = View.VISIBLE
            }
        }

        override fun getViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            // attachToRoot is false because RecyclerView adds the row itself; parent is still
            // passed so the row's layout params resolve against the list.
            val view = LayoutInflater.from(context).inflate(R.layout.item_promotion,parent,false)
            val viewHolder = MyViewHolder(view)
            // The holder's lateinit views are filled right after construction; setVHData reads
            // each of them, so reading one before this point would throw.
            viewHolder.operatorName = view.findViewById(R.id.item_promotion_operator_name_tv)
            viewHolder.beginDate = view.findViewById(R.id.item_promotion_begin_date_tv)
            viewHolder.endDate = view.findViewById(R.id.item_promotion_end_date_tv)
            viewHolder.couponMoney = view.findViewById(R.id.item_promotion_value_tv)
            viewHolder.consumeDesc = view.findViewById(R.id.item_promotion_condition_tv)
            viewHolder.selectIV = view.findViewById(R.id.item_promotion_selected_iv)
            viewHolder.type = view.findViewById(R.id.item_promotion_type_tv)
            return viewHolder
        }
    }

    /**
     * Caches the row's views so setVHData does no lookups while binding.
     */
    inner class MyViewHolder(itemView: View):BaseRecyclerVH(itemView){
        lateinit var operatorName: TextView
        lateinit var beginDate:TextView
        lateinit var endDate:TextView
        lateinit var couponMoney:TextView
        lateinit var consumeDesc:TextView
        lateinit var selectIV:ImageView
        lateinit var type:TextView
    }
}
