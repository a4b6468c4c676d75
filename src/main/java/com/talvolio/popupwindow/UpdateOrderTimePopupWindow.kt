/*
 * Full-screen confirmation for changing an order time, with the given title above cancel and
 * confirm buttons. The constructor sizes the popup to the display, makes it focusable with a
 * transparent background, sets the title and wires both buttons to onClick.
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
import android.widget.TextView

import com.talvolio.R

class UpdateOrderTimePopupWindow(mContext: Activity, title: String) : PopupWindow(mContext), View.OnClickListener {
    @SuppressLint("InflateParams")
    private val mView = (mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
        .inflate(R.layout.popup_update_order_time, null)
    private val height = mContext.windowManager.defaultDisplay.height
    private val width = mContext.windowManager.defaultDisplay.width
    private var context: Context = mContext
    /**
     * Only the confirm button sets this, and it does so before dismiss(), so a dismiss listener
     * reads true. Any other way of closing keeps it false.
     */
    var okFlag = false

    init {
        contentView = mView
        setWidth(width)
        setHeight(height)
        isFocusable = true
        // A color of 0x000000 has alpha zero, so the popup's own background is fully transparent
        // and only the inflated layout shows.
        setBackgroundDrawable(ColorDrawable(0x000000))
        contentView.findViewById<TextView>(R.id.popup_update_order_title).text = title
        contentView.findViewById<Button>(R.id.popup_update_order_time_cancel).setOnClickListener(this)
        contentView.findViewById<Button>(R.id.popup_update_order_time_confirm).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.popup_update_order_time_cancel -> this.dismiss()
            R.id.popup_update_order_time_confirm -> {
                this.okFlag = true
                this.dismiss()
            }
            else -> {}
        }
    }
}
