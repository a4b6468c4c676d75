/*
 * Stand-in for the Baidu Map SDK's BaiduMap (not the SDK): the map object behind the stand-in
 * MapView. It keeps the centre, zoom, overlays (markers) and "my location" data, computes the
 * visible area from centre, zoom and the view's size (spherical Mercator, 256 dp tiles), and calls
 * the app's listeners: status changes (start/change/finish, delivered on the main thread after the
 * call, like the SDK's render thread does), marker taps and map taps.
 */
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    public interface OnMapStatusChangeListener {
        /** Reasons passed to onMapStatusChangeStart(MapStatus, int). */
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        void onMapPoiClick(MapPoi poi);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private static final long ANIMATION_MS = 300;
    private static final long FRAME_MS = 16;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Overlay> overlays = new ArrayList<>();

    // Centre as Mercator world fractions, so moves and animations are linear on screen.
    private double centerX = Mercator.x(116.404);
    private double centerY = Mercator.y(39.915);
    private float zoom = 12f;

    private OnMapStatusChangeListener statusListener;
    private OnMapClickListener clickListener;
    private OnMarkerClickListener markerListener;

    private boolean myLocationEnabled;
    private MyLocationData locationData;
    private MyLocationConfiguration locationConfiguration;

    private Runnable animation;
    // True once the running animation has reported its start; a move that takes it over goes on
    // from there without a second start.
    private boolean animationStarted;
    private MapStatus gestureStartStatus;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public MapStatus getMapStatus() {
        return new MapStatus(new LatLng(Mercator.latitude(centerY), Mercator.longitude(centerX)),
                zoom, 0f, 0f, visibleBounds());
    }

    /** Moves at once; getMapStatus() shows the new status right away, the listener hears of it next. */
    public void setMapStatus(MapStatusUpdate update) {
        if (update == null) {
            return;
        }
        final boolean continuing = stopAnimation(false);
        final MapStatus before = getMapStatus();
        double[] to = resolve(update);
        centerX = to[0];
        centerY = to[1];
        zoom = (float) to[2];
        redraw();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!continuing) {
                    fireStart(before, OnMapStatusChangeListener.REASON_DEVELOPER_ANIMATION);
                }
                MapStatus now = getMapStatus();
                fireChange(now);
                fireFinish(now);
            }
        });
    }

    /** Moves over a short animation, reporting each step and the end to the listener. */
    public void animateMapStatus(MapStatusUpdate update) {
        if (update == null) {
            return;
        }
        final boolean continuing = stopAnimation(false);
        final double[] to = resolve(update);
        final double fromX = centerX;
        final double fromY = centerY;
        final double fromZoom = zoom;
        final MapStatus before = getMapStatus();
        final long startTime = SystemClock.uptimeMillis();
        animation = new Runnable() {
            private boolean started;

            @Override
            public void run() {
                if (animation != this) {
                    return;
                }
                if (!started) {
                    started = true;
                    if (!continuing) {
                        fireStart(before, OnMapStatusChangeListener.REASON_DEVELOPER_ANIMATION);
                    }
                    animationStarted = true;
                }
                float t = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) ANIMATION_MS);
                centerX = fromX + (to[0] - fromX) * t;
                centerY = fromY + (to[1] - fromY) * t;
                zoom = (float) (fromZoom + (to[2] - fromZoom) * t);
                redraw();
                fireChange(getMapStatus());
                if (t < 1f) {
                    handler.postDelayed(this, FRAME_MS);
                } else {
                    animation = null;
                    animationStarted = false;
                    fireFinish(getMapStatus());
                }
            }
        };
        handler.post(animation);
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        redraw();
    }

    public void setMyLocationData(MyLocationData data) {
        locationData = data;
        redraw();
    }

    public MyLocationData getLocationData() {
        return locationData;
    }

    public void setMyLocationConfiguration(MyLocationConfiguration configuration) {
        locationConfiguration = configuration;
        redraw();
    }

    public Overlay addOverlay(OverlayOptions options) {
        if (options == null) {
            return null;
        }
        Overlay overlay = options.createOverlay();
        overlay.map = this;
        overlays.add(overlay);
        redraw();
        return overlay;
    }

    /** The markers on the map whose position lies in the bounds, in the order they were added. */
    public List<Marker> getMarkersInRect(LatLngBounds bounds) {
        List<Marker> markers = new ArrayList<>();
        for (Overlay overlay : overlays) {
            if (overlay instanceof Marker && bounds != null && bounds.contains(((Marker) overlay).getPosition())) {
                markers.add((Marker) overlay);
            }
        }
        return markers;
    }

    /** Takes every overlay off the map; "my location" stays. */
    public void clear() {
        for (Overlay overlay : overlays) {
            overlay.map = null;
        }
        overlays.clear();
        redraw();
    }

    // ---- used by the stand-in's own classes ----

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
        redraw();
    }

    void redraw() {
        view.postInvalidate();
    }

    List<Overlay> overlays() {
        return overlays;
    }

    boolean isMyLocationShown() {
        return myLocationEnabled && locationData != null;
    }

    MyLocationConfiguration locationConfiguration() {
        return locationConfiguration;
    }

    float zoom() {
        return zoom;
    }

    /**
     * Ends a running animation where it is; with finish, reports the end to the listener.
     * Returns whether the listener had heard of its start and no end yet.
     */
    boolean stopAnimation(boolean finish) {
        Runnable running = animation;
        boolean started = animationStarted;
        animation = null;
        animationStarted = false;
        if (running != null) {
            handler.removeCallbacks(running);
        }
        if (finish && started) {
            fireFinish(getMapStatus());
            return false;
        }
        return started;
    }

    void destroy() {
        stopAnimation(false);
        handler.removeCallbacksAndMessages(null);
        clear();
        statusListener = null;
        clickListener = null;
        markerListener = null;
    }

    void gestureStart() {
        stopAnimation(true);
        gestureStartStatus = getMapStatus();
        fireStart(gestureStartStatus, OnMapStatusChangeListener.REASON_GESTURE);
    }

    /** Drags the map content by dx, dy pixels. */
    void gestureMove(float dx, float dy) {
        double world = worldPixels();
        centerX = Mercator.clamp01(centerX - dx / world);
        centerY = Mercator.clamp01(centerY - dy / world);
        redraw();
        fireChange(getMapStatus());
    }

    void gestureEnd() {
        if (gestureStartStatus != null) {
            gestureStartStatus = null;
            fireFinish(getMapStatus());
        }
    }

    void zoomBy(float delta) {
        animateMapStatus(MapStatusUpdateFactory.zoomTo(zoom + delta));
    }

    /** A tap at view pixels x, y: the topmost marker under it, else the map itself. */
    void tap(float x, float y) {
        for (int i = overlays.size() - 1; i >= 0; i--) {
            Overlay overlay = overlays.get(i);
            if (overlay instanceof Marker && view.markerContains((Marker) overlay, x, y)) {
                if (markerListener != null) {
                    markerListener.onMarkerClick((Marker) overlay);
                }
                return;
            }
        }
        if (clickListener != null) {
            clickListener.onMapClick(fromScreen(x, y));
        }
    }

    float[] toScreen(double latitude, double longitude) {
        double world = worldPixels();
        float x = (float) ((Mercator.x(longitude) - centerX) * world + width() / 2.0);
        float y = (float) ((Mercator.y(latitude) - centerY) * world + height() / 2.0);
        return new float[]{x, y};
    }

    LatLng fromScreen(float x, float y) {
        double world = worldPixels();
        double mx = Mercator.clamp01(centerX + (x - width() / 2.0) / world);
        double my = Mercator.clamp01(centerY + (y - height() / 2.0) / world);
        return new LatLng(Mercator.latitude(my), Mercator.longitude(mx));
    }

    /** Metres per pixel at a latitude, for drawing the accuracy circle. */
    double metersPerPixel(double latitude) {
        return 2 * Math.PI * Mercator.EARTH_RADIUS * Math.cos(Math.toRadians(latitude)) / worldPixels();
    }

    // ---- private ----

    private double worldPixels() {
        return Mercator.worldPixels(zoom, density());
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    // Before the view is laid out its size is 0; the screen size stands in for it then.
    private int width() {
        if (view.getWidth() > 0) {
            return view.getWidth();
        }
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    private int height() {
        if (view.getHeight() > 0) {
            return view.getHeight();
        }
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    private LatLngBounds visibleBounds() {
        double world = worldPixels();
        double halfW = width() / 2.0 / world;
        double halfH = height() / 2.0 / world;
        LatLng southwest = new LatLng(Mercator.latitude(Mercator.clamp01(centerY + halfH)),
                Mercator.longitude(Mercator.clamp01(centerX - halfW)));
        LatLng northeast = new LatLng(Mercator.latitude(Mercator.clamp01(centerY - halfH)),
                Mercator.longitude(Mercator.clamp01(centerX + halfW)));
        return new LatLngBounds.Builder().include(southwest).include(northeast).build();
    }

    /** The centre (Mercator x, y) and zoom an update leads to from the current status. */
    private double[] resolve(MapStatusUpdate update) {
        double x = centerX;
        double y = centerY;
        double z = zoom;
        if (update.bounds != null) {
            double west = Mercator.x(update.bounds.southwest.longitude);
            double east = Mercator.x(update.bounds.northeast.longitude);
            double north = Mercator.y(update.bounds.northeast.latitude);
            double south = Mercator.y(update.bounds.southwest.latitude);
            x = (west + east) / 2;
            y = (north + south) / 2;
            int w = update.width > 0 ? update.width : width();
            int h = update.height > 0 ? update.height : height();
            double tile = 256.0 * density();
            double zx = east - west > 0 ? log2(w / ((east - west) * tile)) : Mercator.MAX_ZOOM;
            double zy = south - north > 0 ? log2(h / ((south - north) * tile)) : Mercator.MAX_ZOOM;
            z = Math.min(zx, zy);
        }
        if (update.target != null) {
            x = Mercator.x(update.target.longitude);
            y = Mercator.y(update.target.latitude);
        }
        if (!Float.isNaN(update.zoom)) {
            z = update.zoom;
        }
        return new double[]{x, y, Mercator.clampZoom(z)};
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }

    private void fireStart(MapStatus status, int reason) {
        if (statusListener != null) {
            statusListener.onMapStatusChangeStart(status);
            statusListener.onMapStatusChangeStart(status, reason);
        }
    }

    private void fireChange(MapStatus status) {
        if (statusListener != null) {
            statusListener.onMapStatusChange(status);
        }
    }

    private void fireFinish(MapStatus status) {
        if (statusListener != null) {
            statusListener.onMapStatusChangeFinish(status);
        }
    }
}
