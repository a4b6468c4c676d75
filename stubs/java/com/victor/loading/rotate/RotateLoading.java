/*
 * Stand-in for the RotateLoading view library (not the library): a spinner view. Once start()
 * is called it draws two opposite white arcs that turn and grow and shrink, while it is on screen.
 */
package com.victor.loading.rotate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class RotateLoading extends View {

    /** Milliseconds for one full turn. */
    private static final float TURN_MS = 1000f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private boolean started;
    private long startTime;

    public RotateLoading(Context context) {
        this(context, null);
    }

    public RotateLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void start() {
        if (!started) {
            started = true;
            startTime = SystemClock.uptimeMillis();
        }
        setVisibility(VISIBLE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!started) {
            return;
        }
        float stroke = Math.max(2f, Math.min(getWidth(), getHeight()) / 10f);
        paint.setStrokeWidth(stroke);
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        float elapsed = (SystemClock.uptimeMillis() - startTime) / TURN_MS;
        float angle = (elapsed * 360f) % 360f;
        // Each arc sweeps between 10° and 160° and back once per two turns.
        float sweep = 10f + 150f * (float) (0.5 - 0.5 * Math.cos(elapsed * Math.PI));
        canvas.drawArc(oval, angle, sweep, false, paint);
        canvas.drawArc(oval, angle + 180f, sweep, false, paint);
        postInvalidateOnAnimation();
    }
}
