/*
 * Draws the scan overlay from CameraManager's framing rect: a mask over the four areas outside it,
 * a thin border, an L-shaped mark at each corner and a fixed line across the middle. Nothing is
 * drawn until setCameraManager has been called and the manager returns a rect. drawViewfinder only
 * schedules a redraw.
 */
package ke.core.scan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import ke.core.scan.camera.CameraManager;

/**
 * 扫描框：框外半透明遮罩，框四角与中间的扫描线
 */
public final class ViewfinderView extends View {

    private static final int MASK_COLOR = 0x80000000;
    private static final int FRAME_COLOR = 0xCCFFFFFF;
    private static final int CORNER_COLOR = 0xFF4F41FD;
    private static final int LASER_COLOR = 0xFF43A047;

    /**
     * A single Paint is shared by every drawing step, so each step sets its style and color before
     * drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraManager cameraManager;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    /**
     * 重新绘制扫描框
     */
    public void drawViewfinder() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cameraManager == null) {
            return;
        }
        Rect frame = cameraManager.getFramingRect();
        if (frame == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        // The top and bottom bands span the full width, while the side bands cover only the
        // frame's height, so the four mask rectangles do not overlap.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        float density = getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        // The border is one dp wide, expressed in pixels.
        paint.setStrokeWidth(density);
        paint.setColor(FRAME_COLOR);
        canvas.drawRect(frame, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(CORNER_COLOR);
        // Corner legs are 16 dp long and 3 dp thick, which is 32 by 6 pixels at density 2.
        int length = Math.round(16 * density);
        int thick = Math.round(3 * density);
        // 四个角：各一横一竖
        canvas.drawRect(frame.left, frame.top, frame.left + length, frame.top + thick, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + thick, frame.top + length, paint);
        canvas.drawRect(frame.right - length, frame.top, frame.right, frame.top + thick, paint);
        canvas.drawRect(frame.right - thick, frame.top, frame.right, frame.top + length, paint);
        canvas.drawRect(frame.left, frame.bottom - thick, frame.left + length, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.bottom - length, frame.left + thick, frame.bottom, paint);
        canvas.drawRect(frame.right - length, frame.bottom - thick, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.right - thick, frame.bottom - length, frame.right, frame.bottom, paint);

        paint.setColor(LASER_COLOR);
        int middle = frame.centerY();
        // The line runs between the corner thicknesses and is 2*density tall around the center,
        // for example 4 px at density 2.
        canvas.drawRect(frame.left + thick, middle - density, frame.right - thick, middle + density, paint);
    }
}
