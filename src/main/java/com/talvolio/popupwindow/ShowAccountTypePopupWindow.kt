/*
 * Full-screen popup with two choices that records accountType as 0 for the "my" item or 1 for the
 * "team" item and dismisses on either tap. accountType starts at 0 and changes only on those taps.
 * A dismissal by any other route leaves the previous value, which reads the same as choosing the
 * first item.
 */
package com.talvolio.popupwindow

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView

import com.talvolio.R

class ShowAccountTypePopupWindow(mContext: Activity) : PopupWindow(mContext), View.OnClickListener {
    var accountType: Int = 0

    init {
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.popup_show_account_type, null)
        // Sized to the full display so the popup's layout covers the screen.
        val h = mContext.windowManager.defaultDisplay.height
        val w = mContext.windowManager.defaultDisplay.width
        // 设置PopupWindow的View
        this.contentView = view
        // 设置PopupWindow弹窗的宽度
        this.width = w
        // 设置PopupWindow弹窗的高度
        this.height = h
        // 设置PopupWindow弹窗是否可获取焦点
        this.isFocusable = true
        this.setBackgroundDrawable(ColorDrawable(0x00000000))

        //初始化控件
        contentView.findViewById<TextView>(R.id.popup_show_account_type_my).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.popup_show_account_type_team).setOnClickListener(this)

    }

    /**
     * Clicks from any other view fall through without effect.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.popup_show_account_type_my -> {
                accountType = 0
                dismiss()
            }
            R.id.popup_show_account_type_team -> {
                accountType = 1
                dismiss()
            }
        }
    }
}
