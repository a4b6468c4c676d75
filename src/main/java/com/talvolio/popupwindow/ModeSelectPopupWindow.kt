/*
 * Full-screen popup offering three modes, recorded as selectType 1, 2 or 3 for the money, energy
 * and time options. The caller's type seeds selectType, and each option overwrites it and
 * dismisses. Cancel dismisses without touching it, so after dismissal selectType holds either the
 * new choice or the value passed in.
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

/**
 * 充电模式选择弹窗
 */

class ModeSelectPopupWindow(mContext: Activity, type: Int) : PopupWindow(mContext), View.OnClickListener {

    private val context: Context = mContext
    /**
     * Defaults to 1, but the constructor always replaces it with type, which is stored as given
     * with no range check.
     */
    var selectType = 1

    init {
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.popup_mode_select, null)
        // The popup is sized to the full display so it covers the screen.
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
        contentView.findViewById<TextView>(R.id.popup_mode_select_money_tv).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.popup_mode_select_energy_tv).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.popup_mode_select_time_tv).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.popup_mode_select_cancel_tv).setOnClickListener(this)

        this.selectType = type
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.popup_mode_select_money_tv -> {
                selectType = 1
                this.dismiss()
            }
            R.id.popup_mode_select_energy_tv -> {
                selectType = 2
                this.dismiss()
            }
            R.id.popup_mode_select_time_tv -> {
                selectType = 3
                this.dismiss()
            }
            R.id.popup_mode_select_cancel_tv -> this.dismiss()
        }
    }
}
