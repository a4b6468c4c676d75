/*
 * Shows a full-screen notice with the given message and a single confirm control that closes it.
 * All setup happens in the constructor. The popup takes the display's size, becomes focusable and
 * gets a fully transparent background, and then the message is written into the layout.
 */
package com.talvolio.popupwindow

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvolio.R

class ShowNotificationPopupWindow(mContext: Activity, msg: String) : PopupWindow(mContext),
    View.OnClickListener {

    @SuppressLint("InflateParams")
    private val mView = (mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
        .inflate(R.layout.popup_show_notification, null)
    private val height = mContext.windowManager.defaultDisplay.height
    private val width = mContext.windowManager.defaultDisplay.width

    init {
        this.contentView = mView
        setWidth(width)
        setHeight(height)
        isFocusable = true
        setBackgroundDrawable(ColorDrawable(0x000000))

        // The selector is also routed to onClick, but no branch there matches its id, so tapping
        // it leaves the popup open.
        contentView.findViewById<RelativeLayout>(R.id.popup_show_notification_selector).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.popup_show_notification_tv).text = msg
        contentView.findViewById<TextView>(R.id.popup_show_notification_confirm).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.popup_show_notification_confirm -> this.dismiss()
            else -> {
            }
        }
    }

}
