/*
 * Runs a barcode scanner screen for charging pile codes. It shows the camera preview, lets the
 * user type a code by hand, and opens a help page. resumeScan builds the camera manager and
 * viewfinder and reads scan options from the launching intent. It then opens the camera at once if
 * the preview surface exists, or waits for surfaceCreated; pauseScan undoes this. Scanned text
 * arrives in handleDecode, and both scanned and typed codes go through handleResult and regexCheck
 * to startPileInfo, which opens RechargeActivity. The bottom bar switches between scanning, the
 * help page and manual input, pausing or resuming the camera for each.
 */
package com.talvolio.ui.home

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.Camera
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Toast
import android.widget.ToggleButton

import com.bottomnavigation.BottomNavigationBar
import com.bottomnavigation.BottomNavigationItem
import com.google.zxing.BarcodeFormat
import com.google.zxing.DecodeHintType
import com.google.zxing.Result
import com.talvolio.R
import com.talvolio.ui.WebViewActivity
import com.talvolio.ui.recharge.RechargeActivity
import com.talvolio.utils.MyHttpUtils
import com.talvolio.utils.MyUtils
import com.tencent.bugly.crashreport.CrashReport

import java.io.IOException
import java.util.ArrayList
import java.util.regex.Pattern

import ke.core.manager.BaseActivityManager
import ke.core.scan.*
import ke.core.scan.camera.CameraManager

class CaptureActivity : Activity(), SurfaceHolder.Callback, CaptureCallback,
    BottomNavigationBar.OnTabSelectedListener {
    /**
     * Replaced with a new instance on every resumeScan and closed in pauseScan; most uses apply
     * !!, so they need resumeScan to have run first.
     */
    private var cameraManager: CameraManager? = null
    /**
     * Non-null only while decoding runs: created in initCamera after the driver opens, then quit
     * and cleared in pauseScan. The methods that post messages check it before sending.
     */
    private var handler: CaptureActivityHandler? = null
    private var lastResult: Result? = null
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; resumeScan uses it to choose between
     * opening the camera now and waiting for the surface callback.
     */
    private var hasSurface = false
    private var inactivityTimer: InactivityTimer? = null
    private var beepManager: BeepManager? = null
    private var ambientLightManager: AmbientLightManager? = null

    /**
     * Torch state last applied through light(), which returns early when asked for the state it
     * already holds.
     */
    private var lightFlag: Boolean = false

    /**
     * Set from the launching intent in resumeScan and passed into CaptureActivityHandler when
     * initCamera creates it.
     */
    private var decodeFormats: Collection<BarcodeFormat>? = null
    private var decodeHints: Map<DecodeHintType, Any>? = null
    private var characterSet: String? = null
    private var viewfinderView: ViewfinderView? = null
    /**
     * Always true, so onTouchEvent always handles pinch zoom.
     */
    private var isZoom: Boolean = true
    /**
     * Finger spacing in pixels at the previous pinch event, compared with the new spacing in
     * onTouchEvent.
     */
    private var oldDistance: Float = 0.toFloat()
    /**
     * Result held by decodeOrStoreSavedBitmap until a handler exists to receive it.
     */
    private var savedResultToShow: Result? = null
    /**
     * Written by startPileInfo: true when a serial number is present, otherwise false.
     */
    private var changeGunFlag = false
    private var activityType: String = ""
    /**
     * Filled only when the caller is ChargingActivity; while it stays empty, startPileInfo sends
     * changeGunFlag false and no serial number.
     */
    private var serialnumber: String = ""

    private val layoutId: Int
        get() = R.layout.activity_capture

    private val previewViewId: Int
        get() = R.id.scan_preview_view

    private val viewFinderViewId: Int
        get() = R.id.viewfinder_view

    /**
     * Constant true, so every decode beeps and vibrates.
     */
    private val isBeepSoundAndVibrate: Boolean
        get() = true


    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        val window = window

        // Keeps the screen awake during scanning.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // On API 19 and above the status bar is translucent, so the title bar gets top padding
        // equal to the status bar height to stay clear of it.
        if (Build.VERSION.SDK_INT >= 19) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_hold)
        setContentView(layoutId)

        BaseActivityManager.getAppManager().addActivity(this)

        hasSurface = false
        inactivityTimer = InactivityTimer(this)
        beepManager = BeepManager(this)
        ambientLightManager = AmbientLightManager(this)
        if (Build.VERSION.SDK_INT >= 19) {
            findViewById<View>(R.id.scan_code_title_bar).setPadding(0, MyUtils.getStatusBarHeight(this), 0, 0)

        }

        //保存的充电桩编号
        val pileCode = MyUtils.obtainPileCode(this)
        // Pre-fills the manual entry field with the pile code saved earlier, when there is one.
        if (!TextUtils.isEmpty(pileCode)) {
            val pile_code_et = findViewById<View>(R.id.scan_code_et) as EditText
            pile_code_et.setText(pileCode)
        }

        //返回
        val scan_code_back_rl = findViewById<View>(R.id.scan_code_back_rl) as RelativeLayout
        // Turns the torch off before finishing, so the flash is not left lit after leaving.
        scan_code_back_rl.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                light(false)
                BaseActivityManager.getAppManager().finishActivity(this@CaptureActivity)
            }
        })
        val btScan = findViewById<View>(R.id.scan_code_btn) as Button
        // Manual entry: the typed text goes through the same validation path as a scanned result.
        btScan.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val pile_code_et = findViewById<View>(R.id.scan_code_et) as EditText
                inputFuc(pile_code_et.text.toString())
            }
        })
        //底部导航栏
        val navigationBar = findViewById<View>(R.id.scan_code_navigation) as BottomNavigationBar
        // Tab positions are 0 scan, 1 instructions, 2 input; onTabSelected and onResume depend on
        // this order.
        navigationBar
            .addItem(BottomNavigationItem(R.drawable.scan_selected, getString(R.string.scan_charge))
                .setInactiveIconResource(R.drawable.scan_normal))
            .addItem(BottomNavigationItem(R.drawable.instructions_selected, getString(R.string.instructions))
                .setInactiveIconResource(R.drawable.instructions_normal))
            .addItem(BottomNavigationItem(R.drawable.input_selected, getString(R.string.input_pile_code))
                .setInactiveIconResource(R.drawable.input_normal))
            .setFirstSelectedPosition(0).initialise()
        navigationBar.setTabSelectedListener(this)
        //闪光灯开关
        val flashSwitch = findViewById<View>(R.id.scan_code_charge_flash_switch) as ToggleButton
        // The switch drives the torch through light(), and light() also sets the switch, so the
        // button and the torch stay matched.
        flashSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                this@CaptureActivity.light(isChecked)
            }
        })
        // The serial number is read only when the caller reports itself as ChargingActivity by its
        // simple class name.
        activityType = intent.getStringExtra("activityType")
        if (activityType == ChargingActivity::class.simpleName) {
            serialnumber = intent.getStringExtra("serialnumber")
        }
    }

    /**
     * These accessors let the scanning helpers reach the handler, camera manager, viewfinder and
     * this activity.
     */
    override fun getHandler(): Handler? {
        return handler
    }

    override fun getCameraManager() = cameraManager

    override fun getViewfinderView() = viewfinderView

    override fun getActivity() = this


    /**
     * Position 0 restarts scanning. Position 1 means the user came back from the help page, so the
     * scan tab is selected again. Position 2, manual input, leaves the camera closed.
     */
    override fun onResume() {
        val currentSelectedPosition = (findViewById<View>(R.id.scan_code_navigation) as BottomNavigationBar).getCurrentSelectedPosition()
        when (currentSelectedPosition) {
            0 -> resumeScan()
            1 -> (findViewById<View>(R.id.scan_code_navigation) as BottomNavigationBar).selectTab(0) // 从帮助中心返回后切回扫码页
        }
        super.onResume()
    }

    /**
     * 打开扫码
     */
    private fun resumeScan() {
        // Each resume builds a new camera manager, which pauseScan closes.
        cameraManager = CameraManager(application)

        viewfinderView = findViewById<View>(viewFinderViewId) as ViewfinderView

        viewfinderView!!.setCameraManager(cameraManager)

        // Clears the handler so that initCamera creates a new one for the new camera manager.
        handler = null
        lastResult = null
        //锁定为当前屏幕方向
        val requestedOrientation: Int
        // Build.VERSION_CODES.O is API 26. On that version the orientation is left unspecified; on
        // every other version it is locked to the current portrait or landscape orientation.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
        //Android 8.0
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        else
            requestedOrientation = if (this.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        this.requestedOrientation = requestedOrientation
        resetStatusView()

        // The beep settings, light sensor and inactivity timer are restarted here and stopped
        // again in pauseScan.
        beepManager!!.updatePrefs()
        ambientLightManager!!.start(cameraManager)

        inactivityTimer!!.onResume()

        val intent = intent

        // Cleared on each resume so that values from an earlier intent do not carry over when none
        // are given now.
        decodeFormats = null
        characterSet = null

        if (intent != null) {

            val action = intent.action
            val dataString = intent.dataString

            // Three intent forms are accepted. The ZXing SCAN action reads formats, hints, frame
            // size and camera id from extras. A product-search data URL limits decoding to product
            // formats. A ZXing scan URL reads formats and hints from its query string.
            if ("com.google.zxing.client.android.SCAN" == action) {

                // Scan the formats the intent requested.
                decodeFormats = DecodeFormatManager.parseDecodeFormats(intent)
                decodeHints = DecodeHintManager.parseDecodeHints(intent)

                // Both extras must be present and positive. For example, 600 and 400 give a manual
                // 600x400 framing rect, while a 0 in either is ignored.
                if (intent.hasExtra("SCAN_WIDTH") && intent.hasExtra("SCAN_HEIGHT")) {
                    val width = intent.getIntExtra("SCAN_WIDTH", 0)
                    val height = intent.getIntExtra("SCAN_HEIGHT", 0)
                    if (width > 0 && height > 0) {
                        cameraManager!!.setManualFramingRect(width, height)
                    }
                }

                if (intent.hasExtra("SCAN_CAMERA_ID")) {
                    // The default of -1 stands for a missing value; only ids of 0 or more are
                    // applied.
                    val cameraId = intent.getIntExtra("SCAN_CAMERA_ID", -1)
                    if (cameraId >= 0) {
                        cameraManager!!.setManualCameraId(cameraId)
                    }
                }

            } else if (dataString != null && dataString.contains("http://www.google") && dataString.contains("/m/products/scan")) {

                // Scan only products.
                decodeFormats = DecodeFormatManager.PRODUCT_FORMATS

            } else if (isZXingURL(dataString)) {

                // Scan formats requested in query string.
                val inputUri = Uri.parse(dataString)
                decodeFormats = DecodeFormatManager.parseDecodeFormats(inputUri)
                // Allow a sub-set of the hints to be specified by the caller.
                decodeHints = DecodeHintManager.parseDecodeHints(inputUri)

            }

            // Read in every branch; it is null when the extra is absent.
            characterSet = intent.getStringExtra("CHARACTER_SET")

        }


        val surfaceView = findViewById<View>(previewViewId) as SurfaceView
        val surfaceHolder = surfaceView.holder
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder)
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(this)
        }
    }

    override fun onPause() {
        pauseScan()
        super.onPause()
    }

    /**
     * 关闭扫码
     */
    private fun pauseScan() {
        // The decoding handler is stopped before the camera driver is closed, so no decode is
        // still running against a closed camera.
        if (handler != null) {
            handler!!.quitSynchronously()
            handler = null
        }
        inactivityTimer!!.onPause()
        ambientLightManager!!.stop()
        beepManager!!.close()
        cameraManager!!.closeDriver()
        // If the surface was never created, the callback is removed so that a late surfaceCreated
        // cannot open the camera while paused.
        if (!hasSurface) {
            val surfaceView = findViewById<View>(previewViewId) as SurfaceView
            val surfaceHolder = surfaceView.holder
            surfaceHolder.removeCallback(this)
        }
    }

    override fun onDestroy() {
        // Shuts down the timer for good, then runs the same teardown as onPause.
        inactivityTimer!!.shutdown()
        pauseScan()
        BaseActivityManager.getAppManager().removeActivity(this)
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            // Turns off the torch and finishes, then still falls through to the default back
            // handling.
            KeyEvent.KEYCODE_BACK -> {
                light(false)
                BaseActivityManager.getAppManager().finishActivity(this)
            }
            // Focus and camera keys are consumed so they do nothing.
            KeyEvent.KEYCODE_FOCUS, KeyEvent.KEYCODE_CAMERA -> {
                return true
            }
            // The volume keys set the torch directly through the camera manager, without updating
            // lightFlag or the switch.
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                cameraManager!!.setTorch(false)
                return true
            }
            KeyEvent.KEYCODE_VOLUME_UP -> {
                cameraManager!!.setTorch(true)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun surfaceCreated(holder: SurfaceHolder?) {
        // A null holder is only logged here; initCamera then throws IllegalStateException for it.
        if (holder == null) {
            Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!")
        }
        // The camera is opened only on the first creation after hasSurface was false.
        if (!hasSurface) {
            hasSurface = true
            initCamera(holder)
        }
    }

    /**
     * Only clears the flag; the camera itself is closed in pauseScan.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        hasSurface = false
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

    }

    /**
     * A valid barcode has been found, so give an indication of success and handle the result.
     */
    override fun handleDecode(rawResult: Result, barcode: Bitmap, scaleFactor: Float) {
        // Resets the inactivity timer and records the result before giving feedback and routing
        // the decoded text.
        inactivityTimer!!.onActivity()
        lastResult = rawResult
        if (isBeepSoundAndVibrate) {
            // Then beep or vibrate.
            beepManager!!.playBeepSoundAndVibrate()
        }

        handleResult(rawResult.text)

    }

    /**
     * Returns early if the camera is already open, which happens when a surface callback arrives
     * late. If openDriver throws an IOException or RuntimeException, a toast is shown and the
     * handler is not created. On success, decodeOrStoreSavedBitmap(null, null) delivers any result
     * stored while there was no handler.
     */
    private fun initCamera(surfaceHolder: SurfaceHolder?) {
        if (surfaceHolder == null) {
            throw IllegalStateException("No SurfaceHolder provided")
        }
        if (cameraManager!!.isOpen) {
            Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?")
            return
        }
        try {
            cameraManager!!.openDriver(surfaceHolder)
            if (handler == null) {
                handler = CaptureActivityHandler(this, decodeFormats, decodeHints, characterSet, cameraManager!!)
            }
            decodeOrStoreSavedBitmap(null, null)
        } catch (ioe: IOException) {
            Log.w(TAG, ioe)
            Toast.makeText(this, "相机打开失败", Toast.LENGTH_SHORT).show()
        } catch (e: RuntimeException) {
            Log.w(TAG, "Unexpected error initializing camera", e)
            Toast.makeText(this, "相机打开失败", Toast.LENGTH_SHORT).show()
        }

    }


    /**
     * Shows the viewfinder again and forgets the previous result.
     */
    private fun resetStatusView() {
        viewfinderView!!.visibility = View.VISIBLE
        lastResult = null
    }

    override fun drawViewfinder() {
        viewfinderView!!.drawViewfinder()
    }

    /**
     * 手动输入编号查询
     */
    private fun inputFuc(pileCode: String) {
        // Empty input shows a toast and moves focus back to the field; other input goes through
        // handleResult like a scanned code.
        if (MyUtils.isEmpty(pileCode)) {
            MyUtils.showToast(this, getString(R.string.pile_code_empty))
            (findViewById<View>(R.id.scan_code_et) as EditText).requestFocus()
            return
        } else {
            //充电桩编号查询
            handleResult(pileCode)
        }
    }

    /**
     * 充电桩编号查询，跳转到详情
     * @param pileCode 充电桩编号
     */
    private fun startPileInfo(pileCode: String) {
        // Builds the extras for RechargeActivity: pileCode always, plus changeGunFlag and, when it
        // is set, the serial number. The torch is turned off after the launch.
        val intent = Intent()
        val bundle = Bundle()
        bundle.putString("pileCode", pileCode)
        if (MyUtils.isEmpty(serialnumber)) {
            changeGunFlag = false
            bundle.putBoolean("changeGunFlag", changeGunFlag)
        } else {
            changeGunFlag = true
            bundle.putBoolean("changeGunFlag", changeGunFlag)
            bundle.putString("serialnumber", serialnumber)
        }
        intent.setClass(this, RechargeActivity::class.java)
        intent.putExtras(bundle)
        startActivity(intent)
        light(false)
    }

    /**
     * 闪光灯开关
     * @param flag 是否开启
     */
    private fun light(flag: Boolean) {
        // Returns early when the requested state already applies. Otherwise it sets the flash,
        // matches the switch, and records the new state last.
        if (flag == lightFlag)
            return
        if (flag) {
            openFlash()
            val lightSwitch = findViewById<View>(R.id.scan_code_charge_flash_switch) as ToggleButton
            lightSwitch.isChecked = true
        } else {
            offFlash()
            val lightSwitch = findViewById<View>(R.id.scan_code_charge_flash_switch) as ToggleButton
            lightSwitch.isChecked = false
        }
        lightFlag = flag
    }

    /**
     * Reads the camera parameters, sets the flash mode and writes them back. Any exception shows a
     * toast and is reported to the crash service instead of being thrown.
     */
    private fun offFlash() {
        try {
            val openCamera = cameraManager!!.openCamera
            val camera = openCamera.camera
            val parameters = camera.parameters
            parameters.flashMode = Camera.Parameters.FLASH_MODE_OFF
            camera.parameters = parameters
        } catch (e: Exception) {
            Toast.makeText(this, "闪光灯关闭异常", Toast.LENGTH_SHORT).show()
            CrashReport.postCatchedException(e)
        }
    }

    private fun openFlash() {
        try {
            val openCamera = cameraManager!!.openCamera
            val camera = openCamera.camera
            val parameters = camera.parameters
            parameters.flashMode = Camera.Parameters.FLASH_MODE_TORCH
            camera.parameters = parameters

        } catch (e: Exception) {
            Toast.makeText(this, "闪光灯开启异常", Toast.LENGTH_SHORT).show()
            CrashReport.postCatchedException(e)
        }
    }

    /**
     * Empty text shows a toast and, if decoding is active, restarts the preview after 2000 ms so
     * scanning continues.
     */
    private fun handleResult(scanResult: String?) {
        if (!MyUtils.isEmpty(scanResult)) {
            regexCheck(scanResult!!)
        } else {
            MyUtils.showToast(this, "扫描结果为空！")
            if (handler != null) restartPreviewAfterDelay(2000L)
        }
    }

    /**
     * 检查充电桩编号，跳转到充电桩
     */
    private fun regexCheck(resultStr: String) {
        var resultStr = resultStr
        // Text containing devno= has its newlines, tabs and carriage returns removed. It must then
        // end with the index.jsp path and two letters plus ten digits; for example, a value ending
        // in index.jsp?devno=AB0123456789 yields AB0123456789. Text without devno= is passed on
        // unchanged.
        if (resultStr.contains("devno=")) {
            resultStr = resultStr.replace("\n", "").replace("\t", "").replace("\r", "")
            val p = Pattern.compile("\\/keelectric\\/index\\.jsp\\?devno=[A-Za-z]{2}\\d{10}$")
            val m = p.matcher(resultStr)
            if (m.find()) {
                resultStr = m.group()
                resultStr = resultStr.replace("/keelectric/index.jsp?devno=", "")
                startPileInfo(resultStr)
            } else {
                // A devno value that does not match shows an error toast and restarts the preview
                // after 2 s.
                MyUtils.showToast(this, getString(R.string.pile_code_error))
                if (handler != null) restartPreviewAfterDelay(2000L)
            }
        } else {
            startPileInfo(resultStr)
        }
    }

    /**
     * Tab 1 hides the viewfinder and flash switch, turns off the torch, stops scanning and opens
     * the help page in a web view. When the user returns, onResume sees position 1 and selects the
     * scan tab again.
     */
    override fun onTabSelected(position: Int) {
        when (position) {
            0 -> scanSelected(true)
            1 -> {
                findViewById<View>(R.id.viewfinder_view).visibility = View.GONE
                findViewById<View>(R.id.scan_code_charge_flash_switch).visibility = View.GONE
                light(false)
                pauseScan()

                val intent = Intent()
                val bundle = Bundle()
                bundle.putString("Web_Title", getString(R.string.instructions))
                bundle.putString("Web_Url", MyHttpUtils.HELP_CENTER)
                intent.putExtras(bundle)
                intent.setClass(this, WebViewActivity::class.java)
                startActivity(intent)
            }
            2 -> scanSelected(false)
            else -> scanSelected(true)
        }
    }

    override fun onTabUnselected(position: Int) {

    }

    override fun onTabReselected(position: Int) {

    }

    /**
     * true shows the viewfinder and flash switch, hides the input view and restarts scanning.
     * false does the reverse, and also turns off the torch and stops the camera.
     */
    private fun scanSelected(scanSelect: Boolean) {
        if (scanSelect) {
            findViewById<View>(R.id.scan_code_input_view).visibility = View.GONE
            findViewById<View>(R.id.viewfinder_view).visibility = View.VISIBLE
            findViewById<View>(R.id.scan_code_charge_flash_switch).visibility = View.VISIBLE

            resumeScan()
        } else {
            findViewById<View>(R.id.scan_code_input_view).visibility = View.VISIBLE
            findViewById<View>(R.id.viewfinder_view).visibility = View.GONE
            findViewById<View>(R.id.scan_code_charge_flash_switch).visibility = View.GONE

            light(false)
            pauseScan()
        }
    }

    /**
     * Only gestures with two or more fingers on an open camera are handled here. Pointer-down
     * stores the spacing. On each move the new spacing is compared with the previous one, using
     * DEVIATION (6 px) as tolerance. For example, with an old spacing of 300, a new spacing of 307
     * zooms in one step and 296 does nothing. The stored spacing is updated on every move, so each
     * event is compared only with the one before it.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {

        if (!isZoom) {
            return super.onTouchEvent(event)
        }

        if (cameraManager!!.isOpen) {
            val openCamera = cameraManager!!.openCamera
            val camera = openCamera.camera ?: return super.onTouchEvent(event)
            when (event.pointerCount) {
                1 -> {
                }
                //双指，变焦
                else -> when (event.action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_POINTER_DOWN -> oldDistance = calcFingerSpacing(event)
                    MotionEvent.ACTION_MOVE -> {
                        val newDistance = calcFingerSpacing(event)
                        if (newDistance > oldDistance + DEVIATION) {
                            handleZoom(true, camera)
                        } else if (newDistance < oldDistance - DEVIATION) {
                            handleZoom(false, camera)
                        }
                        oldDistance = newDistance
                    }
                }
            }

        }
        return super.onTouchEvent(event)
    }

    /**
     * Steps the zoom one level at a time and keeps it within 0 to maxZoom; if the camera cannot
     * zoom, it only logs.
     */
    private fun handleZoom(isZoomIn: Boolean, camera: Camera) {
        val params = camera.parameters
        if (params.isZoomSupported) {
            val maxZoom = params.maxZoom
            var zoom = params.zoom
            if (isZoomIn) {
                if (zoom < maxZoom) {
                    zoom++
                }
            } else if (zoom > 0) {
                zoom--
            }
            params.zoom = zoom
            camera.parameters = params
        } else {
            Log.i(TAG, "zoom not supported")
        }
    }

    /**
     * Distance between the first two pointers; for example, (0,0) and (300,400) give 500.
     */
    private fun calcFingerSpacing(event: MotionEvent): Float {
        val x = event.getX(0) - event.getX(1)
        val y = event.getY(0) - event.getY(1)
        return Math.sqrt((x * x + y * y).toDouble()).toFloat()
    }

    /**
     * Maps the raw touch point to a focus area of 200 and a metering area of 300, each with weight
     * 600, and applies each only if the camera supports such areas. It switches to macro focus and
     * runs autofocus; the callback then restores the previous focus mode.
     */
    fun focusOnTouch(event: MotionEvent, camera: Camera) {

        val parameters = camera.parameters
        val previewSize = parameters.previewSize

        val focusRect = calcTapArea(event.rawX, event.rawY, 1f, previewSize)
        val meteringRect = calcTapArea(event.rawX, event.rawY, 1.5f, previewSize)

        if (parameters.maxNumFocusAreas > 0) {
            val focusAreas = ArrayList<Camera.Area>()
            focusAreas.add(Camera.Area(focusRect, 600))

            parameters.focusAreas = focusAreas
        }

        if (parameters.maxNumMeteringAreas > 0) {
            val meteringAreas = ArrayList<Camera.Area>()
            meteringAreas.add(Camera.Area(meteringRect, 600))

            parameters.meteringAreas = meteringAreas
        }

        val focusMode = parameters.focusMode
        parameters.focusMode = Camera.Parameters.FOCUS_MODE_MACRO

        camera.parameters = parameters

        // 对焦完成后恢复原来的对焦模式
        camera.autoFocus(object : Camera.AutoFocusCallback {
            override fun onAutoFocus(success: Boolean, camera: Camera?) {
                val params = camera!!.parameters
                params.focusMode = focusMode
                camera.parameters = params
            }
        })
    }

    /**
     * Converts screen coordinates to the camera's -1000..1000 area space, using the preview size.
     * For example, with a 1920x1080 preview, the point (960,540) maps to centre (0,0), and a 200
     * area gives Rect(-100,-100,100,100). Only left and top are clamped.
     */
    private fun calcTapArea(x: Float, y: Float, coefficient: Float, previewSize: Camera.Size): Rect {
        val focusAreaSize = 200f
        val areaSize = java.lang.Float.valueOf(focusAreaSize * coefficient).toInt()

        val centerX = (x / previewSize.width * 2000 - 1000).toInt()
        val centerY = (y / previewSize.height * 2000 - 1000).toInt()

        val left = clamp(centerX - areaSize / 2, -1000, 1000)
        val top = clamp(centerY - areaSize / 2, -1000, 1000)

        val f = RectF(left.toFloat(), top.toFloat(), (left + areaSize).toFloat(), (top + areaSize).toFloat())

        return Rect(Math.round(f.left), Math.round(f.top), Math.round(f.right), Math.round(f.bottom))
    }

    /**
     * Limits x to the range min..max, checking max first.
     */
    private fun clamp(x: Int, min: Int, max: Int): Int {
        if (x > max) {
            return max
        }
        return if (x < min) {
            min
        } else x
    }

    companion object {
        const val KEY_RESULT = "SCAN_RESULT"
        private val TAG = CaptureActivity::class.java.simpleName
        /**
         * Pixel tolerance for pinch spacing changes, used so that small finger jitter does not
         * change the zoom.
         */
        private var DEVIATION = 6// 允许的偏差值

        /**
         * URL prefixes that mark a ZXing scan request, checked by isZXingURL.
         */
        private val ZXING_URLS = arrayOf("http://zxing.appspot.com/scan", "zxing://scan/")

        /**
         * Returns false for null; otherwise returns true when the string starts with either
         * prefix.
         */
        private fun isZXingURL(dataString: String?): Boolean {
            if (dataString == null) {
                return false
            }
            for (url in ZXING_URLS) {
                if (dataString.startsWith(url)) {
                    return true
                }
            }
            return false
        }
    }


    /**
     * The bitmap is ignored. With no handler, the given result is stored, and a null overwrites
     * anything stored before. With a handler, a new result or the stored one is sent as
     * DECODE_SUCCEEDED and the store is cleared.
     */
    private fun decodeOrStoreSavedBitmap(bitmap: Bitmap?, result: Result?) {
        // Bitmap isn't used
        if (handler == null) {
            savedResultToShow = result
        } else {
            if (result != null) {
                savedResultToShow = result
            }
            if (savedResultToShow != null) {
                val message = Message.obtain(handler, Constants.DECODE_SUCCEEDED, savedResultToShow)
                handler!!.sendMessage(message)
            }
            savedResultToShow = null
        }
    }

    /**
     * Schedules RESTART_PREVIEW only when a handler exists, but resets the viewfinder at once in
     * either case.
     */
    fun restartPreviewAfterDelay(delayMS: Long) {
        if (handler != null) {
            handler!!.sendEmptyMessageDelayed(Constants.RESTART_PREVIEW, delayMS)
        }
        resetStatusView()
    }
}
