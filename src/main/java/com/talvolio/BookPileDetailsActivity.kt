/*
 * Shows the details of one charging pile, whose id arrives in the "pileId" intent extra. initView
 * reads that id and sets up two lists: a two-column grid of gun tiles backed by MyAdapter and a
 * vertical list of fee-rate strings backed by RAdapter. initData then requests the pile's details
 * through MyHttpUtils while a loading dialog is shown. On a zero errorCode it fills the text
 * fields and hands the gun and fee lists to the adapters. Any other errorCode shows the server's
 * errorInfo, and a failed request shows a connection error.
 */
package com.talvolio

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject
import com.talvolio.entity.ChargingPileDetailEntity
import com.talvolio.entity.GunItemEntity
import com.talvolio.entity.HttpResponseEntity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyHttpUtils
import com.talvolio.utils.MyUtils
import com.talvolio.widget.MyItemDecoration

import ke.core.activity.BaseActivity
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH
import ke.http.MyHttpCallBack
import ke.http.MyHttpParams
import kotlinx.android.synthetic.main.activity_book_pile_details.*

/**
 * 桩详情 Activity
 * */
class BookPileDetailsActivity :
    BaseActivity(R.layout.activity_book_pile_details, R.id.charging_pile_detail_title) {

    //桩ID
    private var pileId = 0

    //桩枪头列表适配器
    private var myAdapter: MyAdapter? = null

    //电费列表适配器
    private var rAdapter: RAdapter? = null

    override fun onBackPressed() {
        closeActivity(this)
    }

    override fun initListener() {
        common_back_rl.setOnClickListener(this)
    }

    override fun widgetClick(v: View?) {
        when (v!!.id){
            R.id.common_back_rl ->{
                closeActivity(this)
            }
        }
    }

    override fun initView() {
        // A missing extra leaves pileId at 0, and that 0 is still sent as the request parameter in
        // initData.
        pileId = intent.getIntExtra("pileId", 0)
        // Two columns, so gun tiles are laid out in pairs.
        charging_pile_detail_gun_rv.layoutManager = GridLayoutManager(this, 2)
        charging_pile_detail_gun_rv.addItemDecoration(MyItemDecoration(10, 10, 10, 10))
        myAdapter = MyAdapter(this)
        charging_pile_detail_gun_rv.adapter = myAdapter
        charging_pile_detail_charging_rv.layoutManager = LinearLayoutManager(this)

        rAdapter = RAdapter(this)
        charging_pile_detail_charging_rv.adapter = rAdapter
    }

    override fun initData() {
        //标题
        common_title_tv.text = "电桩详情"
        // Relies on pileId and both adapters being set in initView. Otherwise the request carries
        // 0 and the !! on the adapters in onSuccess throws.
        var params = MyHttpParams()
        params.put("pileId", pileId)
       var myHttpCallBack = object : MyHttpCallBack() {
            override fun onStart() {
                super.onStart()
                LoadingManager.showLoading(this@BookPileDetailsActivity,getString(R.string.loading_wait))
            }
            override fun onSuccess(response: String?) {
                var result = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                // errorCode 0 means success. The data field is then parsed a second time, into the
                // pile detail entity.
                if (result.errorCode == 0) {
                    var pileItem = JSONObject.parseObject(
                        result.data,
                        ChargingPileDetailEntity::class.java
                    )
                    // "电桩名称"
                    charging_pile_detail_name_tv.text = pileItem.stationName
                    // "电桩编号"
                    charging_pile_detail_pileNum_tv.text = pileItem.pileCode
                    // "电桩类型"
                    charging_pile_detail_type_tv.text = pileItem.acDcType
                    // "额定功率"
                    charging_pile_detail_max_power_tv.text = pileItem.power
                    // "电压范围"
                    charging_pile_detail_voltage_range_tv.text = pileItem.voltageScope
                    // "服务费"
                    charging_pile_detail_service_charge_tv.text = pileItem.serviceRate

                    // Each list is pushed only when it is present and non-empty. A missing or
                    // empty list leaves that adapter with whatever it already held.
                    if (pileItem.feeRates != null && !pileItem.feeRates!!.isEmpty()) {
                        rAdapter!!.setList(MyUtils.transListToLinkedList(pileItem.feeRates))
                    }
                    if (pileItem.gunList != null && !pileItem.gunList!!.isEmpty()) {
                        myAdapter!!.setList(MyUtils.transListToLinkedList(pileItem.gunList))
                    }
                } else {
                    this@BookPileDetailsActivity.showToast(result.errorInfo)
                }
                // Dismissed after both branches, so the dialog opened in onStart closes on success
                // and on a server error alike.
                LoadingManager.dissmissLoading()
            }

            override fun onFailure(response: String?) {
                LoadingManager.dissmissLoading()
                this@BookPileDetailsActivity.showToast(getString(R.string.connect_server_failed))
            }
        }
        MyHttpUtils.getChargingPileDetail(this, params, myHttpCallBack)
    }

    /**
     * 充电枪适配器
     * */
    inner class MyAdapter(private val context: Context) : BaseRecyclerAdapter() {

        override fun setVHData(holder: RecyclerView.ViewHolder?, data: Any?, comment: Int) {
            // The casts assume the adapter holds only GunItemEntity items, which initData ensures
            // by filling it from gunList. The !! on gunId and gunType throws if either is null.
            var gunItemEntity = data as GunItemEntity
            val myholder = holder as MyViewHolder
            //充电枪编号
            myholder.gunId!!.text = MyUtils.numToAZ(gunItemEntity.gunId!!.toInt())
            //充电枪状态
            myholder.gunStateView!!.text = gunItemEntity.gunStateView
            //充电枪类型
            if (gunItemEntity.gunType!!.toInt() == 1) {
                // A gunType of 1 gets the car background. Any other value, for example 2, falls to
                // the bike background in the else branch.
                myholder.gunBg!!.setBackgroundResource(R.drawable.car_normal)
            } else {
                myholder.gunBg!!.setBackgroundResource(R.drawable.bike_normal)
            }
        }

        override fun getViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            // Inflates with attachToRoot false so the RecyclerView attaches the row itself. The
            // child views are cached in the holder so each bind skips findViewById.
            val view =
                LayoutInflater.from(context)
                    .inflate(R.layout.item_charging_pile_detail_gun, parent, false)
            val holder = MyViewHolder(view!!)
            holder.gunBg = view.findViewById<LinearLayout>(R.id.item_charging_pile_detail_ll)
            holder.gunId = view.findViewById<TextView>(R.id.item_charging_pile_detail_gun_id_tv)
            holder.gunStateView =
                view.findViewById<TextView>(R.id.item_charging_pile_detail_gun_state_tv)
            return holder
        }

    }

    // Its fields stay null until getViewHolder assigns them, and setVHData's !! depends on that
    // having happened.
    inner class MyViewHolder(itemView: View) : BaseRecyclerVH(itemView) {
        var gunBg: LinearLayout? = null
        var gunId: TextView? = null
        var gunStateView: TextView? = null

    }

    /**
     * 电费费率列表适配器
     * */
    inner class RAdapter(private val context: Context) : BaseRecyclerAdapter() {

        override fun setVHData(holder: RecyclerView.ViewHolder?, data: Any?, comment: Int) {
            // Each fee-rate entry is a plain string shown as it is, so any other item type in the
            // list makes this cast throw.
            val s = data as String
            val myholder = holder as RViewHolder
            myholder.rate!!.text = s
        }

        override fun getViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            val view =
                LayoutInflater.from(context).inflate(
                    R.layout.item_charging_pile_details_charge,
                    parent,
                    false
                )
            val holder = RViewHolder(view!!)
            holder.rate = view.findViewById<TextView>(R.id.item_charging_pile_detail_rate_tv)
            return holder
        }
    }

    // Caches the single text view of one fee-rate row, assigned in RAdapter.getViewHolder.
    inner class RViewHolder(itemView: View) : BaseRecyclerVH(itemView) {
        var rate: TextView? = null
    }

}
