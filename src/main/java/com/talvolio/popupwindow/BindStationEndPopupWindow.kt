/*
 * Shows the results of a finished charging session in a full-screen popup: duration, energy, and
 * start and end times from BindStationEndEntity. All values are written into their TextViews once,
 * at construction, so later changes to the entity are not shown. The only click handled is the
 * cancel control, which dismisses the popup.
 */
package com.talvolio.popupwindow

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.talvolio.R
import com.talvolio.entity.BindStationEndEntity

class BindStationEndPopupWindow(mContext: Activity,entity: BindStationEndEntity) : PopupWindow(mContext),View.OnClickListener {
    var context:Context? = mContext

    init {
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.popup_bind_station_end,null)
        contentView = view
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        isFocusable = true
        setBackgroundDrawable(ColorDrawable(0))
        animationStyle = R.style.popup_anim

        contentView.findViewById<TextView>(R.id.popup_bind_station_end_cancel_tv).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.popup_bind_station_end_time_tv).text = entity.chargeDur
        // The energy value gets a unit character appended. The other fields are shown exactly as
        // the entity holds them, with no formatting.
        contentView.findViewById<TextView>(R.id.popup_bind_station_end_energy_tv).text = entity.chargeDl + "度"
        contentView.findViewById<TextView>(R.id.popup_bind_station_end_start_tv).text =  entity.chargeBeginDate
        contentView.findViewById<TextView>(R.id.popup_bind_station_end_end_tv).text = entity.chargeEndDate
    }

    override fun onClick(v: View?) {
        // Only the cancel view has this listener, so no other id arrives here.
        when(v!!.id){
            R.id.popup_bind_station_end_cancel_tv ->{
                dismiss()
            }
        }
    }
}
