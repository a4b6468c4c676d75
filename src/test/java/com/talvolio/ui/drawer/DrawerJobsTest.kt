/*
 * Drives the drawer's screens under Robolectric against the backend that TestApp supplies, which
 * is reached through MyHttpUtils.Basic_Url. setUp signs the owner in before every test, and each
 * activity is built through open, cover or a recorded controller so that tearDown can destroy them
 * all in reverse order. Server work is asynchronous, so steps poll with TestApp.waitUntil on
 * adapter counts, DrawerViewModel LiveData, the latest toast or isFinishing. Popups are read from
 * the application's latest PopupWindow. Server state that another screen would have produced is
 * seeded through call() before the screen under test opens.
 */
package com.talvolio.ui.drawer

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Environment
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import cn.jpush.android.api.JPushInterface
import com.google.android.material.tabs.TabLayout
import com.talvolio.R
import com.talvolio.TestApp
import com.talvolio.entity.MyCarEntity
import com.talvolio.photo.PhotoUtils
import com.talvolio.simple.UserEntity
import com.talvolio.ui.WebViewActivity
import com.talvolio.ui.home.ChargingActivity
import com.talvolio.ui.home.MainActivity
import com.talvolio.utils.MyHttpUtils
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.DrawerViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend
import java.io.File
import java.net.URL

/** The drawer's screens against the replacement backend. */
@RunWith(RobolectricTestRunner::class)
class DrawerJobsTest {
    /**
     * Set per test in setUp. It is a var because the stopped-backend test takes it from
     * TestApp.backend() again in its finally block. Tests also read SMS codes from it.
     */
    private lateinit var backend: Backend
    /**
     * Holds every controller built in this class, including ones whose setup() threw, because each
     * is added before setup() runs. tearDown then winds them all down.
     */
    private val controllers = ArrayList<ActivityController<*>>()

    @Before
    fun setUp() {
        // The user singleton is cleared before signing in, so the wait below cannot pass on a user
        // left over from an earlier test. It passes only once the sign-in has filled in the
        // owner's username.
        backend = TestApp.backend()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED) // a phone's storage
        UserEntity.getInstance().clear()
        TestApp.signIn()
        TestApp.waitUntil { UserEntity.getmUserEntity()?.username == TestApp.OWNER }
    }

    @After
    fun tearDown() {
        // EventBus is static: stop the screens so none stays subscribed into the next test.
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        // Clears the user again after the screens are gone, so no test starts with the previous
        // test's user loaded.
        UserEntity.getInstance().clear()
    }

    /**
     * Defaults to a bare intent for the type. setup() takes the screen through create, start and
     * resume. The controller is recorded first, so a crash during setup is still torn down.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(TestApp.app(), type)): T =
        Robolectric.buildActivity(type, intent).also { controllers.add(it) }.setup().get()

    /**
     * Returns the content of the most recently shown PopupWindow, so call it right after the click
     * that should show one. If no new popup appears, the earlier popup is returned instead.
     */
    private fun popup(): View = shadowOf(TestApp.app()).latestPopupWindow.contentView

    /**
     * The view type is inferred from the call site. A mismatch only fails with a
     * ClassCastException where the result is used.
     */
    private fun <T : View> Activity.v(id: Int): T = findViewById(id)

    /** Lays a list out as the screen would, so its rows exist and are bound. */
    private fun rows(rv: RecyclerView): List<View> {
        // Measures and lays the list out at an exact 1080×1920. Without this pass the layout
        // manager creates no children and childCount stays 0. Only rows that fit in that height
        // exist, so list indices match adapter positions only from the top of the list.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * Gives 0 while no adapter is set yet, so waitUntil conditions can be polled from the moment
     * the screen opens.
     */
    private fun count(rv: RecyclerView) = rv.adapter?.itemCount ?: 0

    /**
     * Reads DrawerViewModel from the activity's ViewModelStore. Assertions on its LiveData only
     * see the screen's data if the screen keeps its model in that same store.
     */
    private fun drawerModel(a: Activity) = ViewModelProvider(a as FragmentActivity).get(DrawerViewModel::class.java)

    /**
     * The same lookup scoped to a fragment, used for the collection tabs whose fragments keep
     * their own model.
     */
    private fun drawerModel(f: Fragment) = ViewModelProvider(f).get(DrawerViewModel::class.java)

    /**
     * Null until some toast has shown. The last toast stays the latest until another replaces it.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** The backend's own API, for seeding what another job would have done. */
    private fun call(path: String) = URL(MyHttpUtils.Basic_Url + path).readText()

    private fun fill(view: View, id: Int, text: String) = view.findViewById<EditText>(id).setText(text)

    /** My cars with the seeded car listed and the operators a car may be bound to loaded. */
    private fun openCarList(): Pair<MyCarListActivity, RecyclerView> {
        // Both loads must have landed, because the add form's operator rows are laid out right
        // after this returns. One row means only the seeded car is bound.
        val list = open(MyCarListActivity::class.java)
        val rv = list.v<RecyclerView>(R.id.my_car_list_rv)
        TestApp.waitUntil { count(rv) == 1 && drawerModel(list).operatorList.value != null }
        return list to rv
    }

    /** Collections holding station 101 and promotion 201, as collected from the map and the promotions list. */
    private fun openCollections(): Pair<MyCollectionActivity, RecyclerView> {
        // Permissions and both collections are in place before the screen opens, so its first load
        // already sees them. type=1 adds store 101 as a station and type=2 adds store 201 as a
        // promotion, both for member 10001.
        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        call("/memberStore/addStore.action?memberId=10001&storeId=101&type=1")
        call("/memberStore/addStore.action?memberId=10001&storeId=201&type=2")
        val screen = open(MyCollectionActivity::class.java)
        val stations = screen.v<RecyclerView>(R.id.collection_station_fragment_rv)
        // Only the stations tab is awaited. The promotions fragment is created when its tab is
        // selected.
        TestApp.waitUntil { count(stations) == 1 }
        return screen to stations
    }

    @Test
    fun drawerOpensEachScreen() {
        // Clicks main_login_rl before using the menu entries.
        val main = open(MainActivity::class.java)
        main.v<View>(R.id.main_login_rl).performClick()
        // mapOf keeps insertion order, so the entries are clicked in the order listed.
        val screens = mapOf(
            R.id.main_menu_my_car_ll to MyCarListActivity::class.java,
            R.id.main_menu_my_home_station_ll to HomeStationActivity::class.java,
            R.id.main_menu_my_collection_ll to MyCollectionActivity::class.java,
            R.id.main_menu_user_ll to UserInfoActivity::class.java,
            R.id.main_menu_setting_ll to SettingsActivity::class.java,
            R.id.main_menu_invite_friends_ll to ShareAppActivity::class.java,
            R.id.main_menu_about_ll to AboutActivity::class.java)
        // Drains every intent already queued, from startup or from the click above. After that,
        // each nextStartedActivity read in the loop belongs to its own menu click.
        while (shadowOf(main).nextStartedActivity != null) continue
        for ((id, type) in screens) {
            main.v<View>(id).performClick()
            // nextStartedActivity removes the intent it returns, so each read sees only the intent
            // started by the click just before it.
            assertEquals(type.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
    }

    // 37
    @Test
    fun myCarsAddEditUnbind() {
        // Binds a second car, edits its amount, then unbinds it, checking the list after each
        // server round trip.
        val (list, rv) = openCarList()
        list.v<View>(R.id.my_car_list_commit_btn).performClick()
        val form = popup()
        fill(form, R.id.popup_bind_car_num_et, "京B54321")
        fill(form, R.id.popup_bind_car_vin_et, "LFV2A21K6C4000001")
        fill(form, R.id.popup_bind_car_money_et, "200")
        rows(form.findViewById(R.id.popup_bind_car_yun_rv))[1].performClick() // the second operator
        form.findViewById<View>(R.id.popup_bind_car_comfire_brn).performClick()
        // The list grows from the one seeded car to two once the bind succeeds.
        TestApp.waitUntil { count(rv) == 2 }
        assertEquals("绑定成功~", toast())

        // Row 1 is the newly bound car, behind the seeded one at row 0.
        rows(rv)[1].performClick()
        val opened = shadowOf(list).nextStartedActivityForResult
        val car = opened.intent.getSerializableExtra("curCar") as MyCarEntity
        // The form's 200 comes back as limitQuota 20000, and the later 300 as 30000. The stored
        // quota is 100 times the amount typed.
        assertEquals("LFV2A21K6C4000001" to 20000, car.vin to car.limitQuota)
        // Robolectric does not start the requested activity, so the detail screen is built here
        // from the same intent.
        val detail = open(MyCarActivity::class.java, opened.intent)
        assertEquals("200元", detail.v<TextView>(R.id.my_car_money_tv).text.toString())
        // Shows the name of the operator picked at row index 1 in the form.
        assertEquals("城市快充", detail.v<TextView>(R.id.my_car_yun_tv).text.toString())
        detail.v<View>(R.id.my_car_commit_rl).performClick()
        val edit = popup()
        rows(edit.findViewById(R.id.popup_bind_car_yun_rv)) // bound operators count as chosen
        fill(edit, R.id.popup_bind_car_money_et, "300")
        edit.findViewById<View>(R.id.popup_bind_car_comfire_brn).performClick()
        TestApp.waitUntil { detail.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
        // receiveResult finds the request code by matching opened.intent. That lets the list
        // screen react to the detail screen's RESULT_OK and reload.
        shadowOf(list).receiveResult(opened.intent, Activity.RESULT_OK, null)
        TestApp.waitUntil { drawerModel(list).carList.value?.any { it.limitQuota == 30000 && it.plateNumber == "京B54321" } == true }

        // Built from the car deserialized before the edit, not from the reloaded list.
        val again = open(MyCarActivity::class.java, Intent(list, MyCarActivity::class.java).putExtra("curCar", car))
        again.v<View>(R.id.my_car_unbound_btn).performClick()
        popup().findViewById<View>(R.id.popup_show_unbound_car_confirm).performClick()
        TestApp.waitUntil { again.isFinishing }
        // Reusing opened.intent still matches the original request, because the second detail
        // screen was built directly and the list started no new request.
        shadowOf(list).receiveResult(opened.intent, Activity.RESULT_OK, null)
        TestApp.waitUntil { drawerModel(list).carList.value?.size == 1 }
        // After the unbind, only the seeded car remains.
        assertEquals("京A12345", drawerModel(list).carList.value!![0].plateNumber)
    }

    // 37: the form's own checks, then the server's
    @Test
    fun carFormChecks() {
        // The first refusals come from the form itself, and the last one from the server.
        val (list, rv) = openCarList()
        list.v<View>(R.id.my_car_list_commit_btn).performClick()
        val form = popup()
        val confirm = form.findViewById<View>(R.id.popup_bind_car_comfire_brn)
        fill(form, R.id.popup_bind_car_num_et, "京C11111")
        fill(form, R.id.popup_bind_car_money_et, "100")
        val operators = rows(form.findViewById(R.id.popup_bind_car_yun_rv))
        // Selecting operator 0 here means only the missing VIN can fail the first check.
        operators[0].performClick()
        confirm.performClick() // no VIN
        assertEquals("信息不能为空哦~", toast())
        fill(form, R.id.popup_bind_car_vin_et, "LFV2A21K6C4000002")
        operators[0].performClick() // chosen operator taken back: none left
        confirm.performClick()
        assertEquals("信息不能为空哦~", toast())
        // Still null because neither empty-field refusal sent a request.
        assertNull(drawerModel(list).bindCar.value)

        // Re-selects the operator taken back above, so only the VIN can be wrong.
        operators[0].performClick()
        fill(form, R.id.popup_bind_car_vin_et, "LFV2A21K6C40000") // too short for a VIN
        confirm.performClick()
        // A 15-character VIN passes the form's own checks and goes to the server. The server's
        // refusal sets bindCar to false, keeps the popup open and leaves the list at one car.
        TestApp.waitUntil { drawerModel(list).bindCar.value != null }
        assertFalse(drawerModel(list).bindCar.value!!)
        assertEquals("请输入17位车架号(VIN)", toast())
        assertTrue(shadowOf(TestApp.app()).latestPopupWindow.isShowing)
        assertEquals(1, count(rv))
    }

    // 38
    @Test
    fun homePileStartAndStop() {
        // Both variables are reassigned when the screen is reopened for the second half.
        var home = open(HomeStationActivity::class.java)
        var rv = home.v<RecyclerView>(R.id.home_station_rv)
        TestApp.waitUntil { count(rv) == 1 }
        var gun = rows(rv)[0].findViewById<Button>(R.id.item_home_station_gun_btn)
        // Before any charge, the gun button reads as a start button and is enabled.
        assertEquals("启动充电" to true, gun.text.toString() to gun.isEnabled)
        gun.performClick()
        popup().findViewById<View>(R.id.popup_show_context_confirm).performClick()
        // Confirming a start finishes this screen and starts ChargingActivity. The intent tells
        // that screen who opened it and gives it a non-empty serial number.
        TestApp.waitUntil { home.isFinishing }
        val charging = shadowOf(home).nextStartedActivity
        assertEquals(ChargingActivity::class.java.name, charging.component!!.className)
        assertEquals("HomeStationActivity", charging.getStringExtra("activityType"))
        assertTrue(charging.getStringExtra("serialnumber")!!.isNotEmpty())

        // A fresh screen loads the pile's state from the server, which is now charging, so the
        // same button offers to stop.
        home = open(HomeStationActivity::class.java)
        rv = home.v(R.id.home_station_rv)
        TestApp.waitUntil { count(rv) == 1 }
        gun = rows(rv)[0].findViewById(R.id.item_home_station_gun_btn)
        assertEquals("结束充电", gun.text.toString())
        gun.performClick()
        popup().findViewById<View>(R.id.popup_show_context_confirm).performClick()
        // bindStationEnd is set once the server answers the stop. Only then is the summary popup
        // the latest.
        TestApp.waitUntil { drawerModel(home).bindStationEnd.value != null }
        val summary = popup()
        assertTrue(summary.findViewById<TextView>(R.id.popup_bind_station_end_energy_tv).text.endsWith("度"))
        summary.findViewById<View>(R.id.popup_bind_station_end_cancel_tv).performClick()
        // Laid out again on each poll, so the row is rebound with the reloaded state before its
        // text is read.
        TestApp.waitUntil { rows(rv)[0].findViewById<Button>(R.id.item_home_station_gun_btn).text == "启动充电" }
    }

    // 39
    @Test
    fun collectionsBothTabs() {
        // Removes one collection on each tab and confirms the promotions removal on the server.
        val (screen, stations) = openCollections()
        val row = rows(stations)[0]
        assertEquals("王府井大街充电站", row.findViewById<TextView>(R.id.item_station_subst_name_tv).text.toString())
        // The toggle on a collected row removes it. The list empties once the server agrees.
        row.findViewById<View>(R.id.item_station_collection_ll).performClick()
        TestApp.waitUntil { count(stations) == 0 }

        val tabs = screen.v<TabLayout>(R.id.my_collection_tab_tl)
        // Selecting tab 1 creates the promotions fragment through a transaction, so its list only
        // exists after a later pass. The wait below covers that.
        tabs.getTabAt(1)!!.select()
        TestApp.waitUntil { screen.findViewById<RecyclerView>(R.id.my_collection_fragment_rv) != null }
        val promotions = screen.v<RecyclerView>(R.id.my_collection_fragment_rv)
        TestApp.waitUntil { count(promotions) == 1 }
        rows(promotions)[0].findViewById<View>(R.id.item_preferential_collection_ll).performClick()
        TestApp.waitUntil { count(promotions) == 0 }
        // Asks the server directly: member 10001's promotion list must now be an empty JSON array.
        assertEquals("[]", com.alibaba.fastjson.JSONObject.parseObject(
            call("/memberStore/listActivityStore.action?memberId=10001")).getString("data"))
    }

    // 39: a removal the server never got keeps the row, on both tabs
    @Test
    fun collectionKeptWhenRemovalFails() {
        val (screen, stations) = openCollections()
        screen.v<TabLayout>(R.id.my_collection_tab_tl).getTabAt(1)!!.select()
        // A safe call is used because the promotions list may not exist yet when polling begins.
        TestApp.waitUntil { screen.findViewById<RecyclerView>(R.id.my_collection_fragment_rv)?.let { count(it) } == 1 }
        val promotions = screen.v<RecyclerView>(R.id.my_collection_fragment_rv)
        // With the backend stopped, both removals fail at the connection, and the rows must stay.
        backend.stop()
        try {
            rows(promotions)[0].findViewById<View>(R.id.item_preferential_collection_ll).performClick()
            rows(stations)[0].findViewById<View>(R.id.item_station_collection_ll).performClick()
            // Waits for the connection-failure toast and for deleteStation false on the first
            // fragment in the manager. That fragment's own model carries the station result.
            TestApp.waitUntil(20_000) { toast() == screen.getString(R.string.connect_server_failed) &&
                drawerModel(screen.supportFragmentManager.fragments[0]).deleteStation.value == false }
            // Both lists still hold their single row.
            assertEquals(1 to 1, count(stations) to count(promotions))
        } finally {
            // Runs even when an assertion fails, so the field is always taken from
            // TestApp.backend() again.
            backend = TestApp.backend()
        }
    }

    // 40
    @Test
    fun avatarPickCropUpload() {
        // Covers the album pick, then the crop, then the upload and the served file.
        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val screen = open(UserInfoActivity::class.java)
        screen.v<View>(R.id.user_info_head_ll).performClick()
        popup().findViewById<View>(R.id.popup_photopicker_album).performClick()
        // Picking from the album starts an ACTION_PICK with request code 8002.
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(8002 to Intent.ACTION_PICK, pick.requestCode to pick.intent.action)
        val picked = Uri.parse("content://media/external/images/media/7")
        // Feeding the picked URI back makes the screen request a crop with code 8003. The crop
        // intent carries that same URI as its data.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        val crop = shadowOf(screen).nextStartedActivityForResult
        assertEquals(8003 to picked, crop.requestCode to crop.intent.data)
        // A 300×300 opaque bitmap returned under the "data" extra stands in for the crop screen's
        // output.
        val cropped = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff3366cc.toInt()) }
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra("data", cropped))
        TestApp.waitUntil { drawerModel(screen).updateHeadFlag.value != null }
        assertEquals("成功上传头像", toast())
        // The user's image URL fills in after the upload. Fetching that path from the server must
        // give a PNG.
        TestApp.waitUntil { UserEntity.getmUserEntity()!!.imageurl.isNotEmpty() }
        val served = URL(MyHttpUtils.Basic_Url + UserEntity.getmUserEntity()!!.imageurl)
            .openStream().use { it.readBytes() }
        // A PNG file's bytes 1 to 3 are the ASCII letters P, N and G, after the leading 0x89 byte.
        assertTrue(served.size > 100 && served.copyOfRange(1, 4).contentEquals("PNG".toByteArray()))
    }

    /** Opens the screen [below] started, of [type]; [below] is paused and stopped under it, as on a phone. */
    private fun <T : Activity> cover(below: ActivityController<*>, type: Class<T>): ActivityController<T> {
        // The new screen is built from a bare intent, so it gets none of the extras the started
        // intent carried. The screen below is paused and stopped first, so it later resumes
        // through onStart and onResume.
        assertEquals(type.name, shadowOf(below.get() as Activity).nextStartedActivity.component!!.className)
        below.pause().stop()
        return Robolectric.buildActivity(type).also { controllers.add(it) }.setup()
    }

    // 41 and its checks, from the drawer, each screen stopped while the next covers it
    @Test
    fun nicknameChange() {
        // Built by hand instead of through open, because cover needs this controller. It is still
        // recorded for tearDown.
        val mainScreen = Robolectric.buildActivity(MainActivity::class.java).also { controllers.add(it) }.setup()
        val main = mainScreen.get()
        // The drawer only shows the owner's nickname once the user data has loaded.
        TestApp.waitUntil { main.v<TextView>(R.id.main_menu_username).text == "张三" }
        // Drains the intents queued at startup so cover reads the one started by the menu click.
        while (shadowOf(main).nextStartedActivity != null) continue
        main.v<View>(R.id.main_menu_user_ll).performClick()
        val infoScreen = cover(mainScreen, UserInfoActivity::class.java)
        infoScreen.get().v<View>(R.id.user_info_nickname_ll).performClick()
        val modifyScreen = cover(infoScreen, ModifyUserInfoActivity::class.java)
        val screen = modifyScreen.get()
        val field = screen.v<EditText>(R.id.modify_user_info_et)
        assertEquals("张三", field.text.toString())
        field.setText("")
        screen.v<View>(R.id.modify_user_info_submit_btn).performClick()
        // An empty nickname is refused on screen.
        assertEquals("昵称不能为空", toast())
        field.setText("充电小王")
        screen.v<View>(R.id.modify_user_info_submit_btn).performClick()
        // Waits for both the screen finishing and the user singleton holding the new nickname.
        TestApp.waitUntil { screen.isFinishing && UserEntity.getmUserEntity()!!.nickname == "充电小王" }
        TestApp.uncover(modifyScreen, infoScreen)
        assertEquals("充电小王", infoScreen.get().v<TextView>(R.id.user_info_nickname_tv).text.toString())
        infoScreen.get().v<View>(R.id.common_back_rl).performClick()
        TestApp.uncover(infoScreen, mainScreen)
        assertEquals("充电小王", main.v<TextView>(R.id.main_menu_username).text.toString())

        // The field starts with the current nickname. Submitting it unchanged finishes the screen
        // at once, and updateInfo stays null because no request was made.
        val unchanged = open(ModifyUserInfoActivity::class.java)
        unchanged.v<View>(R.id.modify_user_info_submit_btn).performClick()
        assertTrue(unchanged.isFinishing)
        assertNull(drawerModel(unchanged).updateInfo.value)
    }

    // 42
    @Test
    fun mobileChangeWithSmsCode() {
        // Changing the number signs the member out and stops push.
        val screen = open(ModifyMobileActivity::class.java)
        screen.v<EditText>(R.id.modify_mobile_new_et).setText("13700137000")
        screen.v<View>(R.id.modify_mobile_message_get_btn).performClick()
        // The SMS code is read from the backend only after sendMsg reports that it was sent.
        TestApp.waitUntil { drawerModel(screen).sendMsg.value == true }
        screen.v<EditText>(R.id.modify_mobile_old_psw_et).setText(TestApp.PASSWORD)
        screen.v<EditText>(R.id.modify_mobile_message_et).setText(backend.lastSmsCode("13700137000"))
        screen.v<View>(R.id.modify_mobile_done_btn).performClick()
        TestApp.waitUntil { screen.isFinishing }
        assertFalse(MyUtils.obtainLoginState(screen))
        assertTrue(JPushInterface.isPushStopped(screen))
        // Leaves the app signed in under the number the account now has.
        TestApp.signIn("13700137000")
    }

    // 42: what the screen and the server refuse
    @Test
    fun mobileChangeChecks() {
        val screen = open(ModifyMobileActivity::class.java)
        val mobile = screen.v<EditText>(R.id.modify_mobile_new_et)
        // Seven digits are refused before any request is made.
        mobile.setText("1370013")
        screen.v<View>(R.id.modify_mobile_message_get_btn).performClick()
        assertEquals(screen.getString(R.string.input_correct_mobile), toast())
        mobile.setText(TestApp.OWNER)
        screen.v<View>(R.id.modify_mobile_message_get_btn).performClick()
        assertEquals("新号码与原号码一致，无需更改", toast())
        // Still null because neither refusal above reached the server.
        assertNull(drawerModel(screen).sendMsg.value)

        mobile.setText("13700137000")
        screen.v<View>(R.id.modify_mobile_message_get_btn).performClick()
        TestApp.waitUntil { drawerModel(screen).sendMsg.value == true }
        screen.v<EditText>(R.id.modify_mobile_old_psw_et).setText(TestApp.PASSWORD)
        val code = backend.lastSmsCode("13700137000")
        // Picks a code that cannot be the real one: "0001" if the real code is "0000", otherwise
        // "0000".
        screen.v<EditText>(R.id.modify_mobile_message_et).setText(if (code == "0000") "0001" else "0000")
        screen.v<View>(R.id.modify_mobile_done_btn).performClick()
        // The server's refusal sets modifyMobile to false. The done button is enabled again, and
        // the member stays signed in.
        TestApp.waitUntil { drawerModel(screen).modifyMobile.value == false }
        assertEquals("验证码错误", toast())
        assertTrue(screen.v<View>(R.id.modify_mobile_done_btn).isEnabled)
        assertTrue(MyUtils.obtainLoginState(screen))
    }

    // 43
    @Test
    fun logOutClearsLoginAndPush() {
        // Push is started and given an alias first, so there is something for logout to clear.
        JPushInterface.init(TestApp.app())
        JPushInterface.setAlias(TestApp.app(), 1, "jpush_10001")
        val screen = open(UserInfoActivity::class.java)
        screen.v<View>(R.id.logout_btn).performClick()
        assertTrue(screen.isFinishing)
        assertFalse(MyUtils.obtainLoginState(screen))
        // The member id and token are both stored back as empty strings.
        assertEquals("" to "", MyUtils.obtainMemberId(screen) to MyUtils.obtainTokenId(screen))
        assertEquals("", UserEntity.getmUserEntity()!!.username)
        assertTrue(JPushInterface.isPushStopped(screen))
        assertNull(JPushInterface.currentAlias(screen))
    }

    // 44
    @Test
    fun cancelAccountWithSmsCode() {
        // Verifies an SMS code, then ticks the notice and cancels the account.
        val check = open(CancellationCheckActivity::class.java)
        assertEquals("+86 138****8000", check.v<TextView>(R.id.cancellation_check_tv).text.toString())
        val next = check.v<View>(R.id.cancellation_check_next_btn)
        check.v<View>(R.id.cancellation_check_get_code_tv).performClick()
        // Waits until the backend has recorded a code for the owner.
        TestApp.waitUntil { backend.lastSmsCode(TestApp.OWNER) != null }
        val code = backend.lastSmsCode(TestApp.OWNER)!!
        // Uses the same wrong-code choice as mobileChangeChecks. The code is checked as it is
        // typed, with no button press, and a wrong one keeps next disabled.
        check.v<EditText>(R.id.cancellation_check_et).setText(if (code == "0000") "0001" else "0000")
        TestApp.waitUntil { toast() == "验证失败" }
        assertFalse(next.isEnabled)
        check.v<EditText>(R.id.cancellation_check_et).setText(code)
        TestApp.waitUntil { next.isEnabled }
        next.performClick()
        val started = shadowOf(check).nextStartedActivity
        assertEquals(CancellationActivity::class.java.name, started.component!!.className)

        // Built from the started intent so its extras reach the screen.
        val cancel = open(CancellationActivity::class.java, started)
        val ok = cancel.v<View>(R.id.cancellation_ok_button)
        assertFalse(ok.isEnabled) // the notice must be ticked first
        cancel.v<View>(R.id.cancellation_check_iv).performClick()
        ok.performClick()
        TestApp.waitUntil { cancel.isFinishing }
        assertFalse(MyUtils.obtainLoginState(cancel))
        assertEquals("" to "", MyUtils.obtainMemberId(cancel) to MyUtils.obtainMobile(cancel))
        assertTrue(JPushInterface.isPushStopped(cancel))
        // Logging in with the owner's number now returns the server's not-registered message.
        assertTrue(call("/member/login.action?mobile=${TestApp.OWNER}&password=x").contains("未注册"))
    }

    // 45
    @Test
    fun settingsSwitchesKeptAndActedOn() {
        // Both switches start on for this account.
        val screen = open(SettingsActivity::class.java)
        val update = screen.v<SwitchCompat>(R.id.auto_check_updates_switch)
        val push = screen.v<SwitchCompat>(R.id.message_push_switch)
        assertTrue(update.isChecked && push.isChecked)
        update.performClick()
        push.performClick()
        assertTrue(JPushInterface.isPushStopped(screen))
        // The screen keeps the auto-update flag under this member-scoped key, which it now holds
        // as false.
        assertFalse(MyUtils.obtainAutoUpdateState(screen, "10001_autoUpdate"))

        // A new instance reads both switches back from storage.
        val again = open(SettingsActivity::class.java)
        assertFalse(again.v<SwitchCompat>(R.id.auto_check_updates_switch).isChecked)
        assertFalse(again.v<SwitchCompat>(R.id.message_push_switch).isChecked)
        again.v<SwitchCompat>(R.id.message_push_switch).performClick()
        assertFalse(JPushInterface.isPushStopped(again))
        // each account keeps its own switches
        MyUtils.updateMemberId(again, "10002")
        // No value is stored for member 10002, so that account's switch shows checked.
        assertTrue(open(SettingsActivity::class.java).v<SwitchCompat>(R.id.auto_check_updates_switch).isChecked)
    }

    // 47
    @Test
    fun pagesOpenInWebView() {
        val settings = open(SettingsActivity::class.java)
        // Collects four page intents: two from settings, one from the cancellation screen and one
        // built by hand for the help centre.
        val pages = ArrayList<Intent>()
        settings.v<View>(R.id.setting_service_agreement_ll).performClick()
        pages.add(shadowOf(settings).nextStartedActivity)
        settings.v<View>(R.id.setting_service_agreement_child_ll).performClick()
        pages.add(shadowOf(settings).nextStartedActivity)
        val cancel = open(CancellationActivity::class.java)
        cancel.v<View>(R.id.cancellation_cancellation_tv).performClick()
        pages.add(shadowOf(cancel).nextStartedActivity)
        pages.add(Intent(TestApp.app(), WebViewActivity::class.java)
            .putExtra("Web_Title", "帮助").putExtra("Web_Url", MyHttpUtils.HELP_CENTER))
        // Each page must target WebViewActivity, load exactly its Web_Url and show its Web_Title
        // as the title.
        for (page in pages) {
            assertEquals(WebViewActivity::class.java.name, page.component!!.className)
            val web = open(WebViewActivity::class.java, page)
            val url = page.getStringExtra("Web_Url")!!
            assertEquals(url, shadowOf(web.v<WebView>(R.id.webview_content_webview)).lastLoadedUrl)
            assertEquals(page.getStringExtra("Web_Title"), web.v<TextView>(R.id.common_title_tv).text.toString())
            // Asset URLs are read back from the app's assets after stripping the prefix. Any other
            // URL is fetched over the network.
            val html = if (url.startsWith("file:///android_asset/"))
                web.assets.open(url.removePrefix("file:///android_asset/")).bufferedReader().readText()
            else URL(url).readText()
            assertTrue(url, html.contains("<html", ignoreCase = true))
        }
    }

    // 48
    @Test
    fun shareTheAppFiveWays() {
        // Storage permission lets the screen write the QR image that the moments share attaches.
        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val screen = open(ShareAppActivity::class.java)
        // Before the messaging app exists, sharing to it shows a toast and starts nothing.
        screen.v<View>(R.id.activity_share_wechat_share).performClick()
        assertEquals("您的手机不存在此应用，请先进行下载安装", toast())
        assertNull(shadowOf(screen).nextStartedActivity)
        // Installs both messaging packages in the shadow package manager, so the share targets
        // resolve.
        for (pkg in listOf("com.tencent.mm", "com.tencent.mobileqq"))
            shadowOf(screen.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg }
            })

        // Five buttons in order, each expected to start exactly one intent, read right after its
        // click.
        val sent = listOf(R.id.activity_share_wechat_share, R.id.activity_share_wechatmoments_share,
            R.id.activity_share_qq_share, R.id.activity_share_shortmessage, R.id.activity_share_email).map {
            screen.v<View>(it).performClick()
            shadowOf(screen).nextStartedActivity
        }
        val text = sent[0].getStringExtra(Intent.EXTRA_TEXT)!!
        // The share text ends with the app's download link, and every later target must carry the
        // same text.
        assertTrue(text.endsWith("http://a.app.qq.com/o/simple.jsp?pkgname=com.talvolio"))
        assertEquals(Intent.ACTION_SEND to "com.tencent.mm", sent[0].action to sent[0].`package`)
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", sent[1].component!!.className)
        // The moments share sends the QR image as a content URI from the app's FileProvider. The
        // image file under the SD path must be non-empty.
        val image = sent[1].getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.talvolio.fileprovider", image.authority)
        assertTrue(File(PhotoUtils.getSDPath() + "/TalvoLio/Image/share_qr.png").length() > 0)
        assertEquals("com.tencent.mobileqq" to text, sent[2].`package` to sent[2].getStringExtra(Intent.EXTRA_TEXT))
        // The SMS share uses ACTION_SENDTO with a bare "smsto:" URI and puts the text in sms_body.
        assertEquals(listOf(Intent.ACTION_SENDTO, "smsto:", text), listOf(sent[3].action, sent[3].data.toString(), sent[3].getStringExtra("sms_body")))
        // The email button wraps its intent in a chooser, with the text in the inner intent.
        val mail = sent[4].getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_CHOOSER to text, sent[4].action to mail.getStringExtra(Intent.EXTRA_TEXT))
        // The Qzone entry starts no activity.
        screen.v<View>(R.id.activity_share_qzone).performClick()
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    // 49
    @Test
    fun aboutDialsTheServiceNumber() {
        val about = open(AboutActivity::class.java)
        // The screen shows the installed version name.
        assertEquals(MyUtils.getLocalVersionName(), about.v<TextView>(R.id.about_code_tv).text.toString())
        about.v<View>(R.id.about_phone_ll).performClick()
        // Tapping the phone row opens the dialer with the service number from resources, as a tel:
        // URI.
        val dial = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:" + about.getString(R.string.about_phoneNum), dial.action to dial.data.toString())
    }
}
