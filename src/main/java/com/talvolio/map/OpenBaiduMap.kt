package com.talvolio.map

import android.content.Context
import com.talvolio.utils.MapInstallUtils
import com.talvolio.utils.MyUtils

/**
 * 调起已安装的地图应用规划驾车路线。Coordinates are Baidu (bd09ll), latitude first. Baidu Map
 * takes them as they are; Amap and Tencent Map get them converted to their system. The route
 * starts from the user's live position in the map app, so the start point and the names are not
 * sent.
 */
class OpenBaiduMap {

    fun startRoutePlanDriving(startLat: Double, startLng: Double, endLat: Double, endLng: Double,
                              startName: String, endName: String, appContext: Context, context: Context) {
        // Bit flags from isAvilible: 1 Amap, 2 Tencent, 4 Baidu.
        val installed = MapInstallUtils.isAvilible(context)
        try {
            when {
                installed and 4 != 0 -> {
                    MapInstallUtils.goToBaiduActivity(context, endLat.toString(), endLng.toString())
                }
                installed and 1 != 0 -> {
                    val gao = MapInstallUtils.baiduMapToGao(endLat, endLng)
                    MapInstallUtils.gaoDe(context, gao[0].toString(), gao[1].toString())
                }
                installed and 2 != 0 -> {
                    val ten = MapInstallUtils.baiduMapToTen(endLat, endLng)
                    MapInstallUtils.gotoTengxun(context, ten[0].toString(), ten[1].toString())
                }
                else -> {
                    MyUtils.showToast(appContext, "请先安装百度地图、高德地图或腾讯地图")
                }
            }
        } catch (e: Exception) {
            // The app is listed as installed but does not handle the route link.
            e.printStackTrace()
            MyUtils.showToast(appContext, "无法打开地图应用")
        }
    }
}
