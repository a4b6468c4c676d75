/*
 * Shows the coupons a member can use with one operator and hands the tapped coupon back to the
 * launching screen. initView reads the operator id and the currently applied coupon from the
 * launching Intent, then initData sends the request whose response fills the adapter. onItemClick
 * finishes with RESULT_OK every time, adding the tapped coupon under "PromotionSelected" only when
 * it differs from the applied one. The adapter's rows read curPromotion to mark the applied
 * coupon, so it is set in initView before any data arrives.
 */
package com.talvolio

import android.app.Activity
import android.content.Context
import android.content.Intent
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
import ke.core.recycler.OnItemClickListener
import ke.http.MyHttpCallBack
import ke.http.MyHttpParams

/**
 * 优惠券列表
 */
class PromotionListActivity : BaseActivity(R.layout.activity_promotion_list, R.id.promotion_list_title), OnItemClickListener {
    /**
     * Created in initView; initListener dereferences it with !!, so it relies on initView having
     * already run.
     */
    private var myAdapter: MyAdapter? = null
    /**
     * Falls back to 0 when the launching Intent has no "operatorId" extra, and that 0 is still
     * sent to the server.
     */
    private var operatorId: Int = 0
    /**
     * Null when no coupon is applied yet; it decides both which row shows the checkmark and
     * whether a tap returns a coupon.
     */
    private var curPromotion: PromotionEntity? = null

    override fun onBackPressed() {
        closeActivity(this@PromotionListActivity)
    }

    override fun widgetClick(v: View?) {
        when (v!!.id) {
            R.id.common_back_rl -> {
                closeActivity(this@PromotionListActivity)
            }

        }
    }

    override fun initView() {
        findViewById<RecyclerView>(R.id.promotion_list_rv).layoutManager = LinearLayoutManager(this@PromotionListActivity)
        myAdapter = MyAdapter(this@PromotionListActivity)
        findViewById<RecyclerView>(R.id.promotion_list_rv).addItemDecoration(MyItemDecoration(0, 0, 20, 0))
        findViewById<RecyclerView>(R.id.promotion_list_rv).adapter = myAdapter
        operatorId = intent.getIntExtra("operatorId", 0)
        this.curPromotion = intent.getSerializableExtra("curPromotion") as PromotionEntity?
    }

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv).text = getString(R.string.promotion_list_title)
        loadCoupons()
    }

    /**
     * Sends memberId and operatorId, shows a loading dialog on start and dismisses it on failure
     * and after each success branch.
     */
    private fun loadCoupons() {
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(this@PromotionListActivity))
        params.put("operatorId", operatorId)
        MyHttpUtils.getCouponByoperatorId(this@PromotionListActivity, params, object : MyHttpCallBack() {
            override fun onStart() {
                super.onStart()
                LoadingManager.showLoading(this@PromotionListActivity, getString(R.string.loading_wait))
            }

            override fun onSuccess(t: String?) {
                val responseEntity = JSONObject.parseObject(t, HttpResponseEntity::class.java)
                if (responseEntity.errorCode == 0) {
                    // The data field holds a JSON array string that is parsed straight into coupon
                    // entities.
                    val result = JSONArray.parseArray(responseEntity.data, PromotionEntity::class.java)
                    if (result != null && result.size > 0) {
                        // A null or empty list leaves the adapter untouched and only shows a
                        // toast.
                        myAdapter!!.setList(MyUtils.transListToLinkedList(result))
                    } else {
                        showToast("暂无可用优惠卷")
                    }
                } else {
                    showToast(responseEntity.errorInfo)
                }
                LoadingManager.dissmissLoading()
            }

            override fun onFailure(strMsg: String?) {
                LoadingManager.dissmissLoading()
                showToast(getString(R.string.connect_server_failed))
            }
        })
    }


    override fun initListener() {
        findViewById<RelativeLayout>(R.id.common_back_rl).setOnClickListener(this@PromotionListActivity)
        myAdapter!!.setOnItemClickListener(this)
    }

    /**
     * With an applied coupon whose couponId is 5, tapping coupon 5 returns RESULT_OK with no
     * extra, while tapping coupon 7 returns coupon 7 under "PromotionSelected".
     */
    override fun onItemClick(view: View?, data: Any?, position: Int, itemId: Long) {
        val clickedPromotion = data as PromotionEntity
        val intent = Intent()
        if (curPromotion != null) {
            if (curPromotion!!.couponId != clickedPromotion.couponId) {
                intent.putExtra("PromotionSelected", clickedPromotion)
            }
        } else {
            intent.putExtra("PromotionSelected", clickedPromotion)
        }
        setResult(Activity.RESULT_OK, intent)
        closeActivity(this@PromotionListActivity)
    }

    inner class MyAdapter(private val context: Context) : BaseRecyclerAdapter() {
        /**
         * Runs for every bound row, so each visibility is set in both branches; a recycled holder
         * would otherwise keep the previous row's checkmark or type label.
         */
        override fun setVHData(viewHolder: RecyclerView.ViewHolder?, data: Any?, position: Int) {
            val promotionEntity = data as PromotionEntity
            val curHolder = viewHolder as MyViewHolder
            curHolder.operatorName!!.text = promotionEntity.operatorName
            curHolder.beginDate!!.text = promotionEntity.effectDate
            curHolder.endDate!!.text = promotionEntity.expiredDate
            // The stored amount is divided by 100 before display, so a stored 500 is shown as 5.
            curHolder.couponMoney!!.text = (promotionEntity.couponMoney / 100).toString()
            curHolder.consumeDesc!!.text = promotionEntity.consumeMoneyView
            // Rows are matched to the applied coupon by couponId alone, never by object identity.
            if (curPromotion != null && promotionEntity.couponId == curPromotion!!.couponId) {
                curHolder.selectIV!!.visibility = View.VISIBLE
            } else {
                curHolder.selectIV!!.visibility = View.GONE
            }

            // Only couponType 1 hides the type label; every other value shows it.
            if (promotionEntity.couponType == 1) {
                curHolder.type!!.visibility = View.GONE
            } else {
                curHolder.type!!.visibility = View.VISIBLE
            }
        }

        override fun getViewHolder(viewGroup: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            // Passing the parent supplies layout params while attachToRoot false leaves attaching
            // the row to the RecyclerView.
            val view = LayoutInflater.from(context).inflate(R.layout.item_promotion, viewGroup, false)
            val viewHolder = MyViewHolder(view!!)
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
     * Fields are filled once in getViewHolder so setVHData can reuse the views without repeated
     * lookups.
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
