/*
 * Shows the user's collected charging stations in a list, where each row can open station details,
 * cancel the collection or start navigation. initView creates the DrawerViewModel and
 * StationAdapter and wires up the RecyclerView. initListener and initData then use both objects,
 * so they depend on initView having run first. initData reads the last known location, requests
 * the station list and observes two LiveData streams: collectStation refills the adapter, and
 * deleteStation removes the row whose index the collection button stored in position.
 */
package com.talvolio.ui.drawer

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talvolio.R
import com.talvolio.entity.SubstEntity
import com.talvolio.map.MapUtils
import com.talvolio.ui.home.StationDetailActivity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.DrawerViewModel
import com.talvolio.widget.MyItemDecoration

import ke.core.fragment.BaseFragment
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH
import ke.core.recycler.OnItemClickListener

class CollectionStationFragment : BaseFragment(R.layout.collection_station_fragment), OnItemClickListener {
    private lateinit var drawerViewModel: DrawerViewModel//抽屉
    private var stationAdapter: StationAdapter? = null//列表
    /**
     * Shared between a row's collection click and the deleteStation observer: the click stores the
     * row index, and the observer removes that row when the result arrives.
     */
    private var position: Int = 0//移除收藏位置
    /**
     * Double.MIN_VALUE stays as the coordinate when no location has been recorded; it is then sent
     * as text to loadStationData and used for navigation.
     */
    private var mCurrentLongitude = Double.MIN_VALUE//当前经度
    private var mCurrentLatitude = Double.MIN_VALUE//当前纬度

    override fun initListener() {
        // Uses !! on stationAdapter, so this throws if initView has not created the adapter yet.
        stationAdapter!!.setOnItemClickListener(this)//站点点击事件
    }

    override fun initData() {
        //当前位置
        if (MyApp.getmBDLocation() != null) {
            // Both coordinates are copied only when a location exists; otherwise the defaults
            // above are kept.
            mCurrentLongitude = MyApp.getmBDLocation().longitude
            mCurrentLatitude = MyApp.getmBDLocation().latitude
        }

        //请求数据
        if (MyUtils.obtainMapPermission(requireContext())) {
            // Reached when obtainMapPermission returns true: no station request is made, though
            // the observers below are still registered.
            showToast("您未授予位置权限，无法使用此功能，若使用请先授权")
        } else {
            drawerViewModel.loadStationData(requireContext(), mCurrentLongitude.toString(), mCurrentLatitude.toString())
        }

        //站点列表监听
        drawerViewModel.collectStation.observe(this, Observer { list ->
            if (list != null) {//获取全部数据成功
                // A non-null list replaces the whole adapter content: old rows are cleared, then
                // the list is converted by transListToLinkedList and passed to setList. A null
                // list leaves the rows unchanged and shows errorInfo instead.
                stationAdapter!!.removeAll()
                stationAdapter!!.notifyDataSetChanged()
                stationAdapter!!.setList(MyUtils.transListToLinkedList(list))//添加数据
            } else {
                showToast(drawerViewModel.errorInfo)
            }
        })

        //移除收藏监听
        drawerViewModel.deleteStation.observe(this, Observer { b ->
            LoadingManager.dissmissLoading()
            // On success this removes the row stored in position at click time; the loading dialog
            // is dismissed in either case.
            if (b) {
                stationAdapter!!.removeObject(position)
                stationAdapter!!.notifyDataSetChanged()
            }
            // errorInfo is shown after both success and failure.
            showToast(drawerViewModel.errorInfo)
        })
    }

    override fun initView() {
        view?.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))//按MyApp.bgBlack设置图层画笔
        // Scoped to this fragment, so the observers registered in initData read from this same
        // instance.
        drawerViewModel = ViewModelProviders.of(this).get(DrawerViewModel::class.java)
        stationAdapter = StationAdapter()

        //站点列表RV
        view?.findViewById<RecyclerView>(R.id.collection_station_fragment_rv)!!.addItemDecoration(MyItemDecoration(0, 0, 0, 10))
        view?.findViewById<RecyclerView>(R.id.collection_station_fragment_rv)!!.layoutManager = LinearLayoutManager(context,
                LinearLayoutManager.VERTICAL, false)
        // The adapter is attached after the decoration and the vertical layout manager; each
        // lookup uses !!, so a missing view or RecyclerView id throws.
        view?.findViewById<RecyclerView>(R.id.collection_station_fragment_rv)!!.adapter = stationAdapter
    }

    override fun widgetClick(view: View) {

    }

    //列表点击事件
    override fun onItemClick(view: View, items: Any, position: Int, childPosition: Long) {
        // items is cast to SubstEntity, so the adapter must only hold SubstEntity objects.
        val substEntity = items as SubstEntity
        val intent = Intent(activity, StationDetailActivity::class.java)//站点详情页
        // The station id, its distance text and an origin flag are passed as extras to
        // StationDetailActivity.
        intent.putExtra("stationId", substEntity.substId)//站点Id
        intent.putExtra("distance", substEntity.distance)//当前距离站点距离
        intent.putExtra("orginActivity", 0)//从哪儿进入当前界面
        startActivity(intent)
    }

    //站点适配器
    inner class StationAdapter : BaseRecyclerAdapter() {
        protected override fun getViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // attachToRoot is false because RecyclerView attaches row views itself; the child
            // views are looked up once here and kept on the holder for setVHData.
            val view = LayoutInflater.from(this@CollectionStationFragment.context).inflate(R.layout.item_station, viewGroup,
                    false)
            val holder = SViewHolder(view)
            holder.substName = view.findViewById(R.id.item_station_subst_name_tv)//站点名称
            holder.address = view.findViewById(R.id.item_station_address_tv)//地址
            holder.distance = view.findViewById(R.id.item_station_distance_tv)//距离
            holder.dcNum = view.findViewById(R.id.item_station_dc_total_tv)//直流总数量
            holder.acNum = view.findViewById(R.id.item_station_ac_total_tv)//交流总数量
            holder.dcOnlineNum = view.findViewById(R.id.item_station_dc_online_tv)//直流可用数量
            holder.acOnlineNum = view.findViewById(R.id.item_station_ac_online_tv)//交流可用数量
            holder.serviceFee = view.findViewById(R.id.item_station_service_fee_tv)//服务费
            holder.minFee = view.findViewById(R.id.item_station_min_fee_tv)//电费
            holder.collection = view.findViewById(R.id.item_station_collection_ll)//收藏
            holder.navigation = view.findViewById(R.id.item_station_navigation_ll)//导航

            return holder
        }

        protected override fun setVHData(viewHolder: RecyclerView.ViewHolder, items: Any, position: Int) {
            val holder = viewHolder as SViewHolder
            val entity = items as SubstEntity

            //数据绑定
            holder.substName!!.setText(entity.substName)//站点名称
            holder.address!!.setText(entity.address)//地址
            holder.distance!!.setText(entity.distance)//距离
            holder.dcNum!!.setText(entity.dcNum.toString())//直流总数量
            holder.acNum!!.setText(entity.acNum.toString())//交流总数量
            holder.dcOnlineNum!!.setText(entity.dcOnlineNum.toString())//直流可用数量
            holder.acOnlineNum!!.setText(entity.acOnlineNum.toString())//交流可用数量
            holder.serviceFee!!.setText(entity.serviceFee)//服务费
            holder.minFee!!.setText(entity.minFee)//电费
            // Example: storeFlag 1 gives a selected collection button, and 0 an unselected one.
            holder.collection!!.isSelected = entity.storeFlag != 0//默认收藏状态，0代表未收藏、其余代表已经收藏

            //收藏按钮：取消收藏
            holder.collection!!.setOnClickListener {
                // adapterPosition is read at click time, not at bind time, so a row shifted up by
                // an earlier removal still reports its current index to both position and
                // removeStationCollection.
                this@CollectionStationFragment.position = holder.adapterPosition
                LoadingManager.showLoading(requireContext(), "正在取消收藏请稍后...")
                drawerViewModel.removeStationCollection(requireContext(), entity.substId, holder.adapterPosition)//取消收藏
            }

            //导航
            holder.navigation!!.setOnClickListener {
                // The location is re-read on each tap; if none exists, the last stored coordinates
                // or the Double.MIN_VALUE defaults are passed to openMap.
                if (MyApp.getmBDLocation() != null) {//添加当前位置
                    mCurrentLongitude = MyApp.getmBDLocation().longitude
                    mCurrentLatitude = MyApp.getmBDLocation().latitude
                }
                MapUtils.openMap(context!!, mCurrentLongitude, mCurrentLatitude, entity.longitude,
                        entity.latitude, "", "")
            }
        }
    }

    /**
     * Holds the row views found in getViewHolder; setVHData unwraps them with !!, so each field it
     * uses must be assigned there.
     */
    inner class SViewHolder(itemView: View) : BaseRecyclerVH(itemView) {
        var substName: TextView? = null//站点名称
        var operatorName: TextView? = null//运营商名称
        var address: TextView? = null//地址
        var distance: TextView? = null//距离
        var acNum: TextView? = null//交流总数量
        var dcNum: TextView? = null//直流总数量
        var acOnlineNum: TextView? = null//交流可用数量
        var dcOnlineNum: TextView? = null//直流可用数量
        var serviceFee: TextView? = null//服务费
        var minFee: TextView? = null//电费
        var collection: LinearLayout? = null//收藏
        var navigation: LinearLayout? = null//导航
    }
}
