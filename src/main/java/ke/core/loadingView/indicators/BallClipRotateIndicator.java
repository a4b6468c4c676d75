/*
 * Draws a loading spinner: a stroked 270-degree arc centred in the indicator, scaled and rotated
 * on each frame. Two endlessly repeating 750 ms animators write scaleFloat and degrees and request
 * a redraw. draw reads both values after moving the canvas origin to the centre.
 */
package ke.core.loadingView.indicators;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;

import ke.core.loadingView.Indicator;

public class BallClipRotateIndicator extends Indicator {
    /**
     * Written by the animator callbacks and read in draw; starts at 0 degrees and full scale.
     */
    float degrees;
    float scaleFloat = 1;

    @Override
    public void draw(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        float STROKE_WIDTH = 3;
        paint.setStrokeWidth(STROKE_WIDTH);

        float x = getWidth() / 2;
        float y = getHeight() / 2;

        // Translate canvas
        canvas.translate(x, y);

        canvas.scale(scaleFloat, scaleFloat);
        canvas.rotate(degrees);

        // Draw Part
        RectF oval = new RectF(-x + STROKE_WIDTH * 4, -y + STROKE_WIDTH * 4, x - STROKE_WIDTH * 4, y - STROKE_WIDTH * 4);
        // Starts at -45 degrees and sweeps 270, leaving a 90-degree gap that the rotation spins.
        // The oval is inset by four stroke widths, so 100x100 bounds give an oval from -38 to 38.
        canvas.drawArc(oval, -45, 270, false, paint);
    }

    @Override
    public ArrayList<ValueAnimator> onCreateAnimators() {
        ArrayList<ValueAnimator> animators = new ArrayList<>();
        // Keyframes 1, 0.6, 0.5, 1 shrink the arc and return it to full size within each 750 ms
        // cycle; a repeat count of -1 loops forever.
        ValueAnimator scaleAnimator = ValueAnimator.ofFloat(1, 0.6f, 0.5f, 1);
        scaleAnimator.setDuration(750);
        scaleAnimator.setRepeatCount(-1);
        addUpdateListener(scaleAnimator, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scaleFloat = (float) animation.getAnimatedValue();
                postInvalidate();
            }
        });

        // Completes one full turn in the same 750 ms as one scale pulse, so the two motions stay
        // in step.
        ValueAnimator rotateAnimator = ValueAnimator.ofFloat(0, 180, 360);
        rotateAnimator.setDuration(750);
        rotateAnimator.setRepeatCount(-1);
        addUpdateListener(rotateAnimator, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                degrees = (float) animation.getAnimatedValue();
                postInvalidate();
            }
        });

        animators.add(scaleAnimator);
        animators.add(rotateAnimator);
        return animators;
    }

}
