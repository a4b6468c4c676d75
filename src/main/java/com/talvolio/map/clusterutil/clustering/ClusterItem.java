package com.talvolio.map.clusterutil.clustering;

import android.os.Bundle;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.model.LatLng;

/**
 * One point that ClusterManager groups with its neighbours.
 */
public interface ClusterItem {

    /**
     * 位置（百度坐标）
     */
    LatLng getPosition();

    /**
     * 单独显示时的标注图标，也是取消选中后恢复的图标
     */
    BitmapDescriptor getBitmapDescriptor();

    /**
     * 点击时交给监听器的附加信息
     */
    Bundle getExtraInfo();
}
