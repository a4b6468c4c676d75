/*
 * Drives the home screen of a station-finding app: a Baidu map with clustered station markers, a
 * slide-up search panel with history and paged results, a side drawer menu and status badges for
 * orders, promotions and notices. Location fixes, city changes and login results arrive as
 * EventBus messages, and onMessageEvent turns them into map, title and request updates. Map
 * gestures end in onMapStatusChangeFinish, which prunes mSubstMapEntityList, may fetch more
 * stations for the new viewport, and redraws every marker from that list through the
 * ClusterManager. BaseActivity drives initView, initListener and initData, and initListener relies
 * on the map and cluster manager that initView creates. Network calls go through MyHttpUtils with
 * callbacks that update views directly, and onStop cancels every request tagged with this
 * activity.
 */
package com.talvolio

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.view.animation.TranslateAnimation
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.jpush.android.api.JPushInterface

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.baidu.location.BDLocation
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MyLocationConfiguration
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.talvolio.database.CityDataBaseAction
import com.talvolio.database.SearchHistoryDBAction
import com.talvolio.entity.CityEntity
import com.talvolio.entity.HttpResponseEntity
import com.talvolio.entity.MainInfoEntity
import com.talvolio.entity.MapRectEntity
import com.talvolio.entity.MessageEvent
import com.talvolio.entity.SubstEntity
import com.talvolio.entity.SubstMapEntity
import com.talvolio.map.MapUtils
import com.talvolio.map.OrientationListener
import com.talvolio.map.clusterutil.clustering.Cluster
import com.talvolio.map.clusterutil.clustering.ClusterItem
import com.talvolio.map.clusterutil.clustering.ClusterManager
import com.talvolio.popupwindow.OpenNotificationPopupWindow
import com.talvolio.push.NotificationUtils
import com.talvolio.simple.UserEntity
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyHttpUtils
import com.talvolio.utils.MyUtils
import com.talvolio.widget.FlowLayoutManager
import com.talvolio.widget.MyItemDecoration
import com.talvolio.zxing.CaptureActivity
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener

import java.util.ArrayList
import java.util.LinkedList

import ke.core.activity.BaseActivity
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH
import ke.core.recycler.OnItemClickListener
import ke.http.MyHttpCallBack
import ke.http.MyHttpClient
import ke.http.MyHttpParams

import kotlinx.android.synthetic.main.activity_main.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements the map status listener so that every finished pan, zoom or rotate reaches
 * onMapStatusChangeFinish, and the load-more listener so that the search result list can ask for
 * the next page through onLoadMore.
 */
class MainActivity : BaseActivity(R.layout.activity_main,R.id.main_title_toolbar),
    BaiduMap.OnMapStatusChangeListener, OnLoadMoreListener {
    //定位相关========================================================================================
    private var myOrientationListener: OrientationListener? = null
    /**
     * Double.MIN_VALUE, the smallest positive double and not a negative one, marks that no fix has
     * arrived yet; only the APP_LOCATION event writes real coordinates here, and search, detail
     * and navigation requests send whatever value is held at the time.
     */
    private var mCurrentLongitude:Double = Double.MIN_VALUE
    private var mCurrentLatitude:Double = Double.MIN_VALUE
    /**
     * Accuracy is cached so that orientation callbacks can rebuild MyLocationData without waiting
     * for a new location fix.
     */
    private var mCurrentAccracy:Float = 0.0f
    private var mCurrentZoom:Float = 0.0f
    /**
     * mLastZoom, mLastRotation and mLastRectEntity hold the map state from the previous
     * onMapStatusChangeFinish; comparing against them decides whether a gesture was a zoom in, a
     * pan or a zoom out.
     */
    private var mLastZoom:Float = 0.0f
    private var mLastRotation:Float = 0.0f
    /**
     * Created in initData and dereferenced with !! in onMapStatusChangeFinish, so it has to be set
     * before the first map gesture finishes.
     */
    private var mLastRectEntity:MapRectEntity?=null
    private var mBDLocation: BDLocation? = null
    private var mBDMap: BaiduMap? = null
    /**
     * Latest heading from OrientationListener, reused every time location data is pushed to the
     * map so that the location arrow keeps its direction.
     */
    private var mXDirection:Float = 0.0f
    //常规地图
    @Volatile
    private var mIsFirstLocation: Boolean = true
    private val mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL
    /**
     * Owns the station markers; addSubstMapOverlay empties it and refills it from
     * mSubstMapEntityList on every redraw.
     */
    private var mClusterManager: ClusterManager<MyItem>?=null
    /**
     * City shown in the title bar; each assignment labels it "定位城市" through its letter field, and
     * the city button passes it to CityActivity.
     */
    private var locCity:CityEntity?=null
    /**
     * City id sent with the main page info request; set from locCity in initData and
     * locationBtnFun, from a first location fix, and from a city chosen in CityActivity.
     */
    private var cityId:Int = 0

    //标签相关
    private var mMarkerPrevious:Marker?=null

    //广播相关
    private var mReceiver: SDKReceiver? = null

    /**
     * 构造广播监听类，监听 SDK key 验证以及网络异常广播
     */
    inner class SDKReceiver : BroadcastReceiver() {
        /**
         * Registered in initView for two plain action strings; each one only shows a toast, so map
         * loading goes on as usual after either broadcast.
         */
        override fun onReceive(context: Context?, receivedIntent: Intent?) {
            val action = receivedIntent?.action
            // These action strings must match the ones added to the IntentFilter in initView, or
            // the broadcast never reaches this receiver.
            if (action == "permission check error") {
                showToast("key 验证出错! 请在联系开发者告知 AndroidManifest.xml 文件中检查 百度 key 设置")
            } else if (action == "network error") {
                showToast(getString(R.string.connect_server_failed))
            }
        }
    }
    /**
     * Recenters the map on the last known fix, redraws the location arrow, syncs the title with
     * the fix's city name, publishes locCity to MyApp and reloads the main page badges; any
     * exception inside is printed and the method just ends.
     */
    private fun locationBtnFun(){
        try{
            if (mBDMap == null) {
                return
            }
            // The permission request is asynchronous, so this pass goes on with the steps below;
            // with no fix yet the first mBDLocation!! throws, the catch ends the method, and a tap
            // after a location event does the work.
            if (mBDLocation == null){
                if (Build.VERSION.SDK_INT > 22) {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_PHONE_STATE)!= PackageManager.PERMISSION_GRANTED
                    ) {

                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.READ_PHONE_STATE
                            ),
                            1002
                        )
                    }
                }
            }
            // Built from the cached BDLocation rather than from
            // mCurrentLatitude/mCurrentLongitude, and only the accuracy is copied back into the
            // cached fields here.
            val locData= MyLocationData.Builder()
                .accuracy(mBDLocation!!.radius)
                .direction(mXDirection)
                .latitude(mBDLocation!!.latitude)
                .longitude(mBDLocation!!.longitude)
                .build()
            mCurrentAccracy = mBDLocation!!.radius
            mBDMap!!.setMyLocationData(locData)
            val config =MyLocationConfiguration(mCurrentMode, true, null)
            mBDMap!!.setMyLocationConfiguration(config)
            // The title is rewritten only when the text differs, so repeated taps in the same city
            // leave the TextView untouched.
            val cityName = mBDLocation!!.city
            if (!TextUtils.equals(cityName,main_title_city_it.text.toString())){
                main_title_city_it.text=cityName
            }

            val u = MapStatusUpdateFactory.newLatLng(LatLng(mBDLocation!!.latitude, mBDLocation!!.longitude))
            mBDMap!!.animateMapStatus(u)
            // The id comes from locCity, which is set by initData or by the first location fix,
            // not from the city name just written to the title; a null locCity throws into the
            // catch.
            cityId = locCity!!.city_id
            //更新全局变量
            MyApp.setmCityEntity(locCity)
            loadMainPageInfo()
        }catch (e:Exception){
            e.printStackTrace()
        }
    }
    //常规UI=======================================================================================

    override fun onBackPressed() {
        // Back first closes the search panel while it is visible; only with the panel hidden does
        // it go on to the double-press exit check.
        val cityLL = findViewById<LinearLayout>(R.id.main_search_parent_ll)
        if (cityLL.visibility==View.VISIBLE) {
            closeSearchView()
        }else{
            exitApp()
        }
     }
    /**
     * True during the two-second window after the first back press; exitApp reads it and the
     * handler clears it.
     */
    private var isExist :Boolean = false
    private val MsgExitApp = 0
    /**
     * Handler bound to the main looper; its only job is to end the exit window when the delayed
     * MsgExitApp message arrives.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg:Message) {
            if (msg.what == MsgExitApp) {
                isExist = false
            }
        }
    }
    /**
     * Scanning needs a logged-in user; otherwise the login screen opens. The bundle carries this
     * activity's simple class name under the key activityType.
     */
    private fun scanFun(){
        if (MyUtils.obtainLoginState(this)){
            val bundle = Bundle()
            bundle.putString("activityType", MainActivity::class.simpleName)
            openActivity(CaptureActivity::class.java,bundle)
        }else{
            openActivity(LoginActivity::class.java)
        }
    }
    /**
     * The drawer is locked closed in initView, so for logged-in users this call is the only way it
     * opens; swiping does not.
     */
    private fun loginFun(){
        if (MyUtils.obtainLoginState(this)){
            main_drawer_layout.openDrawer(Gravity.LEFT)
        }else{
            openActivity(LoginActivity::class.java)
        }
    }
    /**
     * Order matters: the search panel and the map must be set up here because initListener
     * dereferences mBDMap and mClusterManager with !!, and the zoom recorded below seeds the first
     * gesture comparison.
     */
    override fun initView() {
        //检查定位权限
        if (Build.VERSION.SDK_INT > 22) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE)!= PackageManager.PERMISSION_GRANTED
            ) {

                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.READ_PHONE_STATE
                    ),
                    1002
                )

            }
        }
        //初始化地图
        val mLocationService = MyApp.locationService
        // Restarts the shared location service; its fixes come back as APP_LOCATION EventBus
        // messages handled in onMessageEvent.
        mLocationService!!.restart()

        initSearchView()

        val bMapView = main_mapview
        bMapView.showZoomControls(false)
        // Starts at zoom 13; mCurrentZoom and mLastZoom are read back from the map status below,
        // so the first finished gesture is compared against this level.
        val update = MapStatusUpdateFactory.zoomTo(13.0f)
        mBDMap = main_mapview!!.map
        mBDMap!!.setMapStatus(update)
        //隐藏指南针
        val mUiSettings =mBDMap!!.uiSettings
        mUiSettings.isCompassEnabled = false
        ////仅作为平面图时，隐藏3D效果按钮
        val uiSettings = mBDMap!!.uiSettings
        uiSettings.isOverlookingGesturesEnabled = false
        // 注册 SDK 广播监听者
        val iFilter = IntentFilter()
        iFilter.addAction("permission check error")
        iFilter.addAction("network error")
        mReceiver = SDKReceiver()
        // Registered here and unregistered in onDestroy; the two calls must stay paired across the
        // lifecycle.
        registerReceiver(mReceiver, iFilter)
        mCurrentZoom = mBDMap!!.mapStatus.zoom
        mLastZoom = mBDMap!!.mapStatus.zoom
        mLastRotation = mBDMap!!.mapStatus.rotate
        // ///根据地图status初始化ClusterManager
        mClusterManager = ClusterManager(this, mBDMap)
        // Locked closed so the drawer opens only through loginFun after the login check.
        main_drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        //扫描动画
        main_scan_anim_view.setImageAssetsFolder("scanimg/")
        main_scan_anim_view.setAnimation("scan.json")
        main_scan_anim_view.loop(true)
        main_scan_anim_view.speed=0.5f
        main_scan_anim_view.playAnimation()

        // Fetched at startup and again after each login event, so the team menu entry follows the
        // current account.
        getTeamState()
    }

    /**
     * Depends on initView having created mBDMap and mClusterManager, both of which are used with
     * !! here and in initMarkerListener.
     */
    override fun initListener() {
        main_scan_rl.setOnClickListener(this)
        main_scan_anim_view.setOnClickListener(this)
        main_login_rl.setOnClickListener(this)
        main_location_btn.setOnClickListener(this)
        main_title_city_it.setOnClickListener(this)
        main_promotion_iv.setOnClickListener(this)
        main_charging_tv.setOnClickListener(this)
        main_close_rl.setOnClickListener(this)
        mBDMap!!.setOnMapStatusChangeListener(this)
        initOrientationListener()
        initMapClickEvent()
        initMarkerListener()
        //菜单
        main_menu_my_account_ll.setOnClickListener(this)
        main_menu_team_account_ll.setOnClickListener(this)
        main_menu_user_ll.setOnClickListener(this)
        main_menu_my_collection_ll.setOnClickListener(this)
        main_menu_invite_friends_ll.setOnClickListener(this)
        main_menu_setting_ll.setOnClickListener(this)
        main_menu_about_ll.setOnClickListener(this)

        // Any touch on the search field opens the panel; returning false lets the EditText still
        // take focus and open the keyboard, and showSearchView ignores touches once the panel is
        // already shown.
        main_title_search_et.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                showSearchView()
                return false
            }
        })
    }
    /**
     * Single click dispatcher for every view registered with setOnClickListener(this) in
     * initListener, initSearchView and initMarkerListener; ids not matched here do nothing.
     */
    override fun widgetClick(v: View?) {
        when (v!!.id) {
            R.id.main_scan_rl,
            R.id.main_scan_anim_view ->{
                // On API 23 and above the camera permission is requested at runtime; the result
                // comes back under request code 1001, whose handler calls scanFun when it is
                // granted.
                if (Build.VERSION.SDK_INT > 22) {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                            arrayOf(Manifest.permission.CAMERA),1001)
                    } else {
                        scanFun()
                    }
                } else {
                    scanFun()
                }
            }
            R.id.main_login_rl ->loginFun()
            R.id.main_promotion_iv ->openActivity(PreferentialActivity::class.java)
            R.id.main_charging_tv -> openActivity(ChargingListActivity::class.java)
            R.id.main_location_btn ->locationBtnFun()
            R.id.main_menu_my_account_ll ->{
                openActivity(MyAccountActivity::class.java)
                main_drawer_layout.closeDrawers()
            }
            R.id.main_menu_team_account_ll->{
                openActivity(TeamAccountActivity::class.java)
                main_drawer_layout.closeDrawers()
            }
            R.id.main_menu_user_ll->{
                openActivity(UserInfoActivity::class.java)
                main_drawer_layout.closeDrawers()
            }
            R.id.main_menu_my_collection_ll->{
                openActivity(MyCollectionActivity::class.java)
                main_drawer_layout.closeDrawers()
            }
            R.id.main_menu_invite_friends_ll->{
                openActivity(ShareAppActivity::class.java)
                main_drawer_layout.closeDrawers()
            }
            R.id.main_menu_setting_ll->{
                openActivity(SettingsActivity::class.java)
                main_drawer_layout.closeDrawers()
            }
            R.id.main_menu_about_ll->{
                openActivity(AboutActivity::class.java)
                main_drawer_layout.closeDrawers()
            }
            R.id.main_title_city_it->{
                val bundle = Bundle()
                bundle.putSerializable("LocCity", locCity)
                openActivity(CityActivity::class.java,bundle)
            }
            R.id.main_close_rl ->closeSearchView()
            R.id.main_navigation_rl->navigationFun()
            // Opens details for the station from the last successful loadSubstDetails; stationId
            // and distance start at 0 and an empty string until a marker has been tapped.
            R.id.main_detail_rl->{
                val bundle = Bundle()
                bundle.putInt("stationId",stationId)
                bundle.putString("distance",distance)
                openActivity(StationDetailActivity::class.java,bundle)
            }

            // Starts a fresh search with an empty stationName, so no name is sent as a filter.
            R.id.search_nearly_subst_ll->search("")
            R.id.search_order_by_distance_tv->{
                // Tapping the ordering that is already selected returns early, so the same list is
                // not reloaded and the current page is kept.
                if (search_order_by_distance_tv.isSelected) return
                search_order_by_distance_tv.isSelected = true
                search_order_by_price_tv.isSelected = false
                mSearchType = DISTANCE
                search(mSearchContent)
            }

            R.id.search_order_by_price_tv->{
                if (search_order_by_price_tv.isSelected) return
                search_order_by_distance_tv.isSelected = false
                search_order_by_price_tv.isSelected = true
                mSearchType = PRICE
                search(mSearchContent)
            }

            // Clears the stored history and then queries it again, so the adapter shows whatever
            // the database holds after the clear.
            R.id.search_history_clear_iv->{
                SearchHistoryDBAction.clearHistory()
                historyList = SearchHistoryDBAction.queryHistoryList()
                historyAdapter!!.setList(historyList)
            }
        }
    }
    /**
     * Double-press exit: the first press sets isExist and shows a toast; a second press within
     * 2000 ms kills the process. For example, presses at 0 ms and 1500 ms exit, while a second
     * press at 2500 ms only shows the toast again.
     */
    private fun exitApp(){
        if (isExist) {
            android.os.Process.killProcess(android.os.Process.myPid())
        } else {
            isExist = true
            Toast.makeText(this, getString(R.string.exit_one_more_time), Toast.LENGTH_LONG).show()
            // The delayed message clears isExist, which closes the window for the second press.
            handler.sendEmptyMessageDelayed(MsgExitApp, 2000)
        }
    }
    /**
     * Each sensor heading update repaints the location arrow right away, without waiting for a new
     * location fix.
     */
    private fun initOrientationListener() {
        myOrientationListener =OrientationListener(applicationContext)
        myOrientationListener!!.setOnOrientationListener(
            object : OrientationListener.OnOrientationListener {
                // Rebuilds the location data from the cached fields, so before the first
                // APP_LOCATION event the arrow is drawn at the Double.MIN_VALUE coordinates with
                // zero accuracy.
                override fun onOrientationChanged(x: Float) {
                    mXDirection = x
                    val locData = MyLocationData.Builder()
                        .accuracy(mCurrentAccracy)
                        .direction(mXDirection)
                        .latitude(mCurrentLatitude)
                        .longitude(mCurrentLongitude)
                        .build()
                    mBDMap!!.setMyLocationData(locData)
                    val config =MyLocationConfiguration(mCurrentMode, true, null)
                    mBDMap!!.setMyLocationConfiguration(config)


                }
            })
    }
    private fun initMapClickEvent(){
        if (mBDMap == null) return
        mBDMap!!.setOnMapClickListener(object : BaiduMap.OnMapClickListener {
            // Tapping empty map hides the station summary panel and asks the cluster manager to
            // change its marker state.
            override fun onMapClick(arg0: LatLng) {
                main_mark_detail_ll.visibility = View.GONE
                mClusterManager!!.changeMarkerState()
            }

            // Returning false leaves POI taps to the map's default handling.
            override fun onMapPoiClick(arg0: MapPoi): Boolean {
                return false
            }
        })
    }
    private fun initLoad() {
        if (mCurrentLongitude ==0.0
            ||mCurrentLatitude == 0.0
            ||mCurrentLongitude ==Double.MIN_VALUE
            ||mCurrentLatitude ==Double.MIN_VALUE) {
            return
        }
    }

    /**
     * Each branch checks only grantResults[0], so with several permissions requested together the
     * first answer decides between going on and showing the failure toast.
     */
    override fun onRequestPermissionsResult(requestCode:Int, permissions:Array<out String>, grantResults:IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // For code 101, every granted permission other than fine location goes back through
            // MyUtils.bdPermission, while fine location restarts the location service so that it
            // starts delivering fixes.
            101 -> {
                if (grantResults.isNotEmpty() && grantResults[0]== PackageManager.PERMISSION_GRANTED) {
                    if (permissions.isNotEmpty()){
                        for (element in permissions) {
                            Log.e("element:",element)
                            if (element != android.Manifest.permission.ACCESS_FINE_LOCATION){
                                MyUtils.bdPermission(this,101,true)
                            }else{
                                //重新注册
                                val mLocationService = MyApp.locationService
                                mLocationService!!.restart()
                            }

                        }
                    }
                } else{
                    showToast(getString(R.string.grant_baidu_permission))
                    return
                }
            }
            103 -> {
                if (grantResults.isNotEmpty() && grantResults[0]== PackageManager.PERMISSION_GRANTED) {
                    scanFun()
                } else{
                    showToast(getString(R.string.grant_scan_code_permission))
                    return
                }
            }
            // 1001 is the code used by the camera request in widgetClick; a grant goes straight on
            // to scanFun.
            1001 -> {
                if (grantResults.isNotEmpty() && grantResults[0]== PackageManager.PERMISSION_GRANTED) {
                    scanFun()
                } else {
                    showToast(getString(R.string.grant_scan_code_permission))
                    return
                }
            }
            // 1002 is the location and phone-state request from initView and locationBtnFun; a
            // grant needs no action because the service restarted in initView goes on running.
            1002->{
                if (grantResults.isNotEmpty() && grantResults[0]== PackageManager.PERMISSION_GRANTED) {

                }else{
                    showToast("获取权限失败,您将无法正常使用地图服务")
                    return
                }
            }
            1003->{
                if (grantResults.isNotEmpty() && grantResults[0]== PackageManager.PERMISSION_GRANTED) {

                }else{
                    showToast("获取权限失败,您将无法正常更新下载")
                    return
                }
            }
        }

    }
    /**
     * Before any location arrives the city defaults to the entry named "北京" from the local
     * database; a missing row throws at the !! below.
     */
    override fun initData() {
         //默认北京
        locCity = CityDataBaseAction.queryCityByName("北京")
        locCity!!.letter="定位城市"
        main_title_city_it.text=locCity!!.name
        cityId = locCity!!.city_id
        // The marker list and the last-viewport rectangle must exist before the first location or
        // map gesture, because the map code uses both with !!.
        mSubstMapEntityList = LinkedList<SubstMapEntity>()
        mLastRectEntity = MapRectEntity()
        mIsFirstLocation = true

        // Loads the stored user info through the UserEntity singleton.
        UserEntity.getInstance().loadUserInfo()
    }
    /**
     * Refreshes the order, promotion and notice badges for the current city; called on resume, on
     * location and city changes, and from the location button.
     */
    private fun loadMainPageInfo(){
        // Logged-out users get every badge hidden and no request is sent.
        if (!MyUtils.obtainLoginState(this)){
            stopRotate()
            showNotice(false,"")
            stopShakeByView()
            return
        }
        // Falls back to the default city so that cityId is never sent without a city behind it.
        if (locCity==null){
            //默认北京
            locCity = CityDataBaseAction.queryCityByName("北京")
            locCity!!.letter="定位城市"
            cityId = locCity!!.city_id
            main_title_city_it.text=locCity!!.name
        }
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(this))
        params.put("cityId", cityId)
        val httpCallback: MyHttpCallBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String) {
                var httpResponseEntity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                when (httpResponseEntity.errorCode) {
                    0->{
                        val mainInfoEntity = JSONObject.parseObject(httpResponseEntity.data, MainInfoEntity::class.java)
                            ?:return
                        // A positive order count shows the spinning charging icon with the count
                        // as its label; zero or less hides it.
                        if (mainInfoEntity.orderNum > 0){
                            startRotate(mainInfoEntity.orderNum.toString())
                        }else{
                            stopRotate()
                        }
                        if (mainInfoEntity.promotionNum > 0){
                            startShakeByView(main_promotion_iv,2.0f,500)
                        }else{
                            stopShakeByView()
                        }
                        // TextUtils.isEmpty already covers both null and "", so any non-empty
                        // notice text shows the notice bar.
                        if(TextUtils.isEmpty(mainInfoEntity.notice)
                            || TextUtils.equals(mainInfoEntity.notice,"")){
                            showNotice(false,"")
                        }else{
                            showNotice(true,mainInfoEntity.notice)
                        }
                    }
                    else->{
                        // A non-zero errorCode shows the server's errorInfo and hides all three
                        // badges, the same as a network failure.
                        showToast(httpResponseEntity.errorInfo)
                        stopRotate()
                        showNotice(false,"")
                        stopShakeByView()
                    }
                }
            }
            override fun onFailure(message: String) {
                Log.e("queryMainPageInfo",message)
                stopRotate()
                showNotice(false,"")
                stopShakeByView()
            }
        }
        MyHttpUtils.queryMainPageInfo(this, params, httpCallback)
    }
    //摇动动画
    private fun startShakeByView( view: View,shakeDegree:Float ,duration:Long) {
        // Pivot (0.5, 0.5) relative to the view swings it about its own center between
        // -shakeDegree and +shakeDegree.
        val shake = RotateAnimation(
            -shakeDegree,
            shakeDegree,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f)
        // Each swing takes a fifth of the given duration and then reverses forever; with duration
        // 500 and shakeDegree 2.0 the icon sweeps from -2 to +2 degrees in 100 ms and back again.
        shake.duration = duration / 5
        shake.repeatMode = Animation.REVERSE
        shake.repeatCount = Animation.INFINITE
        view.startAnimation(shake)
        view.visibility=View.VISIBLE
    }
    /**
     * Both the animation and the view are removed, so a later startShakeByView has to make the
     * view visible again, which it does.
     */
    private fun stopShakeByView(){
        main_promotion_iv.clearAnimation()
        main_promotion_iv.visibility=View.GONE
    }
    //搜索相关===============================================================================
    private fun initSearchView(){
        // The panel starts hidden with distance ordering selected; closeSearchView returns to this
        // same state.
        main_search_parent_ll.visibility=View.GONE
        search_history_clear_iv.setOnClickListener(this)
        search_nearly_subst_ll.setOnClickListener(this)
        search_order_by_distance_tv.setOnClickListener(this)
        search_order_by_price_tv.setOnClickListener(this)
        search_order_by_distance_tv.isSelected = true
        search_order_by_price_tv.isSelected = false
        mSearchType = DISTANCE
        // The keyboard search action stores non-empty text in history and then searches; empty
        // text still runs a search with no name.
        main_title_search_et.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                mSearchContent = main_title_search_et.text.toString()
                if (mSearchContent.isNotEmpty()) {
                    SearchHistoryDBAction.insertHistory(mSearchContent)
                }
                search(mSearchContent)
                return@setOnEditorActionListener true
            }
            false
        }
        // Tapping a history entry searches for it again without adding it to history a second
        // time.
        historyAdapter = HistoryAdapter(this)
        historyAdapter!!.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(view: View, item: Any, position: Int, id: Long) {
                mSearchContent = item as String
                search(mSearchContent)
            }
        })
        // FlowLayoutManager wraps the history entries across lines, with 5 units of spacing on
        // each side.
        search_history_rv.layoutManager= FlowLayoutManager()
        search_history_rv.adapter=historyAdapter
        search_history_rv.addItemDecoration(MyItemDecoration(5, 5, 5, 5))

        // Result list: loading more through the refresh layout calls onLoadMore, and tapping a row
        // opens StationDetailActivity with that station's id and distance.
        resultAdapter =StationAdapter(this)
        search_result_station_swipe_layout.setOnLoadMoreListener(this)
        search_result_station_rv.layoutManager=LinearLayoutManager(this)
        search_result_station_rv.adapter=resultAdapter
        search_result_station_rv.addItemDecoration(MyItemDecoration(0, 0, 0, 5))
        resultAdapter!!.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(view: View, item: Any, position: Int, id: Long) {
                val substEntity = item as SubstEntity
                val bundle = Bundle()
                bundle.putInt("stationId", substEntity.substId)
                bundle.putString("distance", substEntity.distance)
                openActivity(StationDetailActivity::class.java, bundle)
            }
        })
    }

    //搜索历史相关======================================================================================
    private var historyList: LinkedList<String>?=null
    /**
     * History entries are plain strings read from SearchHistoryDBAction each time the panel opens.
     */
    private var historyAdapter: HistoryAdapter?=null
    /**
     * DISTANCE and PRICE are sent to the server as sortType; mSearchType tracks which ordering tab
     * is selected.
     */
    private val DISTANCE = 1
    private val PRICE = 2
    private var mSearchType: Int =DISTANCE
    /**
     * Last searched text, reused by ordering changes and load-more so that the same query pages
     * on.
     */
    private var mSearchContent:String = ""
    /**
     * Holds the single label of a history entry, filled in by getViewHolder.
     */
    inner class HistoryViewHolder(itemView: View) : BaseRecyclerVH(itemView) {
        var name:TextView?=null
    }
    /**
     * Binds each history item, which must be a String, into the label of item_search_history.
     */
    inner class HistoryAdapter(var context: Context) : BaseRecyclerAdapter() {
        override fun setVHData(viewHolder: RecyclerView.ViewHolder?, item: Any?, position: Int) {
            val name = item as String
            (viewHolder as HistoryViewHolder).name!!.text=name
        }

        /**
         * Looks the TextView up once per holder so that binding only has to set the text.
         */
        override fun getViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            val view: View = LayoutInflater.from(context).inflate(R.layout.item_search_history, parent, false)
            val historyViewHolder= HistoryViewHolder(view)
            historyViewHolder.name=view.findViewById<TextView>(R.id.item_search_name_tv)
            return historyViewHolder
        }

    }
    /**
     * Reloads history from the database each time the search panel opens, so entries added by the
     * last search appear.
     */
    private fun initSearchData(){
        historyList = SearchHistoryDBAction.queryHistoryList()
        historyAdapter!!.setList(historyList)
    }
    //搜索结果相关=====================================================================================
    private var mNowPage = 1
    /**
     * Paging state for the result list: mNowPage starts at 1, pages hold 10 items, loadMoreFlag
     * stops paging after a short page, and firstLoad limits the loading dialog to the first page.
     */
    private var mPageSize = 10
    private var loadMoreFlag = true
    private var firstLoad = true
    /**
     * Every new search or ordering change resets paging to page 1, clears the old results and the
     * no-more-data state, and then loads the first page.
     */
    private fun search(searchContent:String){
        hideSoftInput()
        search_history_ll.visibility=View.GONE
        search_result_station_ll.visibility=View.VISIBLE
        mNowPage = 1
        loadMoreFlag =true
        resultAdapter!!.removeAll()
        search_result_station_swipe_layout.resetNoMoreData()
        firstLoad=true
        loadSubstList(searchContent)
    }
    private var resultAdapter: StationAdapter?=null

    /**
     * Sends one page request for the current text, position, page, page size and ordering;
     * logged-out users send memberId "0".
     */
    private fun loadSubstList(searchContent:String){
        val params = MyHttpParams()
        if (MyUtils.obtainLoginState(this)) {
            params.put("memberId", MyUtils.obtainMemberId(this))
        } else {
            params.put("memberId", "0")
        }
        params.put("stationName",searchContent)
        params.put("longitude", mCurrentLongitude.toString())
        params.put("latitude", mCurrentLatitude.toString())
        params.put("nowPage",mNowPage)
        params.put("pageSize",mPageSize)
        params.put("sortType",mSearchType)
        val httpCallback: MyHttpCallBack = object : MyHttpCallBack() {
            // The blocking loading dialog is shown only while no page has loaded yet; later pages
            // rely on the refresh layout's own footer.
            override fun onStart() {
                super.onStart()
                if (firstLoad) {
                    LoadingManager.showLoading(this@MainActivity, getString(R.string.loading_wait))
                }
            }

            override fun onSuccess(response: String?) {
                val httpResponseEntity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                when (httpResponseEntity.errorCode) {
                    0->{
                        val substList=JSONArray.parseArray(httpResponseEntity.data, SubstEntity::class.java)
                        // firstLoad becomes false only after a non-empty page, so an empty first
                        // page keeps the dialog for the next try.
                        if (substList!=null&&substList.isNotEmpty()){
                            firstLoad=false
                            // A page shorter than mPageSize is taken as the last one: with
                            // pageSize 10, a reply of 7 stations stops further paging, while a
                            // reply of exactly 10 still allows another load.
                            if (substList.size<mPageSize){
                                loadMoreFlag=false
                                search_result_station_swipe_layout.setNoMoreData(true)
                            }
                            addLastData(substList)
                        }else{
                            showToast("暂无电站列表")
                        }
                    }
                    else->{
                        // On a server error the shown list is cleared and the error text is shown,
                        // whatever page was being loaded.
                        resultAdapter!!.removeAll()
                        resultAdapter!!.notifyDataSetChanged()
                        showToast(httpResponseEntity.errorInfo)
                    }
                }
                LoadingManager.dissmissLoading()
                search_result_station_swipe_layout.finishLoadMore()
            }

            // On network failure the page number is stepped back, so the next load-more asks for
            // the same page again; page 1 is never lowered.
            override fun onFailure(message: String?) {
                LoadingManager.dissmissLoading()
                if (mNowPage > 1) mNowPage--
                search_result_station_swipe_layout.finishLoadMore()
                showToast(getString(R.string.connect_server_failed))
            }
        }
        MyHttpUtils.listStationOrder(this, params, httpCallback)
    }
    /**
     * Appends in server order and refreshes the adapter once after all rows are added.
     */
    private fun addLastData(substList:List<SubstEntity> ){
        for (substEntity in substList) {
            resultAdapter!!.addLast(substEntity)
        }
        resultAdapter!!.notifyDataSetChanged()
    }
    /**
     * Ignored once loadMoreFlag is false; otherwise asks for the next page of the current search
     * text.
     */
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        if(loadMoreFlag){
            mNowPage++
            loadSubstList(mSearchContent)
        }
    }
    /**
     * Ignores calls while the panel is already visible, so repeated touches on the search field do
     * not restart the animation.
     */
    private fun showSearchView(){
        if (main_search_parent_ll.visibility == View.VISIBLE) {
            return
        }
        // Slides the panel up from one of its own heights below its resting place to its resting
        // place over 300 ms.
        val animation = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF,0f)
        animation.duration = 300
        main_search_parent_ll.startAnimation(animation)
        main_search_parent_ll.visibility= View.VISIBLE
        main_close_rl.visibility= View.VISIBLE
        main_message_rl.visibility= View.GONE

        initSearchData()
    }
    /**
     * Closing resets the text, the ordering tabs, the sort type and the result list, so the next
     * open shows history with distance ordering.
     */
    private fun closeSearchView(){
        hideSoftInput()
        main_title_search_et.setText("")
        mSearchContent = ""
        search_order_by_distance_tv.isSelected = true
        search_order_by_price_tv.isSelected = false
        mSearchType = DISTANCE
        // Mirror of the open animation: slides down by one own height while the view is set GONE.
        val animation = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,1f)
        animation.duration = 300
        main_search_parent_ll.startAnimation(animation)
        main_search_parent_ll.visibility= View.GONE
        main_close_rl.visibility= View.GONE
        main_message_rl.visibility= View.VISIBLE
        search_history_ll.visibility=View.VISIBLE
        search_result_station_ll.visibility=View.GONE
        resultAdapter!!.removeAll()
    }
    /**
     * Caches every label and button of item_station so that binding does not look views up again.
     */
    inner class MyViewHolder(itemView: View) : BaseRecyclerVH(itemView) {
        var substName:TextView?=null
        var address:TextView?=null
        var distance:TextView?=null
        var dcNum:TextView?=null
        var acNum:TextView?=null
        var dcOnlineNum:TextView?=null
        var acOnlineNum:TextView?=null
        var serviceFee:TextView?=null
        var minFee:TextView?=null
        var collection:LinearLayout?=null
        var navigation:LinearLayout?=null
    }
    /**
     * Binds one station row, wiring its favourite toggle and its navigation button to that row's
     * SubstEntity.
     */
    inner class StationAdapter(var context: Context) : BaseRecyclerAdapter() {
        override fun setVHData(viewHolder: RecyclerView.ViewHolder?, item: Any?, position: Int) {
            val substEntityItem = item as SubstEntity
            val myViewHolder=viewHolder as MyViewHolder
            myViewHolder.substName!!.text=substEntityItem.substName
            myViewHolder.address!!.text=substEntityItem.address
            myViewHolder.distance!!.text=substEntityItem.distance
            myViewHolder.dcNum!!.text=substEntityItem.dcNum.toString()
            myViewHolder.acNum!!.text=substEntityItem.acNum.toString()
            myViewHolder.dcOnlineNum!!.text=substEntityItem.dcOnlineNum.toString()
            myViewHolder.acOnlineNum!!.text=substEntityItem.acOnlineNum.toString()
            myViewHolder.serviceFee!!.text=substEntityItem.serviceFee
            myViewHolder.minFee!!.text=substEntityItem.minFee
            // The favourite button's selected state mirrors storeFlag, where any non-zero value
            // means favourited.
            myViewHolder.collection!!.isSelected = substEntityItem.storeFlag!=0
            // The current selected state chooses the request: selected removes the favourite,
            // unselected adds it; the success callbacks then flip the view and the entity flag
            // together.
            myViewHolder.collection!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (v!!.isSelected){
                        deleteMemberStore(substEntityItem,myViewHolder.collection!!)
                    }else{
                        insertMemberStore(substEntityItem,myViewHolder.collection!!)
                    }
                }
            })
            myViewHolder.navigation!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Opens external navigation from the cached current position to the station; a
                    // null station longitude or latitude throws at the !!.
                    MapUtils.openMap(this@MainActivity,mCurrentLongitude,mCurrentLatitude,substEntityItem.longitude!!,substEntityItem.latitude!!,"","")
                }
            })
        }

        override fun getViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            val view: View = LayoutInflater.from(context).inflate(R.layout.item_station, parent, false)
            val myViewHolder= MyViewHolder(view)
            myViewHolder.substName=view.findViewById<TextView>(R.id.item_station_subst_name_tv)
            myViewHolder.address=view.findViewById<TextView>(R.id.item_station_address_tv)
            myViewHolder.distance=view.findViewById<TextView>(R.id.item_station_distance_tv)
            myViewHolder.dcNum=view.findViewById<TextView>(R.id.item_station_dc_total_tv)
            myViewHolder.acNum=view.findViewById<TextView>(R.id.item_station_ac_total_tv)
            myViewHolder.dcOnlineNum=view.findViewById<TextView>(R.id.item_station_dc_online_tv)
            myViewHolder.acOnlineNum=view.findViewById<TextView>(R.id.item_station_ac_online_tv)
            myViewHolder.serviceFee=view.findViewById<TextView>(R.id.item_station_service_fee_tv)
            myViewHolder.minFee=view.findViewById<TextView>(R.id.item_station_min_fee_tv)
            myViewHolder.collection=view.findViewById<LinearLayout>(R.id.item_station_collection_ll)
            myViewHolder.navigation=view.findViewById<LinearLayout>(R.id.item_station_navigation_ll)
            return myViewHolder
        }

    }
    /**
     * Adds a station to the user's favourites, sending type 1 with the id and name; only a success
     * reply changes storeFlag and the button state.
     */
    fun insertMemberStore(substEntityItem:SubstEntity,collection:LinearLayout){
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(this))
        params.put("storeId", substEntityItem.substId)
        params.put("storeName", substEntityItem.substName)
        params.put("type", 1)
        val httpCallback: MyHttpCallBack = object : MyHttpCallBack() {
            override fun onStart() {
                super.onStart()
                LoadingManager.showLoading(this@MainActivity, getString(R.string.loading_wait))
            }

            override fun onSuccess(response: String?) {
                val httpResponseEntity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                when (httpResponseEntity.errorCode) {
                    0->{
                        showToast("收藏成功")
                        // Updating the entity as well as the view keeps the state right when the
                        // row is bound again later.
                        substEntityItem.storeFlag=1
                        collection.isSelected=true
                    }
                    else->{
                        showToast(httpResponseEntity.errorInfo)
                    }
                }
                LoadingManager.dissmissLoading()
            }

            override fun onFailure(message: String?) {
                LoadingManager.dissmissLoading()
                showToast(getString(R.string.connect_server_failed))
            }
        }
        MyHttpUtils.insertMemberStore(this, params, httpCallback)
    }
    /**
     * Removes a favourite, sending storeType 1; only a success reply clears storeFlag and the
     * button state.
     */
    fun deleteMemberStore(substEntityItem:SubstEntity,collection:LinearLayout){
        val params = MyHttpParams()
        params.put("memberId", MyUtils.obtainMemberId(this))
        params.put("storeId", substEntityItem.substId)
        params.put("storeType", 1)
        val httpCallback: MyHttpCallBack = object : MyHttpCallBack() {
            override fun onStart() {
                super.onStart()
                LoadingManager.showLoading(this@MainActivity, getString(R.string.loading_wait))
            }

            override fun onSuccess(response: String?) {
                val httpResponseEntity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                when (httpResponseEntity.errorCode) {
                    0->{
                        showToast("取消收藏")
                        substEntityItem.storeFlag=0
                        collection.isSelected=false
                    }
                    else->{
                        showToast(httpResponseEntity.errorInfo)
                    }
                }
                LoadingManager.dissmissLoading()
            }

            override fun onFailure(message: String?) {
                LoadingManager.dissmissLoading()
                showToast(getString(R.string.connect_server_failed))
            }
        }
        MyHttpUtils.deleteMemberStore(this, params, httpCallback)
    }
    //MAP==============================================================================================
    private var mSubstMapEntity: SubstMapEntity?=null
    /**
     * The single list every marker is drawn from: loaders append to it, map gestures prune it, and
     * addSubstMapOverlay redraws it whole.
     */
    private var mSubstMapEntityList: LinkedList<SubstMapEntity>?=null
    /**
     * Requests the stations around the current position, appends them to the marker list and
     * redraws; an empty data field or an empty list returns before any redraw.
     */
    private fun loadInitSubst(){
        val params = MyHttpParams()
        params.put("longitude", mCurrentLongitude.toString())
        params.put("latitude", mCurrentLatitude.toString())

        val httpCallback: MyHttpCallBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String?) {
                var httpResponseEntity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                when (httpResponseEntity.errorCode) {
                    0->{
                        if(TextUtils.isEmpty(httpResponseEntity.data)){
                            return
                        }
                        val substMapEntityList = JSONArray.parseArray(httpResponseEntity.data, SubstMapEntity::class.java)
                        if (substMapEntityList!!.size<=0){
                            return
                        }
                        addNewPoints(substMapEntityList)
                        addSubstMapOverlay(mSubstMapEntityList!!)
                    }
                }
                LoadingManager.dissmissLoading()
            }
            override fun onFailure(message: String?) {
                showToast(getString(R.string.connect_server_failed))
            }
        }
        MyHttpUtils.listStationArea20Map(this, params, httpCallback)
    }
    /**
     * Sends rectangle a, the current viewport as left/top/right/bottom, and rectangle b, a second
     * area chosen by onMapStatusChangeFinish, together with the current position.
     */
    private fun loadAreaRectMap(longitude:String,latitude:String,ax1:String,ay1:String,ax2:String,ay2:String,bx1:String,by1:String,bx2:String,by2:String){
        val params = MyHttpParams()
        params.put("longitude", longitude)
        params.put("latitude", latitude)
        params.put("ax1", ax1)
        params.put("ay1", ay1)
        params.put("ax2", ax2)
        params.put("ay2", ay2)
        params.put("bx1", bx1)
        params.put("by1", by1)
        params.put("bx2", bx2)
        params.put("by2", by2)
        val httpCallback: MyHttpCallBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String?) {
                var httpResponseEntity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                when (httpResponseEntity.errorCode) {
                    0->{
                        val substMapEntityList= JSONArray.parseArray(httpResponseEntity.data, SubstMapEntity::class.java)
                        // Stations are appended only when some are returned, but the redraw below
                        // always runs, so points pruned by the caller disappear even when nothing
                        // new arrives.
                        if (substMapEntityList!!.size>0){
                            addNewPoints(substMapEntityList)
                        }
                        addSubstMapOverlay(mSubstMapEntityList!!)
                    }
                }
            }
            override fun onFailure(message: String) {
                Log.e("Map",message)
            }
        }
        MyHttpUtils.listStationByAreaRectMap(this, params, httpCallback)
    }
    /**
     * Fetches one station's summary for the tapped marker and shows it in the panel above the map.
     */
    private fun loadSubstDetails(substid:String){
        val params = MyHttpParams()
        params.put("stationId", substid)
        params.put("longitude", mCurrentLongitude.toString())
        params.put("latitude", mCurrentLatitude.toString())
        val httpCallback: MyHttpCallBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String?) {
                val httpResponseEntity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                when (httpResponseEntity.errorCode) {
                    0->{
                        val substEntity = JSONObject.parseObject(httpResponseEntity.data, SubstEntity::class.java)
                        //现在是电站详情
                        stationId=substEntity.substId
                        distance=substEntity.distance
                        main_station_name.text=substEntity.substName
                        main_station_address.text=substEntity.address
                        main_distance.text=substEntity.distance
                        main_mark_detail_ll.visibility=View.VISIBLE
                    }
                }
            }
            override fun onFailure(message: String?) {
                showToast("充电站信息获取失败")
            }
        }
        MyHttpUtils.getStationMapSummary(this, params, httpCallback)
    }
    /**
     * Set by loadSubstDetails and read when the detail button opens StationDetailActivity.
     */
    private var stationId:Int = 0
    private var distance:String = ""
    /**
     * Shows the charging icon spinning with a linear interpolator, so it turns at a steady rate,
     * and puts the active order count next to it.
     */
    @SuppressLint("ResourceType")
    private fun startRotate(chargingCount:String){
        val rotate= AnimationUtils.loadAnimation(this,R.anim.rotate_anti_colock_wise)
        rotate.interpolator= LinearInterpolator()
        main_charging_iv.startAnimation(rotate)
        main_charging_iv.visibility=View.VISIBLE
        main_charging_tv.visibility=View.VISIBLE
        main_charging_tv.text = chargingCount
    }
    /**
     * Hides the icon and its count together, so neither stays on screen without the other.
     */
    private fun stopRotate(){
        main_charging_iv.clearAnimation()
        main_charging_iv.visibility=View.GONE
        main_charging_tv.visibility=View.GONE
    }
    /**
     * false hides the notice bar but keeps its old text; true sets the text and shows it.
     */
    private fun showNotice(showFlag:Boolean,noticeContent:String){
        if(showFlag){
            main_notice_ll.visibility=View.VISIBLE
            main_notice_tv.text=noticeContent
        }else{
            main_notice_ll.visibility=View.GONE
        }
    }
    /**
     * EventBus registration and the location layer are tied to the visible lifecycle and undone in
     * onStop, so events that arrive while the screen is stopped are not delivered here.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
        mBDMap!!.isMyLocationEnabled = true
        myOrientationListener!!.start()
    }

    /**
     * Refreshes the badges on every resume, so changes made on other screens show when the user
     * returns.
     */
    override fun onResume() {
        super.onResume()
        main_mapview.onResume()
        loadMainPageInfo()
    }

    /**
     * Cancels every HTTP request tagged with this activity, so no callback touches views after the
     * screen stops.
     */
    override fun onStop() {
        mBDMap!!.isMyLocationEnabled = false
        myOrientationListener!!.stop()
        EventBus.getDefault().unregister(this)
        MyHttpClient.getInstance().cancelTag(this)
        super.onStop()
    }

    /**
     * Resets mIsFirstLocation and unregisters the receiver registered in initView.
     */
    override fun onDestroy() {
        super.onDestroy()
        mBDMap!!.isMyLocationEnabled = false
        main_mapview.onDestroy()
        mIsFirstLocation=true
        // 取消注册 SDK 广播监听者
        unregisterReceiver(mReceiver)
    }

    override fun onPause() {
        super.onPause()
        main_mapview.onPause()
    }

    override fun onMapStatusChangeStart(mapStatus: MapStatus?) {
    }

    override fun onMapStatusChangeStart(mapStatus: MapStatus?, i: Int) {

    }

    /**
     * Hides the station summary as soon as the map starts moving, because the panel no longer
     * matches the view.
     */
    override fun onMapStatusChange(mapStatus: MapStatus?) {
        main_mark_detail_ll.visibility=View.GONE
    }

    /**
     * Compares the new viewport with the last one: zooming in only prunes, a pan with unchanged
     * zoom and rotation prunes and asks for the area it has not covered yet, and zooming out asks
     * for more when the new view contains the old one.
     */
    override fun onMapStatusChangeFinish(mapStatus: MapStatus?) {
        //需要的地图数据
        val currentMapRectEntity = MapRectEntity()
        //保存地区的缩放级别
        val currentZoom = mapStatus!!.zoom
        mCurrentZoom=currentZoom
        //获取当前区域的对角点
        currentMapRectEntity.left = mapStatus.bound.southwest.longitude
        currentMapRectEntity.top = mapStatus.bound.northeast.latitude
        currentMapRectEntity.right = mapStatus.bound.northeast.longitude
        currentMapRectEntity.bottom = mapStatus.bound.southwest.latitude
        currentMapRectEntity.normalize()
        //放大地图，不用请求网络
        if (mCurrentZoom > mLastZoom) {
            //清除多余的覆盖物
            removeUnnecessaryPoints(currentMapRectEntity)
            //把没有被移除数据添加到地图中
            addSubstMapOverlay(mSubstMapEntityList!!)
        }
        //移动地图，需要请求网络的
        else if (mCurrentZoom == mLastZoom && mapStatus.rotate == mLastRotation) {
            // For a pan, rectangle b is the overlap of the old and new viewports; for example,
            // moving east by half a screen makes b the western half of the new view.
            var rectEntity: MapRectEntity? = MapRectEntity()
            // Without an overlap the whole list is cleared, and b stays a freshly made
            // MapRectEntity with its default bounds.
            if (mLastRectEntity!!.isIntersectRect(currentMapRectEntity)) {
                rectEntity = mLastRectEntity!!.intersectRect(currentMapRectEntity)
                removeUnnecessaryPoints(currentMapRectEntity)
            } else {
                mSubstMapEntityList!!.clear()
            }
            val longitude: String = mCurrentLongitude.toString()
            val latitude: String = mCurrentLatitude.toString()
            val ax1: String = currentMapRectEntity.left.toString()
            val ay1: String = currentMapRectEntity.top.toString()
            val ax2: String = currentMapRectEntity.right.toString()
            val ay2: String = currentMapRectEntity.bottom.toString()
            // The intersection is dereferenced with !!, so intersectRect must not return null when
            // isIntersectRect is true.
            val bx1: String = rectEntity!!.left.toString()
            val by1: String = rectEntity.top.toString()
            val bx2: String = rectEntity.right.toString()
            val by2: String = rectEntity.bottom.toString()
            loadAreaRectMap(longitude, latitude, ax1, ay1, ax2, ay2, bx1, by1, bx2, by2)
        }
        //缩小地图，需要请求网络的
        else if (currentZoom < mLastZoom){
            // A zoom out is sent only when the new view fully contains the old one, passing the
            // old view as b; otherwise nothing is loaded and the list is kept.
            if (currentMapRectEntity.isContainRect(mLastRectEntity!!)) {
                val longitude: String = mCurrentLongitude.toString()
                val latitude: String = mCurrentLatitude.toString()
                val ax1: String = currentMapRectEntity.left.toString()
                val ay1: String = currentMapRectEntity.top.toString()
                val ax2: String = currentMapRectEntity.right.toString()
                val ay2: String = currentMapRectEntity.bottom.toString()
                val bx1: String = mLastRectEntity!!.left.toString()
                val by1: String = mLastRectEntity!!.top.toString()
                val bx2: String = mLastRectEntity!!.right.toString()
                val by2: String = mLastRectEntity!!.bottom.toString()
                loadAreaRectMap(longitude, latitude, ax1, ay1, ax2, ay2, bx1, by1, bx2, by2)
            }
        }
        // The state is always updated, even when no branch ran; a gesture that only rotates, with
        // zoom unchanged, reaches none of the branches.
        mLastRotation = mapStatus.rotate
        mLastZoom=mCurrentZoom
        mLastRectEntity = currentMapRectEntity
    }
    //清除多余的Marker点
    private fun removeUnnecessaryPoints(currentRectEntity: MapRectEntity) {
        // Walks backwards so that removeAt does not shift the entries still to be checked; with 3
        // entries the order is 2, 1, 0.
        if (mSubstMapEntityList==null) return
        for(i in mSubstMapEntityList!!.size -1 downTo 0){
            val longitude=mSubstMapEntityList!![i].longitude!!
            val latitude=mSubstMapEntityList!![i].latitude!!
            //对没有包含的点做移除处理
            if(!currentRectEntity.isPointInRect(longitude, latitude)){
                mSubstMapEntityList!!.removeAt(i)
            }
        }
    }
    //添加新的Marker点
    private fun addNewPoints(substMapEntityAddList: List<SubstMapEntity>)  {
        // Appends every entry as given, without checking whether the same station is already in
        // the list.
        for (substMapEntity in substMapEntityAddList) {
            mSubstMapEntityList!!.add(substMapEntity)
        }
    }
    /**
     * Clears all map overlays and all cluster items and then rebuilds the clusters from the whole
     * list; the list passed in is not changed.
     */
    private fun addSubstMapOverlay(substMapEntitys:LinkedList<SubstMapEntity>) {

        mBDMap!!.clear()
        mClusterManager!!.clearItems()
        val mList:MutableList<MyItem> = ArrayList()
        System.out.println("开始size："+substMapEntitys.size)
        for (substMapEntity in substMapEntitys) {
            mList.add(MyItem(substMapEntity))
        }
        System.out.println("结束size："+substMapEntitys.size)
        mClusterManager!!.addItems(mList)
    }


    private fun initMarkerListener(){
        main_detail_rl.setOnClickListener(this)
        main_navigation_rl.setOnClickListener(this)
        main_mark_detail_ll.setOnClickListener(this)
        // Marker taps go to the ClusterManager, which passes them on to the cluster or item
        // listeners set below.
        mBDMap!!.setOnMarkerClickListener(mClusterManager)
        //   设置Item点击监听器
        mClusterManager!!.setOnClusterClickListener { cluster: Cluster<MyItem> ->
            val builder = LatLngBounds.Builder()
            // Tapping a cluster animates the map to bounds that contain every item in it, sized to
            // the map view's width and height.
            val iterator = cluster.items.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                builder.include(item.getPosition())
            }
            val latLngBounds = builder.build()
            val update = MapStatusUpdateFactory.newLatLngBounds(latLngBounds, main_mapview.width, main_mapview.height)
            mBDMap!!.animateMapStatus(update)
            // Returning false leaves the map's own handling of the click in place.
            false
        }
        //添加标注点的点击事件
        //管理集群和覆盖物
        mClusterManager!!.setOnClusterItemClickListener { item: MyItem ->
            mSubstMapEntity =item.extraInfo.getParcelable(SubstMapEntity::class.java.simpleName)

            // The bundle key is SubstMapEntity's simple class name, the same key
            // MyItem.getExtraInfo stores the entity under, so the lookup finds it.
            loadSubstDetails(mSubstMapEntity!!.substId.toString())
            false
        }
    }

    private fun substDetail(){
        if (mSubstMapEntity==null){

            return
        }
    }
    /**
     * Navigation runs only after a marker has been tapped and mSubstMapEntity is set; it starts
     * from the cached current position.
     */
    private fun navigationFun(){
        if (mSubstMapEntity==null){
            return
        }
        MapUtils.openMap(this,mCurrentLongitude,mCurrentLatitude,mSubstMapEntity!!.longitude!!,mSubstMapEntity!!.latitude!!,"","")
    }
    /**
     * Swaps a marker's icon between the selected and normal drawables; a null marker throws at the
     * !!.
     */
    private fun changeMarker(marker: Marker?,tag:Boolean){
        val itemBitmap:BitmapDescriptor
        if (tag){
            itemBitmap= BitmapDescriptorFactory.fromResource(R.drawable.marker_selected)
        }else{
            itemBitmap= BitmapDescriptorFactory.fromResource(R.drawable.marker_normal)
        }
        marker!!.setIcon(itemBitmap)
    }

    //EventBus
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(message: MessageEvent) {
        // Runs on the thread that posted each event; the location, city, update and user-info
        // types are handled and any other type is ignored.
        when (message.type) {
            //定位返回
            MyUtils.APP_LOCATION -> {
                mBDLocation = MyApp.getmBDLocation()
                if (mBDLocation == null) {
                    return
                }
                // A fix still carrying the MIN_VALUE placeholder in either coordinate is dropped
                // before any cached field changes.
                if (mBDLocation!!.latitude == Double.MIN_VALUE || mBDLocation!!.longitude == Double.MIN_VALUE) {
                    return
                }
                val locData: MyLocationData = MyLocationData.Builder()
                    .accuracy(mBDLocation!!.radius)
                    .direction(mXDirection)
                    .latitude(mBDLocation!!.latitude)
                    .longitude(mBDLocation!!.longitude)
                    .build()
                // Unlike locationBtnFun, this path also stores the coordinates that search,
                // navigation and orientation updates send.
                mCurrentAccracy = mBDLocation!!.radius.toFloat()
                mBDMap!!.setMyLocationData(locData)
                //小点  图标
                mCurrentLatitude = mBDLocation!!.latitude
                mCurrentLongitude = mBDLocation!!.longitude
                val config: MyLocationConfiguration = MyLocationConfiguration(mCurrentMode, true, null)
                mBDMap!!.setMyLocationConfiguration(config)

                // Only the first usable fix switches the city and centers the map; later fixes
                // move just the location arrow.
                if (mIsFirstLocation){
                    val cityName = mBDLocation!!.city
                    val cityEntity = CityDataBaseAction.queryCityByName(cityName)
                    // When the fix's city name has no row in the local database, the previous city
                    // and cityId are kept, but the map still centers on the fix.
                    if (cityEntity != null){
                        locCity = cityEntity
                        main_title_city_it.text=locCity!!.name
                        locCity!!.letter="定位城市"
                        MyApp.setmCityEntity(locCity)
                        cityId = locCity!!.city_id
                        loadMainPageInfo()
                    }
                    val u = MapStatusUpdateFactory.newLatLng(LatLng(mBDLocation!!.latitude, mBDLocation!!.longitude))
                    mBDMap!!.animateMapStatus(u)
                    initLoad()
                    mIsFirstLocation=false
                }
            }
            //选择城市返回
            MyUtils.CURRENT_CITY ->{
                // The chosen city is read from MyApp; when it matches the title, nothing moves and
                // no request is sent.
                val markerlat = MyApp.getmCityEntity().latitude
                val markerlng = MyApp.getmCityEntity().longitude
                if (TextUtils.equals(MyApp.getmCityEntity().name, main_title_city_it.text.toString())) {
                    return
                }
                main_title_city_it.text = MyApp.getmCityEntity().name
                main_mark_detail_ll.visibility=View.GONE

                val u = MapStatusUpdateFactory.newLatLng(LatLng(markerlat, markerlng))
                mBDMap!!.animateMapStatus(u)

                cityId = MyApp.getmCityEntity().city_id
                loadMainPageInfo()
            }
            //版本更新
            MyUtils.UPDATE_APP ->{
                if (TextUtils.equals(message.data, "noForce")) {

                } else {

                }
            }
            //登录成功
            MyUtils.OBS_USERINFO ->{

                // Glide's signature comes from MyApp.headImageVersion, and both disk and memory
                // caches are skipped, so a changed head image is fetched again instead of served
                // from cache.
                val options: RequestOptions = RequestOptions()
                val signature = MyApp.headImageVersion
                options.signature(ObjectKey(signature))
                options.diskCacheStrategy(DiskCacheStrategy.NONE)
                options.skipMemoryCache(true)
                // A non-empty image path is appended to the server base address; an empty path or
                // a failed load falls back to the default header.
                if (UserEntity.getmUserEntity()!!.imageurl.isNotEmpty()){
                        Glide.with(this)
                            .load("http://203.0.113.10:11023/icpms_appserverV3${UserEntity.getmUserEntity()!!.imageurl}")
                            .apply(options)
                            .error(Glide.with(this).load(R.mipmap.default_header))
                            .into(main_menu_user_image)
                }else{
                    Glide.with(this)
                        .load(R.mipmap.default_header)
                        .apply(options)
                        .error(Glide.with(this).load(R.mipmap.default_header))
                        .into(main_menu_user_image)
                }

                // The app name stands in when the nickname is empty.
                if (UserEntity.getmUserEntity()!!.nickname.isNotEmpty()) {
                    main_menu_username.text = UserEntity.getmUserEntity()!!.nickname
                }else{
                    main_menu_username.text = resources.getString(R.string.app_name)
                }


                //判断通知开启
                if(!NotificationUtils.isNotificationenabled(this)) {
                    // Shows the popup asking the user to turn notifications on, centered over the
                    // whole window.
                    val window: OpenNotificationPopupWindow = OpenNotificationPopupWindow(this)
                    window.showAtLocation(getWindow().decorView, Gravity.CENTER, 0, 0)
                }
                //启动极光的服务
                JPushInterface.init(MyApp.getmContext())
                //Push 停止后恢复推送
                if (JPushInterface.isPushStopped(MyApp.getmContext())) {
                    // Push is resumed only when it was stopped, so the running state of an active
                    // push session is not touched.
                    JPushInterface.resumePush(MyApp.getmContext())
                }
                // Sets the push alias and the basic notification style through MyApp after push
                // starts.
                MyApp.setAlias()
                MyApp.setStyleBasic()
                getTeamState()
            }
        }
    }
    /**
     * Asks, by the stored mobile number, whether the account has team access; the answer is saved
     * through MyUtils and shows or hides the team menu entry and its divider.
     */
    private fun getTeamState(){
        val params = MyHttpParams()
        params.put("mobile", MyUtils.obtainMobile(this))
        val httpCallback: MyHttpCallBack = object : MyHttpCallBack() {
            override fun onSuccess(response: String?) {
                val httpResponseEntity = JSONObject.parseObject(response, HttpResponseEntity::class.java)
                when (httpResponseEntity.errorCode) {
                    0->{
                        // Only errorCode 0 counts as having team access; any other code and any
                        // network failure store false and hide the entry.
                        MyUtils.updateTeamState(this@MainActivity,true)
                        main_menu_team_account_ll.visibility=View.VISIBLE
                        main_menu_team_account_dL.visibility=View.VISIBLE
                    }
                    else->{
                        MyUtils.updateTeamState(this@MainActivity,false)
                        Log.i("getTeamState",httpResponseEntity.errorInfo)
                        main_menu_team_account_ll.visibility=View.GONE
                        main_menu_team_account_dL.visibility=View.GONE
                    }
                }
            }
            override fun onFailure(message: String?) {
                MyUtils.updateTeamState(this@MainActivity,false)
                main_menu_team_account_ll.visibility=View.GONE
                main_menu_team_account_dL.visibility=View.GONE
            }
        }
        MyHttpUtils.getTeamState(this, params, httpCallback)
    }

    /**
     * Adapts a SubstMapEntity for the cluster manager, giving its position, its normal marker icon
     * and a bundle carrying the entity itself.
     */
    inner class MyItem(substMapEntity:SubstMapEntity): ClusterItem {
        private var item:SubstMapEntity
        init {
            item=substMapEntity
        }

        /**
         * A new bundle is built on each call, keyed by the simple class name that the item click
         * listener uses for lookup.
         */
        override fun getExtraInfo(): Bundle {
            val bundle=Bundle()
            bundle.putParcelable(SubstMapEntity::class.simpleName,item)
            return bundle
        }

        /**
         * LatLng takes latitude first; a station missing either coordinate throws at the !!.
         */
        override fun getPosition(): LatLng {
            return LatLng(item.latitude!!, item.longitude!!)
        }

        /**
         * Every item starts with the normal icon; changeMarker swaps in the selected drawable.
         */
        override fun getBitmapDescriptor(): BitmapDescriptor {
            return BitmapDescriptorFactory.fromResource(R.drawable.marker_normal)
        }
    }

}
