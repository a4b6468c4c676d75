/*
 * Shows a team's company account balances in a horizontal list and links to the charge record
 * screen. The activity gets an AccountViewModel, asks it to load accounts, and observes its
 * accountList. A non-null list is copied into a linked list for MyAdapter, while null hides the
 * list and tip and may show the model's error text. MyAdapter sizes each item by the font-scale
 * factor and fills MyViewHolder fields, stripping the 元 suffix from the balance strings.
 * accountViewModel and myAdapter are lateinit, so initView must run before initData touches them.
 */
package com.talvolio.ui.account

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talvolio.R
import com.talvolio.entity.AccountEntity
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.AccountViewModel
import com.talvolio.widget.MyItemDecoration

import ke.core.activity.BaseActivity
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH

class TeamAccountActivity : BaseActivity(R.layout.activity_team_account) {


    /**
     * Assigned in initView; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var accountViewModel: AccountViewModel
    private lateinit var myAdapter: MyAdapter


    override fun initConfig() {
        this.setTitleViewID(R.id.team_account_title)
    }

    override fun initView() {
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))
        // ViewModelProviders.of(this) scopes the model to this activity, so it outlives
        // configuration changes of the same screen.
        accountViewModel = ViewModelProviders.of(this).get(AccountViewModel::class.java)
        //公司账户
        myAdapter = MyAdapter(this)
        // Horizontal and not reversed, so accounts scroll left to right.
        findViewById<RecyclerView>(R.id.team_account_company_rv).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.team_account_company_rv).addItemDecoration(MyItemDecoration(10, 10, 0, 0))
        findViewById<RecyclerView>(R.id.team_account_company_rv).adapter = myAdapter
    }

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv).text = getString(R.string.team_account)
        // Registering the observer after loadAccount still works, because LiveData hands its
        // current value to a new active observer.
        accountViewModel.loadAccount(this, 1)

        accountViewModel.accountList.observe(this, androidx.lifecycle.Observer {
            // An empty list is not null, so it keeps the list and tip visible with no items; only
            // null hides them.
            if (it != null) {
                findViewById<RecyclerView>(R.id.team_account_company_rv).visibility = View.VISIBLE
                findViewById<TextView>(R.id.team_account_tip_tv).visibility = View.VISIBLE
                myAdapter.setList(MyUtils.transListToLinkedList(it))
            } else {
                findViewById<RecyclerView>(R.id.team_account_company_rv).visibility = View.GONE
                findViewById<TextView>(R.id.team_account_tip_tv).visibility = View.GONE
                // errorInfo is read only when the list is null, and an empty string skips the
                // toast.
                if (accountViewModel.errorInfo.isNotEmpty()) {
                    this.showToast(accountViewModel.errorInfo)
                }
            }
        })
    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.common_back_rl).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.team_account_charge_record_ll).setOnClickListener(this)
    }

    override fun widgetClick(v: View) {
        when (v.id) {
            R.id.common_back_rl -> this.closeActivity(this)
            R.id.team_account_charge_record_ll -> {
                val bundle = Bundle()
                // Tells ChargeRecordActivity which screen opened it through the "activityType"
                // extra.
                bundle.putString("activityType", "TeamAccountActivity")
                openActivity(ChargeRecordActivity::class.java, bundle)
            }
        }
    }


    /**
     * Inner so it can read the enclosing activity's resources for item dimensions.
     */
    inner class MyAdapter(private val context: Context) : BaseRecyclerAdapter() {

        override fun getViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.team_account_item, parent, false)
            val myViewHolder = MyViewHolder(view)
            // Child views are looked up once per holder here, so setVHData only assigns text.
            myViewHolder.operatorName = view.findViewById(R.id.team_account_item_company_tv)
            myViewHolder.remainMoney = view.findViewById(R.id.team_account_item_remain_tv)
            myViewHolder.presentMoney = view.findViewById(R.id.team_account_item_present_tv)
            myViewHolder.serviceMoney = view.findViewById(R.id.team_account_item_service_charge_tv)
            myViewHolder.servicePresentMoney = view.findViewById(R.id.team_account_item_service_charge_present_tv)

            val fontMoney = view.findViewById<TextView>(R.id.team_account_item_money_tv)
            val fontServiceMoney = view.findViewById<TextView>(R.id.team_account_item_service_money_tv)

            //进行适配
            val fontSize = MyUtils.getFontSize()
            // Only the height scales with the font factor; for example a 100px dimension with
            // fontSize 1.3 gives 130px, and toInt truncates any fraction.
            val height: Int = (this@TeamAccountActivity.resources.getDimension(R.dimen.item_common_height) * fontSize).toInt()
            val width: Int = this@TeamAccountActivity.resources.getDimension(R.dimen.item_common_width).toInt()
            view.layoutParams = LinearLayout.LayoutParams(width, height)

            // Above a 1.2 factor the two money labels drop from 16sp to 14sp, so larger system
            // text does not overflow the fixed width.
            if (fontSize > 1.2) {
                fontMoney.textSize = 14f
                fontServiceMoney.textSize = 14f
            } else {
                fontMoney.textSize = 16f
                fontServiceMoney.textSize = 16f
            }

            return myViewHolder
        }

        override fun setVHData(holder: RecyclerView.ViewHolder?, data: Any?, position: Int) {
            // Both casts throw ClassCastException if the list holds anything but AccountEntity or
            // the holder is not from getViewHolder.
            val accountEntity = data as AccountEntity
            val myViewHolder = holder as MyViewHolder
            myViewHolder.operatorName!!.text = accountEntity.operatorName

            var remainMoney = accountEntity.remainMoney
            var giveRemain = accountEntity.giveRemain

            var serviceRemain = accountEntity.serviceRemain
            var serviceGiveRemain = accountEntity.serviceGiveRemain

            // Each balance loses its last character when it contains 元, so "12.50元" shows as
            // "12.50".
            if (remainMoney.contains("元"))
                remainMoney = remainMoney.substring(0, remainMoney.length - 1)
            if (giveRemain.contains("元"))
                giveRemain = giveRemain.substring(0, giveRemain.length - 1)
            if (serviceRemain.contains("元"))
                serviceRemain = serviceRemain.substring(0, serviceRemain.length - 1)
            if (serviceGiveRemain.contains("元"))
                serviceGiveRemain = serviceGiveRemain.substring(0, serviceGiveRemain.length - 1)

            myViewHolder.remainMoney!!.text = remainMoney
            // Gift balances get the " + (赠)" prefix, so "3.00元" appears as " + (赠)3.00".
            myViewHolder.presentMoney!!.text = " + (赠)$giveRemain"

            myViewHolder.serviceMoney!!.text = serviceRemain
            myViewHolder.servicePresentMoney!!.text = " + (赠)$serviceGiveRemain"
        }

    }


    /**
     * The fields start null and are set in getViewHolder, which the !! reads in setVHData depend
     * on.
     */
    inner class MyViewHolder(itemView: View) : BaseRecyclerVH(itemView) {
        var operatorName: TextView? = null
        var remainMoney: TextView? = null
        var presentMoney: TextView? = null
        var serviceMoney: TextView? = null
        var servicePresentMoney: TextView? = null
    }


}
