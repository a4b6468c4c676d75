/*
 * Drives the home screen: a Baidu map with clustered station markers, a slide-in search panel with
 * history and a paged result list, a left drawer of account screens, and permission and update
 * prompts. Server results come back through HomeViewModel and LoginViewModel LiveData into the
 * observers set in initData. View clicks are handled in widgetClick. Location arrives as EventBus
 * messages that move the map, set the title city and supply the coordinates that later searches,
 * map queries and navigation send. Each finished pan or zoom trims the cached station list to the
 * new view and requests only the area not already held.
 */
package com.talvolio.ui.home

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.Process
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.view.animation.TranslateAnimation
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.jpush.android.api.JPushInterface

import com.airbnb.lottie.LottieAnimationView
import com.baidu.location.BDLocation
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MyLocationConfiguration
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.talvolio.R
import com.talvolio.database.CityDataBaseAction
import com.talvolio.database.SearchHistoryDBAction
import com.talvolio.entity.CityEntity
import com.talvolio.entity.MapRectEntity
import com.talvolio.entity.MessageEvent
import com.talvolio.entity.SubstEntity
import com.talvolio.entity.SubstMapEntity
import com.talvolio.entity.UpdateEntity
import com.talvolio.map.MapUtils
import com.talvolio.map.OrientationListener
import com.talvolio.map.clusterutil.clustering.ClusterItem
import com.talvolio.map.clusterutil.clustering.ClusterManager
import com.talvolio.popupwindow.OpenNotificationPopupWindow
import com.talvolio.popupwindow.ShowContextPopupWindow
import com.talvolio.popupwindow.UpdatePopupWindow
import com.talvolio.push.NotificationUtils
import com.talvolio.simple.UserEntity
import com.talvolio.ui.account.MyAccountActivity
import com.talvolio.ui.account.TeamAccountActivity
import com.talvolio.ui.drawer.AboutActivity
import com.talvolio.ui.drawer.HomeStationActivity
import com.talvolio.ui.drawer.MyCarListActivity
import com.talvolio.ui.drawer.MyCollectionActivity
import com.talvolio.ui.drawer.SettingsActivity
import com.talvolio.ui.drawer.ShareAppActivity
import com.talvolio.ui.drawer.TeamManagerActivity
import com.talvolio.ui.drawer.UserInfoActivity
import com.talvolio.ui.login.LoginActivity
import com.talvolio.update.UpdateUtils
import com.talvolio.utils.LoadingManager
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.HomeViewModel
import com.talvolio.viewmodel.LoginViewModel
import com.talvolio.widget.FlowLayoutManager
import com.talvolio.widget.ImageText
import com.talvolio.widget.MarqueeTextView
import com.talvolio.widget.MyItemDecoration
import com.talvolio.widget.roundimage.RoundedImageView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener

import java.util.ArrayList
import java.util.LinkedList

import ke.core.activity.BaseActivity
import ke.core.recycler.BaseRecyclerAdapter
import ke.core.recycler.BaseRecyclerVH
import ke.core.utils.BaseUtils
import ke.http.MyHttpClient

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements the map-status callbacks so stations can be refetched after each camera move, and
 * OnLoadMoreListener to page the search results. The ids handled in widgetClick match the views
 * that register `this` with setOnClickListener.
 */
class MainActivity : BaseActivity(R.layout.activity_main), BaiduMap.OnMapStatusChangeListener, OnLoadMoreListener {


    /**
     * Message code the back-press logic posts to clear isExist; its value is 0.
     */
    private var MsgExitApp: Int = 0
    /**
     * True during the two-second window after the first back press; a second press inside that
     * window kills the process.
     */
    private var isExist: Boolean = false
    private lateinit var loginViewModel: LoginViewModel
    private lateinit var homeViewModel: HomeViewModel
    /**
     * Nullable, but it is set in initView and then dereferenced with !! in most methods, so those
     * methods need initView to have run first.
     */
    private var mBDMap: BaiduMap? = null
    /**
     * Registered in initView and unregistered in onDestroy; the two calls must stay paired.
     */
    private lateinit var mReceiver: SDKReceiver
    /**
     * City used for the title and the main-info request. It starts as a fixed city from the local
     * city database and is replaced on the first location fix whose city name the database knows.
     */
    private var locCity: CityEntity? = null
    /**
     * Mirrors the city_id of locCity or of the city chosen through MyApp; loadMainPageInfo sends
     * it to loadMainInfo.
     */
    private var cityId: Int = 0

    /**
     * Tells the base class which toolbar acts as the title view.
     */
    override fun initConfig() {
        setTitleViewID(R.id.main_title_toolbar)
    }

    /**
     * Back closes the search panel first when it is visible; only when the panel is hidden does it
     * go to the double-press exit check.
     */
    override fun onBackPressed() {

        if (findViewById<LinearLayout>(R.id.main_search_parent_ll).visibility == View.VISIBLE) {

            closeSearchView()
        } else {

            exitApp()
        }

    }

    /**
     * Creates both view models, handles the location permission, configures the map and cluster
     * manager, and starts the scan animation.
     */
    override fun initView() {

        loginViewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java)
        homeViewModel = ViewModelProviders.of(this).get(HomeViewModel::class.java)

        // This only warns the user; setup continues even when system location is switched off.
        if (!isLocServiceEnable()) {

            showToast("请开启位置信息即定位服务，否则使用相关功能")
        }

        // A true result is treated as location permission still missing. getNowVersion runs on
        // every branch except the delayed popup; in that case showPermissionPopup or
        // onRequestPermissionsResult runs it after the user answers.
        if (MyUtils.obtainMapPermission(this)) {

            // The "location" flag is stored once the system dialog has been answered, so a user
            // who was already asked only gets a toast, not a second prompt.
            if (MyUtils.getShowPermission(this, "location")){

                showToast("您未开启位置权限，无法使用定位，请至系统中开启后重试")

                loginViewModel.getNowVersion(this)
            }else {

                // SDK_INT above 22 means API 23 or later, where permissions are requested at
                // runtime; older versions need no prompt.
                if (Build.VERSION.SDK_INT > 22) {

                    // Posted one second later as a Runnable on the same handler the exit check
                    // uses; the MsgExitApp message code is not involved.
                    handler.postDelayed({
                        showPermissionPopup("浏览地图需要您授权位置权限，以便获取您附近的充电站点，快速准确查看站点信息，请您确认是否要进行授权？", MyUtils.BAIDU_PERMISSION)
                    }, 1000)

                } else {

                    loginViewModel.getNowVersion(this)
                }
            }


        } else {

            loginViewModel.getNowVersion(this)
        }


        initSearchView()

        val mapView = findViewById<MapView>(R.id.main_mapview)

        mapView.showZoomControls(false)

        // Zoom 13 is the starting level. mLastZoom copies it below, so the first camera-finish
        // event is compared against 13.
        val status = MapStatusUpdateFactory.zoomTo(13f)

        mBDMap = findViewById<MapView>(R.id.main_mapview)!!.map

        mBDMap!!.setMapStatus(status)

        mBDMap!!.uiSettings.isCompassEnabled = false
        mBDMap!!.uiSettings.isOverlookingGesturesEnabled = false
        // These are the two actions SDKReceiver turns into toasts.
        val iFilter = IntentFilter()
        iFilter.addAction("permission check error")
        iFilter.addAction("network error")
        mReceiver = SDKReceiver()
        registerReceiver(mReceiver, iFilter)

        // Baseline zoom and rotation for onMapStatusChangeFinish, which compares each new camera
        // state with these values to decide how much to refetch.
        mCurrentZoom = mBDMap!!.mapStatus.zoom
        mLastZoom = mBDMap!!.mapStatus.zoom
        mLastRotation = mBDMap!!.mapStatus.rotate

        // Must exist before initMarkerListener, onMapClick and addSubstMapOverlay run, because all
        // three dereference it with !!.
        mClusterManager = ClusterManager(this, mBDMap)

        // Locked closed so the drawer cannot be swiped open; loginFun opens it in code for
        // logged-in users only.
        findViewById<DrawerLayout>(R.id.main_drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        // Loops the scan animation at half speed, loading its images from the scanimg assets
        // folder.
        findViewById<LottieAnimationView>(R.id.main_scan_anim_view).setImageAssetsFolder("scanimg/")
        findViewById<LottieAnimationView>(R.id.main_scan_anim_view).setAnimation("scan.json")
        findViewById<LottieAnimationView>(R.id.main_scan_anim_view).loop(true)
        findViewById<LottieAnimationView>(R.id.main_scan_anim_view).speed = 0.5f
        findViewById<LottieAnimationView>(R.id.main_scan_anim_view).playAnimation()

        // The answers arrive through teamFlag and teamManagerFlag, whose observers show or hide
        // the matching drawer entries.
        homeViewModel.getTeamState(this)

        homeViewModel.getTeamManagerState(this)

    }

    /**
     * Sets the default city and the map caches, then attaches every LiveData observer this screen
     * reacts to.
     */
    override fun initData() {

        // Relies on the city database holding this name; the !! on the next line throws if the
        // query returns null.
        locCity = CityDataBaseAction.queryCityByName("北京")

        // letter is overwritten with a fixed label. The same label is applied to located cities in
        // onMessageEvent and loadMainPageInfo.
        locCity!!.letter = "定位城市"

        findViewById<ImageText>(R.id.main_title_city_it).text = locCity!!.name

        cityId = locCity!!.city_id

        // Cache of the station points currently drawn on the map. onMapStatusChangeFinish prunes
        // it, the subsMapList observer appends to it, and addSubstMapOverlay redraws the whole map
        // from it.
        mSubstMapEntityList = LinkedList<SubstMapEntity>()

        // Starts empty, so the first same-zoom camera move is judged by whatever isIntersectRect
        // reports for an empty rect.
        mLastRectEntity = MapRectEntity()

        // Lets the first location event recentre the map and choose the city.
        mIsFirstLocation = true

        UserEntity.getInstance().loadUserInfo()

        //添加免密登录返回信息观察者
        loginViewModel.getCodeFlag.observe(this, Observer<Boolean> {
            // Only a true value starts the update check; false is ignored.
            if (it) {
                checkUpdateApp()
            }
        })
        // A null mainInfo means the request failed: errorInfo is toasted, and the order shortcut,
        // notice and promotion icon are all hidden.
        homeViewModel.mainInfo.observe(this, Observer {

            if (it != null) {

                // Example: an orderNum of 2 shows the charging shortcut labelled "2"; an orderNum
                // of 0 hides it.
                if (it.orderNum > 0) {

                    findViewById<View>(R.id.main_charging_ll).visibility = View.VISIBLE

                    findViewById<TextView>(R.id.main_charging_num_tv).text = it.orderNum.toString()
                } else {

                    findViewById<View>(R.id.main_charging_ll).visibility = View.GONE
                }

                if (it.promotionNum > 0) {

                    // Shakes the icon by 2 degrees each way with a 500 ms duration argument (see
                    // startShakeByView).
                    startShakeByView(findViewById<ImageView>(R.id.main_promotion_iv), 2f, 500)
                } else {

                    stopShakeByView()
                }

                // The second test repeats the empty check; a null or empty notice hides the bar
                // either way.
                if (!TextUtils.isEmpty(it.notice) && !TextUtils.equals(it.notice, "")) {

                    showNotice(true, it.notice)
                } else {

                    showNotice(false, "")
                }


            } else {

                showToast(homeViewModel.errorInfo)
                findViewById<View>(R.id.main_charging_ll).visibility = View.GONE
                showNotice(false, "")
                stopShakeByView()
            }

        })

        // Observer for search result pages. Each non-null page is appended to the list. A null
        // page toasts the error and clears the whole list.
        homeViewModel.subsList.observe(this, Observer {


            LoadingManager.dissmissLoading()

            if (it != null) {

                firstLoad = false
                // A page shorter than mPageSize is the last one: onLoadMore stops requesting and
                // the footer shows no more data. For example, with mPageSize 10 a page of 7 ends
                // paging.
                if (it.size < mPageSize) {

                    loadMoreFlag = false

                    findViewById<SmartRefreshLayout>(R.id.search_result_station_swipe_layout).setNoMoreData(true)
                }

                addLastData(it)


            } else {

                showToast(homeViewModel.errorInfo)

                resultAdapter!!.removeAll()

                resultAdapter!!.notifyDataSetChanged()
            }

            // Called for both outcomes, so the load-more footer does not stay in its loading
            // state.
            findViewById<SmartRefreshLayout>(R.id.search_result_station_swipe_layout).finishLoadMore()

        })

        // The emitted value is ignored; every change only toasts errorInfo.
        homeViewModel.storeFlag.observe(this, Observer {

            showToast(homeViewModel.errorInfo)
        })

        // New points are appended to the cache, which onMapStatusChangeFinish may already have
        // pruned, and then the whole cache is redrawn. A null result still redraws what remains.
        homeViewModel.subsMapList.observe(this, Observer {

            if (it != null) {

                addNewPoints(it)
            }

            addSubstMapOverlay(mSubstMapEntityList!!)
        })

        // Fills the bottom detail card for the marker chosen in the cluster-item listener.
        // stationId and distance are kept for the detail button in widgetClick.
        homeViewModel.subsDetails.observe(this, Observer {

            if (it != null) {

                stationId = it.substId

                distance = it.distance

                findViewById<TextView>(R.id.main_station_name).text = it.substName
                findViewById<TextView>(R.id.main_station_address).text = it.address
                findViewById<TextView>(R.id.main_distance).text = it.distance

                findViewById<LinearLayout>(R.id.main_mark_detail_ll).visibility = View.VISIBLE
            } else {

                showToast(homeViewModel.errorInfo)
            }
        })

        // Shows the team-account drawer entry only while the flag is true.
        homeViewModel.teamFlag.observe(this, Observer<Boolean> {

            if (it) {

                findViewById<LinearLayout>(R.id.main_menu_team_account_ll).visibility = View.VISIBLE
            } else {

                findViewById<LinearLayout>(R.id.main_menu_team_account_ll).visibility = View.GONE
            }

        })

        // Shows the team-manager drawer entry only while the flag is true.
        homeViewModel.teamManagerFlag.observe(this, Observer<Boolean> {

            if (it) {

                findViewById<LinearLayout>(R.id.main_menu_team_manager_ll).visibility = View.VISIBLE
            } else {

                findViewById<LinearLayout>(R.id.main_menu_team_manager_ll).visibility = View.GONE
            }

        })

    }

    /**
     * Registers the click targets, the map and orientation callbacks, the marker and cluster
     * listeners and the EventBus subscription.
     */
    override fun initListener() {


        findViewById<RelativeLayout>(R.id.main_scan_rl).setOnClickListener(this)

        findViewById<LottieAnimationView>(R.id.main_scan_anim_view).setOnClickListener(this)

        findViewById<RelativeLayout>(R.id.main_login_rl).setOnClickListener(this)

        findViewById<Button>(R.id.main_location_btn).setOnClickListener(this)

        findViewById<ImageText>(R.id.main_title_city_it).setOnClickListener(this)

        findViewById<ImageView>(R.id.main_promotion_iv).setOnClickListener(this)

        findViewById<View>(R.id.main_charging_ll).setOnClickListener(this)

        findViewById<RelativeLayout>(R.id.main_close_rl).setOnClickListener(this)

        // Camera changes reach this activity's onMapStatusChange methods.
        mBDMap!!.setOnMapStatusChangeListener(this)

        initOrientationListener()

        initMapClickEvent()

        initMarkerListener()

        findViewById<LinearLayout>(R.id.main_menu_my_account_ll).setOnClickListener(this)

        findViewById<LinearLayout>(R.id.main_menu_team_account_ll).setOnClickListener(this)

        findViewById<LinearLayout>(R.id.main_menu_team_manager_ll).setOnClickListener(this)

        findViewById<LinearLayout>(R.id.main_menu_user_ll).setOnClickListener(this)

        findViewById<LinearLayout>(R.id.main_menu_my_collection_ll).setOnClickListener(this)

        findViewById<LinearLayout>(R.id.main_menu_invite_friends_ll).setOnClickListener(this)

        findViewById<LinearLayout>(R.id.main_menu_setting_ll).setOnClickListener(this)

        findViewById<LinearLayout>(R.id.main_menu_about_ll).setOnClickListener(this)

        findViewById<LinearLayout>(R.id.main_menu_my_car_ll).setOnClickListener(this)

        findViewById<LinearLayout>(R.id.main_menu_my_home_station_ll).setOnClickListener(this)

        // Touching the search field opens the panel. Returning false leaves the touch to the
        // EditText, so it still takes focus and raises the keyboard.
        findViewById<EditText>(R.id.main_title_search_et).setOnTouchListener { v, event ->

            showSearchView()
            return@setOnTouchListener false
        }

        // Registered for the screen's whole life (undone in onDestroy), so events posted while
        // another screen covers it are not lost.
        EventBus.getDefault().register(this)

    }

    /**
     * v!! makes a null view throw. Each case here matches a view registered with
     * setOnClickListener(this) in initListener, initSearchView or initMarkerListener.
     */
    override fun widgetClick(v: View?) {

        when (v!!.id) {

            R.id.main_scan_rl -> scanFun()
            R.id.main_scan_anim_view -> scanFun()
            R.id.main_login_rl -> loginFun()
            R.id.main_location_btn -> locationBtnFun()
            // Passes the current city to the city picker under the key "LocCity".
            R.id.main_title_city_it -> {

                val bundle = Bundle()
                bundle.putSerializable("LocCity", locCity)
                openActivity(CityActivity::class.java, bundle)
            }
            R.id.main_promotion_iv -> openActivity(PreferentialActivity::class.java)
            R.id.main_charging_ll -> openActivity(ChargingListActivity::class.java)
            // The navigation and detail ids are registered in initMarkerListener and act on the
            // marker most recently tapped.
            R.id.main_navigation_rl -> navigationFun()
            R.id.main_close_rl -> closeSearchView()
            // Uses the same three keys as a tap on a search result in initSearchView.
            R.id.main_detail_rl -> {

                val bundle = Bundle()
                bundle.putInt("stationId", stationId)
                bundle.putString("distance", distance)
                bundle.putInt("orginActivity", 1)

                openActivity(StationDetailActivity::class.java, bundle)
            }
            // Each drawer entry opens its screen and then closes the drawer.
            R.id.main_menu_my_account_ll -> {

                openActivity(MyAccountActivity::class.java)

                findViewById<DrawerLayout>(R.id.main_drawer_layout).closeDrawers()
            }

            R.id.main_menu_team_account_ll -> {

                openActivity(TeamAccountActivity::class.java)

                findViewById<DrawerLayout>(R.id.main_drawer_layout).closeDrawers()
            }

            R.id.main_menu_team_manager_ll -> {

                openActivity(TeamManagerActivity::class.java)

                findViewById<DrawerLayout>(R.id.main_drawer_layout).closeDrawers()
            }

            R.id.main_menu_user_ll -> {

                openActivity(UserInfoActivity::class.java)

                findViewById<DrawerLayout>(R.id.main_drawer_layout).closeDrawers()
            }

            R.id.main_menu_my_collection_ll -> {

                openActivity(MyCollectionActivity::class.java)

                findViewById<DrawerLayout>(R.id.main_drawer_layout).closeDrawers()
            }

            R.id.main_menu_invite_friends_ll -> {


                openActivity(ShareAppActivity::class.java)

                findViewById<DrawerLayout>(R.id.main_drawer_layout).closeDrawers()
            }

            R.id.main_menu_setting_ll -> {

                openActivity(SettingsActivity::class.java)

                findViewById<DrawerLayout>(R.id.main_drawer_layout).closeDrawers()
            }

            R.id.main_menu_about_ll -> {

                openActivity(AboutActivity::class.java)

                findViewById<DrawerLayout>(R.id.main_drawer_layout).closeDrawers()
            }

            R.id.main_menu_my_car_ll -> {

                openActivity(MyCarListActivity::class.java)
                
                findViewById<DrawerLayout>(R.id.main_drawer_layout).closeDrawers()
            }

            R.id.main_menu_my_home_station_ll -> {

                openActivity(HomeStationActivity::class.java)

                findViewById<DrawerLayout>(R.id.main_drawer_layout).closeDrawers()
            }

            // Runs a search with an empty keyword, sorted by the current mSearchType.
            R.id.search_nearly_subst_ll -> search("")

            // Clears the stored history, then reads it back so the adapter shows the now-empty
            // list.
            R.id.search_history_clear_iv -> {

                SearchHistoryDBAction.clearHistory()

                historyList = SearchHistoryDBAction.queryHistoryList()

                historyAdapter!!.list = historyList
            }

            // Tapping the sort that is already selected does nothing. Otherwise the selection
            // flips and the current query reruns from page 1 with the new order; the price case
            // below mirrors this one.
            R.id.search_order_by_distance_tv -> {

                if (findViewById<TextView>(R.id.search_order_by_distance_tv).isSelected) {
                    return
                } else {

                    findViewById<TextView>(R.id.search_order_by_distance_tv).isSelected = true

                    findViewById<TextView>(R.id.search_order_by_price_tv).isSelected = false

                    mSearchType = DISTANCE

                    search(mSearchContent)

                }
            }

            R.id.search_order_by_price_tv -> {

                if (findViewById<TextView>(R.id.search_order_by_price_tv).isSelected) {
                    return
                } else {

                    findViewById<TextView>(R.id.search_order_by_distance_tv).isSelected = false

                    findViewById<TextView>(R.id.search_order_by_price_tv).isSelected = true

                    mSearchType = PRICE

                    search(mSearchContent)

                }
            }
        }
    }

    /**
     * Handles the result of the three requests made in showPermissionPopup: location, camera (102)
     * and storage (103).
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {

            MyUtils.BAIDU_PERMISSION -> {

                // Records that the location prompt was answered, whatever the answer, so initView
                // only shows a toast next time.
                MyUtils.setShowPermission(this, "location", true)

                // Only the first result is checked. For BAIDU_PERMISSION that is coarse location, for
                // 103 write storage.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // On grant, location starts: the SDK is initialised when there is no service
                    // yet, or the existing service is restarted if it is stopped.
                    if (MyApp.locationService == null) {

                        MyApp.initMapSdk()
                    } else {

                        if (!MyApp.locationService.isStart) {

                            MyApp.locationService.restart()
                        }
                    }


                } else {

                    // Permission Denied
                    showToast("您未开启位置权限，无法使用定位等相关功能，请去设置中设置再使用")
                }

                // The version check runs after either answer, matching the other paths in
                // initView.
                loginViewModel.getNowVersion(this)
            }
            // 102 is the camera request from scanFun; on grant it opens the scanner with the same
            // bundle scanFun uses.
            102 -> {

                MyUtils.setShowPermission(this, "camera", true)

                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    val bundle = Bundle()
                    bundle.putString("activityType", MainActivity::class.simpleName)
                    openActivity(CaptureActivity::class.java, bundle)


                } else {

                    // Permission Denied
                    showToast("您未开启相机权限，无法使用扫码相关功能，请去设置中设置再使用")
                }
            }
            // 103 is the storage request from checkUpdateApp. On grant, the update popup appears
            // after the countdown, but only when obtainShowPopup allows it.
            103 -> {

                MyUtils.setShowPermission(this, "readAndWrite", true)

                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (MyUtils.obtainShowPopup(this)) {


                        // The popup is shown in onFinish once BaseUtils.countDown(2) completes;
                        // onTick does nothing.
                        BaseUtils.countDown(2, object : BaseUtils.CountDownInterface {

                            override fun onFinish() {

                                // Requires UpdateEntity.updateEntity, which checkUpdateApp
                                // confirmed was non-null before asking for storage.
                                mPopup = UpdatePopupWindow(this@MainActivity, UpdateEntity.updateEntity!!,
                                        UpdateUtils.getLocalVersion(this@MainActivity))

                                mPopup!!.showAtLocation(window.decorView, Gravity.CENTER, 0, 0)

                                mPopup!!.isFocusable = true
                            }

                            override fun onTick(millisUntilFinished: Int) {

                            }

                        })
                    }

                } else {

                    // Permission Denied
                    showToast("您未开启存储权限，无法检测更新，请去设置中设置再使用")
                }
            }
        }
    }

    /**
     * When logged out, clears the order shortcut, notice and promotion icon and sends no request.
     * Otherwise it requests main info for cityId.
     */
    private fun loadMainPageInfo() {

        if (!MyUtils.obtainLoginState(this)) {

            findViewById<View>(R.id.main_charging_ll).visibility = View.GONE

            showNotice(false, "")

            stopShakeByView()

            return
        }

        // Falls back to the same default city as initData if locCity has become null.
        if (locCity == null) {

            locCity = CityDataBaseAction.queryCityByName("北京")

            locCity!!.letter = "定位城市"

            cityId = locCity!!.city_id

            findViewById<ImageText>(R.id.main_title_city_it).text = locCity!!.name
        }

        homeViewModel.loadMainInfo(this, cityId)


    }


    /**
     * Rocks the view about its centre between minus and plus shakeDegree, reversing forever, and
     * makes it visible. The icon is therefore shown only while shaking, and stopShakeByView hides
     * it again.
     */
    private fun startShakeByView(shakeView: View, shakeDegree: Float, duration: Long) {

        val rotateAnim: Animation

        rotateAnim = RotateAnimation(-shakeDegree, shakeDegree, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f)

        // Each sweep lasts a fifth of duration; for example, 500 ms gives 100 ms per sweep.
        rotateAnim.duration = duration / 5

        rotateAnim.repeatMode = Animation.REVERSE

        // -1 is Animation.INFINITE, so the shake runs until clearAnimation.
        rotateAnim.repeatCount = -1

        shakeView.startAnimation(rotateAnim)

        shakeView.visibility = View.VISIBLE

    }

    // 停止抖动效果
    private fun stopShakeByView() {

        // Always targets the promotion icon, whichever view was passed to startShakeByView.
        findViewById<ImageView>(R.id.main_promotion_iv).clearAnimation()

        findViewById<ImageView>(R.id.main_promotion_iv).visibility = View.GONE
    }

    /**
     * Created in initSearchView. search, closeSearchView, addLastData and the subsList observer
     * all use it with !!.
     */
    private var resultAdapter: StationAdapter? = null
    /**
     * History words read from SearchHistoryDBAction; reloaded each time the panel opens and after
     * a clear.
     */
    private var historyList: LinkedList<String>? = null
    private var historyAdapter: HistoryAdapter? = null
    /**
     * Data of the last tapped marker. navigationFun uses its coordinates and returns early while
     * it is null.
     */
    private var mSubstMapEntity: SubstMapEntity? = null
    /**
     * Set by the subsDetails observer and sent by the detail button.
     */
    private var stationId: Int = 0
    private var distance: String = ""

    /**
     * Holds the single text view of a history word; HistoryAdapter.getViewHolder assigns it.
     */
    inner class HistoryViewHolder internal constructor(itemView: View) : BaseRecyclerVH(
            itemView
    ) {

        var name: TextView? = null

    }

    /**
     * Items must be Strings; any other type throws ClassCastException in setVHData.
     */
    inner class HistoryAdapter internal constructor(var context: Context) : BaseRecyclerAdapter() {

        override fun setVHData(vh: RecyclerView.ViewHolder?, o: Any?, position: Int) {


            val data: String = o as String

            val holder = vh as HistoryViewHolder

            holder.name!!.text = data


        }

        /**
         * Inflates without attaching (false), because RecyclerView adds the row itself.
         */
        override fun getViewHolder(vg: ViewGroup?, position: Int): RecyclerView.ViewHolder {

            val convertView = LayoutInflater.from(context).inflate(R.layout.item_search_history, vg, false)
            val holder: HistoryViewHolder
            holder = HistoryViewHolder(convertView)
            holder.name = convertView.findViewById(R.id.item_search_name_tv)
            return holder

        }
    }

    /**
     * Last query text. Sort switches and onLoadMore reuse it, and closeSearchView resets it to
     * empty.
     */
    private var mSearchContent = ""

    /**
     * Items must be SubstEntity. Each row gets its own favourite and navigation click handlers at
     * bind time.
     */
    inner class StationAdapter internal constructor(var context: Context) : BaseRecyclerAdapter() {

        override fun setVHData(vh: RecyclerView.ViewHolder?, o: Any?, position: Int) {


            val data: SubstEntity = o as SubstEntity

            val holder = vh as MyViewHolder

            holder.substName!!.text = data.substName

            holder.address!!.text = data.address

            holder.distance!!.text = data.distance

            holder.dcNum!!.text = data.dcNum.toString()

            holder.acNum!!.text = data.acNum.toString()

            holder.dcOnlineNum!!.text = data.dcOnlineNum.toString()

            holder.acOnlineNum!!.text = data.acOnlineNum.toString()


            holder.serviceFee!!.text = data.serviceFee

            holder.minFee!!.text = data.minFee


            // A storeFlag of 0 means not favourited; any other value shows the favourite as
            // selected.
            holder.collection!!.isSelected = data.storeFlag != 0

            // Toggling the favourite needs login. The view model receives both the entity and the
            // row's collection view.
            holder.collection!!.setOnClickListener {

                if (MyUtils.obtainLoginState(this@MainActivity)) {

                    if (data.storeFlag == 0) {

                        homeViewModel.insertMemberStore(this@MainActivity, data, holder.collection!!)
                    } else {

                        homeViewModel.deleteMemberStore(this@MainActivity, data, holder.collection!!)
                    }

                } else {

                    openActivity(LoginActivity::class.java)
                }
            }

            // Navigation starts from the last located position, which is Double.MIN_VALUE before
            // the first fix.
            holder.navigation!!.setOnClickListener {

                //打开地图
                MapUtils.openMap(this@MainActivity, mCurrentLongitude,
                        mCurrentLatitude, data.longitude, data.latitude, "", ""
                )
            }
        }

        /**
         * Looks up every row view once per holder, so setVHData only assigns values.
         */
        override fun getViewHolder(vg: ViewGroup?, position: Int): RecyclerView.ViewHolder {

            val convertView = LayoutInflater.from(context).inflate(R.layout.item_station, vg, false)
            val holder: MyViewHolder
            holder = MyViewHolder(convertView)

            holder.substName = convertView.findViewById(R.id.item_station_subst_name_tv)

            holder.address = convertView.findViewById(R.id.item_station_address_tv)

            holder.distance = convertView.findViewById(R.id.item_station_distance_tv)

            holder.dcNum = convertView.findViewById(R.id.item_station_dc_total_tv)

            holder.acNum = convertView.findViewById(R.id.item_station_ac_total_tv)

            holder.dcOnlineNum = convertView.findViewById(R.id.item_station_dc_online_tv)

            holder.acOnlineNum = convertView.findViewById(R.id.item_station_ac_online_tv)

            holder.serviceFee = convertView.findViewById(R.id.item_station_service_fee_tv)

            holder.minFee = convertView.findViewById(R.id.item_station_min_fee_tv)

            holder.collection = convertView.findViewById(R.id.item_station_collection_ll)

            holder.navigation = convertView.findViewById(R.id.item_station_navigation_ll)

            return holder

        }
    }

    /**
     * Per-row view references for StationAdapter. Apart from operatorName, getViewHolder assigns
     * all of them.
     */
    inner class MyViewHolder internal constructor(itemView: View) : BaseRecyclerVH(
            itemView
    ) {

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
        var operatorName: TextView? = null


    }

    /**
     * Called from initView. The panel starts hidden with distance sorting selected, and both
     * adapters and their click handlers are created here.
     */
    private fun initSearchView() {

        findViewById<LinearLayout>(R.id.main_search_parent_ll).visibility = View.GONE

        findViewById<ImageView>(R.id.search_history_clear_iv).setOnClickListener(this)

        findViewById<LinearLayout>(R.id.search_nearly_subst_ll).setOnClickListener(this)

        findViewById<TextView>(R.id.search_order_by_distance_tv).setOnClickListener(this)

        findViewById<TextView>(R.id.search_order_by_price_tv).setOnClickListener(this)

        findViewById<TextView>(R.id.search_order_by_distance_tv).isSelected = true

        findViewById<TextView>(R.id.search_order_by_price_tv).isSelected = false

        mSearchType = DISTANCE
        //搜索框搜索事件
        findViewById<EditText>(R.id.main_title_search_et).setOnEditorActionListener(
                TextView.OnEditorActionListener { v, actionId, event ->

                    when (actionId) {

                        // The keyboard search action reads the text, saves non-empty queries to
                        // history, then searches. Returning true consumes the action; other
                        // actions return false for default handling.
                        EditorInfo.IME_ACTION_SEARCH -> {

                            mSearchContent = findViewById<EditText>(R.id.main_title_search_et).text.toString()

                            //writing history into database
                            if (mSearchContent.isNotEmpty()) {

                                SearchHistoryDBAction.insertHistory(mSearchContent)
                            }
                            search(mSearchContent)

                            return@OnEditorActionListener true
                        }
                    }

                    return@OnEditorActionListener false

                })

        historyAdapter = HistoryAdapter(this@MainActivity)

        // A history tap reruns that word. It does not write the word to history again or put it in
        // the search field.
        historyAdapter!!.setOnItemClickListener { item, data, position, extra -> //点击历史记录Item

            mSearchContent = data as String

            search(mSearchContent)
        }

        // FlowLayoutManager lays the history words out in wrapping rows.
        findViewById<RecyclerView>(R.id.search_history_rv).layoutManager =
                FlowLayoutManager()
        findViewById<RecyclerView>(R.id.search_history_rv).adapter = historyAdapter

        findViewById<RecyclerView>(R.id.search_history_rv).addItemDecoration(
                MyItemDecoration(5, 5, 5, 5)
        )

        resultAdapter = StationAdapter(this@MainActivity)


        // Load-more gestures on the result list reach onLoadMore.
        findViewById<SmartRefreshLayout>(R.id.search_result_station_swipe_layout).setOnLoadMoreListener(this)

        findViewById<RecyclerView>(R.id.search_result_station_rv).layoutManager =
                LinearLayoutManager(this@MainActivity)
        findViewById<RecyclerView>(R.id.search_result_station_rv).adapter = resultAdapter

        findViewById<RecyclerView>(R.id.search_result_station_rv).addItemDecoration(
                MyItemDecoration(0, 0, 0, 5)
        )

        // A result tap opens the detail screen with the same keys as the main_detail_rl case in
        // widgetClick.
        resultAdapter!!.setOnItemClickListener { item, data, position, extra ->

            //点击附近充电站Item
            val mSubstEntity = data as SubstEntity

            val bundle = Bundle()
            bundle.putInt("stationId", mSubstEntity.substId)
            bundle.putString("distance", mSubstEntity.distance)
            bundle.putInt("orginActivity", 1)

            openActivity(StationDetailActivity::class.java, bundle)
        }
    }

    //初始化搜索数据
    private fun initSearchData() {

        //获取搜索历史
        historyList = SearchHistoryDBAction.queryHistoryList()

        // Re-read from the database on each opening, so words saved by earlier searches appear.
        historyAdapter!!.list = historyList
    }

    /**
     * DISTANCE and PRICE are the sort codes sent as mSearchType to loadSubstList.
     */
    private val DISTANCE = 1
    private val PRICE = 2
    private var mSearchType = DISTANCE

    /**
     * Always starts a new result list from page 1 using the current coordinates and sort.
     */
    private fun search(content: String) {

        hideSoftInput()

        // A true result is treated as location permission missing; no request is sent, because the
        // request needs the current coordinates.
        if (MyUtils.obtainMapPermission(this)) {

            showToast("您未授权位置权限，无法使用该功能，若使用请先授权权限")

            return
        }

        findViewById<LinearLayout>(R.id.search_history_ll).visibility = View.GONE
        findViewById<LinearLayout>(R.id.search_result_station_ll).visibility = View.VISIBLE

        // Resets the paging state that onLoadMore and the subsList observer depend on, and clears
        // the previous results and the footer's no-more-data state.
        mNowPage = 1

        loadMoreFlag = true

        resultAdapter!!.removeAll()

        findViewById<SmartRefreshLayout>(R.id.search_result_station_swipe_layout).resetNoMoreData()

        firstLoad = true

        // The subsList observer dismisses this loading dialog.
        LoadingManager.showLoading(this, "正在加载请稍后...")

        // Coordinates are sent as strings; before the first location fix they are
        // Double.MIN_VALUE.
        homeViewModel.loadSubstList(this, content, mCurrentLongitude.toString(),
                mCurrentLatitude.toString(), mNowPage, mPageSize, mSearchType)
    }

    /**
     * Page number, counted from 1; search resets it and onLoadMore increments it.
     */
    private var mNowPage: Int = 1
    /**
     * Page size, also used by the subsList observer to detect the last page.
     */
    private var mPageSize: Int = 10
    private var loadMoreFlag = true
    private var firstLoad = true

    /**
     * Appends each item, then refreshes the list once.
     */
    private fun addLastData(resultList: List<SubstEntity>) {


        for (subst in resultList) {

            resultAdapter!!.addLast(subst)

        }

        resultAdapter!!.notifyDataSetChanged()

    }

    /**
     * Requests the next page with the stored query and sort. Once loadMoreFlag is false, no
     * request is sent.
     */
    override fun onLoadMore(refreshLayout: RefreshLayout) {

        if (loadMoreFlag) {

            mNowPage += 1

            homeViewModel.loadSubstList(this, mSearchContent, mCurrentLongitude.toString(),
                    mCurrentLatitude.toString(), mNowPage, mPageSize, mSearchType)

        }

    }

    /**
     * Does nothing if the panel is already visible. Otherwise it slides the panel up from one
     * panel-height below over 300 ms, swaps the message button for the close button and reloads
     * history.
     */
    private fun showSearchView() {

        if (findViewById<LinearLayout>(R.id.main_search_parent_ll).visibility == View.VISIBLE) {
            return
        } else {

            // Y goes from 1.0 to 0.0 of the panel's own height, so it rises into place.
            val translate: TranslateAnimation = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f)

            translate.duration = 300

            findViewById<LinearLayout>(R.id.main_search_parent_ll).startAnimation(translate)

            findViewById<LinearLayout>(R.id.main_search_parent_ll).visibility = View.VISIBLE

            findViewById<RelativeLayout>(R.id.main_close_rl).visibility = View.VISIBLE

            findViewById<RelativeLayout>(R.id.main_message_rl).visibility = View.GONE

            initSearchData()

        }


    }

    /**
     * Resets the query text, the sort and the history/results visibility, then slides the panel
     * down by its own height over 300 ms.
     */
    private fun closeSearchView() {

        hideSoftInput()

        findViewById<EditText>(R.id.main_title_search_et).setText("")

        mSearchContent = ""

        findViewById<TextView>(R.id.search_order_by_distance_tv).isSelected = true
        findViewById<TextView>(R.id.search_order_by_price_tv).isSelected = false

        mSearchType = DISTANCE

        val translate: TranslateAnimation = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f)

        translate.duration = 300

        findViewById<LinearLayout>(R.id.main_search_parent_ll).startAnimation(translate)

        // Set to GONE right after the slide starts, so later visibility checks such as
        // onBackPressed see the panel as closed at once.
        findViewById<LinearLayout>(R.id.main_search_parent_ll).visibility = View.GONE

        findViewById<RelativeLayout>(R.id.main_close_rl).visibility = View.GONE

        findViewById<RelativeLayout>(R.id.main_message_rl).visibility = View.VISIBLE

        findViewById<LinearLayout>(R.id.search_history_ll).visibility = View.VISIBLE

        findViewById<LinearLayout>(R.id.search_result_station_ll).visibility = View.GONE

        resultAdapter!!.removeAll()


    }

    /**
     * true shows the marquee bar with the text; false hides the bar and leaves the old text in
     * place.
     */
    private fun showNotice(showFlag: Boolean, noticeContent: String) {

        if (showFlag) {

            findViewById<View>(R.id.main_notice_ll).visibility = View.VISIBLE

            findViewById<MarqueeTextView>(R.id.main_notice_tv).text = noticeContent
        } else {

            findViewById<View>(R.id.main_notice_ll).visibility = View.GONE

        }


    }

    /**
     * Double.MIN_VALUE marks "not located yet"; onMessageEvent ignores fixes still carrying that
     * value.
     */
    private var mCurrentLongitude = Double.MIN_VALUE //当前经度
    private var mCurrentLatitude = Double.MIN_VALUE //当前纬度


    /**
     * Logged-out users go to login. On API 23+, a true obtainCameraPermission is treated as camera
     * missing: users already asked get a toast, others get the explanation popup with request 102.
     * Otherwise the scanner opens with this class's simple name as activityType.
     */
    private fun scanFun() {

        if (MyUtils.obtainLoginState(this)) {

            if (Build.VERSION.SDK_INT > 22) {

                if (MyUtils.obtainCameraPermission(this)) {

                    if (MyUtils.getShowPermission(this, "camera")) {

                        showToast("您未授权相机权限，无法使用扫码充电服务")
                    } else {

                        showPermissionPopup("扫码充电需要您授权相机权限，以便于您使用扫描二维码充电，方便快捷，请您确认是否进行授权？", 102)

                    }


                } else {

                    val bundle = Bundle()
                    bundle.putString("activityType", MainActivity::class.simpleName)
                    openActivity(CaptureActivity::class.java, bundle)
                }

            } else {

                val bundle = Bundle()
                bundle.putString("activityType", MainActivity::class.simpleName)
                openActivity(CaptureActivity::class.java, bundle)
            }


        } else {

            openActivity(LoginActivity::class.java)
        }
    }

    /**
     * The drawer opens only for a logged-in user, because it is locked closed in initView.
     */
    private fun loginFun() {

        if (MyUtils.obtainLoginState(this@MainActivity)) {

            findViewById<DrawerLayout>(R.id.main_drawer_layout).openDrawer(Gravity.LEFT)
        } else {

            openActivity(LoginActivity::class.java)
        }
    }

    /**
     * True until the first usable location fix; reset in onDestroy.
     */
    private var mIsFirstLocation: Boolean = true

    /**
     * Recentres on the last fix and reloads main info. Before the first APP_LOCATION event
     * mBDLocation is null, so the !! throws; the catch only prints the stack trace.
     */
    private fun locationBtnFun() {

        try {


            if (mBDMap == null) {
                return
            }

            if (MyUtils.obtainMapPermission(this)) {

                showToast("您未授予位置权限，无法使用该功能，若使用请先授权")
                return
            }

            val locData = MyLocationData.Builder().accuracy(mBDLocation!!.radius)
                    .direction(mXDirection)
                    .latitude(mBDLocation!!.latitude)
                    .longitude(mBDLocation!!.longitude).build()

            mCurrentAccracy = mBDLocation!!.radius

            mBDMap!!.setMyLocationData(locData)


            //设置locationData
            val config = MyLocationConfiguration(mCurrentMode, true, null)


            mBDMap!!.setMyLocationConfiguration(config)

            // The title is changed to the fix's city name only when it differs.
            if (!TextUtils.equals(mBDLocation!!.city, findViewById<ImageText>(R.id.main_title_city_it).text.toString())) {

                findViewById<ImageText>(R.id.main_title_city_it).text = mBDLocation!!.city
            }

            val ll = LatLng(mBDLocation!!.latitude,
                    mBDLocation!!.longitude)

            val u = MapStatusUpdateFactory.newLatLng(ll)
            mBDMap!!.animateMapStatus(u)

            //更新城市信息
            cityId = locCity!!.city_id

            // cityId and the MyApp city come from locCity, not from the city name just written to
            // the title.
            MyApp.setmCityEntity(locCity)

            loadMainPageInfo()
        } catch (e: Exception) {

            e.printStackTrace()
        }

    }


    /**
     * NORMAL shows the location marker without following or compass behaviour.
     */
    private val mCurrentMode: MyLocationConfiguration.LocationMode = MyLocationConfiguration.LocationMode.NORMAL

    /**
     * Last fix, copied from MyApp on each APP_LOCATION event.
     */
    private var mBDLocation: BDLocation? = null

    /**
     * Turns the two registered actions into toasts; any other action is ignored.
     */
    inner class SDKReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {

            val s = intent?.action

            when (s) {

                "permission check error" -> showToast("key 验证出错! 请在联系开发者告知 AndroidManifest.xml 文件中检查 百度 key 设置")

                "network error" -> showToast(getString(R.string.connect_server_failed))

            }

        }

    }


    /**
     * The location layer is tied to the visible period and undone in onStop. These calls rely on
     * initView and initListener having set the map and the listener.
     */
    override fun onStart() {

        super.onStart()

        mBDMap!!.setMyLocationEnabled(true)

        myOrientationListener!!.start()
    }


    /**
     * MapView needs its own onResume. When permission is present (obtainMapPermission false), the
     * location service is started or restarted, and main info is reloaded on every resume.
     */
    override fun onResume() {

        super.onResume()

        findViewById<MapView>(R.id.main_mapview).onResume()

        if (!MyUtils.obtainMapPermission(this)) {

            if (MyApp.locationService == null) {

                MyApp.initMapSdk()
            } else {


                if (!MyApp.locationService.isStart) {

                    MyApp.locationService.restart()
                }
            }

        }


        loadMainPageInfo()

    }

    /**
     * Turns off the location layer and sensor while hidden, and cancels pending HTTP requests
     * tagged with this activity.
     */
    override fun onStop() {

        mBDMap!!.setMyLocationEnabled(false)

        myOrientationListener!!.stop()

        // Cancels every request issued with this activity as tag; any response still on its way is
        // dropped.
        MyHttpClient.getInstance().cancelTag(this)

        super.onStop()
    }

    /**
     * Undoes the registrations made in initView and initListener and destroys the MapView.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // 在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
        mBDMap!!.setMyLocationEnabled(false)
        findViewById<MapView>(R.id.main_mapview).onDestroy()

        mIsFirstLocation = true

        unregisterReceiver(mReceiver)
    }

    override fun onPause() {
        super.onPause()
        // 在activity执行onPause时执行mMapView. onPause ()，实现地图生命周期管理
        findViewById<MapView>(R.id.main_mapview).onPause()
    }

    /**
     * The first press shows a toast and schedules a reset of isExist in 2000 ms. A second press
     * inside that window ends the process.
     */
    private fun exitApp() {

        // 判断2次点击事件时间

        if (isExist) {

            // killProcess ends the whole app process at once, without finishing activities.
            Process.killProcess(Process.myPid())
        } else {

            isExist = true

            // 利用handler延迟发送更改状态信息
            Toast.makeText(this, getString(R.string.exit_one_more_time), Toast.LENGTH_LONG).show()

            handler.sendEmptyMessageDelayed(MsgExitApp, 2000)
        }
    }

    /**
     * Built with the no-argument Handler constructor while the activity is created, so it uses the
     * main looper. It serves the exit reset and the delayed permission popups.
     */
    private val handler = object : Handler() {

        override fun handleMessage(msg: Message) {
            if (msg.what == MsgExitApp) {

                isExist = false

            }
        }
    }


    /**
     * Latest heading from the orientation listener; every MyLocationData built here uses it.
     */
    private var mXDirection: Float = 0.toFloat()

    private var myOrientationListener: OrientationListener? = null

    private var mCurrentZoom: Float = 0.toFloat()
    private var mLastZoom: Float = 0.toFloat()
    private var mLastRotation: Float = 0.toFloat()
    private var mSubstMapEntityList: LinkedList<SubstMapEntity>? = null
    private var mLastRectEntity: MapRectEntity? = null

    private var mClusterManager: ClusterManager<MyItem>? = null

    /**
     * 方向传感器监听器
     */
    private fun initOrientationListener() {

        // On each heading change, rebuilds the location data from the cached accuracy and
        // coordinates with the new direction and pushes it to the map.
        myOrientationListener = OrientationListener(applicationContext)

        myOrientationListener!!.setOnOrientationListener { x ->
            mXDirection = x


            val locData = MyLocationData.Builder().accuracy(mCurrentAccracy)
                    .direction(mXDirection)
                    .latitude(mCurrentLatitude)
                    .longitude(mCurrentLongitude).build()
            mBDMap!!.setMyLocationData(locData)
            val config = MyLocationConfiguration(mCurrentMode, true, null)


            mBDMap!!.setMyLocationConfiguration(config)

        }
    }


    /**
     * Radius of the last fix, reused when only the heading changes.
     */
    private var mCurrentAccracy: Float = 0.toFloat()


    /**
     * A tap on the map hides the detail card and calls changeMarkerState on the cluster manager.
     */
    private fun initMapClickEvent() {

        if (mBDMap == null) {

            return
        }
        //给地图添加单击事件
        mBDMap!!.setOnMapClickListener(object : BaiduMap.OnMapClickListener {

            //地图被点击的事件的回调方法
            override fun onMapClick(latLng: LatLng?) {

                findViewById<LinearLayout>(R.id.main_mark_detail_ll).visibility = View.GONE

                mClusterManager!!.changeMarkerState()
            }

            override fun onMapPoiClick(mapPoi: MapPoi?) {


            }
        })
    }


    override fun onMapStatusChangeStart(mapStatus: MapStatus?) {


    }

    override fun onMapStatusChangeStart(mapStatus: MapStatus?, reason: Int) {}

    /**
     * Hides the detail card while the camera moves; runOnUiThread runs the change at once when
     * already on the UI thread.
     */
    override fun onMapStatusChange(mapStatus: MapStatus?) {

        runOnUiThread {

            findViewById<LinearLayout>(R.id.main_mark_detail_ll).visibility = View.GONE
        }


    }

    /**
     * Compares the finished camera with the previous zoom, rotation and rect to decide what to
     * fetch. The server response arrives in the subsMapList observer.
     */
    override fun onMapStatusChangeFinish(mapStatus: MapStatus?) {

        // A true result is treated as location permission missing: nothing is fetched and the
        // baselines are left unchanged.
        if (MyUtils.obtainMapPermission(this)) {

            return
        }

        // left and right are the west and east longitudes, top and bottom the north and south
        // latitudes.
        val mapRectEntity = MapRectEntity()

        mCurrentZoom = mapStatus!!.zoom

        mapRectEntity.left = mapStatus.bound.southwest.longitude
        mapRectEntity.top = mapStatus.bound.northeast.latitude
        mapRectEntity.right = mapStatus.bound.northeast.longitude
        mapRectEntity.bottom = mapStatus.bound.southwest.latitude

        mapRectEntity.normalize()

        // Zooming in sends no request; the cache is pruned to the new rect and redrawn.
        if (mCurrentZoom > mLastZoom) {

            removeUnnecessaryPoints(mapRectEntity)

            addSubstMapOverlay(mSubstMapEntityList!!)

        } else if (mCurrentZoom == mLastZoom && mapStatus.rotate == mLastRotation) {

            // Pan at the same zoom and rotation: if the old and new rects overlap, the overlap is
            // sent as the second rect and points outside the new rect are dropped. Otherwise the
            // cache is emptied and a blank MapRectEntity is sent.
            var intersectRect = MapRectEntity()

            if (mLastRectEntity!!.isIntersectRect(mapRectEntity)) {

                intersectRect = mLastRectEntity!!.intersectRect(mapRectEntity)!!

                removeUnnecessaryPoints(mapRectEntity)
            } else {

                mSubstMapEntityList!!.clear()
            }

            homeViewModel.loadAreaRectMap(this, mCurrentLongitude.toString(), mCurrentLatitude.toString(), mapRectEntity.left.toString(),
                    mapRectEntity.top.toString(), mapRectEntity.right.toString(), mapRectEntity.bottom.toString(), intersectRect.left.toString(),
                    intersectRect.top.toString(), intersectRect.right.toString(), intersectRect.bottom.toString())

        } else if (mCurrentZoom < mLastZoom) {

            // Zooming out sends a request only when the new rect contains the previous one, which
            // is sent as the second rect. Example: previous lon 116.0–116.2, lat 39.8–40.0, new
            // lon 115.9–116.3, lat 39.7–40.1 gives a request. A rotation change at equal zoom
            // sends nothing.
            if (mapRectEntity.isContainRect(mLastRectEntity!!)) {

                homeViewModel.loadAreaRectMap(this, mCurrentLongitude.toString(), mCurrentLatitude.toString(), mapRectEntity.left.toString(),
                        mapRectEntity.top.toString(), mapRectEntity.right.toString(), mapRectEntity.bottom.toString(), mLastRectEntity!!.left.toString(),
                        mLastRectEntity!!.top.toString(), mLastRectEntity!!.right.toString(), mLastRectEntity!!.bottom.toString())
            }
        }

        // Baselines are updated after every permitted finish, including those that sent no
        // request.
        mLastRotation = mapStatus.rotate

        mLastZoom = mCurrentZoom

        mLastRectEntity = mapRectEntity


    }

    /**
     * Keeps only cached points inside the given rect; a point with a null coordinate throws.
     */
    private fun removeUnnecessaryPoints(mapRectEntity: MapRectEntity) {

        if (mSubstMapEntityList == null) {

            return
        }
        // Walks backwards, so removeAt does not shift indices still to be visited.
        var k = mSubstMapEntityList!!.size - 1
        while (k >= 0) {

            val longitude = mSubstMapEntityList!![k].longitude!!
            val latitude = mSubstMapEntityList!![k].latitude!!

            if (!mapRectEntity.isPointInRect(longitude, latitude)) {

                mSubstMapEntityList!!.removeAt(k)
            }

            k--
        }
    }

    /**
     * Appends every entry in the order given; no de-duplication is done here.
     */
    private fun addNewPoints(substMapEntityList: List<SubstMapEntity>) {

        for (i in substMapEntityList) {

            mSubstMapEntityList!!.add(i)
        }
    }


    /**
     * Adapts a SubstMapEntity for ClusterManager. The entity travels in a Bundle keyed by its
     * simple class name, and the item-click listener reads it back.
     */
    inner class MyItem constructor(private val item: SubstMapEntity) : ClusterItem {

        override fun getExtraInfo(): Bundle {
            val bundle = Bundle()
            bundle.putParcelable(SubstMapEntity::class.java.simpleName, item)
            return bundle
        }

        override fun getPosition(): LatLng {
            // LatLng takes latitude first; a null coordinate throws.
            val latLng = LatLng(item.latitude!!, item.longitude!!)

            return latLng
        }

        override fun getBitmapDescriptor(): BitmapDescriptor {
            val bitmapDescriptor = BitmapDescriptorFactory
                    .fromResource(R.drawable.marker_normal)
            return bitmapDescriptor
        }
    }

    /**
     * Clears every overlay from the map and the cluster manager, then adds one MyItem per cached
     * point.
     */
    private fun addSubstMapOverlay(substMapEntityList: LinkedList<SubstMapEntity>) {

        mBDMap!!.clear()

        mClusterManager!!.clearItems()

        // The list is not changed between the two prints, so both print the same size.
        System.out.println("开始size：" + substMapEntityList.size)

        val arrayList = ArrayList<MyItem>()

        for (i in substMapEntityList) {

            arrayList.add(MyItem(i))
        }

        System.out.println("结束size：" + substMapEntityList.size)

        mClusterManager!!.addItems(arrayList)
    }

    /**
     * Marker taps go through the cluster manager. A cluster tap zooms to fit its items; an item
     * tap loads that station's details.
     */
    private fun initMarkerListener() {

        findViewById<RelativeLayout>(R.id.main_detail_rl).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.main_navigation_rl).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.main_mark_detail_ll).setOnClickListener(this)

        mBDMap!!.setOnMarkerClickListener(mClusterManager)

        mClusterManager!!.setOnClusterClickListener { cluster ->

            val items = cluster.items as List<MyItem>
            // Builds bounds covering all items in the cluster, then animates to fit them in the
            // MapView's current width and height.
            var b: LatLngBounds.Builder = LatLngBounds.Builder()

            for (item in items) {

                b = b.include(item.position)
            }

            val bounds = b.build()
            val mapStatusUpdate = MapStatusUpdateFactory.newLatLngBounds(bounds, findViewById<MapView>(R.id.main_mapview).width, findViewById<MapView>(R.id.main_mapview).height)

            mBDMap!!.animateMapStatus(mapStatusUpdate)
            false
        }
        mClusterManager!!.setOnClusterItemClickListener { item ->
            val bundle = item.extraInfo
            // The entity read back from MyItem's bundle is kept for navigationFun.
            mSubstMapEntity = bundle.getParcelable(SubstMapEntity::class.java.simpleName)

            // The details come back through the subsDetails observer, which fills and shows the
            // card.
            homeViewModel.loadSubstDetails(this, mSubstMapEntity!!.substId.toString(), mCurrentLongitude.toString(), mCurrentLatitude.toString())

            false
        }
    }

    //导航到选中的站点
    private fun navigationFun() {

        // Nothing happens until a marker has been tapped.
        if (mSubstMapEntity == null) {
            return
        }
        //打开地图
        MapUtils.openMap(this, mCurrentLongitude,
                mCurrentLatitude, mSubstMapEntity!!.longitude!!, mSubstMapEntity!!.latitude!!, "", ""
        )


    }

    /**
     * POSTING runs the handler on the poster's thread, so the view and map calls here need the
     * event to be posted on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(event: MessageEvent) {

        when (event.type) {


            // Reads the fix from MyApp; it is ignored when null or when either coordinate is still
            // Double.MIN_VALUE.
            MyUtils.APP_LOCATION -> {

                mBDLocation = MyApp.getmBDLocation()

                if (mBDLocation != null) {

                    // Every usable fix updates the marker and the coordinates that searches, map
                    // queries and navigation send.
                    if (mBDLocation!!.latitude != Double.MIN_VALUE && mBDLocation!!.longitude != Double.MIN_VALUE) {

                        val locData = MyLocationData.Builder().accuracy(mBDLocation!!.radius)
                                .direction(mXDirection)
                                .latitude(mBDLocation!!.latitude)
                                .longitude(mBDLocation!!.longitude).build()

                        mCurrentAccracy = mBDLocation!!.radius
                        mBDMap!!.setMyLocationData(locData)

                        mCurrentLatitude = mBDLocation!!.latitude
                        mCurrentLongitude = mBDLocation!!.longitude


                        //设置locationData
                        val config = MyLocationConfiguration(mCurrentMode, true, null)
                        mBDMap!!.setMyLocationConfiguration(config)

                        // 第一次定位时，将地图位置移动到当前位置

                        if (mIsFirstLocation) {


                            // First usable fix only: if the database knows the fix's city, it
                            // becomes locCity, the title, MyApp's city and cityId, and main info
                            // reloads. The map recentres either way, and clearing the flag limits
                            // later fixes to marker updates.
                            val cityEntity = CityDataBaseAction.queryCityByName(mBDLocation!!.city)

                            if (cityEntity != null) {

                                locCity = cityEntity

                                findViewById<ImageText>(R.id.main_title_city_it).text = locCity!!.name

                                locCity!!.letter = "定位城市"

                                MyApp.setmCityEntity(locCity)

                                cityId = locCity!!.city_id

                                loadMainPageInfo()

                            }

                            val ll = LatLng(mBDLocation!!.latitude,
                                    mBDLocation!!.longitude)

                            val u = MapStatusUpdateFactory.newLatLng(ll)
                            mBDMap!!.animateMapStatus(u)

                            mIsFirstLocation = false

                        }

                        Log.i("Location", mBDLocation!!.latitude.toString() + "," + mBDLocation!!.longitude.toString())
                    }
                }
            }

            MyUtils.CURRENT_CITY -> {

                // This type carries a city chosen elsewhere through MyApp. A city whose name
                // already matches the title is ignored, so no duplicate reload happens.
                if (TextUtils.equals(MyApp.getmCityEntity().name, findViewById<ImageText>(R.id.main_title_city_it).text.toString())) {

                    return
                } else {

                    findViewById<ImageText>(R.id.main_title_city_it).text = MyApp.getmCityEntity().name

                    findViewById<LinearLayout>(R.id.main_mark_detail_ll).visibility = View.GONE

                    val ll = LatLng(MyApp.getmCityEntity().latitude,
                            MyApp.getmCityEntity().longitude)

                    val u = MapStatusUpdateFactory.newLatLng(ll)
                    mBDMap!!.animateMapStatus(u)

                    cityId = MyApp.getmCityEntity().city_id

                    loadMainPageInfo()
                }

            }

            // Refreshes the drawer header after user info changes, offers a notification prompt
            // when notifications are off, restarts push, and re-queries the team flags.
            MyUtils.OBS_USERINFO -> {

                val requestOptions = RequestOptions()
                // The headImageVersion signature plus disabled disk and memory caching make each
                // load fetch the picture again.
                requestOptions.signature(ObjectKey(MyApp.headImageVersion))  //签名
                requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE)
                requestOptions.skipMemoryCache(true)

                // An empty imageurl shows the default picture, and a failed server load falls back
                // to it as well.
                if (UserEntity.getmUserEntity()!!.imageurl.isNotEmpty()) {

                    Glide.with(this).load("http://api.example:11023/icpms_appserverV3" + UserEntity.getmUserEntity()!!.imageurl).apply(requestOptions).error(Glide.with(this).load(R.mipmap.default_header)).into(findViewById<RoundedImageView>(R.id.main_menu_user_image))

                } else {

                    Glide.with(this).load(R.mipmap.default_header).apply(requestOptions).error(Glide.with(this).load(R.mipmap.default_header)).into(findViewById<RoundedImageView>(R.id.main_menu_user_image))
                }

                if (UserEntity.getmUserEntity()!!.nickname.isNotEmpty()) {

                    findViewById<TextView>(R.id.main_menu_username).text = UserEntity.getmUserEntity()!!.nickname
                } else {

                    findViewById<TextView>(R.id.main_menu_username).text = resources.getString(R.string.app_name)
                }

                if (!NotificationUtils.isNotificationenabled(this)) {

                    val openNotificationPopupWindow = OpenNotificationPopupWindow(this)

                    openNotificationPopupWindow.showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
                }

                JPushInterface.init(MyApp.getmContext())

                if (JPushInterface.isPushStopped(MyApp.getmContext())) {

                    JPushInterface.resumePush(MyApp.getmContext())
                }

                // Alias and style are set 8000 ms after push init, through a new Handler bound to
                // the posting thread's looper.
                Handler().postDelayed({ MyApp.setAlias();MyApp.setStyleBasic() }, 8000)

                homeViewModel.getTeamState(this)

                homeViewModel.getTeamManagerState(this)
            }

        }


    }

    //判断位置信息是否开启
    private fun isLocServiceEnable(): Boolean {

        // From API 19, reads LOCATION_MODE, and a missing setting counts as off. Earlier versions
        // read the allowed-providers string, where an empty string counts as off.
        var isHaveGPS: Boolean

        if (Build.VERSION.SDK_INT >= 19) {

            try {

                isHaveGPS = Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF

            } catch (e: Settings.SettingNotFoundException) {

                isHaveGPS = false

                e.printStackTrace()
            }

        } else {

            val locationProviders = Settings.Secure.getString(contentResolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED)

            isHaveGPS = !TextUtils.isEmpty(locationProviders)
        }

        return isHaveGPS
    }


    /**
     * Returns early when no update info is loaded. Everything else depends on the per-member
     * auto-update setting and on vercode being numeric.
     */
    fun checkUpdateApp() {

        val versionCode = UpdateUtils.getLocalVersion(this)

        if (UpdateEntity.updateEntity == null) {

            return
        }

        // The setting is looked up under the member id plus "_autoUpdate".
        if (MyUtils.obtainAutoUpdateState(this, MyUtils.obtainMemberId(this) + "_autoUpdate")) {


            // Example: vercode "12" with a stored version number of 10 calls
            // updateShowPopup(true); an installed version of 11 then also passes the check below.
            // parseInt throws on a non-numeric vercode.
            if (Integer.parseInt(UpdateEntity.getInstance().vercode) > MyUtils.obtainVersionNum(this)) {

                MyUtils.updateShowPopup(this, true)
            }

            // Only a version newer than the installed one leads to the storage-permission path or
            // the popup.
            if (Integer.parseInt(UpdateEntity.getInstance().vercode) > versionCode) {

                // True is treated as storage permission missing. Users never asked before get the
                // explanation popup after 1 s on API 23+, or the update popup directly on older
                // versions. Users already asked see nothing.
                if (MyUtils.obtainReadAndWritePermission(this)) {

                    if (!MyUtils.getShowPermission(this, "readAndWrite")) {

                        if (Build.VERSION.SDK_INT > 22) {

                            handler.postDelayed({
                                showPermissionPopup("更新升级APP需要您授权存储权限，以便您下载安装APP，请您确认是否需要授权？", 103)
                            }, 1000)

                        } else {

                            if (MyUtils.obtainShowPopup(this)) {


                                BaseUtils.countDown(2, object : BaseUtils.CountDownInterface {

                                    override fun onFinish() {

                                        mPopup = UpdatePopupWindow(this@MainActivity, UpdateEntity.updateEntity!!,
                                                versionCode)

                                        mPopup!!.showAtLocation(window.decorView, Gravity.CENTER, 0, 0)

                                        mPopup!!.isFocusable = true
                                    }

                                    override fun onTick(millisUntilFinished: Int) {

                                    }

                                })
                            }
                        }
                    }


                } else {

                    // Storage already granted: the popup appears after the countdown when
                    // obtainShowPopup allows it.
                    if (MyUtils.obtainShowPopup(this)) {


                        BaseUtils.countDown(2, object : BaseUtils.CountDownInterface {

                            override fun onFinish() {

                                mPopup = UpdatePopupWindow(this@MainActivity, UpdateEntity.updateEntity!!,
                                        versionCode)

                                mPopup!!.showAtLocation(window.decorView, Gravity.CENTER, 0, 0)

                                mPopup!!.isFocusable = true
                            }

                            override fun onTick(millisUntilFinished: Int) {

                            }

                        })
                    }
                }


            }
        }
    }

    /**
     * The BAIDU_PERMISSION code is also used for this result. -1 equals Activity.RESULT_OK, which
     * starts the install through the given file-provider authority; any other result toasts and
     * dismisses the update popup.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == MyUtils.BAIDU_PERMISSION) {

            if (resultCode == -1) {

                UpdateUtils.installAPK("com.talvolio.fileprovider")

            } else {

                showToast("您未授权安装该程序，请授权后重新尝试")

                mPopup!!.dismiss()
            }
        }
    }


    /**
     * Update popup created in the countdown callbacks and dismissed in onActivityResult.
     */
    private var mPopup: UpdatePopupWindow? = null

    /**
     * 添加权限提示
     * @param content
     * @param requestCode
     */
    private fun showPermissionPopup(content: String, requestCode: Int) {

        // Shows an explanation first. When it is dismissed as accepted, the system permissions for
        // the code are requested; when declined, a toast is shown, and for location the version
        // check still runs so startup continues.
        val showContextPopupWindow = ShowContextPopupWindow(this, content)

        showContextPopupWindow.setOnDismissListener {

            if (showContextPopupWindow.result) {

                when (requestCode) {

                    //位置权限
                    MyUtils.BAIDU_PERMISSION -> requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), requestCode)

                    //相机权限
                    102 -> requestPermissions(arrayOf(Manifest.permission.CAMERA), requestCode)

                    //存储权限
                    103 -> requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), requestCode)
                }

            } else {

                showToast("您未进行授权，暂不能使用此项功能")

                if (requestCode == MyUtils.BAIDU_PERMISSION) {

                    loginViewModel.getNowVersion(this)
                }
            }
        }

        showContextPopupWindow.showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
    }


}
