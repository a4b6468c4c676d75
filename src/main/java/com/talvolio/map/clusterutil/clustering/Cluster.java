package com.talvolio.map.clusterutil.clustering;

import com.baidu.mapapi.model.LatLng;

import java.util.Collection;

/**
 * A group of nearby items, drawn as one marker that shows their number.
 */
public interface Cluster<T extends ClusterItem> {

    /**
     * 聚合点的位置：所含各点的平均位置
     */
    LatLng getPosition();

    /**
     * The items of the group. The collection is a List, in the order the items were added.
     */
    Collection<T> getItems();

    int getSize();
}
