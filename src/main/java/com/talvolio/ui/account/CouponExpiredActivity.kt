/*
 * Lists coupons fetched through AccountViewModel on a screen with a toolbar and back button.
 * initView builds the RecyclerView and its inner adapter. initData shows a loading dialog,
 * requests the coupons and observes couponsList. Each emission closes the dialog and either
 * replaces the adapter's list or toasts the view model's error text. The adapter inflates
 * item_coupon rows, caches their text views in MyViewHolder, and binds one PromotionEntity into
 * each row.
 */
package com.talvolio.ui.account

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.Observer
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

import kotlinx.android.synthetic.main.activity_coupon_expired.*

import ke.core.activity.BaseActivity
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH

class CouponExpiredActivity : BaseActivity(R.layout.activity_coupon_expired) {
    private lateinit var accountViewModel: AccountViewModel
    private var myAdapter: MyAdapter? = null

    override fun initConfig() {
        setTitleViewID(R.id.coupon_expired_title_toolbar)
    }

    override fun initView() {
        // Draws the whole window through a hardware layer using the paint from MyUtils.getMatrix,
        // so whatever that paint applies affects every view on screen.
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))

        accountViewModel = ViewModelProviders.of(this).get(AccountViewModel::class.java)
        myAdapter = MyAdapter(this)
        coupon_expired_list_rv.layoutManager = LinearLayoutManager(this)
        coupon_expired_list_rv.addItemDecoration(MyItemDecoration(0, 0, 20, 0))
        coupon_expired_list_rv.adapter = myAdapter
    }

    override fun initData() {
        common_title_tv.text = getString(R.string.coupon_expired)

        LoadingManager.showLoading(this, getString(R.string.loading_wait))
        accountViewModel.loadCoupons(this, 1)

        // The observer is attached after the load request, but LiveData delivers its current value
        // to a newly active observer, so a result posted earlier still arrives.
        accountViewModel.couponsList.observe(this, Observer {
            LoadingManager.dissmissLoading()
            // On null with an empty errorInfo nothing happens, and the list keeps its previous
            // contents.
            if (null != it) {
                // Relies on initView having created the adapter before this observer runs,
                // otherwise the non-null assertion throws.
                myAdapter!!.setList(MyUtils.transListToLinkedList(it))
            } else if (accountViewModel.errorInfo.isNotEmpty()) {
                showToast(accountViewModel.errorInfo)
            }
        })
    }

    override fun initListener() {
        common_back_rl.setOnClickListener(this)
    }

    override fun widgetClick(view: View?) {
        // A null view throws here instead of being ignored.
        when (view!!.id) {
            R.id.common_back_rl -> closeActivity(this)
        }
    }

    /**
     * Fields start null and are filled in getViewHolder right after construction; setVHData
     * asserts them non-null, so a missing id in the row layout crashes at bind time.
     */
    inner class MyViewHolder(itemView: View) : BaseRecyclerVH(itemView) {
        var operatorName: TextView? = null
        var beginDate: TextView? = null
        var endDate: TextView? = null
        var couponMoney: TextView? = null
        var consumeDesc: TextView? = null
        var type: TextView? = null
    }

    inner class MyAdapter(private val context: Context) : BaseRecyclerAdapter() {
        override fun getViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_coupon, parent, false)
            val holder = MyViewHolder(view!!)
            holder.operatorName = view.findViewById(R.id.item_coupon_operator_name_tv)
            holder.beginDate = view.findViewById(R.id.item_coupon_begin_date_tv)
            holder.endDate = view.findViewById(R.id.item_coupon_end_date_tv)
            holder.couponMoney = view.findViewById(R.id.item_coupon_value_tv)
            holder.consumeDesc = view.findViewById(R.id.item_coupon_condition_tv)
            holder.type = view.findViewById(R.id.item_coupon_type_tv)
            return holder
        }

        override fun setVHData(holder: RecyclerView.ViewHolder?, data: Any?, position: Int) {
            // Any list element that is not a PromotionEntity throws a ClassCastException here.
            val entity = data as PromotionEntity
            val viewHolder = holder as MyViewHolder
            viewHolder.operatorName!!.text = entity.operatorName
            viewHolder.beginDate!!.text = entity.effectDate
            viewHolder.endDate!!.text = entity.expiredDate
            // Shows the stored amount divided by 100.
            viewHolder.couponMoney!!.text = "${entity.couponMoney / 100}"
            viewHolder.consumeDesc!!.text = entity.consumeMoneyView
            // Both branches set visibility because rows are recycled; without the else, a hidden
            // label from an earlier row would stay hidden. Only type 1 hides it.
            if (entity.couponType == 1) {
                viewHolder.type!!.visibility = View.GONE
            } else {
                viewHolder.type!!.visibility = View.VISIBLE
            }
        }
    }
}
