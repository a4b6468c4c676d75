package com.talvolio.popupwindow

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView

import com.talvolio.R

/**
 * Asks the user to turn the app's notifications on. "去开启" opens the app's notification settings
 * (the app details page before Android 8), "暂不开启" only closes the popup.
 */
class OpenNotificationPopupWindow(private val mContext: Activity) : PopupWindow(mContext), View.OnClickListener {

    @SuppressLint("InflateParams")
    private val mView = (mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
        .inflate(R.layout.popup_open_notification, null)
    private val height = mContext.windowManager.defaultDisplay.height
    private val width = mContext.windowManager.defaultDisplay.width

    init {
        this.contentView = mView
        setWidth(width)
        setHeight(height)
        isFocusable = true
        setBackgroundDrawable(ColorDrawable(0x000000))

        contentView.findViewById<TextView>(R.id.popup_open_notification_cancel).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.popup_open_notification_confirm).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.popup_open_notification_cancel -> dismiss()
            R.id.popup_open_notification_confirm -> {
                openNotificationSettings()
                dismiss()
            }
        }
    }

    private fun openNotificationSettings() {
        val intent: Intent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, mContext.packageName)
        } else {
            intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.fromParts("package", mContext.packageName, null)
        }
        mContext.startActivity(intent)
    }
}
