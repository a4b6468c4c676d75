/*
 * Stand-in for the Baidu Map SDK's MapView (not the SDK): a plain FrameLayout that can be used
 * as the layout tag com.baidu.mapapi.map.MapView. It draws a tile grid (no map data), the
 * markers of its BaiduMap and the "my location" dot, pans by dragging, zooms with its +/- controls
 * and reports taps on markers and on the map to the BaiduMap's listeners.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class MapView extends FrameLayout {

    private static final int LAND = Color.rgb(0xF2, 0xEF, 0xE9);
    private static final int GRID = Color.rgb(0xDC, 0xD7, 0xCC);
    private static final int LOCATION = Color.rgb(0x1E, 0x88, 0xE5);

    private final BaiduMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private LinearLayout zoomControls;

    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setClickable(true);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        map = new BaiduMap(this);
        showZoomControls(true);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void showZoomControls(boolean show) {
        if (show && zoomControls == null) {
            zoomControls = new LinearLayout(getContext());
            zoomControls.setOrientation(LinearLayout.VERTICAL);
            zoomControls.addView(zoomButton("+", 1f));
            zoomControls.addView(zoomButton("\u2212", -1f));
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.END);
            int margin = dp(16);
            params.setMargins(margin, margin, margin, margin);
            addView(zoomControls, params);
        } else if (!show && zoomControls != null) {
            removeView(zoomControls);
            zoomControls = null;
        }
    }

    public void onResume() {
        invalidate();
    }

    public void onPause() {
        map.stopAnimation(true);
    }

    public void onDestroy() {
        map.destroy();
        removeAllViews();
        zoomControls = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawGrid(canvas);
        for (Overlay overlay : map.overlays()) {
            if (overlay instanceof Marker) {
                drawMarker(canvas, (Marker) overlay);
            }
        }
        if (map.isMyLocationShown()) {
            drawMyLocation(canvas, map.getLocationData(), map.locationConfiguration());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Only one pointer is followed: a second finger goes to the default branch, and moves keep
        // using the first pointer's position, so this stub has no pinch zoom or two-finger
        // rotation, unlike the SDK's MapView, which supports both gestures.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
                    dragging = true;
                    map.gestureStart();
                }
                if (dragging) {
                    map.gestureMove(x - lastX, y - lastY);
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    map.gestureEnd();
                } else {
                    map.tap(x, y);
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    map.gestureEnd();
                }
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Whether view pixel x, y lies on the marker's icon (its bottom centre sits on the position). */
    boolean markerContains(Marker marker, float x, float y) {
        Bitmap icon = marker.getIcon().bitmap(getContext());
        float[] p = map.toScreen(marker.getPosition().latitude, marker.getPosition().longitude);
        float w = icon != null ? icon.getWidth() : dp(24);
        float h = icon != null ? icon.getHeight() : dp(24);
        return x >= p[0] - w / 2 && x <= p[0] + w / 2 && y >= p[1] - h && y <= p[1];
    }

    private Button zoomButton(String text, final float delta) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44)));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                map.zoomBy(delta);
            }
        });
        return button;
    }

    private void drawGrid(Canvas canvas) {
        canvas.drawColor(LAND);
        int w = getWidth();
        int h = getHeight();
        float zoom = map.zoom();
        // One tile is 256 dp at whole zoom levels and grows up to twice that in between.
        float tile = (float) (256 * getResources().getDisplayMetrics().density * Math.pow(2, zoom - Math.floor(zoom)));
        // Tile edges lie a whole number of tiles from the world's north-west corner.
        float[] northWest = map.toScreen(Mercator.latitude(0), Mercator.longitude(0));
        float startX = mod(northWest[0], tile);
        float startY = mod(northWest[1], tile);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(GRID);
        for (float x = startX; x < w; x += tile) {
            canvas.drawLine(x, 0, x, h, paint);
        }
        for (float y = startY; y < h; y += tile) {
            canvas.drawLine(0, y, w, y, paint);
        }
    }

    private void drawMarker(Canvas canvas, Marker marker) {
        float[] p = map.toScreen(marker.getPosition().latitude, marker.getPosition().longitude);
        Bitmap icon = marker.getIcon().bitmap(getContext());
        if (icon != null) {
            canvas.drawBitmap(icon, p[0] - icon.getWidth() / 2f, p[1] - icon.getHeight(), null);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.RED);
            canvas.drawCircle(p[0], p[1] - dp(12), dp(12), paint);
        }
    }

    private void drawMyLocation(Canvas canvas, MyLocationData data, MyLocationConfiguration config) {
        float[] p = map.toScreen(data.latitude, data.longitude);
        float accuracy = (float) (data.accuracy / map.metersPerPixel(data.latitude));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(0x33, 0x1E, 0x88, 0xE5));
        canvas.drawCircle(p[0], p[1], accuracy, paint);
        Bitmap custom = config != null && config.customMarker != null ? config.customMarker.bitmap(getContext()) : null;
        if (custom != null) {
            canvas.drawBitmap(custom, p[0] - custom.getWidth() / 2f, p[1] - custom.getHeight() / 2f, null);
            return;
        }
        if (config == null || config.enableDirection) {
            // A wedge pointing the way the device faces, clockwise from north.
            canvas.save();
            canvas.rotate(data.direction, p[0], p[1]);
            Path arrow = new Path();
            arrow.moveTo(p[0], p[1] - dp(16));
            arrow.lineTo(p[0] - dp(7), p[1] - dp(5));
            arrow.lineTo(p[0] + dp(7), p[1] - dp(5));
            arrow.close();
            paint.setColor(LOCATION);
            canvas.drawPath(arrow, paint);
            canvas.restore();
        }
        paint.setColor(Color.WHITE);
        canvas.drawCircle(p[0], p[1], dp(8), paint);
        paint.setColor(LOCATION);
        canvas.drawCircle(p[0], p[1], dp(6), paint);
    }

    private static float mod(float a, float b) {
        float r = a % b;
        return r < 0 ? r + b : r;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
