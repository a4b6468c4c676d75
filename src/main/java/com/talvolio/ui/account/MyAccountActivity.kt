/*
 * Shows per-operator account balances in a horizontal list and routes taps to the record, coupon,
 * invoice and card screens. AccountViewModel.loadAccount fills accountList, which initData
 * observes. A non-null list is copied into MyAdapter, while null hides the list and the tip and
 * may toast errorInfo. Each item's recharge buttons start recharge screens with request code 1001.
 * A RESULT_OK for that code reloads the accounts, and the same observer then redraws the balances.
 * initData depends on the view model and adapter that initView creates.
 */
package com.talvolio.ui.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talvolio.R
import com.talvolio.entity.AccountEntity
import com.talvolio.ui.recharge.RechargeInOperatorActivity
import com.talvolio.ui.recharge.RechargeInServiceActivity
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.AccountViewModel
import com.talvolio.widget.MyItemDecoration

import ke.core.activity.BaseActivity
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH

import kotlinx.android.synthetic.main.activity_my_account.*

class MyAccountActivity : BaseActivity(R.layout.activity_my_account) {

    // Set in initView. Reading it before that throws UninitializedPropertyAccessException.
    private lateinit var accountViewModel: AccountViewModel
    private var myAdapter: MyAdapter? = null

    override fun initConfig() {
        titleViewID = R.id.my_account_title
    }

    override fun initView() {
        window.decorView.setLayerType(
            View.LAYER_TYPE_HARDWARE,
            MyUtils.getMatrix(MyApp.bgBlack)
        )
        // ViewModelProviders.of(this) returns the same view model for this activity across
        // configuration changes, so accountList and errorInfo survive rotation.
        accountViewModel = ViewModelProviders.of(this).get(AccountViewModel::class.java)
        myAdapter = MyAdapter(this)
        my_account_company_rv.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        my_account_company_rv.addItemDecoration(MyItemDecoration(10,10,0,0))
        my_account_company_rv.adapter = myAdapter
    }

    override fun initData() {
        common_title_tv.text = getString(R.string.my_account)
        // Loading is started before observing. LiveData still delivers the latest value once the
        // observer is active, so the result is not missed.
        accountViewModel.loadAccount(this, 0)
        // This observer receives every later update too, including reloads triggered from
        // onActivityResult.
        accountViewModel.accountList.observe(this, {
            if (it != null) {
                my_account_company_rv.visibility = View.VISIBLE
                my_account_tip_tv.visibility = View.VISIBLE
                // The list is passed through MyUtils.transListToLinkedList before setList replaces
                // the adapter's items.
                myAdapter!!.setList(MyUtils.transListToLinkedList(it))
            }else {
                my_account_company_rv.visibility = View.GONE
                my_account_tip_tv.visibility = View.GONE
                // A null list with empty errorInfo only hides the views, without a toast.
                if (accountViewModel.errorInfo.isNotEmpty()) {
                    showToast(accountViewModel.errorInfo)
                }
            }
        })
    }

    override fun initListener() {
        common_back_rl.setOnClickListener(this)
        my_account_coupon_ll.setOnClickListener(this)
        my_account_recharge_record_ll.setOnClickListener(this)
        my_account_charge_record_ll.setOnClickListener(this)
        my_account_invoice_ll.setOnClickListener(this)
        my_account_invoice_history_ll.setOnClickListener(this)
        my_account_card_ll.setOnClickListener(this)
    }

    override fun widgetClick(v: View?) {
        when (v!!.id) {
            R.id.common_back_rl -> {
                closeActivity(this)
            }
            R.id.my_account_recharge_record_ll -> {
                openActivity(RechargeRecordActivity::class.java)
            }
            R.id.my_account_charge_record_ll -> {
                val bundle = Bundle()
                bundle.putString("activityType","MyAccountActivity")
                openActivity(ChargeRecordActivity::class.java, bundle)
            }
            R.id.my_account_coupon_ll -> {
                openActivity(CouponActivity::class.java)
            }
            R.id.my_account_invoice_ll -> {
                openActivity(InvoicingListActivity::class.java)
            }

            R.id.my_account_invoice_history_ll -> {
                openActivity(InvoicingHistoryActivity::class.java)
            }
            R.id.my_account_card_ll -> {
                openActivity(MyCardActivity::class.java)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // 1001 matches the request code passed by both recharge buttons in MyAdapter. Other
            // codes, and results other than RESULT_OK, leave the balances as they are.
            1001 -> {
                if (resultCode == Activity.RESULT_OK) {
                    accountViewModel.loadAccount(this, 0)
                }
            }
            else -> {}
        }
    }

    // Inner, so it can use the activity's openActivity and resources.
    inner class MyAdapter(private var context: Context):BaseRecyclerAdapter() {

        override fun setVHData(viewHolder: RecyclerView.ViewHolder?, item: Any?, position: Int) {
            // Both casts assume items are AccountEntity and holders come from getViewHolder.
            // Anything else throws ClassCastException.
            val entity = item as AccountEntity
            val holder = viewHolder as MyViewHolder
            holder.operatorName!!.text = entity.operatorName
            var remainMoney = entity.remainMoney
            var giveRemain = entity.giveRemain
            var serviceRemain = entity.serviceRemain
            var serviceGiveRemain = entity.serviceGiveRemain
            // When the text contains 元, its last character is dropped before display. For example,
            // "12.50元" becomes "12.50".
            if (remainMoney.contains("元")) {
                remainMoney = remainMoney.substring(0,remainMoney.length-1)
            }
            if (giveRemain.contains("元")) {
                giveRemain = giveRemain.substring(0,giveRemain.length-1)
            }
            if (serviceRemain.contains("元")) {
                serviceRemain = serviceRemain.substring(0, serviceRemain.length - 1)
            }
            if (serviceGiveRemain.contains("元")) {
                serviceGiveRemain =
                    serviceGiveRemain.substring(0, serviceGiveRemain.length - 1)
            }
            holder.remainMoney!!.text = remainMoney
            // The gift balance is shown as a suffix, e.g. giveRemain "3.00" becomes " + (赠)3.00".
            holder.presentMoney!!.text = " + (赠)$giveRemain"
            holder.serviceMoney!!.text = serviceRemain
            holder.servicePresentMoney!!.text = " + (赠)$serviceGiveRemain"
            // chargeType 2 or higher shows both recharge buttons. 0 or 1 hides both.
            if (entity.chargeType >= 2) {
                holder.charge!!.visibility = View.VISIBLE
                holder.service_charge!!.visibility = View.VISIBLE
            }else {
                holder.charge!!.visibility = View.GONE
                holder.service_charge!!.visibility = View.GONE
            }

            // Listeners are reassigned on every bind, so a recycled holder always uses the current
            // entity's operatorId.
            holder.charge!!.setOnClickListener{
                val bundle = Bundle()
                bundle.putInt("operatorId",entity.operatorId              )
                // The 1001 request code lets onActivityResult reload balances after a successful
                // recharge.
                openActivity(RechargeInOperatorActivity::class.java, bundle, 1001)
            }

            holder.service_charge!!.setOnClickListener{
                val bundle = Bundle()
                bundle.putInt("operatorId",entity.operatorId              )
                openActivity(RechargeInServiceActivity::class.java, bundle, 1001)
            }
        }

        override fun getViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.my_account_item, parent, false)
            val holder = MyViewHolder(view)
            holder.operatorName = view.findViewById(R.id.my_account_item_company_tv)
            holder.remainMoney = view.findViewById(R.id.my_account_item_remain_tv)
            holder.presentMoney = view.findViewById(R.id.my_account_item_present_tv)
            holder.serviceMoney = view.findViewById(R.id.my_account_item_service_charge_tv)
            holder.servicePresentMoney = view.findViewById(R.id.my_account_item_service_charge_present_tv)
            holder.charge = view.findViewById(R.id.my_account_item_recharge_btn)
            holder.service_charge = view.findViewById(R.id.my_account_item_service_charge_recharge_btn)
            val tvTitle = view.findViewById<TextView>(R.id.my_account_item_money_tv)
            val tvServiceTitle = view.findViewById<TextView>(R.id.my_account_item_service_money_tv)
            // Only the height scales with the font factor. For example, an item_common_height of
            // 100px with a factor of 1.3 gives 130px, and because 1.3 > 1.2 both titles drop to
            // 14sp to fit.
            val enlargeFactor = MyUtils.getFontSize()
            val height = (resources.getDimension(R.dimen.item_common_height) * enlargeFactor).toInt()
            val width  = resources.getDimension(R.dimen.item_common_width).toInt()
            // This replaces the inflated layout params with the computed width and height.
            view.layoutParams = LinearLayout.LayoutParams(width,height)
            if (enlargeFactor > 1.2) {
                tvTitle.textSize = 14F
                tvServiceTitle.textSize = 14F
            }else {
                tvTitle.textSize = 16F
                tvServiceTitle.textSize = 16F
            }
            return holder
        }
    }

    // Every view field stays null until getViewHolder assigns it. The !! accesses in setVHData
    // rely on that having happened first.
    inner class MyViewHolder(itemView: View):BaseRecyclerVH(itemView) {
        public var operatorName: TextView? =null
        public var remainMoney: TextView? =null
        public var presentMoney: TextView? =null
        public var serviceMoney: TextView? =null
        public var servicePresentMoney: TextView? =null
        public var charge:Button? =null
        public var service_charge: Button? =null
    }
}
