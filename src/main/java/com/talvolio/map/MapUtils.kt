/*
 * Forwards a driving-route request to OpenBaiduMap, passing the application context from MyApp
 * along with the caller's context.
 */
package com.talvolio.map

import android.content.Context
import com.talvolio.utils.MyApp

object MapUtils {
    /**
     * 调起第三方导航地图应用
     */
    fun openMap(context: Context,start_lng: Double ,start_lat: Double,end_lng: Double,end_lat: Double,startName:String,endName:String) {
        startBMap(context, start_lng, start_lat, end_lng, end_lat, startName, endName);
    }

    /**
     * 使用百度地图API
     */
    private fun startBMap(context: Context, start_lng: Double ,start_lat: Double,end_lng: Double,end_lat: Double,startName:String,endName:String) {
       val mBaiduMap =  OpenBaiduMap();
          // The order of coordinates flips here: openMap takes longitude first, while
          // startRoutePlanDriving receives latitude first for both points.
          mBaiduMap.startRoutePlanDriving(start_lat, start_lng, end_lat,end_lng,startName,endName,MyApp.getmContext(),context);
    }

}
