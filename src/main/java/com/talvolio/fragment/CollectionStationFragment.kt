/*
 * Shows the member's favourited stations in a vertical list and lets them open a station's
 * details, navigate to it on a map, or remove the favourite. initData copies the last known
 * location from MyApp into mCurrentLongitude and mCurrentLatitude, then requests the favourites
 * with those coordinates and the member id, and the parsed SubstEntity list replaces the adapter's
 * rows. stationAdapter is created in initView and dereferenced with !! in initListener and in
 * every callback, so initView has to run first. Removing a favourite posts to the server and, on
 * success, drops the row at its adapter position.
 */
package com.talvolio.fragment

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.talvolio.R
import com.talvolio.StationDetailActivity
import com.talvolio.entity.HttpResponseEntity
import com.talvolio.entity.SubstEntity
import com.talvolio.map.MapUtils
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyHttpUtils
import com.talvolio.utils.MyUtils
import com.talvolio.widget.MyItemDecoration

import ke.core.fragment.BaseFragment
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH
import ke.core.recycler.OnItemClickListener
import ke.http.MyHttpCallBack
import ke.http.MyHttpParams

class CollectionStationFragment : BaseFragment(R.layout.collection_station_fragment), OnItemClickListener {
    private var stationList: List<SubstEntity>? = null
    private var stationAdapter: StationAdapter? = null
    /**
     * Double.MIN_VALUE is the smallest positive double, not a negative number. It stays as the
     * coordinate when no location is known and is then sent as the string "4.9E-324".
     */
    var mCurrentLongitude = Double.MIN_VALUE
    var mCurrentLatitude = Double.MIN_VALUE

    override fun initListener() {
        stationAdapter!!.setOnItemClickListener(this)
    }

    /**
     * The location is read before loadStationData, so the request carries the current coordinates.
     * When getmBDLocation is null, the previous values are sent, which are the MIN_VALUE defaults
     * on the first load.
     */
    override fun initData() {
        if (MyApp.getmBDLocation() != null) {
            mCurrentLongitude = MyApp.getmBDLocation()!!.longitude
            mCurrentLatitude = MyApp.getmBDLocation()!!.latitude
        }
        loadStationData()
    }

    /**
     * The same RecyclerView is looked up for each of the three settings: item spacing, a
     * top-to-bottom non-reversed layout, and the adapter.
     */
    override fun initView() {
        stationAdapter = StationAdapter()
        view!!.findViewById<RecyclerView>(R.id.collection_station_fragment_rv)
            .addItemDecoration(MyItemDecoration(0,0,0,10))
        view!!.findViewById<RecyclerView>(R.id.collection_station_fragment_rv)
            .layoutManager = LinearLayoutManager(context,RecyclerView.VERTICAL,false)
        view!!.findViewById<RecyclerView>(R.id.collection_station_fragment_rv)
            .adapter = stationAdapter
    }

    /**
     * Longitude and latitude are sent as decimal strings along with the member id, and the server
     * reply is handled in onSuccess or onFailure.
     */
    private fun loadStationData() {
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(context))
        params.put("longitude", mCurrentLongitude.toString())
        params.put("latitude", mCurrentLatitude.toString())
        val callBack:MyHttpCallBack = object : MyHttpCallBack() {
            override fun onSuccess(s: String) {
                val result = JSONObject.parseObject(s, HttpResponseEntity::class.java)
                // An errorCode of 0 means success; any other code shows the server's errorInfo in
                // a toast.
                if (result.errorCode == 0) {
                    stationList = JSONArray.parseArray(result.data, SubstEntity::class.java)
                    // If the data parses to null or an empty list, the adapter is left untouched,
                    // so the rows already on screen stay visible.
                    if (stationList != null && stationList!!.isNotEmpty()) {
                        // The old rows are cleared and the view notified before the new list is
                        // handed over as a linked list.
                        stationAdapter!!.removeAll()
                        stationAdapter!!.notifyDataSetChanged()
                        stationAdapter!!.setList(MyUtils.transListToLinkedList(stationList!!))
                    }
                } else {
                    Toast.makeText(context, result.errorInfo, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(s: String) {
                // When the fragment is detached, getString would throw, so the failure toast is
                // skipped.
                if (!isAdded) return
                Toast.makeText(context, getString(R.string.connect_server_failed), Toast.LENGTH_SHORT).show()
            }
        }
        MyHttpUtils.getStationCollection(context!!, params, callBack)
    }

    /**
     * The clicked item is cast to SubstEntity, and its id and distance are passed to
     * StationDetailActivity as the "stationId" and "distance" extras.
     */
    override fun onItemClick(view: View, item: Any, position: Int, id: Long) {
        val station = item as SubstEntity
        val intent = Intent(
            activity,
            StationDetailActivity::class.java
        )
        intent.putExtra("stationId", station.substId)
        intent.putExtra("distance", station.distance)
        startActivity(intent)
    }

    /**
     * Sends substId as storeId with storeType 1. position selects which adapter row is removed
     * once the server confirms.
     */
    fun removeStationCollection(substId: Int, position: Int) {
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(context))
        params.put("storeId", substId)
        params.put("storeType", 1)
        val callBack:MyHttpCallBack = object : MyHttpCallBack() {
            // The loading dialog opens when the request starts. Both onSuccess and onFailure
            // dismiss it, so it closes on every outcome.
            override fun onStart() {
                super.onStart()
                LoadingManager.showLoading(context, getString(R.string.loading_wait))
            }

            override fun onSuccess(s: String) {
                val result = JSONObject.parseObject(s, HttpResponseEntity::class.java)
                if (result.errorCode == 0) {
                    Toast.makeText(context, "取消收藏！！", Toast.LENGTH_SHORT).show()
                    // The row is removed by index and the whole list is redrawn, so the rows below
                    // shift up by one.
                    stationAdapter!!.removeObject(position)
                    stationAdapter!!.notifyDataSetChanged()
                } else {
                    Toast.makeText(context, result.errorInfo, Toast.LENGTH_SHORT).show()
                }
                LoadingManager.dissmissLoading()
            }

            override fun onFailure(s: String) {
                LoadingManager.dissmissLoading()
                Toast.makeText(context, getString(R.string.connect_server_failed), Toast.LENGTH_SHORT).show()
            }
        }
        MyHttpUtils.deleteMemberStore(context!!, params, callBack)
    }

    override fun widgetClick(v: View) {}

    /**
     * Builds each row from item_station, and each row's favourite and navigation buttons call back
     * into the fragment.
     */
    inner class StationAdapter : BaseRecyclerAdapter() {
        override fun getViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val v =
                LayoutInflater.from(context).inflate(R.layout.item_station, parent, false)
            // Child views are looked up once per holder, so setVHData only assigns text and
            // listeners.
            val vh = SViewHolder(v)
            vh.substName = v.findViewById(R.id.item_station_subst_name_tv)
            vh.address = v.findViewById(R.id.item_station_address_tv)
            vh.distance = v.findViewById(R.id.item_station_distance_tv)
            vh.dcNum = v.findViewById(R.id.item_station_dc_total_tv)
            vh.acNum = v.findViewById(R.id.item_station_ac_total_tv)
            vh.dcOnlineNum = v.findViewById(R.id.item_station_dc_online_tv)
            vh.acOnlineNum = v.findViewById(R.id.item_station_ac_online_tv)
            vh.serviceFee = v.findViewById(R.id.item_station_service_fee_tv)
            vh.minFee = v.findViewById(R.id.item_station_min_fee_tv)
            vh.collection = v.findViewById(R.id.item_station_collection_ll)
            vh.navigation = v.findViewById(R.id.item_station_navigation_ll)
            return vh
        }

        override fun setVHData(holder: RecyclerView.ViewHolder, member: Any, position: Int) {
            val vh = holder as SViewHolder
            val station = member as SubstEntity
            vh.substName!!.text = station.substName
            vh.address!!.text = station.address
            vh.distance!!.text = station.distance
            vh.dcNum!!.text = station.dcNum.toString()
            vh.acNum!!.text = station.acNum.toString()
            vh.dcOnlineNum!!.text = station.dcOnlineNum.toString()
            vh.acOnlineNum!!.text = station.acOnlineNum.toString()
            vh.serviceFee!!.text = station.serviceFee
            vh.minFee!!.text = station.minFee
            // The favourite button shows as selected whenever storeFlag is non-zero.
            vh.collection!!.isSelected = station.storeFlag != 0
            // adapterPosition is read at click time, not bind time, so it follows earlier
            // removals. For example, with rows 0 to 2, after row 0 is removed, the former row 2
            // reports position 1.
            vh.collection!!.setOnClickListener { removeStationCollection(station.substId,vh.adapterPosition) }
            vh.navigation!!.setOnClickListener {
                // Refresh the current position before opening the map
                if (MyApp.getmBDLocation() != null) {
                    mCurrentLongitude = MyApp.getmBDLocation()!!.longitude
                    mCurrentLatitude = MyApp.getmBDLocation()!!.latitude
                }
                // The current position is the start point and the station's coordinates are the
                // destination; the last two arguments are passed as empty strings.
                MapUtils.openMap(
                    context!!,
                    mCurrentLongitude, mCurrentLatitude, station.longitude,
                    station.latitude, "", ""
                )
            }
        }

    }

    /**
     * Holds the row views that getViewHolder assigns, so setVHData can fill a row without looking
     * them up again.
     */
    inner class SViewHolder(itemView: View) : BaseRecyclerVH(itemView) {
        var substName: TextView? = null
        var address: TextView? = null
        var distance: TextView? = null
        var dcNum: TextView? = null
        var acNum: TextView? = null
        var dcOnlineNum: TextView? = null
        var acOnlineNum: TextView? = null
        var serviceFee: TextView? = null
        var minFee: TextView? = null
        var collection: LinearLayout? = null
        var navigation: LinearLayout? = null
        var operatorName:TextView? = null
    }
}
