/*
 * Shows the user's coupons in a list and returns the one they tap to the calling screen. initView
 * reads the operator id and any already-chosen coupon from the launching intent, and initData asks
 * ChargeViewModel to load coupons, then feeds each non-null list it publishes into the adapter.
 * The adapter marks the row matching the chosen coupon, and onItemClick sends the tapped coupon
 * back as the activity result. initListener uses the adapter with !!, so it relies on initView
 * having created it first.
 */
package com.talvolio.ui.recharge

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talvolio.R
import com.talvolio.entity.PromotionEntity
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.ChargeViewModel
import com.talvolio.widget.MyItemDecoration

import ke.core.activity.BaseActivity
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH
import ke.core.recycler.OnItemClickListener

import kotlinx.android.synthetic.main.activity_promotion_list.*

import androidx.lifecycle.ViewModelProviders

class PromotionListActivity : BaseActivity(R.layout.activity_promotion_list),OnItemClickListener {

    private lateinit var chargeViewModel : ChargeViewModel
    private var myAdapter: MyAdapter? = null
    /**
     * Coupon already chosen on the previous screen, or null if none was passed; it drives both the
     * row check mark and the result in onItemClick.
     */
    private var curPromotion: PromotionEntity? = null

    override fun initConfig() {
        setTitleViewID(R.id.promotion_list_title)
    }

    override fun initView() {
        // Draws the whole window through a hardware layer using the Paint that MyUtils.getMatrix
        // builds from MyApp.bgBlack.
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))
        chargeViewModel = ViewModelProviders.of(this).get(ChargeViewModel::class.java)

        promotion_list_rv.layoutManager = LinearLayoutManager(this)
        myAdapter = MyAdapter(this)
        promotion_list_rv.addItemDecoration(MyItemDecoration(0,0,20,0))
        promotion_list_rv.adapter = myAdapter

        try {
            // operatorId falls back to 0 when the extra is absent.
            chargeViewModel.operatorId = intent.getIntExtra("operatorId",0)
            // A missing extra gives null, and an extra of another type throws ClassCastException,
            // which the catch below turns into a toast.
            curPromotion= intent.getSerializableExtra("curPromotion") as PromotionEntity?
        }catch (e:Exception){
            showToast(e.message)
        }
    }

    override fun initData() {
        common_title_tv.text = getString(R.string.promotion_list_title)

        //优惠券
        chargeViewModel.loadCoupons(this)
        // A null value means loading failed, so the view model's errorInfo is shown instead of
        // clearing the list.
        chargeViewModel.couponsList.observe(this, {
            if (it != null){
                myAdapter!!.setList(MyUtils.transListToLinkedList(it))
            }else{
                showToast(chargeViewModel.errorInfo)
            }
        })
    }

    override fun initListener() {
        common_back_rl.setOnClickListener(this)
        myAdapter!!.setOnItemClickListener(this)
    }



    override fun widgetClick(v: View?) {
        when(v!!.id){
            R.id.common_back_rl -> closeActivity(this)
        }
    }

    override fun onItemClick(view: View?, item: Any?, position: Int, id: Long) {
        val itemDate = item as PromotionEntity
        val intent = Intent()
        //上个页面点击选择优惠券后，带过来了优惠券数据
        if (curPromotion != null){
            // Reselecting the current coupon still returns RESULT_OK but with no extra; for
            // example, with coupon 7 chosen, tapping 7 returns nothing, while tapping 9 returns
            // coupon 9.
            if(curPromotion!!.couponId != itemDate.couponId){
                intent.putExtra("PromotionSelected", itemDate)
                //与原优惠券id不相等
            }
        }else {
            //没带优惠券过来，则直接选择
            intent.putExtra("PromotionSelected", itemDate)
        }
        // The result is always RESULT_OK; the caller must tell a change from no change by whether
        // "PromotionSelected" is present.
        setResult(RESULT_OK, intent)
        closeActivity(this)
    }


    /**
     * 适配器
     */
    inner class MyAdapter(private val context: Context) : BaseRecyclerAdapter() {

        override fun setVHData(vh: RecyclerView.ViewHolder?, item: Any?, position: Int) {
            val data = item as PromotionEntity
            val myVH = vh as MyViewHolder

            myVH.operatorName!!.text = data.operatorName
            myVH.beginDate!!.text=data.effectDate
            myVH.endDate!!.text=data.expiredDate
            // The stored amount is divided by 100 before it is shown.
            myVH.couponMoney!!.text=(data.couponMoney/100).toString()

            myVH.consumeDesc!!.text = data.consumeMoneyView

            // Every branch sets visibility explicitly because recycled holders keep the state of
            // the row they showed before.
            if (curPromotion != null){
                if (data.couponId == curPromotion!!.couponId){
                    myVH.selectIV!!.visibility = View.VISIBLE
                }else{
                    myVH.selectIV!!.visibility = View.GONE
                }
            }else{
                myVH.selectIV!!.visibility = View.GONE
            }

            // Only couponType 1 hides the type label; any other value shows it.
            if (data.couponType==1)
                myVH.type!!.visibility = View.GONE
            else
                myVH.type!!.visibility = View.VISIBLE

        }

        override fun getViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            // Inflated with attachToRoot false because RecyclerView attaches the row itself.
            val  layout: View = LayoutInflater.from(context).inflate(R.layout.item_promotion, parent, false)
            var myVH = MyViewHolder(layout)
            myVH.operatorName=layout.findViewById(R.id.item_promotion_operator_name_tv)
            myVH.beginDate=layout.findViewById(R.id.item_promotion_begin_date_tv)
            myVH.endDate=layout.findViewById(R.id.item_promotion_end_date_tv)
            myVH.couponMoney=layout.findViewById(R.id.item_promotion_value_tv)
            myVH.consumeDesc=layout.findViewById(R.id.item_promotion_condition_tv)
            myVH.selectIV=layout.findViewById(R.id.item_promotion_selected_iv)
            myVH.type=layout.findViewById(R.id.item_promotion_type_tv)
            return myVH
        }

    }

    /**
     * Holds the row's views, which getViewHolder looks up once and stores here so setVHData can
     * skip findViewById on every bind.
     */
    inner class MyViewHolder(itemView: View) : BaseRecyclerVH(itemView) {
        var operatorName : TextView? = null
        var beginDate : TextView? = null
        var endDate : TextView? = null
        var couponMoney : TextView? = null
        var consumeDesc: TextView? = null
        var selectIV : ImageView? = null
        var type: TextView? = null
    }
}
