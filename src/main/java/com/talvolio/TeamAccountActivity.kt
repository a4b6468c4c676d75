/*
 * Shows a member's account balances as horizontal cards, one per operator, loaded from the server.
 * initView creates the adapter and sets up the list. initData sets the title and calls loadData.
 * loadData sends the member id, parses the response envelope, then either hides the list and tip
 * or fills the adapter with AccountEntity rows. MyAdapter inflates each card at a height scaled by
 * the font size, strips the unit suffix from each amount, and binds the values to MyViewHolder's
 * text views. initView has to run before loadData, since the success callback dereferences
 * myAdapter with !!.
 */
package com.talvolio

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.talvolio.entity.AccountEntity
import com.talvolio.entity.HttpResponseEntity
import com.talvolio.utils.MyHttpUtils
import com.talvolio.utils.MyUtils
import com.talvolio.widget.MyItemDecoration

import ke.core.activity.BaseActivity
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH
import ke.http.MyHttpCallBack
import ke.http.MyHttpParams

class TeamAccountActivity: BaseActivity(R.layout.activity_team_account,R.id.team_account_title) {
    /**
     * Null until initView assigns it; loadData's success path assumes it is already set.
     */
    private var myAdapter: MyAdapter? = null
    /**
     * Back press closes the screen the same way as the title bar's back button in widgetClick.
     */
    override fun onBackPressed() {
        closeActivity(this)
    }

    override fun initView() {
        myAdapter = MyAdapter(this)
        // A horizontal layout manager makes the account cards scroll side by side.
        findViewById<RecyclerView>(R.id.team_account_company_rv).layoutManager = LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false)
        findViewById<RecyclerView>(R.id.team_account_company_rv).addItemDecoration(MyItemDecoration(10,10,0,0))
        findViewById<RecyclerView>(R.id.team_account_company_rv).adapter = myAdapter
    }

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv).text = getString(R.string.team_account)
        loadData()
    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.common_back_rl).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.team_account_charge_record_ll).setOnClickListener(this)
    }

    /**
     * view!! throws if the base class ever passes a null view.
     */
    override fun widgetClick(view: View?) {
        when(view!!.id){
            R.id.common_back_rl->closeActivity(this)
            R.id.team_account_charge_record_ll->{
                var bundle = Bundle()
                // Passes this class's simple name under "activityType" so ChargeRecordActivity can
                // tell which screen opened it.
                bundle.putString("activityType",TeamAccountActivity::class.java.simpleName)
                openActivity(ChargeRecordActivity::class.java,bundle)
            }
        }
    }
    fun loadData(){
        val params = MyHttpParams()
        params.put("memberId",MyUtils.obtainMemberId(this))
        val callBack = object :MyHttpCallBack(){
            override fun onSuccess(t: String?) {
                val resp = JSONObject.parseObject(t,HttpResponseEntity::class.java)
                // errorCode 0 means success; any other code only shows the server's errorInfo as a
                // toast and leaves the views unchanged.
                if(resp.errorCode == 0){
                    val list = JSONArray.parseArray(resp.data,AccountEntity::class.java)
                    // list!! throws if data parses to null. An empty list hides both the list and
                    // the tip, and the adapter keeps whatever rows it held before.
                    if(list!!.size <= 0){
                        findViewById<RecyclerView>(R.id.team_account_company_rv).visibility = View.GONE
                        findViewById<TextView>(R.id.team_account_tip_tv).visibility = View.GONE
                    }else{
                        findViewById<RecyclerView>(R.id.team_account_company_rv).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.team_account_tip_tv).visibility = View.VISIBLE
                        // The parsed list is converted to a linked list before the adapter
                        // receives it.
                        myAdapter!!.setList(MyUtils.transListToLinkedList(list))
                    }
                }else{
                    showToast(resp.errorInfo)
                }
            }

            // A connection failure shows only a generic toast; the views are not changed.
            override fun onFailure(t: String?) {
                showToast(getString(R.string.connect_server_failed))
            }
        }
        MyHttpUtils.listTeamAccountInfo(this,params,callBack)
    }
    inner class MyAdapter:BaseRecyclerAdapter{
        private val context:Context
        constructor(context:Context)
        {
            this.context = context
        }
        override fun getViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            val itemView = LayoutInflater.from(context).inflate(R.layout.team_account_item,parent,false)
            val vh = MyViewHolder(itemView!!)
            vh.operatorName = itemView.findViewById<TextView>(R.id.team_account_item_company_tv)
            vh.remainMoney = itemView.findViewById<TextView>(R.id.team_account_item_remain_tv)
            vh.presentMoney = itemView.findViewById<TextView>(R.id.team_account_item_present_tv)
            vh.serviceMoney = itemView.findViewById<TextView>(R.id.team_account_item_service_charge_tv)
            vh.servicePresentMoney = itemView.findViewById<TextView>(R.id.team_account_item_service_charge_present_tv)

            val tvMoney = itemView.findViewById<TextView>(R.id.team_account_item_money_tv)
            val tvSMoney = itemView.findViewById<TextView>(R.id.team_account_item_service_money_tv)
            var fontSize = MyUtils.getFontSize()
            // Height scales with the font size factor while width stays fixed. For example, a
            // factor of 1.5 and a 100px dimension give a 150px card.
            var height = (fontSize * resources.getDimension(R.dimen.item_common_height)).toInt()
            var width = resources.getDimension(R.dimen.item_common_width).toInt()
            itemView.layoutParams = LinearLayout.LayoutParams(width,height)
            // Above a 1.2 factor, the two amount labels use 14sp instead of 16sp, because
            // TextView.textSize is set in sp.
            if(fontSize>1.2){
                tvMoney.textSize = 14F
                tvSMoney.textSize = 14F
            }else{
                tvMoney.textSize = 16F
                tvSMoney.textSize = 16F
            }
            return vh
        }

        override fun setVHData(holder: RecyclerView.ViewHolder?, bean: Any?, position: Int) {
            // The casts throw ClassCastException if the adapter is fed anything other than
            // AccountEntity rows and MyViewHolder holders.
            val accountEntity = bean as AccountEntity
            val vh = holder as MyViewHolder
            vh.operatorName!!.text = accountEntity.operatorName
            // Each amount defaults to empty, so a value without the unit character is shown blank.
            var remainMoney:String = ""
            var presentMoney:String = ""
            var serviceMoney = ""
            var servicePresentMoney = ""
            // Amounts arrive with a trailing "元" unit; strip it before display
            if(accountEntity.remainMoney.contains("元")){
                // Only the last character is dropped. For example, "12.50元" becomes "12.50".
                remainMoney = accountEntity.remainMoney.substring(0,accountEntity.remainMoney.length - 1)
            }
            if(accountEntity.giveRemain.contains("元")){
                presentMoney = accountEntity.giveRemain.substring(0,accountEntity.giveRemain.length - 1)
            }
            if(accountEntity.serviceRemain.contains("元")){
                serviceMoney = accountEntity.serviceRemain.substring(0,accountEntity.serviceRemain.length - 1)
            }
            if(accountEntity.serviceGiveRemain.contains("元")){
                servicePresentMoney = accountEntity.serviceGiveRemain.substring(0,accountEntity.serviceGiveRemain.length - 1)
            }

            vh.remainMoney!!.text = remainMoney
            // Gift balances are shown as add-ons to the main balance, for example " + (赠)3.00". A
            // gift value without the unit shows only the prefix.
            vh.presentMoney!!.text = " + (赠)"+presentMoney
            vh.serviceMoney!!.text = serviceMoney
            vh.servicePresentMoney!!.text = " + (赠)"+servicePresentMoney
        }

    }
    /**
     * The holder's fields start null and are filled in getViewHolder right after construction;
     * setVHData then dereferences them with !!.
     */
    inner class MyViewHolder: BaseRecyclerVH {
        var operatorName:TextView? = null
        var remainMoney:TextView? = null
        var presentMoney:TextView? = null
        var serviceMoney:TextView? = null
        var servicePresentMoney:TextView? = null

        constructor(view: View):super(view)
    }
}
