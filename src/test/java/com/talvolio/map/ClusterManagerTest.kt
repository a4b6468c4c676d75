/*
 * Checks that ClusterManager draws two nearby stations as one marker at zoom 11 and gives every
 * station its own marker at zoom 18. It also checks that taps on markers reach the cluster
 * listener or the item listener. Each test builds a fresh map and manager, sets the zoom, adds the
 * items and then reads the markers back from the map within a fixed box.
 */
package com.talvolio.map

import android.os.Bundle
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds
import com.talvolio.R
import com.talvolio.TestApp
import com.talvolio.map.clusterutil.clustering.Cluster
import com.talvolio.map.clusterutil.clustering.ClusterItem
import com.talvolio.map.clusterutil.clustering.ClusterManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Station clustering on the map stand-in, as MainActivity sets it up (the manager is the map's marker listener). */
@RunWith(RobolectricTestRunner::class)
class ClusterManagerTest {

    /**
     * A cluster item whose icon is created once and then kept, so marker icons can be compared to
     * it by identity. getExtraInfo carries the id that the click test reads back.
     */
    private class Station(val id: Int, lat: Double, lng: Double) : ClusterItem {
        private val where = LatLng(lat, lng)
        private val icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_normal)
        override fun getPosition() = where
        override fun getBitmapDescriptor(): BitmapDescriptor = icon
        override fun getExtraInfo() = Bundle().apply { putInt("id", id) }
    }

    private val map: BaiduMap = MapView(TestApp.app()).map
    private val manager = ClusterManager<Station>(TestApp.app(), map)
    // Two stations some 400 m apart near Guomao, one across town.
    private val guomao = Station(1, 39.9087, 116.4605)
    private val guomaoEast = Station(2, 39.9105, 116.4640)
    private val haidian = Station(3, 39.9590, 116.2980)

    /**
     * The box runs from 39.0,116.0 to 41.0,117.0. All three stations lie inside it (latitudes
     * 39.9087 to 39.9590, longitudes 116.2980 to 116.4640).
     */
    private fun markers(): List<Marker> =
            map.getMarkersInRect(LatLngBounds.Builder().include(LatLng(39.0, 116.0)).include(LatLng(41.0, 117.0)).build())

    /**
     * single fails unless exactly one marker sits at the station's exact position, so a passing
     * call also proves the station is drawn on its own rather than inside a cluster.
     */
    private fun markerAt(item: Station) = markers().single { it.position == item.position }

    private fun zoomTo(zoom: Float) {
        map.setMapStatus(MapStatusUpdateFactory.zoomTo(zoom))
        TestApp.idle(0)
    }

    @Test
    fun closeStationsGroupAtLowZoomAndSplitAtHighZoom() {
        zoomTo(11f)
        // At zoom 11 the two Guomao stations share one marker and Haidian keeps its own, so the
        // map holds two markers.
        manager.addItems(listOf(guomao, guomaoEast, haidian))
        assertEquals(2, markers().size)
        markerAt(haidian)

        zoomTo(18f)
        // cluster() regroups the existing items for the new zoom before the markers are counted
        // again.
        manager.cluster()
        assertEquals(3, markers().size)
        // Each of the three markers carries its station's own descriptor, not a cluster icon.
        listOf(guomao, guomaoEast, haidian).forEach { assertSame(it.bitmapDescriptor, markerAt(it).icon) }
    }

    @Test
    fun clicksReachTheirListenersAndChangeMarkerStateRestoresTheIcon() {
        var clusterHeard: Cluster<Station>? = null
        var itemHeard: Station? = null
        // Both listeners record what they receive and return false, so the test can tell which one
        // a tap reached.
        manager.setOnClusterClickListener { clusterHeard = it; false }
        manager.setOnClusterItemClickListener { itemHeard = it; false }
        map.setOnMarkerClickListener(manager)
        zoomTo(11f)
        manager.addItems(listOf(guomao, guomaoEast, haidian))

        // At zoom 11 the only marker not placed at Haidian is the Guomao cluster.
        val group = markers().single { it.position != haidian.position }
        // onMarkerClick is called directly, so the tap goes through the manager's routing without
        // any touch handling on the map.
        manager.onMarkerClick(group)
        // The cluster listener receives stations 1 and 2, and the item listener has heard nothing
        // yet.
        assertEquals(listOf(1, 2), clusterHeard!!.items.map { it.id })
        assertEquals(null, itemHeard)

        val single = markerAt(haidian)
        manager.onMarkerClick(single)
        // A lone station goes to the item listener, which reads id 3 from the extra info. Its
        // marker icon is then swapped away from the station's own descriptor.
        assertEquals(3, itemHeard!!.extraInfo.getInt("id"))
        assertNotSame(haidian.bitmapDescriptor, single.icon)
        // A tap on the empty map, as MainActivity handles it.
        manager.changeMarkerState()
        // changeMarkerState puts the station's own descriptor back on the marker that was tapped.
        assertSame(haidian.bitmapDescriptor, single.icon)
    }
}
