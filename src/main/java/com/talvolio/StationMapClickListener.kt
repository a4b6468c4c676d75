/*
 * Opens map navigation from the activity's current longitude and latitude to the station's
 * coordinates, passing two empty strings.
 */
package com.talvolio

import android.view.View

import com.talvolio.entity.SubstEntity
import com.talvolio.map.MapUtils

/**
 * Desc:点击打开地图导航的监听器
 */
class StationMapClickListener(private var activity: MainActivity, private var local: SubstEntity) : View.OnClickListener {
    override fun onClick(v: View?) {
        MapUtils.openMap(activity, activity.mCurrentLongitude, activity.mCurrentLatitude, local.longitude, local.latitude, "", "")
    }
}
