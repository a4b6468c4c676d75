package com.talvolio.map.clusterutil.clustering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.SparseArray;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.talvolio.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 点聚合：把地图上相距很近的点合成一个显示数量的标注。
 * <p>
 * Items are grouped for the map's current zoom: each not yet grouped item takes every other not
 * yet grouped item that lies within MAX_DISTANCE_DP (dp on screen) of it (a square around it, in
 * Mercator coordinates scaled to the zoom). Groups of MIN_CLUSTER_SIZE or more are drawn as one
 * cluster marker, smaller ones as the items' own markers. addItems and cluster() redraw; the
 * manager removes only the markers it drew. Set it as the map's marker click listener so taps
 * reach the cluster and item listeners. A tapped item marker shows R.drawable.marker_selected
 * until changeMarkerState() or another item tap puts its own icon back.
 */
public class ClusterManager<T extends ClusterItem> implements BaiduMap.OnMarkerClickListener {
    // 聚合距离（dp）
    private static final int MAX_DISTANCE_DP = 100;
    // 达到此缩放级别后不再聚合，重叠的点也能单独点击
    private static final float MAX_CLUSTER_ZOOM = 20f;
    // 少于此数量的组按单个点显示
    private static final int MIN_CLUSTER_SIZE = 2;

    private final Context mContext;
    private final BaiduMap mMap;
    private final List<T> mItems = new ArrayList<>();
    private final Map<Marker, Cluster<T>> mClusterMarkers = new HashMap<>();
    private final Map<Marker, T> mItemMarkers = new HashMap<>();
    private final SparseArray<BitmapDescriptor> mClusterIcons = new SparseArray<>();
    private Marker mSelectedMarker;
    private T mSelectedItem;
    private OnClusterClickListener<T> mOnClusterClickListener;
    private OnClusterItemClickListener<T> mOnClusterItemClickListener;

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public ClusterManager(Context context, BaiduMap map) {
        mContext = context;
        mMap = map;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        mOnClusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        mOnClusterItemClickListener = listener;
    }

    /**
     * Forgets every item. The markers stay until the next cluster().
     */
    public void clearItems() {
        mItems.clear();
    }

    /**
     * Adds the items and redraws.
     */
    public void addItems(Collection<T> items) {
        mItems.addAll(items);
        cluster();
    }

    /**
     * 按当前缩放级别重新聚合并绘制
     */
    public void cluster() {
        removeMarkers();
        float zoom = mMap.getMapStatus().zoom;
        for (Cluster<T> group : group(zoom)) {
            if (group.getSize() < MIN_CLUSTER_SIZE) {
                for (T item : group.getItems()) {
                    Marker marker = (Marker) mMap.addOverlay(new MarkerOptions()
                            .position(item.getPosition()).icon(item.getBitmapDescriptor()));
                    mItemMarkers.put(marker, item);
                }
            } else {
                Marker marker = (Marker) mMap.addOverlay(new MarkerOptions()
                        .position(group.getPosition()).icon(getClusterIcon(group.getSize())));
                mClusterMarkers.put(marker, group);
            }
        }
    }

    /**
     * 恢复上次点击的标注为正常图标
     */
    public void changeMarkerState() {
        if (mSelectedMarker != null) {
            mSelectedMarker.setIcon(mSelectedItem.getBitmapDescriptor());
        }
        mSelectedMarker = null;
        mSelectedItem = null;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = mClusterMarkers.get(marker);
        if (cluster != null) {
            return mOnClusterClickListener != null && mOnClusterClickListener.onClusterClick(cluster);
        }
        T item = mItemMarkers.get(marker);
        if (item != null) {
            changeMarkerState();
            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_selected));
            mSelectedMarker = marker;
            mSelectedItem = item;
            return mOnClusterItemClickListener != null && mOnClusterItemClickListener.onClusterItemClick(item);
        }
        return false;
    }

    private void removeMarkers() {
        for (Marker marker : mClusterMarkers.keySet()) {
            marker.remove();
        }
        for (Marker marker : mItemMarkers.keySet()) {
            marker.remove();
        }
        mClusterMarkers.clear();
        mItemMarkers.clear();
        mSelectedMarker = null;
        mSelectedItem = null;
    }

    private List<Cluster<T>> group(float zoom) {
        List<Cluster<T>> groups = new ArrayList<>();
        int count = mItems.size();
        double[] x = new double[count];
        double[] y = new double[count];
        for (int i = 0; i < count; i++) {
            LatLng position = mItems.get(i).getPosition();
            x[i] = position.longitude / 360 + 0.5;
            double sin = Math.sin(Math.toRadians(position.latitude));
            sin = Math.max(-0.9999, Math.min(0.9999, sin));
            y[i] = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        }
        // Half the grouping distance, as a share of the whole map width at this zoom (256 dp at
        // zoom 0, doubling per level).
        double halfSpan = MAX_DISTANCE_DP / 2.0 / (256 * Math.pow(2, zoom));
        boolean[] grouped = new boolean[count];
        for (int i = 0; i < count; i++) {
            if (grouped[i]) {
                continue;
            }
            grouped[i] = true;
            StaticCluster<T> cluster = new StaticCluster<>();
            cluster.add(mItems.get(i));
            if (zoom < MAX_CLUSTER_ZOOM) {
                for (int j = i + 1; j < count; j++) {
                    if (!grouped[j] && Math.abs(x[j] - x[i]) <= halfSpan && Math.abs(y[j] - y[i]) <= halfSpan) {
                        grouped[j] = true;
                        cluster.add(mItems.get(j));
                    }
                }
            }
            groups.add(cluster);
        }
        return groups;
    }

    /**
     * 聚合图标：蓝色圆圈中显示数量
     */
    private BitmapDescriptor getClusterIcon(int size) {
        BitmapDescriptor icon = mClusterIcons.get(size);
        if (icon != null) {
            return icon;
        }
        float density = mContext.getResources().getDisplayMetrics().density;
        int diameter = (int) (40 * density);
        Bitmap bitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(diameter / 2f, diameter / 2f, diameter / 2f, paint);
        paint.setColor(Color.parseColor("#1E88E5"));
        canvas.drawCircle(diameter / 2f, diameter / 2f, diameter / 2f - 2 * density, paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        paint.setTextSize(14 * density);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        canvas.drawText(String.valueOf(size), diameter / 2f, diameter / 2f - (metrics.ascent + metrics.descent) / 2, paint);
        icon = BitmapDescriptorFactory.fromBitmap(bitmap);
        mClusterIcons.put(size, icon);
        return icon;
    }

    private static class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        private final List<T> mItems = new ArrayList<>();
        private double mLatitudeSum;
        private double mLongitudeSum;

        void add(T item) {
            mItems.add(item);
            mLatitudeSum += item.getPosition().latitude;
            mLongitudeSum += item.getPosition().longitude;
        }

        @Override
        public LatLng getPosition() {
            return new LatLng(mLatitudeSum / mItems.size(), mLongitudeSum / mItems.size());
        }

        @Override
        public Collection<T> getItems() {
            return mItems;
        }

        @Override
        public int getSize() {
            return mItems.size();
        }
    }
}
