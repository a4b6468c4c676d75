/*
 * Shows a full-screen confirm dialog with the given text and cancel and confirm buttons, and
 * records which button closed it. The constructor does all the setup. It sizes the popup to the
 * display, makes it focusable, gives it a transparent background and wires both buttons to
 * onClick. The caller shows the popup and then reads result, which only the confirm button sets to
 * true.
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

class ShowContextPopupWindow(mContext: Activity, content: String) : PopupWindow(mContext), View.OnClickListener {
    @SuppressLint("InflateParams")
    private val mView: View = (mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.popup_show_context, null)
    private val height = mContext.windowManager.defaultDisplay.height
    private val width = mContext.windowManager.defaultDisplay.width
    private var context: Context = mContext
    /**
     * Confirm sets this before calling dismiss(), so a dismiss listener already sees true. Cancel,
     * the back key or any other dismissal leaves it false.
     */
    var result:Boolean = false

    init {
        contentView = mView
        setWidth(width)
        setHeight(height)
        isFocusable = true
        setBackgroundDrawable(ColorDrawable(0x000000))

        contentView.findViewById<Button>(R.id.popup_show_context_cancel).setOnClickListener(this)
        contentView.findViewById<Button>(R.id.popup_show_context_confirm).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.popup_show_context_tip_tv).text = content
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.popup_show_context_cancel -> this.dismiss()
            R.id.popup_show_context_confirm -> {
                this.result = true
                this.dismiss()
            }
            else -> {}
        }
    }
}
