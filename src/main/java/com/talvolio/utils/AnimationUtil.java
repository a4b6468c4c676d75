/*
 * Builds view animations; moveToViewLocation returns one that slides a view up into its laid-out
 * position over the given milliseconds.
 */
package com.talvolio.utils;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationUtil {

    /**
     * 从下方滑入到控件本来的位置
     *
     * @param duration 时长（毫秒）
     */
    public static TranslateAnimation moveToViewLocation(long duration) {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(duration);
        return animation;
    }
}
