/*
 * Drives three screens reached from the main screen, each built with Robolectric against the test
 * backend. The first is the promotions list, whose collect star must survive a reload. The second
 * is the station detail page with its free-gun counts, parking fee, and dial and booking intents.
 * The third is the update check in Settings. Where a request is involved, each test waits on
 * visible results with TestApp.waitUntil; row() and openStation() add short idles so RecyclerView
 * rows are laid out before they are read.
 */
package com.talvolio.ui.home

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talvolio.R
import com.talvolio.TestApp
import com.talvolio.popupwindow.UpdatePopupWindow
import com.talvolio.ui.drawer.SettingsActivity
import com.talvolio.ui.recharge.OrderActivity
import com.talvolio.ui.recharge.RechargeInOperatorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The screens the main screen opens: promotions (13), station detail (14), and the update check from Settings (46). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp") // a common phone; the station screen's pile list needs the room
class HomeScreensTest {

    /**
     * Idles 300 ms so the adapter's rows are bound and laid out. The !! throws if the position has
     * no holder yet or lies off screen, so the test fails here rather than at a later click.
     */
    private fun row(rv: RecyclerView, position: Int): View {
        TestApp.idle(300)
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Builds a new PreferentialActivity on each call, so a second call reloads the list from the
     * backend. It returns only once both promotions are in the adapter.
     */
    private fun openPromotions(): RecyclerView {
        val screen = Robolectric.buildActivity(PreferentialActivity::class.java).setup().get()
        val rv = screen.findViewById<RecyclerView>(R.id.preferential_rv)
        TestApp.waitUntil { rv.adapter!!.itemCount == 2 }
        return rv
    }

    @Test
    fun promotionsOfTheCityCanBeCollectedAndUncollected() {
        TestApp.backend()
        TestApp.signIn()
        var rv = openPromotions()
        // A lambda rather than a value: each call looks the row up again and reads the current rv.
        // It keeps working after the adapter rebinds or after rv is replaced by the reloaded
        // screen.
        val star = { row(rv, 0).findViewById<View>(R.id.item_preferential_collection_ll) }
        assertTrue(row(rv, 0).findViewById<TextView>(R.id.item_preferential_name_tv).text.contains("充值100元送10元"))
        star().performClick()
        TestApp.waitUntil { star().isSelected }
        assertEquals("收藏成功！！", ShadowToast.getTextOfLatestToast())
        // the server keeps it
        rv = openPromotions()
        assertTrue(star().isSelected)
        star().performClick()
        TestApp.waitUntil { !star().isSelected }
        assertEquals("取消收藏！！", ShadowToast.getTextOfLatestToast())
        // a promotion leads to its operator's top-up
        row(rv, 0).performClick()
        // rv.context is the second PreferentialActivity, the one whose row was tapped, so its
        // shadow holds the started intent.
        val next = shadowOf(rv.context as PreferentialActivity).nextStartedActivity
        assertEquals(RechargeInOperatorActivity::class.java.name, next.component!!.className)
        assertEquals(1, next.getIntExtra("operatorId", 0))
    }

    /**
     * Opens StationDetailActivity with the extras it reads and waits until the pile list has rows.
     * It then idles 500 ms so those rows are laid out for row().
     */
    private fun openStation(id: Int): StationDetailActivity {
        val intent = Intent(TestApp.app(), StationDetailActivity::class.java)
                .putExtra("stationId", id).putExtra("distance", "1.2km").putExtra("orginActivity", 1)
        val screen = Robolectric.buildActivity(StationDetailActivity::class.java, intent).setup().get()
        TestApp.waitUntil { screen.findViewById<RecyclerView>(R.id.station_detail_charging_pile_rv).adapter!!.itemCount > 0 }
        TestApp.idle(500)
        return screen
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun stationDetailShowsPilesFreeGunsParkingFeeAndCalls() {
        // Sets gun 1 of pile KE0102000001 to state 3 before the page loads. The counts below then
        // read 1 free of 2 DC guns, both for the station and for that pile's row.
        TestApp.backend().setGunState("KE0102000001", 1, 3)
        val screen = openStation(102)
        val root = screen.window.decorView
        assertTrue(text(root, R.id.station_detail_station_name_tv).startsWith("国贸CBD充电站"))
        assertEquals("1", text(root, R.id.station_detail_DC_empty_num_tv))
        assertEquals("2", text(root, R.id.station_detail_DC_total_num_tv))
        val rv = screen.findViewById<RecyclerView>(R.id.station_detail_charging_pile_rv)
        assertEquals(2, rv.adapter!!.itemCount)
        assertEquals("KE0102000001", text(row(rv, 0), R.id.item_station_detail_pile_num_tv))
        assertEquals("1", text(row(rv, 0), R.id.item_station_detail_empty_num_tv))
        assertEquals("2", text(row(rv, 0), R.id.item_station_detail_total_num_tv))
        TestApp.waitUntil { root.findViewById<View>(R.id.station_detail_park_fee_ll).visibility == View.VISIBLE }
        assertTrue(text(root, R.id.station_detail_park_fee_tv).contains("免费停车2小时"))

        screen.findViewById<View>(R.id.station_detail_telphone_ll).performClick()
        // nextStartedActivity removes the intent it returns, so the row click below is read as the
        // next intent and not confused with the dial.
        val call = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, call.action)
        assertEquals("tel:010-65120002", call.data.toString())
        row(rv, 0).performClick()
        val book = shadowOf(screen).nextStartedActivity
        assertEquals(OrderActivity::class.java.name, book.component!!.className)
        assertEquals("KE0102000001", book.getStringExtra("pileCode"))

        // a station without parking fee hides the row
        val free = openStation(101)
        // Idles a second so the page's loading has run before the parking-fee row's GONE state is
        // checked.
        TestApp.idle(1000)
        assertEquals(View.GONE, free.findViewById<View>(R.id.station_detail_park_fee_ll).visibility)
    }

    @Test
    fun settingsCheckSaysUpToDateOrOffersTheNewerVersion() {
        val backend = TestApp.backend()
        TestApp.signIn()
        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The first click runs against the seeded version, so only the up-to-date toast is
        // expected. After publishVersion, the same click must open UpdatePopupWindow showing the
        // version name with its code in brackets.
        settings.findViewById<View>(R.id.setting_update_ll).performClick()
        TestApp.waitUntil { ShadowToast.getTextOfLatestToast() == "已经是最新版本，无需更新~~" }
        backend.publishVersion("1.1.0", 2, "站点筛选")
        settings.findViewById<View>(R.id.setting_update_ll).performClick()
        TestApp.waitUntil { (shadowOf(TestApp.app()).latestPopupWindow as? UpdatePopupWindow)?.isShowing == true }
        val popup = shadowOf(TestApp.app()).latestPopupWindow
        assertTrue(text(popup.contentView, R.id.popup_update_verinfo_tv).contains("版本1.1.0(2)"))
    }
}
