/*
 * Shows the member's account balances, one horizontal list item per operator, and links to the
 * coupon, record, invoice and card screens. initView sets up the RecyclerView and initData calls
 * loadData, which fetches the accounts through MyHttpUtils.listAccountInfo. When data arrives, the
 * list goes into MyAdapter; an empty result hides the list and its tip. Each item's two recharge
 * buttons open a recharge screen for that operator with request code 1001. When such a screen
 * returns RESULT_OK, onActivityResult calls loadData again so the balances refresh.
 */
package com.talvolio

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.talvolio.entity.AccountEntity
import com.talvolio.entity.HttpResponseEntity
import com.talvolio.ui.account.MyCardActivity
import com.talvolio.utils.MyHttpUtils
import com.talvolio.utils.MyUtils
import com.talvolio.widget.MyItemDecoration
import ke.core.activity.BaseActivity
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH
import ke.http.MyHttpCallBack
import ke.http.MyHttpParams

/*
*  账号余额
 */

class MyAccountActivity : BaseActivity(R.layout.activity_my_account,R.id.my_account_title) {
    /**
     * Created in initView before initData runs, so loadData's callback can rely on it being set.
     */
    private var myAdapter: MyAdapter? = null
    override fun initView() {
        myAdapter = MyAdapter(this)
        findViewById<RecyclerView>(R.id.my_account_company_rv).layoutManager = LinearLayoutManager(this,RecyclerView.HORIZONTAL,false)
        // Adds spacing between the side-by-side account cards, which scroll horizontally.
        findViewById<RecyclerView>(R.id.my_account_company_rv).addItemDecoration(MyItemDecoration(10,10,0,0))
        findViewById<RecyclerView>(R.id.my_account_company_rv).adapter = myAdapter
    }
    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv).text = getString(R.string.my_account)
        loadData()
    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.common_back_rl).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.my_account_coupon_ll).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.my_account_recharge_record_ll).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.my_account_charge_record_ll).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.my_account_invoice_ll).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.my_account_invoice_history_ll).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.my_account_bind_card_ll).setOnClickListener(this)
    }

    override fun widgetClick(v: View?) {
        when(v!!.id){
            R.id.common_back_rl ->{
                closeActivity(this)
            }
            R.id.my_account_coupon_ll ->{
                openActivity(CouponActivity::class.java)
            }
            R.id.my_account_recharge_record_ll ->{
                openActivity(RechargeRecordActivity::class.java)
            }
            R.id.my_account_charge_record_ll ->{
                val bundle = Bundle()
                // The target screen receives this class's simple name under "activityType".
                bundle.putString("activityType", MyAccountActivity::class.java.simpleName)
                openActivity(ChargeRecordActivity::class.java,bundle)
            }
            R.id.my_account_invoice_ll ->{
                openActivity(InvoicingListActivity::class.java)
            }
            R.id.my_account_invoice_history_ll ->{
                openActivity(InvoicingHistoryActivity::class.java)
            }
            R.id.my_account_bind_card_ll ->{
                openActivity(MyCardActivity::class.java)
            }
        }

    }

    /**
     * Binds AccountEntity rows into cards that show the main balance and the service-fee balance,
     * each with a gifted part and its own recharge button.
     */
    inner class MyAdapter(private val context: Context):BaseRecyclerAdapter(){
        override fun setVHData(p0: RecyclerView.ViewHolder?, p1: Any?, p2: Int) {
            val accountEntity = p1 as AccountEntity
            val holder = p0 as MyViewHolder
            holder.operatorName!!.text = accountEntity.operatorName
            var remainMoney = ""
            var remainPresent = ""
            var serviceRemain = ""
            var serviceRemainPresent = ""
            // Keeps everything but the last character when the text contains "元", e.g. "12.50元"
            // becomes "12.50". Text without "元" shows as an empty string.
            if (accountEntity.remainMoney.contains("元"))
                remainMoney = accountEntity.remainMoney.substring(0,accountEntity.remainMoney.length-1)
            if (accountEntity.giveRemain.contains("元"))
                remainPresent = accountEntity.giveRemain.substring(0,accountEntity.giveRemain.length-1)
            if (accountEntity.serviceRemain.contains("元"))
                serviceRemain = accountEntity.serviceRemain.substring(0,accountEntity.serviceRemain.length-1)
            if (accountEntity.serviceGiveRemain.contains("元"))
                serviceRemainPresent = accountEntity.serviceGiveRemain.substring(0,accountEntity.serviceGiveRemain.length-1)
            holder.remainMoney!!.text = remainMoney
            // The gifted amount is shown as a suffix after the main figure, e.g. " + (赠)3.00".
            holder.presentMoney!!.text = " + (赠)$remainPresent"
            holder.serviceMoney!!.text = serviceRemain
            holder.servicePresentMoney!!.text = " + (赠)$serviceRemainPresent"
            // A new listener is set on every bind, so a recycled holder always opens the screen
            // for the account it shows now.
            holder.charge!!.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    val bundle = Bundle()
                    bundle.putInt("operatorId",accountEntity.operatorId)
                    // Request code 1001 is the one onActivityResult checks, so a successful
                    // recharge reloads the list.
                    openActivity(RechargeInOperatorActivity::class.java,bundle,1001)
                }
            })
            holder.service_charge!!.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    val bundle = Bundle()
                    bundle.putInt("operatorId",accountEntity.operatorId)
                    openActivity(RechargeInServiceActivity::class.java,bundle,1001)
                }
            })
        }

        /**
         * Item height is scaled by the app font size while width stays fixed, so larger fonts get
         * taller cards.
         */
        override fun getViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            val rootView = LayoutInflater.from(context).inflate(R.layout.my_account_item,parent,false)
            val holder = MyViewHolder(rootView)
            holder.operatorName = rootView.findViewById(R.id.my_account_item_company_tv)
            holder.remainMoney = rootView.findViewById(R.id.my_account_item_remain_tv)
            holder.presentMoney = rootView.findViewById(R.id.my_account_item_present_tv)
            holder.serviceMoney = rootView.findViewById(R.id.my_account_item_service_charge_tv)
            holder.servicePresentMoney = rootView.findViewById(R.id.my_account_item_service_charge_present_tv)
            holder.charge = rootView.findViewById(R.id.my_account_item_recharge_btn)
            holder.service_charge = rootView.findViewById(R.id.my_account_item_service_charge_recharge_btn)
            val remindTv1 = rootView.findViewById<TextView>(R.id.my_account_item_money_tv)
            val remindTv2 = rootView.findViewById<TextView>(R.id.my_account_item_service_money_tv)
            val fontSize = MyUtils.getFontSize()
            // Multiplies the base height by the font factor, e.g. factor 1.5 on a 100px
            // item_common_height gives 150px.
            val newHeight = (fontSize*this@MyAccountActivity.resources.getDimension(R.dimen.item_common_height)).toInt()
            val newWidth = this@MyAccountActivity.resources.getDimension(R.dimen.item_common_width).toInt()
            val  mLayoutLp = LinearLayout.LayoutParams(newWidth,newHeight)
            rootView.layoutParams = mLayoutLp
            // Above a 1.2 font factor the two label texts drop from 16 to 14 sp so they still fit
            // in the card.
            if (fontSize > 1.2){
                remindTv1.textSize = 14.0f
                remindTv2.textSize = 14.0f
            }else{
                remindTv1.textSize = 16.0f
                remindTv2.textSize = 16.0f
            }
            return holder
        }
    }

    /**
     * All views start null and are filled in getViewHolder right after construction, which is why
     * setVHData dereferences them with !!.
     */
    inner class MyViewHolder(itemView:View) :BaseRecyclerVH(itemView){
        var operatorName:TextView?=null
        //余额
        var remainMoney:TextView?=null
        var presentMoney:TextView?=null
        var charge:Button?=null
        //服务费
        var serviceMoney:TextView?=null
        var servicePresentMoney:TextView?=null
        var service_charge:Button?=null
    }

    /**
     * Requests this member's accounts and either fills the adapter or hides the list, depending on
     * the result. It runs at start and after a successful recharge.
     */
    fun loadData(){
        val params = MyHttpParams()
        params.put("memberId",MyUtils.obtainMemberId(this))
        val httpCall = object :MyHttpCallBack(){
            override fun onSuccess(strResult: String?) {
                val httpResponseEntity = JSONObject.parseObject(strResult, HttpResponseEntity::class.java)
                if (httpResponseEntity.errorCode == 0){
                    // The response's data field holds a JSON array of AccountEntity objects.
                    val accountEntities  = JSONArray.parseArray(httpResponseEntity.data, AccountEntity::class.java)
                    // An empty list hides both the RecyclerView and its tip text rather than
                    // showing an empty strip.
                    if(accountEntities.size > 0){
                        findViewById<RecyclerView>(R.id.my_account_company_rv).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.my_account_tip_tv).visibility = View.VISIBLE
                        // The list is turned into a LinkedList with MyUtils.transListToLinkedList
                        // before the adapter takes it.
                        myAdapter!!.setList(MyUtils.transListToLinkedList(accountEntities))
                    }else{
                        findViewById<RecyclerView>(R.id.my_account_company_rv).visibility = View.GONE
                        findViewById<TextView>(R.id.my_account_tip_tv).visibility = View.GONE
                    }
                }else{
                    // A non-zero errorCode leaves the current list as it is and only shows the
                    // server's message.
                    showToast(httpResponseEntity.errorInfo)
                }
            }

            override fun onFailure(msg: String?) {
                // Network failures show a generic connection message; views keep their previous
                // state.
                showToast(getString(R.string.connect_server_failed))
            }
        }
        MyHttpUtils.listAccountInfo(this,params,httpCall)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for 1001, the recharge screens' request code, trigger a reload; other
        // returns leave the balances as they are.
        if (requestCode == 1001){
            if (resultCode == RESULT_OK){
                //重新更新数据
                loadData()
            }
        }
    }
}
