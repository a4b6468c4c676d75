/*
 * Shows one charging station's details. It reads the station id, distance and origin value from
 * the launching intent, asks HomeViewModel for the station, and fills the header, counts and pile
 * list when stationInfo emits. Each non-null station result then triggers a park-flag request by
 * substId, whose parkString result shows or hides the parking-fee row. Clicks dial the station
 * phone, open map navigation from the current location to the station, or open OrderActivity for a
 * tapped pile, forwarding the origin value.
 */
package com.talvolio.ui.home

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talvolio.R
import com.talvolio.entity.ItemStationDetail
import com.talvolio.map.MapUtils
import com.talvolio.ui.recharge.OrderActivity
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.HomeViewModel
import com.talvolio.widget.MyItemDecoration

import ke.core.activity.BaseActivity
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH
import ke.core.recycler.OnItemClickListener

import kotlinx.android.synthetic.main.activity_station_detail.*

/**
 * 电站详情
 */
class StationDetailActivity : BaseActivity(R.layout.activity_station_detail), OnItemClickListener {
    private lateinit var homeViewModel: HomeViewModel
    // A value of 0 means no id was passed, and then distance is not read and stays "".
    private var stationId: Int = 0
    private var distance: String = ""
    private var imageUrl: String? = null
    private var myAdapter: MyAdapter? = null

    // Read from the intent only to be forwarded unchanged to OrderActivity when a pile is tapped.
    private var orginActivity = 0

    // MIN_VALUE stays in place when MyApp has no location, both at startup and at navigation
    // click, and is then what openMap receives.
    private var mCurrentLatitude = java.lang.Double.MIN_VALUE
    private var mCurrentLongitude = java.lang.Double.MIN_VALUE
    private var stationLongitude = ""
    private var stationLatitude = ""
    private var stationPhone = ""

    override fun initConfig() {
        setTitleViewID(R.id.station_detail_title)
    }

    override fun initView() {
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))

        homeViewModel = ViewModelProviders.of(this).get(HomeViewModel::class.java)
        // Any exception here, such as the !! on a missing distance when stationId is nonzero, only
        // produces a toast; fields read after the failing one keep their defaults, so
        // orginActivity can remain 0.
        try {
            stationId = intent.getIntExtra("stationId", 0)
            if (stationId != 0) {
                distance = intent.getStringExtra("distance")!!
            }

            orginActivity = intent.getIntExtra("orginActivity", 0)
        } catch (e: Exception) {
            showToast(e.message)
        }

        // The adapter exists before initData registers observers, so the station observer can call
        // setList on it.
        myAdapter = MyAdapter(this)

        station_detail_charging_pile_rv.layoutManager = LinearLayoutManager(this)
        station_detail_charging_pile_rv.addItemDecoration(MyItemDecoration(0, 0, 0, 1))
        station_detail_charging_pile_rv.adapter = myAdapter
        myAdapter!!.setOnItemClickListener(this)
    }

    override fun initData() {
        common_title_tv.text = "电站详情"
        if (MyApp.getmBDLocation() != null) {
            mCurrentLongitude = MyApp.getmBDLocation().longitude
            mCurrentLatitude = MyApp.getmBDLocation().latitude
        }
        // The request is made before observing; LiveData hands its latest value to an observer
        // once it becomes active, so an early result is not lost.
        homeViewModel.getStationDetails(this, stationId)
        homeViewModel.stationInfo.observe(this, Observer { item ->
            if (item != null) {
                // A non-empty imageUrl is decoded as a local file path; decodeFile returns null
                // for a missing or undecodable file, and the default header image is used instead.
                if (item.imageUrl.isEmpty()){
                    station_detail_headimage_iv.setImageResource(R.drawable.station_detail_head_img)
                } else {
                    imageUrl = item.imageUrl
                    val bm: Bitmap? = BitmapFactory.decodeFile(imageUrl)
                    if (bm != null) {
                        station_detail_headimage_iv.setImageBitmap(bm)
                    } else {
                        station_detail_headimage_iv.setImageResource(R.drawable.station_detail_head_img)
                    }
                }
                station_detail_station_name_tv.text = "${item.substName} ( ${item.operatorName} ) "
                station_detail_address_tv.text = item.address
                station_detail_distance_tv.text = distance
                stationPhone = item.mobile
                station_detail_telphone_tv.text = item.mobile
                station_detail_DC_empty_num_tv.text = item.dcOnlineNum
                station_detail_DC_total_num_tv.text = item.dcNum
                station_detail_AC_empty_num_tv.text = item.acOnlineNum
                station_detail_AC_total_num_tv.text = item.acNum
                stationLatitude = item.latitude
                stationLongitude = item.longitude

                // The list is replaced only when piles exist; a null or empty pileList leaves any
                // rows already shown untouched.
                if (item.pileList != null && item.pileList!!.isNotEmpty()) {
                    myAdapter!!.setList(MyUtils.transListToLinkedList(item.pileList))
                }

                // The park-flag request depends on substId from this result, so it runs once per
                // non-null station emission.
                homeViewModel.getParkFlag(this, item.substId)
            } else {
                // A null emission is treated as failure and reported with the view model's
                // errorInfo.
                showToast(homeViewModel.errorInfo)
            }
        })

        // A null parkString hides both the fee row and its divider; a toast appears only when
        // errorInfo is non-empty, so a null without an error hides the row silently.
        homeViewModel.parkString.observe(this, Observer { item ->
            if (item != null) {
                station_detail_park_fee_ll.visibility = View.VISIBLE
                station_detail_park_fee_divide.visibility = View.VISIBLE
                station_detail_park_fee_tv.text = item
            } else {
                station_detail_park_fee_ll.visibility = View.GONE
                station_detail_park_fee_divide.visibility = View.GONE
                if (homeViewModel.errorInfo.isNotEmpty()){
                    showToast(homeViewModel.errorInfo)
                }
            }
        })
    }

    override fun initListener() {
        common_back_rl.setOnClickListener(this)
        station_detail_telphone_ll.setOnClickListener(this)
        station_detail_navigation_ll.setOnClickListener(this)
    }

    // Receives clicks from the three listeners registered in initListener; the view is assumed
    // non-null.
    override fun widgetClick(v: View?) {
        when (v!!.id) {
            R.id.common_back_rl -> {
                closeActivity(this)
            }
            R.id.station_detail_telphone_ll -> {
                val intent = Intent(Intent.ACTION_DIAL)
                // ACTION_DIAL only opens the dialer with the number filled in; before station info
                // arrives stationPhone is "" and the URI is just "tel:".
                val data = Uri.parse("tel:$stationPhone")
                intent.data = data
                startActivity(intent)
            }
            R.id.station_detail_navigation_ll -> {
                // 调起地图导航
                if (MyApp.getmBDLocation() != null) {
                    // The location is refreshed at click time, so navigation starts from where the
                    // user is now, not where they were when the screen opened.
                    mCurrentLongitude = MyApp.getmBDLocation().longitude
                    mCurrentLatitude = MyApp.getmBDLocation().latitude
                }

                if (stationLongitude.isNotEmpty() && stationLatitude.isNotEmpty()) {
                    // Longitude is passed before latitude for both points.
                    MapUtils.openMap(this, mCurrentLongitude, mCurrentLatitude, stationLongitude.toDouble(), stationLatitude.toDouble(), "", "")
                } else {
                    showToast("无法获取到电站位置，无法使用地图")
                }
            }

        }
    }

    // p1 is the tapped row's item; the cast relies on the adapter holding only ItemStationDetail
    // objects from pileList.
    override fun onItemClick(p0: View?, p1: Any?, position: Int, id: Long) {
        val item: ItemStationDetail = p1 as ItemStationDetail
        val bundle = Bundle()
        bundle.putInt("pileId", item.pileId)
        bundle.putInt("orginActivity", orginActivity)
        bundle.putString("pileCode", item.pileCode)
        openActivity(OrderActivity::class.java, bundle)
    }

    /**
     * 内部类
     */
    inner class MyViewHolder(itemView: View) : BaseRecyclerVH(itemView) {
        var acDcType: TextView? = null
        var pileNum: TextView? = null
        var voltageRange: TextView? = null
        var emptyNum: TextView? = null
        var totalNum: TextView? = null
        var gunLL: LinearLayout? = null
        var offlineTv: TextView? = null
        var voltageRangeTip: TextView? = null
        var gunIv: ImageView? = null
        var stationIv: ImageView? = null
    }

    // The context is used only to get the LayoutInflater for rows.
    inner class MyAdapter(private var context: Context) : BaseRecyclerAdapter() {

        /**
         * Only an onlineFlag of 1 counts as online; any other value takes the offline branch. Each
         * branch sets both visibility and icons, so a recycled holder never keeps the state of the
         * row it showed before.
         */
        override fun setVHData(viewHolder: RecyclerView.ViewHolder?, item: Any?, position: Int) {
            val mData = item as ItemStationDetail
            val mViewHolder = viewHolder as MyViewHolder

            // The pile type is prefixed to a fixed label, so type "X" shows as "X桩体号：".
            mViewHolder.acDcType!!.text = "${mData.acDcType}桩体号："
            mViewHolder.pileNum!!.text = mData.pileCode
            mViewHolder.voltageRange!!.text = mData.voltageScope
            // 在线时显示电枪信息，离线时显示离线提示
            if (mData.onlineFlag == 1) {
                mViewHolder.gunLL!!.visibility = View.VISIBLE
                mViewHolder.offlineTv!!.visibility = View.GONE
                mViewHolder.emptyNum!!.text = mData.freeGunNum
                mViewHolder.totalNum!!.text = mData.gunNum
                // resources comes from the enclosing activity, since this is an inner class.
                mViewHolder.gunIv!!.setImageDrawable(resources.getDrawable(R.drawable.station_detail_empty))
                mViewHolder.stationIv!!.setImageDrawable(resources.getDrawable(R.drawable.item_station_detail_pile))
            } else {
                mViewHolder.gunLL!!.visibility = View.GONE
                mViewHolder.offlineTv!!.visibility = View.VISIBLE
                mViewHolder.gunIv!!.setImageDrawable(resources.getDrawable(R.mipmap.icon_offline))
                mViewHolder.stationIv!!.setImageDrawable(resources.getDrawable(R.mipmap.icon_offline_pile))
            }
        }

        override fun getViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(context)
            // Passing parent with attachToRoot false gives the row the parent's layout params
            // while leaving attachment to the RecyclerView.
            val view = inflater.inflate(R.layout.item_station_detail, parent, false)

            // Every view reference is looked up once here, so setVHData can use them with !!
            // without further findViewById calls.
            val viewHolder = MyViewHolder(view)
            viewHolder.acDcType = view.findViewById(R.id.item_station_detail_type_tv)
            viewHolder.pileNum = view.findViewById(R.id.item_station_detail_pile_num_tv)
            viewHolder.voltageRange = view.findViewById(R.id.item_station_detail_voltage_range_tv)
            viewHolder.emptyNum = view.findViewById(R.id.item_station_detail_empty_num_tv)
            viewHolder.totalNum = view.findViewById(R.id.item_station_detail_total_num_tv)
            viewHolder.gunLL = view.findViewById(R.id.item_station_detail_gun_ll)
            viewHolder.offlineTv = view.findViewById(R.id.item_station_detail_offline_tv)
            viewHolder.voltageRangeTip = view.findViewById(R.id.item_station_detail_voltage_range_tip_tv)
            viewHolder.gunIv = view.findViewById(R.id.item_station_detail_gun_iv)
            viewHolder.stationIv = view.findViewById(R.id.item_station_detail_iv)

            return viewHolder
        }
    }
}
