/*
 * Exercises MainActivity end to end under Robolectric: map markers and grouping, location and
 * compass, station search with paging, history and collecting, city choice, navigation links, home
 * badges, the start-up update flow, push setup and back-key exit. openMain() sets up a returning
 * user with location granted and a device fix set on LocationClient. It initialises the map and
 * push SDKs, builds the activity, and waits for the first fix on the map. Map gestures go through
 * screen(), which turns a position into a view pixel from the map's current status, and touch(),
 * which replays points as one gesture. Marker checks compare sorted coordinate keys of markers
 * with seeded stations inside the visible bounds.
 */
package com.talvolio.ui.home

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.jpush.android.api.JPushInterface
import com.alibaba.fastjson.JSON
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.talvolio.R
import com.talvolio.TestApp
import com.talvolio.database.SearchHistoryDBAction
import com.talvolio.entity.CityEntity
import com.talvolio.widget.SideBar
import androidx.recyclerview.widget.LinearLayoutManager
import com.talvolio.entity.SubstEntity
import com.talvolio.popupwindow.OpenNotificationPopupWindow
import com.talvolio.popupwindow.UpdatePopupWindow
import com.talvolio.ui.login.LoginActivity
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import ke.core.recycler.BaseRecyclerAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin

/** The main screen's jobs through MainActivity, with the map and location stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = TestApp.app()

    /**
     * setDeviceFix is called on the LocationClient class, not on an instance, so the fix would
     * carry into the next test unless it is cleared here.
     */
    @After
    fun tearDown() = LocationClient.setDeviceFix(null)

    /**
     * Kept so a test can later pause, stop or uncover this instance; openMain replaces it on each
     * call.
     */
    private lateinit var mainScreen: ActivityController<MainActivity>

    /** A returning user (past the agreement, location allowed) standing at station 101, as MyApp.onCreate starts such a user. */
    private fun openMain(signedIn: Boolean = true, lat: Double = 39.9149, lng: Double = 116.4172): MainActivity {
        // With signedIn false the user is only past first use and not signed in, which is how the
        // guest test opens the screen.
        if (signedIn) TestApp.signIn() else TestApp.notFirstUse()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // The default position is the one the tap test expects for station 101, so that station's
        // marker is in view at once. The fix's city feeds the title city checked in the location
        // test.
        LocationClient.setDeviceFix(BDLocation().apply { latitude = lat; longitude = lng; radius = 30f; city = "北京市" })
        MyApp.initMapSdk()
        MyApp.initPushSdk()
        mainScreen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = mainScreen.get()
        // Returns only after the first fix has reached the map's location data. It then idles 1 s
        // so loading started by that fix can run.
        TestApp.waitUntil { map(main).locationData != null }
        TestApp.idle(1000)
        return main
    }

    private fun map(main: Activity): BaiduMap = main.findViewById<MapView>(R.id.main_mapview).map

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    // ---- the map: positions on screen as the stand-in projects them (256 dp tiles, spherical Mercator)

    private data class Station(val id: Int, val name: String, val lat: Double, val lng: Double)

    /**
     * Parsed once per test instance from the backend's seed.json on the test classpath, so
     * expected positions come from the same data the server serves.
     */
    private val stations: List<Station> by lazy {
        val seed = JSON.parseObject(javaClass.classLoader!!.getResourceAsStream("stubs/backend/seed.json")!!.reader().readText())
        seed.getJSONArray("stations").map { o ->
            val j = o as com.alibaba.fastjson.JSONObject
            Station(j.getIntValue("id"), j.getString("name"), j.getDoubleValue("lat"), j.getDoubleValue("lng"))
        }
    }

    /**
     * Rounds to four decimals so marker and station positions compare as equal strings despite
     * float noise. For example, 39.91490001 and 39.9149 both give "39.9149".
     */
    private fun key(lat: Double, lng: Double) = "%.4f,%.4f".format(lat, lng)

    /**
     * Returns a sorted list, not a set: a station drawn twice, or a leftover marker from an
     * earlier area, makes it differ from stationsInView.
     */
    private fun markers(map: BaiduMap) = map.getMarkersInRect(map.mapStatus.bound).map { key(it.position.latitude, it.position.longitude) }.sorted()

    private fun stationsInView(map: BaiduMap) = stations.filter { map.mapStatus.bound.contains(com.baidu.mapapi.model.LatLng(it.lat, it.lng)) }
            .map { key(it.lat, it.lng) }.sorted()

    /**
     * Projects onto a spherical Mercator map of 256 dp tiles. world is the full map width in
     * pixels at this zoom, and each point is offset from the view centre by its distance from the
     * map target. At density 1 and zoom 10, world is 256 × 1024 = 262144 px, so 0.01° of longitude
     * spans 262144 × 0.01 / 360 ≈ 7.3 px. my() grows southward, as screen y does.
     */
    private fun screen(view: MapView, lat: Double, lng: Double): Pair<Float, Float> {
        val status = view.map.mapStatus
        val world = 256.0 * view.resources.displayMetrics.density * 2.0.pow(status.zoom.toDouble())
        fun mx(l: Double) = (l + 180) / 360
        fun my(l: Double) = sin(Math.toRadians(l)).let { 0.5 - ln((1 + it) / (1 - it)) / (4 * Math.PI) }
        return Pair((((mx(lng) - mx(status.target.longitude)) * world) + view.width / 2.0).toFloat(),
                (((my(lat) - my(status.target.latitude)) * world) + view.height / 2.0).toFloat())
    }

    /**
     * Every event shares downTime t and comes 20 ms after the previous one; the first point is
     * DOWN, the last UP, and any in between MOVE. A single point would send only DOWN, so callers
     * pass at least two.
     */
    private fun touch(view: View, vararg points: Pair<Float, Float>) {
        val t = SystemClock.uptimeMillis()
        points.forEachIndexed { i, p ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == points.size - 1) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, p.first, p.second, 0))
        }
    }

    private fun tap(main: Activity, lat: Double, lng: Double) {
        val view = main.findViewById<MapView>(R.id.main_mapview)
        val (x, y) = screen(view, lat, lng)
        // Down and up at the same spot, so no movement is seen. The point sits 3 px above the
        // projected position.
        touch(view, Pair(x, y - 3), Pair(x, y - 3))
        TestApp.idle(100)
    }

    /**
     * Pans from the view centre by dx in two equal moves. The final point repeats so the UP comes
     * where the last MOVE ended, with no further motion.
     */
    private fun drag(view: MapView, dx: Float) {
        val cx = view.width / 2f
        val cy = view.height / 2f
        touch(view, Pair(cx, cy), Pair(cx + dx / 2, cy), Pair(cx + dx, cy), Pair(cx + dx, cy))
    }

    @Test
    fun stationsOnTheMapFollowTheAreaAndATapShowsTheStationPanel() {
        TestApp.backend()
        val main = openMain()
        val view = main.findViewById<MapView>(R.id.main_mapview)
        val map = view.map
        assertTrue(view.width > 0)
        TestApp.waitUntil { markers(map).isNotEmpty() && markers(map) == stationsInView(map) }
        // each settled pan asks for the new area only: every station in view once, none outside
        repeat(4) {
            // Each drag pulls the finger half a view width to the left, so after four drags the
            // map has moved two widths from where it started.
            drag(view, -view.width / 2f)
            TestApp.waitUntil { markers(map) == stationsInView(map) }
        }
        // Two widths to the right undo the four half-width drags (4 × 0.5 = 2), so station 101 at
        // the start position is back in view and must again show as a marker.
        drag(view, view.width * 2f)
        TestApp.waitUntil { markers(map) == stationsInView(map) && markers(map).contains(key(39.9149, 116.4172)) }

        tap(main, 39.9149, 116.4172)
        TestApp.waitUntil { main.findViewById<View>(R.id.main_mark_detail_ll).visibility == View.VISIBLE }
        assertEquals("王府井大街充电站", text(main, R.id.main_station_name))
        main.findViewById<View>(R.id.main_detail_rl).performClick()
        val detail = shadowOf(main).nextStartedActivity
        assertEquals(StationDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(101, detail.getIntExtra("stationId", 0))
        // a tap on the map itself closes the panel
        tap(main, 39.93, 116.43)
        assertEquals(View.GONE, main.findViewById<View>(R.id.main_mark_detail_ll).visibility)
    }

    @Test
    fun zoomingOutGroupsNearStationsAndTappingAGroupZoomsInToThem() {
        TestApp.backend()
        val main = openMain()
        val map = map(main)
        TestApp.waitUntil { markers(map).isNotEmpty() }
        // After zooming out, the wait is for a marker whose key matches no visible station, which
        // here can only be a group marker.
        map.setMapStatus(MapStatusUpdateFactory.zoomTo(10f))
        TestApp.waitUntil { markers(map).any { it !in stationsInView(map) } }
        val inView = stationsInView(map)
        val shown = markers(map)
        assertTrue("grouped: $shown of $inView", shown.size < inView.size)
        // a marker that is no station is a group; a tap zooms in so its stations stand apart again
        val group = shown.first { it !in inView }.split(",").map { it.toDouble() }
        tap(main, group[0], group[1])
        TestApp.idle(1000)
        assertTrue(map.mapStatus.zoom > 10f)
        TestApp.waitUntil { markers(map) == stationsInView(map) }
    }

    @Test
    fun myLocationAndTheCompassArrowFollowTheDevice() {
        TestApp.backend()
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The orientation sensor is added before the screen opens, so it is already registered
        // with the SensorManager when the activity starts.
        val compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION)
        shadowOf(sensors).addSensor(compass)
        val main = openMain(lat = 39.9133, lng = 116.4655)
        val map = map(main)
        // the first fix centres the map and names the city
        assertEquals(39.9133, map.mapStatus.target.latitude, 1e-4)
        assertEquals(116.4655, map.mapStatus.target.longitude, 1e-4)
        assertEquals("北京", text(main, R.id.main_title_city_it))
        // later fixes move the dot, not the map
        LocationClient.setDeviceFix(BDLocation().apply { latitude = 39.9836; longitude = 116.3225; radius = 20f; city = "北京市" })
        TestApp.waitUntil { map.locationData.latitude == 39.9836 }
        assertEquals(116.4655, map.mapStatus.target.longitude, 1e-4)
        // values[0] of an orientation event is the azimuth in degrees. The value 90 must reach the
        // location data's direction unchanged, while the latitude stays at the last fix.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(compass)
                .setValues(floatArrayOf(90f, 0f, 0f)).setTimestamp(1).build())
        assertEquals(90f, map.locationData.direction, 0f)
        assertEquals(39.9836, map.locationData.latitude, 0.0)
        // the location button brings the map back to the device
        main.findViewById<View>(R.id.main_location_btn).performClick()
        TestApp.idle(1000)
        assertEquals(116.3225, map.mapStatus.target.longitude, 1e-4)
    }

    private fun results(main: Activity) = main.findViewById<RecyclerView>(R.id.search_result_station_rv)

    /**
     * Reads the adapter's list rather than the views, so it also counts rows not yet laid out; the
     * cast assumes the items are SubstEntity.
     */
    @Suppress("UNCHECKED_CAST")
    private fun names(main: Activity) = ((results(main).adapter as BaseRecyclerAdapter).list as List<SubstEntity>).map { it.substName }

    private fun openSearch(main: Activity) {
        // A down and an up on the search box open the search panel, and the assertion fails at
        // once if the touch did not.
        touch(main.findViewById(R.id.main_title_search_et), Pair(5f, 5f), Pair(5f, 5f))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.main_search_parent_ll).visibility)
    }

    private fun search(main: Activity, word: String, count: Int) {
        val box = main.findViewById<EditText>(R.id.main_title_search_et)
        box.setText(word)
        // Fires the search action as the keyboard would. The wait needs exactly count results, so
        // a wrong count ends in waitUntil rather than a later assertion.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        TestApp.waitUntil { names(main).size == count }
    }

    /**
     * Returns an empty list while the history adapter has no list yet.
     */
    private fun history(main: Activity): List<String> {
        @Suppress("UNCHECKED_CAST")
        val list = (main.findViewById<RecyclerView>(R.id.search_history_rv).adapter as BaseRecyclerAdapter).list as List<String>?
        return list ?: emptyList()
    }

    @Test
    fun searchByKeywordPagesOnLoadMoreAndSortsByPrice() {
        TestApp.backend()
        val main = openMain()
        openSearch(main)
        // The first page holds 10 stations, with station 101 first.
        search(main, "充电站", 10)
        assertEquals("王府井大街充电站", names(main)[0])
        // the open panel is drawn over the location button, which would hide its rows' stars
        assertTrue(main.findViewById<View>(R.id.main_search_parent_ll).z > main.findViewById<View>(R.id.main_location_btn).z)
        TestApp.idle(500)
        // Scrolling far past the end reaches the last row and asks for the next page. Twelve
        // distinct names show that the second page added 2 stations and repeated none.
        results(main).scrollBy(0, 100_000)
        TestApp.waitUntil { names(main).size == 12 }
        assertEquals(12, names(main).toSet().size)
        // a short page was the last: no further request
        results(main).scrollBy(0, 100_000)
        TestApp.idle(1000)
        assertEquals(12, names(main).size)
        main.findViewById<View>(R.id.search_order_by_price_tv).performClick()
        // Sorting by price starts again from a first page of 10 with a different station at the
        // top.
        TestApp.waitUntil { names(main).size == 10 && names(main)[0] == "朝阳门社区电动自行车充电站" }
    }

    @Test
    fun searchHistoryKeepsTheLatestFirstOnceAndClears() {
        TestApp.backend()
        val main = openMain()
        SearchHistoryDBAction.clearHistory() // the database client outlives each test's app
        openSearch(main)
        assertEquals(emptyList<String>(), history(main))
        search(main, "王府井", 1)
        search(main, "国贸", 1)
        search(main, "王府井", 1)
        // Listing nearby stations is not a keyword search, so the history must still hold only the
        // two typed words.
        main.findViewById<View>(R.id.search_nearly_subst_ll).performClick()
        TestApp.waitUntil { names(main).size == 10 }
        main.findViewById<View>(R.id.main_close_rl).performClick()
        openSearch(main)
        // Three searches give two entries: repeating the first word moves it to the front instead
        // of adding it a second time.
        assertEquals(listOf("王府井", "国贸"), history(main))
        main.findViewById<View>(R.id.search_history_clear_iv).performClick()
        assertEquals(emptyList<String>(), history(main))
    }

    @Test
    fun collectAndUncollectAStationFromTheSearchList() {
        TestApp.backend()
        val main = openMain()
        openSearch(main)
        search(main, "国贸", 1)
        TestApp.idle(500)
        // Looks the row up again on each call, so the check sees the row as rebound after each
        // click or new search.
        val star = { results(main).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.item_station_collection_ll) }
        star().performClick()
        TestApp.waitUntil { star().isSelected }
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast())
        // the server keeps it: a new search shows the station collected
        search(main, "王府井", 1)
        search(main, "国贸", 1)
        TestApp.idle(500)
        assertTrue(star().isSelected)
        star().performClick()
        TestApp.waitUntil { !star().isSelected }
        assertEquals("取消收藏", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun chooseACityByTheLetterBarAndTheMapAndHomeInfoFollow() {
        TestApp.backend()
        val main = openMain()
        main.findViewById<View>(R.id.main_title_city_it).performClick()
        val open = shadowOf(main).nextStartedActivity
        assertEquals("北京", (open.getSerializableExtra("LocCity") as CityEntity).name)
        mainScreen.pause().stop()       // covered by the city screen, as on a phone
        val cityScreen = Robolectric.buildActivity(CityActivity::class.java, open).setup()
        val city = cityScreen.get()
        // located city, hot cities, then the cities grouped by letter
        val letters = city.list!!.drop(2).map { it.letter }
        assertEquals(letters.sorted(), letters)
        val bar = city.findViewById<SideBar>(R.id.side_bar)
        val s = SideBar.INDEX_STRING.indexOf("S")
        // Touches the middle of the letter's band, where each entry gets bar.height / size pixels.
        // For a 600 px bar of 30 entries, index 18 gives y = 600 × 18.5 / 30 = 370.
        val y = bar.height * (s + 0.5f) / SideBar.INDEX_STRING.size
        touch(bar, Pair(5f, y), Pair(5f, y))
        // Idles in steps so the list's scroll to the letter can finish before the first visible
        // row is read.
        repeat(5) { TestApp.idle(500) }
        val rv = city.findViewById<RecyclerView>(R.id.city_list_rv)
        val first = (rv.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        assertEquals("上海", city.list!![first].name)
        rv.findViewHolderForAdapterPosition(first)!!.itemView.findViewById<View>(R.id.item_city_parent_ll).performClick()
        assertTrue(city.isFinishing)
        // mainScreen was paused and stopped while the city screen covered it; uncover brings it
        // back to the front so the chosen city can be checked on it.
        TestApp.uncover(cityScreen, mainScreen)
        assertEquals("上海", text(main, R.id.main_title_city_it))
        TestApp.idle(1000)
        assertEquals(31.236, map(main).mapStatus.target.latitude, 1e-3)
        // no notice and no promotions in this city
        TestApp.waitUntil { main.findViewById<View>(R.id.main_notice_ll).visibility == View.GONE }
        assertEquals(View.GONE, main.findViewById<View>(R.id.main_promotion_iv).visibility)
    }

    /**
     * Registers a bare PackageInfo with only the package name.
     */
    private fun install(pkg: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })

    /**
     * Returns null when no activity was started, as when no map app is installed.
     */
    private fun navigate(main: Activity): Uri? {
        main.findViewById<View>(R.id.main_navigation_rl).performClick()
        return shadowOf(main).nextStartedActivity?.data
    }

    @Test
    fun navigateToAStationInAnInstalledMapApp() {
        TestApp.backend()
        val main = openMain(lat = 39.92, lng = 116.42)
        TestApp.waitUntil { markers(map(main)).contains(key(39.9149, 116.4172)) }
        tap(main, 39.9149, 116.4172)
        assertEquals(null, navigate(main))
        assertEquals("请先安装百度地图、高德地图或腾讯地图", ShadowToast.getTextOfLatestToast())
        // Amap and Tencent Map take their own coordinates; both must lead to the same place
        install("com.tencent.map")
        val tencent = navigate(main)!!
        assertEquals("qqmap", tencent.scheme)
        // tocoord is "lat,lng". Its values must match the amapuri link's dlat and dlon within
        // 1e-5, and differ from the station's own latitude by more than 1e-3.
        val t = tencent.getQueryParameter("tocoord")!!.split(",").map { it.toDouble() }
        shadowOf(app.packageManager).removePackage("com.tencent.map")
        install("com.autonavi.minimap")
        val amap = navigate(main)!!
        assertEquals("amapuri", amap.scheme)
        assertEquals(t[0], amap.getQueryParameter("dlat")!!.toDouble(), 1e-5)
        assertEquals(t[1], amap.getQueryParameter("dlon")!!.toDouble(), 1e-5)
        assertTrue(abs(t[0] - 39.9149) > 1e-3)
        // Baidu Map is preferred and takes the station's own coordinates
        install("com.baidu.BaiduMap")
        // The com.autonavi.minimap package is still installed here, so this step checks which app
        // is preferred, not which one is available.
        val baidu = navigate(main)!!
        assertEquals("baidumap", baidu.scheme)
        assertEquals("39.9149,116.4172", baidu.getQueryParameter("destination"))
    }

    /** Someone of this member starts a charge on another device: paid by balance, so it is ongoing at once. */
    private fun startChargeElsewhere() {
        // Calls the backend over HTTP directly, with member 10001 and capitalType 3, and only
        // checks that the reply carries errorCode 0.
        val url = "http://api.example:11023/icpms_appserverV3/payController/addChargeOrderPay.action" +
                "?memberId=10001&pileCode=KE0101000001&gunId=1&amount=2000&capitalType=3"
        assertTrue(URL(url).readText().contains("\"errorCode\":0"))
    }

    @Test
    fun homeNoticeChargingBadgeAndPromotionHint() {
        TestApp.backend()
        // The charge is created before the screen opens, so the first load already sees one
        // ongoing charge.
        startChargeElsewhere()
        val main = openMain()
        TestApp.waitUntil { main.findViewById<View>(R.id.main_charging_ll).visibility == View.VISIBLE }
        assertEquals("1", text(main, R.id.main_charging_num_tv))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.main_notice_ll).visibility)
        assertTrue(text(main, R.id.main_notice_tv).contains("设备检修"))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.main_promotion_iv).visibility)
        main.findViewById<View>(R.id.main_charging_ll).performClick()
        assertEquals(ChargingListActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // signed out: nothing to show
        MyUtils.updateLoginState(app, false)
        val out = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestApp.idle(1000)
        assertEquals(View.GONE, out.findViewById<View>(R.id.main_charging_ll).visibility)
        assertEquals(View.GONE, out.findViewById<View>(R.id.main_notice_ll).visibility)
        assertEquals(View.GONE, out.findViewById<View>(R.id.main_promotion_iv).visibility)
    }

    /**
     * Null unless the latest popup is an UpdatePopupWindow that is still showing, so a dismissed
     * popup counts as none.
     */
    private fun updatePopup(): UpdatePopupWindow? =
            (shadowOf(app).latestPopupWindow as? UpdatePopupWindow)?.takeIf { it.isShowing }

    private fun launchWithStorage(): MainActivity {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val main = openMain()
        // Idles 3 s so the start-up update check has run before callers look for the popup.
        TestApp.idle(3000)
        return main
    }

    @Test
    fun aNewerVersionAtStartDownloadsWithProgressAndGoesToTheInstaller() {
        TestApp.backend().publishVersion("1.1.0", 2, "站点筛选")
        val main = launchWithStorage()
        TestApp.waitUntil { updatePopup() != null }
        val popup = updatePopup()!!
        assertTrue(popup.contentView.findViewById<TextView>(R.id.popup_update_verinfo_tv).text.contains("版本1.1.0(2)"))
        popup.contentView.findViewById<View>(R.id.popup_update_update_tv).performClick()
        // The download ends with a request for install permission through startActivityForResult,
        // and by then the progress must read 100%.
        TestApp.waitUntil { shadowOf(main).peekNextStartedActivityForResult() != null }
        assertEquals("100%", popup.contentView.findViewById<TextView>(R.id.popup_update_now_tv).text.toString())
        // installing needs the user's leave first; then the package goes to the installer
        val ask = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.intent.action)
        assertEquals(101, ask.requestCode)
        // Installs are allowed before the result is delivered, so the result handler goes on to
        // start the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, null)
        val install = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.talvolio.fileprovider", install.data!!.authority)
        val apk = File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "TalvoLio_Android2.apk")
        assertTrue(apk.length() > 0)
    }

    @Test
    fun aDeclinedVersionIsNotOfferedAgainButANewerOneIs() {
        val backend = TestApp.backend()
        backend.publishVersion("1.1.0", 2, "站点筛选")
        launchWithStorage()
        TestApp.waitUntil { updatePopup() != null }
        // Declining closes the popup. A later launch with the same version 1.1.0 offers nothing,
        // and only the higher version 1.2.0 brings the popup back.
        updatePopup()!!.contentView.findViewById<View>(R.id.popup_update_next_tv).performClick()
        assertEquals(null, updatePopup())
        launchWithStorage()
        assertEquals(null, updatePopup())
        backend.publishVersion("1.2.0", 3, "发票")
        launchWithStorage()
        TestApp.waitUntil { updatePopup() != null }
    }

    @Test
    fun pushGetsTheMemberAliasTheStyleAndAPromptWhenNotificationsAreOff() {
        TestApp.backend()
        // Notifications are switched off before the screen opens, so the prompt popup appears at
        // start-up.
        shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).setNotificationsEnabled(false)
        val main = openMain()
        TestApp.waitUntil { (shadowOf(app).latestPopupWindow as? OpenNotificationPopupWindow)?.isShowing == true }
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.popup_open_notification_confirm).performClick()
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals("com.talvolio", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        // Idles 8.5 s so the push setup started at launch has set the alias, which carries member
        // id 10001.
        TestApp.idle(8500)
        assertEquals("jpush_10001", JPushInterface.currentAlias(app))
        val style = JPushInterface.notificationBuilder(1)!!
        assertTrue(style.notificationFlags and android.app.Notification.FLAG_AUTO_CANCEL != 0)
        assertEquals(5, JPushInterface.latestNotificationNumber())
    }

    @Test
    fun backClosesTheSearchThenTwoBacksWithinTwoSecondsExit() {
        TestApp.backend()
        val main = openMain()
        openSearch(main)
        main.onBackPressed()
        assertEquals(View.GONE, main.findViewById<View>(R.id.main_search_parent_ll).visibility)
        main.onBackPressed()
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
        // 2.1 s is past the two-second window, so the next back only shows the hint again, and the
        // back right after it exits.
        TestApp.idle(2100)
        main.onBackPressed()
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
        main.onBackPressed()
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun aGuestTappingCollectIsSentToLogin() {
        TestApp.backend()
        // Opens the screen as a guest, so tapping a station's star must start LoginActivity.
        val main = openMain(signedIn = false)
        openSearch(main)
        search(main, "国贸", 1)
        TestApp.idle(500)
        results(main).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.item_station_collection_ll).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
