/*
 * Asks for confirmation before unbinding the car with the given VIN, then passes the work to
 * DrawerViewModel. The constructor builds a full-screen, focusable popup with a transparent
 * background and stores the view model and VIN. Confirm shows a loading indicator and calls
 * unbindCar with the stored context and VIN, while cancel only dismisses.
 */
package com.talvolio.popupwindow

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.PopupWindow

import com.talvolio.R
import com.talvolio.utils.LoadingManager
import com.talvolio.viewmodel.DrawerViewModel

class ShowUnboundCarPopupWindow(mContext: Activity, viewModel: DrawerViewModel, carVin: String) : PopupWindow(mContext), View.OnClickListener {
    @SuppressLint("InflateParams")
    private val mView: View = (mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.popup_show_unbound_car, null)
    private val height = mContext.windowManager.defaultDisplay.height
    private val width = mContext.windowManager.defaultDisplay.width
    private var context: Context = mContext
    private var drawerViewModel: DrawerViewModel = viewModel
    /**
     * This starts empty and init replaces it with carVin, so onClick always sends the VIN that was
     * given to the constructor.
     */
    private var vin: String = ""

    init {
        this.contentView = mView
        setWidth(width)
        setHeight(height)
        this.isFocusable = true
        setBackgroundDrawable(ColorDrawable(0x000000))

        contentView.findViewById<Button>(R.id.popup_show_unbound_car_cancel).setOnClickListener(this)
        contentView.findViewById<Button>(R.id.popup_show_unbound_car_confirm).setOnClickListener(this)
        drawerViewModel = viewModel
        vin = carVin
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.popup_show_unbound_car_cancel -> {
                this.dismiss()
            }
            // This branch does not call dismiss(), so the popup stays showing under the loading
            // indicator after unbindCar is called.
            R.id.popup_show_unbound_car_confirm -> {
                LoadingManager.showLoading(context,"正在解除绑定请稍后...")
                drawerViewModel.unbindCar(context,vin)
            }
            else -> {
            }
        }
    }
}
