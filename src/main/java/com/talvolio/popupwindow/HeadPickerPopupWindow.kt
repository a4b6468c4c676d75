/*
 * Full-screen popup that lets the user choose a photo source: the camera, the image gallery, or
 * neither. Taps on the outer selector area or on cancel just dismiss. The other two buttons start
 * an activity for result from the hosting Activity and then dismiss, so the chosen image comes
 * back through that Activity's onActivityResult under request code 8001 for camera or 8002 for
 * gallery.
 */
package com.talvolio.popupwindow

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvolio.R
import com.talvolio.photo.PhotoUtils
import com.talvolio.utils.MyUtils

class HeadPickerPopupWindow(private val mContext: Activity) : PopupWindow(mContext), View.OnClickListener {

    init {
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        this.contentView = inflater.inflate(R.layout.popup_photopicker, null)
        this.width = ViewGroup.LayoutParams.MATCH_PARENT
        this.height = ViewGroup.LayoutParams.MATCH_PARENT
        this.isFocusable = true
        this.setBackgroundDrawable(ColorDrawable(0x00000000))

        //初始化控件
        contentView.findViewById<RelativeLayout>(R.id.popup_photopicker_selector).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.popup_photopicker_cancel).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.popup_photopicker_camera).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.popup_photopicker_album).setOnClickListener(this)

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.popup_photopicker_cancel, R.id.popup_photopicker_selector -> dismiss()
            R.id.popup_photopicker_camera -> camera()
            R.id.popup_photopicker_album -> album()
        }
    }

    //相册
    private fun album() {
        // ACTION_PICK on the external images collection opens a picker for an existing image.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        mContext.startActivityForResult(intent, 8002)
        dismiss()
    }

    //相机
    fun camera() {
        if (PhotoUtils.sdCardIsAvailable()) {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            mContext.startActivityForResult(intent, 8001)
        } else
            MyUtils.showToast(mContext, "内存卡不存在", 1)
        dismiss()
    }
}
