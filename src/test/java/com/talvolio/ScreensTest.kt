/*
 * Opens each activity the package manager lists for the app and collects every failure instead of
 * stopping at the first. Before that it creates a charge and a booking through direct requests,
 * then loads orders, a station, a car, a charge record and invoice data through the view models.
 * Screens that need extras get ones that point at records the backend holds. Extras are keyed by
 * the activity name without its package prefix, and the other screens start with none.
 */
package com.talvolio

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.ViewGroup
import androidx.lifecycle.LiveData
import com.alibaba.fastjson.JSONObject
import com.talvolio.database.CityDataBaseAction
import com.talvolio.simple.UserEntity
import com.talvolio.utils.MyHttpUtils
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.AccountViewModel
import com.talvolio.viewmodel.DrawerViewModel
import com.talvolio.viewmodel.HomeViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.URL

/**
 * Every activity of the manifest opens under Robolectric, signed in, with the replacement backend running:
 * its layout inflates and its first requests are answered without a crash. A screen that needs extras gets
 * those its real caller gives, built from data the app's own view models load.
 */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app get() = TestApp.app()

    /**
     * UserEntity is a process-wide instance, so it is cleared to keep a later test from starting
     * signed in.
     */
    @After
    fun tearDown() = UserEntity.getInstance().clear()

    /** A request as another job's screens would have sent it (here: starting a charge, booking a pile). */
    private fun call(path: String, query: String): JSONObject {
        // The query is appended raw after '&', so its values must already be URL-safe; readText
        // blocks until the whole body has arrived.
        val answer = JSONObject.parseObject(URL("${MyHttpUtils.Basic_Url}$path?memberId=${MyUtils.obtainMemberId(app)}&$query").readText())
        // Any errorCode other than 0 throws IllegalStateException naming the path and the
        // backend's errorInfo.
        check(answer.getIntValue("errorCode") == 0) { "$path: ${answer.getString("errorInfo")}" }
        return answer
    }

    /** Runs [load] and waits for the first non-null value of [data]. */
    private fun <T> await(data: LiveData<T>, load: () -> Unit): T {
        var value: T? = null
        // Observing before load() also catches a value set synchronously inside it; nulls are
        // skipped and the observer is never removed.
        data.observeForever { if (it != null) value = it }
        load()
        TestApp.waitUntil { value != null }
        return value!!
    }

    /** Lets the screen's timers run and the backend's answers arrive. */
    private fun settle() = repeat(20) {
        // Each round idles the looper and then sleeps 10 ms, which lets threads outside the looper
        // post their answers.
        TestApp.idle(100)
        Thread.sleep(10)
    }

    private fun bundle(vararg pairs: Pair<String, Any?>) = Bundle().apply {
        // Types are matched in order, and anything else is cast to Serializable, so null goes
        // through putSerializable and a non-serializable value throws ClassCastException.
        for ((key, value) in pairs) when (value) {
            is String -> putString(key, value)
            is Int -> putInt(key, value)
            is Boolean -> putBoolean(key, value)
            is Double -> putDouble(key, value)
            else -> putSerializable(key, value as java.io.Serializable?)
        }
    }

    @Test
    fun everyActivityOfTheManifestOpens() {
        TestApp.backend()
        TestApp.signIn()
        // an ongoing charge and a booking, as the charge jobs leave them
        call("/payController/addChargeOrderPay.action", "pileCode=KE0101000001&gunId=1&amount=5000&capitalType=3")
        call("/book/createBookOrder.action", "pileCode=KE0101000001&gunId=2&bookType=1&durTime=30&payMoney=5000&capitalType=3")

        val home = HomeViewModel()
        val ongoing = await(home.chargingList) { home.loadChargingList(app) }
        // first throws NoSuchElementException when nothing matches, so the test stops here if
        // either the charge or the booking is missing from the list.
        val charging = ongoing.first { it.bookType == 0 }
        val booked = ongoing.first { it.bookType != 0 }
        val station = await(home.stationInfo) { home.getStationDetails(app, 101) }
        val drawer = DrawerViewModel()
        val car = await(drawer.carList) { drawer.loadCarList(app) }.first()
        val account = AccountViewModel()
        val record = await(account.chargeRecord) { account.loadChargeData(app, 1, 10, 0) }.first()
        val invoicing = await(account.invoicingList) { account.loadInvoicingList(app, 1) }
        val item = invoicing.list!!.first()
        await(account.invoicedInfo) { account.loadInvoiceInfo(app) }
        // An invoice is issued for the first item over the list's sYmd to eYmd span; the history
        // read afterwards must then hold at least one invoice for InvoicingDetailsActivity.
        await(account.sumitFlag) {
            account.invocie(app, item.operatorId, false, "", "张三", "张三", "北京市朝阳区", TestApp.OWNER,
                item.chargeMoney, invoicing.sYmd, invoicing.eYmd)
        }
        val invoice = await(account.invoicedHistory) { account.loadInvoicedHistory(app) }.first()
        val city = CityDataBaseAction.queryCityByName("北京").apply { letter = "定位城市" }

        val extras = mapOf(
            "ui.WebViewActivity" to bundle("Web_Title" to app.getString(R.string.service_agreement),
                "Web_Url" to "file:///android_asset/web/protocal.html"),
            "ui.account.ChargeRecordActivity" to bundle("activityType" to "MyAccountActivity"),
            "ui.account.ChargedOrderActivity" to bundle("serialnumber" to record.serialnumber,
                "currentActivityType" to "ChargeRecordActivity"),
            "ui.account.InvoicingActivity" to bundle("InvoicingItemEntity" to item, "sYmd" to invoicing.sYmd,
                "eYmd" to invoicing.eYmd),
            "ui.account.InvoicingMoreActivity" to bundle("addrtel" to "", "remark" to "", "bank" to ""),
            "ui.account.InvoicingDetailsActivity" to bundle("id" to invoice.id, "createYear" to invoice.createYear),
            "ui.drawer.MyCarActivity" to bundle("curCar" to car),
            "ui.home.CaptureActivity" to bundle("activityType" to "MainActivity"),
            "ui.home.ChargingActivity" to bundle("serialnumber" to charging.serialnumber,
                "activityType" to "ChargingListActivity"),
            "ui.home.CityActivity" to bundle("LocCity" to city),
            "ui.home.StationDetailActivity" to bundle("stationId" to 101, "distance" to station.distance,
                "orginActivity" to 1),
            "ui.login.ResetPswActivity" to bundle("ModifyPSW" to "SettingsActivity"),
            "ui.recharge.ChargeModeActivity" to bundle("todayFlag" to false, "chargeLevel" to 1, "upMoney" to 0.5,
                "endTime" to ""),
            "ui.recharge.OrderActivity" to bundle("pileId" to station.pileList!!.first().pileId, "orginActivity" to 1,
                "pileCode" to station.pileList!!.first().pileCode),
            "ui.recharge.OrderDetailActivity" to bundle("serialnumber" to booked.serialnumber,
                "activityType" to "ChargingListActivity", "pileCode" to booked.pileCode),
            "ui.recharge.PromotionListActivity" to bundle("operatorId" to 1, "curPromotion" to null),
            "ui.recharge.RechargeActivity" to bundle("pileCode" to "KE0101000002", "changeGunFlag" to false),
            "ui.recharge.RechargeInOperatorActivity" to bundle("operatorId" to 1),
            "ui.recharge.RechargeInServiceActivity" to bundle("operatorId" to 1))

        val screens = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES).activities
        // Requiring more than 40 entries keeps a manifest that failed to load from passing with an
        // empty loop.
        assertTrue(screens.size > 40)
        val failures = ArrayList<String>()
        for (info in screens) {
            try {
                // An activity-alias has no class of its own, so its targetActivity is loaded; a
                // class that is not an Activity makes asSubclass throw, and that is recorded like
                // any other failure.
                val type = Class.forName(info.targetActivity ?: info.name).asSubclass(Activity::class.java)
                val intent = Intent(app, type)
                // Extras are looked up by the declared name, so an alias needs its own entry.
                extras[info.name.removePrefix("com.talvolio.")]?.let { intent.putExtras(it) }
                val controller = Robolectric.buildActivity(type, intent).setup()
                settle()
                val activity = controller.get()
                val content = activity.findViewById<ViewGroup>(android.R.id.content)
                // A screen that finished itself during startup may show nothing; otherwise an
                // empty content frame is a failure.
                if (!activity.isFinishing && content.childCount == 0) failures.add("${info.name}: no content")
                // Tearing down and settling again keeps one screen's timers and answers from
                // running into the next.
                controller.pause().stop().destroy()
                settle()
            } catch (e: Throwable) {
                failures.add("${info.name}: $e")
                // Prints up to 15 frames of the cause, or of the exception itself when it has
                // none.
                println("${info.name}: $e\n  at " + (e.cause ?: e).stackTrace.take(15).joinToString("\n  at "))
            }
        }
        // Comparing with an empty list makes the failure message show every broken screen at once.
        assertEquals(emptyList<String>(), failures)
    }
}
