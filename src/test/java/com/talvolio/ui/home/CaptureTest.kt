package com.talvolio.ui.home

import android.content.Intent
import android.hardware.Camera
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bottomnavigation.BottomNavigationBar
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.talvolio.R
import com.talvolio.TestApp
import com.talvolio.ui.recharge.ChargingTest
import com.talvolio.ui.recharge.Flow
import com.talvolio.ui.recharge.RechargeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend

/** Scanning a pile's QR code or typing its code, and changing gun during a charge through the scanner. */
@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = TestApp.backend()
        TestApp.signIn()
    }

    @After
    fun tearDown() = Flow.closeAll()

    private fun scanner(intent: Intent): CaptureActivity {
        val c = Flow.open(CaptureActivity::class.java, intent)
        val preview = c.findViewById<SurfaceView>(R.id.scan_preview_view)
        // the window gives the preview its surface, and the screen opens the camera on it
        shadowOf(preview).fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceCreated(preview.holder) }
        return c
    }

    /** The camera's next preview frame (NV21, its preview size): a light scene with [text] as a QR code held in the viewfinder. */
    private fun show(c: CaptureActivity, text: String) {
        val camera: Camera = c.cameraManager!!.openCamera.camera
        val size = camera.parameters.previewSize
        val frame = ByteArray(size.width * size.height * 3 / 2) { if (it < size.width * size.height) 0xD0.toByte() else 0x80.toByte() }
        val box = c.cameraManager!!.framingRectInPreview
        val side = minOf(box.width(), box.height())
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
        for (y in 0 until code.height) for (x in 0 until code.width) {
            if (code[x, y]) frame[(box.top + y) * size.width + box.left + x] = 0x20
        }
        shadowOf(camera).invokePreviewCallback(frame)
    }

    private fun inputTab(c: CaptureActivity) {
        val tabs = c.findViewById<BottomNavigationBar>(R.id.scan_code_navigation).getChildAt(0) as ViewGroup
        tabs.getChildAt(2).performClick()
        assertEquals(View.VISIBLE, c.findViewById<View>(R.id.scan_code_input_view).visibility)
    }

    private fun type(c: CaptureActivity, code: String) {
        c.findViewById<EditText>(R.id.scan_code_et).setText(code)
        c.findViewById<View>(R.id.scan_code_btn).performClick()
    }

    private fun fromHome() = Intent(TestApp.app(), CaptureActivity::class.java).putExtra("activityType", "MainActivity")

    private fun qr(code: String) = "http://qr.example.cn/keelectric/index.jsp?devno=$code"

    /** A QR code that is not a pile's is refused and scanning goes on; a pile's code opens that pile. */
    @Test
    fun scanPileCode() {
        val c = scanner(fromHome())
        show(c, qr("KE01"))
        TestApp.waitUntil { ShadowToast.getTextOfLatestToast() == c.getString(R.string.pile_code_error) }
        assertNull(Flow.nextStarted(c))

        TestApp.idle(2000)
        show(c, qr("KE0101000002"))
        val pile = Flow.waitForStart(c, RechargeActivity::class.java)
        assertEquals("KE0101000002", pile.getStringExtra("pileCode"))
        assertFalse(pile.getBooleanExtra("changeGunFlag", true))
        assertNull(pile.getStringExtra("serialnumber"))
    }

    /** The pile-code check, typed in the input tab: empty asks for a code; a link must end in the fixed path and two letters with ten digits (tabs and line breaks dropped); a bare code goes through. */
    @Test
    fun pileCodeRule() {
        val c = scanner(fromHome())
        inputTab(c)
        type(c, "")
        assertEquals(c.getString(R.string.pile_code_empty), ShadowToast.getTextOfLatestToast())
        for (refused in listOf(qr("KE01"), qr("KE0101000001") + "&from=wx", "http://qr.example.cn/other/index.jsp?devno=KE0101000001")) {
            ShadowToast.reset()
            type(c, refused)
            assertEquals(refused, c.getString(R.string.pile_code_error), ShadowToast.getTextOfLatestToast())
            assertNull(refused, Flow.nextStarted(c))
        }
        for ((typed, code) in listOf(qr("KE0101000001") + "\t\n" to "KE0101000001", "KE0101000003" to "KE0101000003")) {
            type(c, typed)
            assertEquals(code, Flow.nextStarted(c)?.getStringExtra("pileCode"))
        }
    }

    /** The car was unplugged, so the charge screen offers to change gun; the new pile's code leads to its guns, the change, and the charge goes on there. */
    @Test
    fun changeGunThroughScanner() {
        val serial = ChargingTest.order("KE0101000001", "1", 20)
        backend.setGunState("KE0101000001", 1, 1)
        val s = ChargingTest.charging(serial)
        ChargingTest.poll(s) { ChargingTest.button(s).text == s.getString(R.string.change_gun) }
        ChargingTest.button(s).performClick()
        val c = scanner(Flow.waitForStart(s, CaptureActivity::class.java))

        backend.setGunState("KE0101000002", 1, 2)            // plugged in at another pile of the operator
        inputTab(c)
        type(c, "KE0101000002")
        val asked = Flow.waitForStart(c, RechargeActivity::class.java)
        assertTrue(asked.getBooleanExtra("changeGunFlag", false))
        assertEquals(serial, asked.getStringExtra("serialnumber"))

        val a = Flow.open(RechargeActivity::class.java, asked)
        val grid = a.findViewById<RecyclerView>(R.id.fragment_charging_gun_grid_recycler)
        TestApp.waitUntil { Flow.vm(a).orderFlag.value != null && Flow.rows(grid) > 0 }
        Flow.row(grid, 0).performClick()
        val back = Flow.waitForStart(a, ChargingActivity::class.java)
        assertEquals(serial, back.getStringExtra("serialnumber"))
        assertTrue(c.isFinishing)

        val s2 = Flow.open(ChargingActivity::class.java, back)
        ChargingTest.poll(s2) { ChargingTest.stopShown(s2) }
        assertEquals("KE0101000002", s2.findViewById<TextView>(R.id.charging_pileCode_tv).text.toString())
    }
}
