package com.talvolio.popupwindow

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView

import com.talvolio.R
import com.talvolio.ui.WebViewActivity

/**
 * The agreement shown on first launch. The two links open the service agreement and the
 * children's privacy policy; reading them leaves the popup open. agreeFlag is 1 after "同意" and
 * stays 0 when the popup is closed any other way (refused).
 */
class ProtocolAlertPopup(private val mContext: Activity) : PopupWindow(mContext), View.OnClickListener {

    @SuppressLint("InflateParams")
    private val mView = (mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
        .inflate(R.layout.popup_protocol_alert, null)
    private val height = mContext.windowManager.defaultDisplay.height
    private val width = mContext.windowManager.defaultDisplay.width

    var agreeFlag: Int = 0

    init {
        this.contentView = mView
        setWidth(width)
        setHeight(height)
        isFocusable = true
        setBackgroundDrawable(ColorDrawable(0x000000))

        contentView.findViewById<TextView>(R.id.popup_protocol_service_tv).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.popup_protocol_child_tv).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.popup_protocol_disagree_tv).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.popup_protocol_agree_tv).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.popup_protocol_service_tv -> openWeb(mContext.getString(R.string.service_agreement), "file:///android_asset/web/protocal.html")
            R.id.popup_protocol_child_tv -> openWeb(mContext.getString(R.string.yinsi_child_click), "file:///android_asset/web/childprotocal.html")
            R.id.popup_protocol_disagree_tv -> {
                agreeFlag = 0
                dismiss()
            }
            R.id.popup_protocol_agree_tv -> {
                agreeFlag = 1
                dismiss()
            }
        }
    }

    private fun openWeb(title: String, url: String) {
        val intent = Intent(mContext, WebViewActivity::class.java)
        intent.putExtra("Web_Title", title)
        intent.putExtra("Web_Url", url)
        mContext.startActivity(intent)
    }
}
