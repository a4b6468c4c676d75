/*
 * Shows one car's details passed in from the list screen and lets the user bind it through a popup
 * or unbind it. The car arrives as a serialized "curCar" extra in initView. initData fills the
 * text views from it and subscribes to the DrawerViewModel's bindCar and unbindCar results.
 * widgetClick opens the bind or unbind popup, and both popups share that same view model. A
 * successful bind, or any unbind result, sets RESULT_OK and closes the screen, which is what makes
 * the calling list reload.
 */
package com.talvolio.ui.drawer

import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.talvolio.R
import com.talvolio.entity.MyCarEntity
import com.talvolio.popupwindow.BindCarPopupWindow
import com.talvolio.popupwindow.ShowUnboundCarPopupWindow
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import com.talvolio.viewmodel.DrawerViewModel
import ke.core.activity.BaseActivity

class MyCarActivity : BaseActivity(R.layout.activity_my_car) {

    //viewModel
    private lateinit var drawerViewModel: DrawerViewModel

    // PopupWindow
    private var popup: BindCarPopupWindow? = null

    // 当前车辆信息
    var curCar: MyCarEntity? = null

    // 解绑PopupWindow
    private var unbindPopup: ShowUnboundCarPopupWindow? = null

    /**
     * 设置标题栏视图
     */
    override fun initConfig() {
        setTitleViewID(R.id.my_car_title)
    }

    /**
     * 初始化控件
     */
    override fun initView() {
        // Draws the whole window as a hardware layer with the paint returned by MyUtils.getMatrix
        // for MyApp.bgBlack; the list screen does the same.
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))

        // ViewModel
        drawerViewModel = ViewModelProviders.of(this).get(DrawerViewModel::class.java)

        // 获取传递的车辆信息
        try {
            // If the extra is missing or of another type, the cast throws. The exception message
            // is then toasted, and curCar stays null, so initData leaves the car fields unfilled.
            curCar = intent.getSerializableExtra("curCar") as MyCarEntity
        } catch (e: Exception) {
            showToast(e.message)
        }
    }

    /**
     * 初始化数据和加载数据
     */
    override fun initData() {
        // 标题
        findViewById<TextView>(R.id.my_car_title_tv).text = getString(R.string.car_info)

        curCar?.let {
            findViewById<TextView>(R.id.my_car_num_tv).text = it.plateNumber  // 车牌号
            findViewById<TextView>(R.id.my_car_vin_tv).text = it.vin  // 车辆VIN码
            findViewById<TextView>(R.id.my_car_money_tv).text = "${it.limitQuota / 100}元"  // 额度
            var yunStr = ""
            // Joins the names of operators whose memberOperatorFlag is 1 with " , ". For operators
            // A(1), B(0) and C(1) the text is "A , C", and with none flagged the field is left
            // blank.
            if (!it.operators.isNullOrEmpty()) {
                for (entity in it.operators!!) {
                    if (entity.memberOperatorFlag == 1)
                        yunStr =
                            if (yunStr.isNotEmpty()) "$yunStr , ${entity.name}" else entity.name
                }
            }
            findViewById<TextView>(R.id.my_car_yun_tv).text = yunStr // 可运营运营商
        }
        drawerViewModel.bindCar.observe(this, Observer {
            if (it) {
                popup!!.dismiss()
                setResult(RESULT_OK)
                closeActivity(this)
            }
            // This runs whether or not the bind succeeded, so errorInfo is toasted in both cases.
            showToast(drawerViewModel.errorInfo)
        })
        drawerViewModel.unbindCar.observe(this, Observer {
            // Unlike bindCar, the emitted value is not checked here: any result dismisses the
            // popup, toasts errorInfo, sets RESULT_OK and closes the screen.
            unbindPopup!!.dismiss()
            showToast(drawerViewModel.errorInfo)
            setResult(RESULT_OK)
            closeActivity(this)
        })
    }

    /**
     * 初始化监听
     */
    override fun initListener() {
        findViewById<RelativeLayout>(R.id.my_car_back_rl).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.my_car_commit_rl).setOnClickListener(this)
        findViewById<Button>(R.id.my_car_unbound_btn).setOnClickListener(this)
    }

    /**
     * 处理点击事件
     */
    override fun widgetClick(p0: View?) {
        when (p0!!.id) {
            R.id.my_car_back_rl -> closeActivity(this)
            R.id.my_car_commit_rl -> {
                // The popup receives the shown car and the shared view model, so its outcome comes
                // back through the bindCar observer in initData.
                popup = BindCarPopupWindow(this, curCar!!, drawerViewModel)
                popup!!.showAtLocation(window.decorView, Gravity.BOTTOM, 0, 0)
            }
            R.id.my_car_unbound_btn -> {
                val vin = curCar!!.vin
                unbindPopup = ShowUnboundCarPopupWindow(this, drawerViewModel, vin)
                unbindPopup!!.showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
            }
            else -> {
            }
        }
    }
}
