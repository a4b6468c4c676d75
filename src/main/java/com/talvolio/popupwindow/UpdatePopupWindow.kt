/*
 * Offers an app update that the user can either postpone or download now, with progress shown
 * while it loads. The constructor fills a full-screen popup with a description built from
 * UpdateEntity and wires the two choices to onClick. Choosing later records values through MyUtils
 * and dismisses the popup. Choosing now starts a download through UpdateUtils, whose callback
 * drives the progress bar and percent label, and then swaps the choice panel for the progress
 * panel.
 */
package com.talvolio.popupwindow

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView

import com.talvolio.R
import com.talvolio.entity.UpdateEntity
import com.talvolio.update.UpdateUtils
import com.talvolio.utils.AnimationUtil
import com.talvolio.utils.MyUtils

import ke.core.update.AppUpdateCallBack

class UpdatePopupWindow(private val mContext: Activity, private val updateEntity: UpdateEntity, private val localVerCode: Int) : PopupWindow(mContext), View.OnClickListener {

    @SuppressLint("InflateParams")
    private var mView = (mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.update_popupwindow, null)
    private var height = mContext.windowManager.defaultDisplay.height
    private var width = mContext.windowManager.defaultDisplay.width

    private lateinit var appUpdateUtils:UpdateUtils
    private lateinit var updateLL:LinearLayout
    private lateinit var updateNowLL:LinearLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var percentText:TextView


    init {
        contentView = mView
        setWidth(width)
        setHeight(height)
        setFocusable(true)
        setBackgroundDrawable(ColorDrawable(0x000000))

        // Joins fixed text with the entity fields in a set order: vername, vercode in parentheses,
        // createDate, then verinfo. For vername 1.2 and vercode 12, the middle part reads 1.2(12).
        val sb = StringBuffer()
        sb.append("版本")
        sb.append(updateEntity.vername)
        sb.append("(")
        sb.append(updateEntity.vercode)
        sb.append(")")
        sb.append("于")
        sb.append(updateEntity.createDate)
        sb.append("更新，主要包括")
        sb.append(updateEntity.verinfo)
        contentView.findViewById<TextView>(R.id.popup_update_verinfo_tv).text = sb

        updateLL = contentView.findViewById(R.id.popup_update_ll)
        updateNowLL = contentView.findViewById(R.id.popup_update_now_ll)

        progressBar = contentView.findViewById(R.id.popup_update_now_pb)
        percentText = contentView.findViewById(R.id.popup_update_now_tv)

        contentView.findViewById<TextView>(R.id.popup_update_next_tv).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.popup_update_update_tv).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.popup_update_next_tv -> {
                nextUpdate()
            }
            R.id.popup_update_update_tv -> {
                nowUpdate()
            }
        }
    }

    /**
     * Passes false and the version code, converted with toInt(), to MyUtils, then closes the
     * popup. This path never starts a download.
     */
    private fun nextUpdate() {
        MyUtils.updateShowPopup(mContext,false)
        MyUtils.updateVersionNum(mContext,updateEntity.vercode.toInt())
        dismiss()
    }

    private fun nowUpdate() {
        appUpdateUtils = UpdateUtils(mContext)

        // Runs for each progress report p. A report of 42 sets the bar to 42 and the label to 42%.
        var callBack: AppUpdateCallBack = AppUpdateCallBack { p ->
            progressBar.progress = p
            percentText.text = "$p%"
        }
        // With vercode 12 the file is "TalvoLio_Android12.apk".
        val downLoadApkName = "TalvoLio_Android" + updateEntity.vercode + ".apk"
        UpdateUtils.deleteApk(mContext)

        // The download title is the app name string followed directly by vername, with no
        // separator between them.
        appUpdateUtils.downloadAPK(updateEntity.appFullUrl, mContext.getString(R.string.app_name)+ updateEntity.vername,
                downLoadApkName,
                "com.talvolio.fileprovider", callBack)
        // The progress panel appears and the choice panel is removed from layout only after
        // downloadAPK returns. AnimationUtil's move animation, built with 500, is applied to the
        // panel.
        updateNowLL.animation = AnimationUtil.moveToViewLocation(500) as Animation?
        updateNowLL.visibility = LinearLayout.VISIBLE
        updateLL.visibility = LinearLayout.GONE
    }
}
