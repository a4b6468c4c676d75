/*
 * Shows the user's charging orders in a list and opens a follow-up screen for a tapped order.
 * initView builds the RecyclerView with the inner MyAdapter and registers this activity as its
 * item click listener. initData then starts the load on HomeViewModel and feeds each chargingList
 * emission into the adapter. initView must run before initData, because it sets homeViewModel and
 * myAdapter, which initData dereferences. Taps open another screen with request code 1004, and an
 * OK result for that code reloads the list.
 */
package com.talvolio.ui.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talvolio.R
import com.talvolio.entity.ChargingListEntity
import com.talvolio.ui.recharge.OrderDetailActivity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.HomeViewModel
import com.talvolio.widget.MyItemDecoration

import ke.core.activity.BaseActivity
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH
import ke.core.recycler.OnItemClickListener

import androidx.lifecycle.ViewModelProviders

import kotlinx.android.synthetic.main.activity_charging_list.*

class ChargingListActivity : BaseActivity(R.layout.activity_charging_list),OnItemClickListener{
    private lateinit var homeViewModel: HomeViewModel
    private var myAdapter:MyAdapter?=null
    override fun initConfig() {
        setTitleViewID(R.id.charging_list_title)
    }
    override fun initView() {
        // Puts the whole window on a hardware layer drawn with the Paint that MyUtils.getMatrix
        // returns, so that paint's effect covers every view in the window.
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))
        homeViewModel=ViewModelProviders.of(this).get(HomeViewModel::class.java)
        charging_list_rv.layoutManager=LinearLayoutManager(this)
        myAdapter= MyAdapter(this)
        charging_list_rv.addItemDecoration(MyItemDecoration(0,0,10,0))
        charging_list_rv.adapter=myAdapter
        myAdapter!!.setOnItemClickListener(this)
    }

    override fun initData() {
        common_title_tv.text=getString(R.string.charging_list_title)
        // The load starts before the observer is registered. A LiveData hands its latest value to
        // a new observer, so a result that arrives first is still delivered.
        homeViewModel.loadChargingList(this)
        homeViewModel.chargingList.observe(this, Observer {
            // The loading indicator is dismissed on every emission. A null list means the load
            // failed or found no orders, so the list is emptied and errorInfo is shown.
            LoadingManager.dissmissLoading()
            if (it != null) {
                myAdapter!!.setList(MyUtils.transListToLinkedList(it))
            } else {
                myAdapter!!.removeAll()
                showToast(homeViewModel.errorInfo)
            }
        })
    }

    override fun initListener() {
        common_back_rl.setOnClickListener(this)
    }

    override fun widgetClick(p0: View?) {
        when(p0!!.id){
            R.id.common_back_rl->closeActivity(this)
        }
    }

    // The cast throws if the clicked item is not a ChargingListEntity. bookType 0 always opens
    // ChargingActivity. For any other bookType, chargeState of 3 or more, except 11, also opens
    // ChargingActivity, and anything else opens OrderDetailActivity with pileCode added. For
    // example, bookType 1 with chargeState 5 opens ChargingActivity, while chargeState 2 or 11
    // opens OrderDetailActivity.
    override fun onItemClick(p0: View?, p1: Any?, p2: Int, p3: Long) {
        val chargingListEntity=p1 as ChargingListEntity
        val bundle= Bundle()
        bundle.putString("serialnumber",chargingListEntity.serialnumber)
        // Every target gets serialnumber, plus this class's simple name under activityType.
        bundle.putString("activityType",ChargingListActivity::class.simpleName)
        if (chargingListEntity.bookType==0){
            openActivity(ChargingActivity::class.java,bundle,1004)
        }else{
            if (chargingListEntity.chargeState>=3&&chargingListEntity.chargeState!=11){
                openActivity(ChargingActivity::class.java,bundle,1004)
            }else{
                bundle.putString("pileCode",chargingListEntity.pileCode)
                openActivity(OrderDetailActivity::class.java,bundle,1004)
            }
        }
      }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 1004 with RESULT_OK triggers a reload. A cancelled or other result
        // leaves the current list as shown.
        if (requestCode==1004&&resultCode== Activity.RESULT_OK){
            homeViewModel.loadChargingList(this)
        }
    }

    // The views start null and are filled by getViewHolder right after construction. setVHData
    // dereferences each one with !!, so item_charging must contain every id looked up there.
    inner class MyViewHolder(itemView: View):BaseRecyclerVH(itemView){
        var operatorName:TextView?=null
        var beginDate:TextView?=null
        var waterNo:TextView?=null
        var pileNo:TextView?=null
        var value:TextView?=null
        var icon:ImageView?=null
        var orderIcon:ImageView?=null
    }
    inner class MyAdapter(private var context:Context):BaseRecyclerAdapter(){
        override fun setVHData(p0: RecyclerView.ViewHolder?, p1: Any?, p2: Int) {
            val chargingListEntity=p1 as ChargingListEntity
            val holder=p0 as MyViewHolder
            holder.operatorName!!.text=chargingListEntity.stationName
            holder.waterNo!!.text=chargingListEntity.serialnumber
            holder.beginDate!!.text=chargingListEntity.payDate
            holder.value!!.text=chargingListEntity.prechargeMoney
            holder.pileNo!!.text=chargingListEntity.pileCode
            // orgFlag 2 shows the team icon, and every other value shows the default charging
            // icon.
            if (chargingListEntity.orgFlag==2){
                holder.icon!!.setImageResource(R.mipmap.team_icon_round)
            }else{
                holder.icon!!.setImageResource(R.mipmap.item_chargind)
             }
            // The order icon is hidden for bookType 0 and shown for every other value, the same
            // split that onItemClick uses for routing.
            if (chargingListEntity.bookType==0){
                holder.orderIcon!!.visibility=View.GONE
            }else{
                holder.orderIcon!!.visibility=View.VISIBLE
            }
        }

        override fun getViewHolder(p0: ViewGroup?, p1: Int): RecyclerView.ViewHolder {
            // Inflates against the parent without attaching, so the parent's layout params apply
            // while the RecyclerView still adds the view itself.
            val itemView=LayoutInflater.from(context).inflate(R.layout.item_charging,p0,false)
            val holder=MyViewHolder(itemView!!)
            holder.operatorName=itemView.findViewById(R.id.item_charging_operator_name_tv)
            holder.beginDate=itemView.findViewById(R.id.item_charging_begin_time_tv)
            holder.waterNo=itemView.findViewById(R.id.item_charging_water_no_tv)
            holder.value=itemView.findViewById(R.id.item_charging_value_tv)
            holder.pileNo=itemView.findViewById(R.id.item_charging_pile_no_tv)
            holder.icon=itemView.findViewById(R.id.item_charging_icon_iv)
            holder.orderIcon=itemView.findViewById(R.id.item_charging_order_icon_iv)
            return holder
        }
    }
}
