/*
 * Builds view animations from Android's view-animation classes: single alpha, scale, rotate and
 * translate pieces, plus sets that combine a fade with a move or a scale. Each builder sets
 * duration and start offset on the animations it creates. It attaches a listener or interpolator
 * only when one is passed, so null leaves the framework default. The combined builders reuse the
 * single ones. Every AnimationSet here is created with shareInterpolator false, so each child
 * keeps its own interpolator rather than taking the set's.
 */
package ru.zaltevio.mydss.utils;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationUtils {

    public static final int TIME_ANIMATION_DURATION = 125;

    // Время вспышки лазера при сканировании кода
    public static final int TIME_ANIMATION_LASER_SHOW_DURATION = 750;
    // Время движения лазера при сканировании кода
    public static final int TIME_ANIMATION_LASER_MOVE_DURATION = 1000;

    public enum StatusAnimation {
        Start,
        End
    }

    public static Animation getZoomAnimation(float startScale, float endScale, Animation.AnimationListener listener, int duration, int delay) {
        AnimationSet animationSet = new AnimationSet(false);
        // The same start and end values drive both opacity and scale, so getZoomAnimation(0f, 1f,
        // …) fades in while growing from nothing.
        Animation animation = new AlphaAnimation(startScale, endScale);
        animation.setDuration(duration);
        animation.setStartOffset(delay);
        // The pivot is the horizontal centre and top edge (0.5, 0.0 of the view's own size), so
        // the view grows downward from its top.
        Animation scaleAnim = new ScaleAnimation(startScale, endScale,
                startScale, endScale, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.0f);
        scaleAnim.setDuration(duration);
        scaleAnim.setStartOffset(delay);
        if (listener != null) {
            // The listener sits on the scale child only, so its callbacks follow that child rather
            // than the set.
            scaleAnim.setAnimationListener(listener);
        }
        animationSet.addAnimation(animation);
        animationSet.addAnimation(scaleAnim);
        return animationSet;
    }

    public static Animation getAlphaAnimation(float startAlpha, float endAlpha, AnimationListener listener, int duration, int delay) {
        // A single fade is wrapped in its own set, and any listener is attached to the inner alpha
        // animation, not to the set.
        AnimationSet animationSet = new AnimationSet(false);
        Animation animation = new AlphaAnimation(startAlpha, endAlpha);
        animation.setDuration(duration);
        animation.setStartOffset(delay);
        if (listener != null) {
            animation.setAnimationListener(listener);
        }
        animationSet.addAnimation(animation);
        return animationSet;
    }

    /*
   Запуск бесконечного вращения на 360 градусов
 */
    public static Animation getRotateAnimation(int duration, int startOffset, Interpolator interpolator) {
        // Pivots on the view's centre and repeats without end, so the view keeps spinning until
        // the animation is cancelled or cleared from it.
        final Animation rotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(duration);
        rotateAnimation.setStartOffset(startOffset);
        if (interpolator != null) {
            rotateAnimation.setInterpolator(interpolator);
        }
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        return rotateAnimation;
    }

    public static Animation getSplashTransitRelativeAnimation(float fromXDelta,
                                                              float toXDelta,
                                                              float fromYDelta,
                                                              float toYDelta,
                                                              int duration,
                                                              int startOffset) {
        // The relative move runs forward and then back forever with an accelerate-decelerate
        // curve. For example, 0 to 0.1 on X drifts by a tenth of the view's width and returns.
        final Animation translateAnimation = getTransitRelativeAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta, null, duration, startOffset, new AccelerateDecelerateInterpolator());
        translateAnimation.setRepeatCount(Animation.INFINITE);
        translateAnimation.setRepeatMode(Animation.REVERSE);
        return translateAnimation;
    }

    public static Animation getTransitRelativeAnimation(float fromXDelta,
                                                        float toXDelta,
                                                        float fromYDelta,
                                                        float toYDelta,
                                                        AnimationListener animationListener,
                                                        int duration,
                                                        int startOffset,
                                                        Interpolator interpolator) {
        // Deltas are fractions of the view's own size: toXDelta 1.0 shifts it by its full width,
        // and -0.5 shifts it half a width to the left.
        final Animation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromXDelta,
                Animation.RELATIVE_TO_SELF, toXDelta,
                Animation.RELATIVE_TO_SELF, fromYDelta,
                Animation.RELATIVE_TO_SELF, toYDelta);
        translateAnimation.setDuration(duration);
        translateAnimation.setStartOffset(startOffset);
        if (interpolator != null) {
            translateAnimation.setInterpolator(interpolator);
        }
        if (animationListener != null) {
            translateAnimation.setAnimationListener(animationListener);
        }
        return translateAnimation;
    }
    public static Animation getTransitAnimation(float fromXDelta,
                                                        float toXDelta,
                                                        float fromYDelta,
                                                        float toYDelta,
                                                        AnimationListener animationListener,
                                                        int duration,
                                                        int startOffset,
                                                        Interpolator interpolator) {
        // The four-argument TranslateAnimation constructor takes absolute pixel offsets, so 100
        // here means 100 pixels regardless of view size.
        final Animation translateAnimation = new TranslateAnimation(fromXDelta,
                toXDelta,
                fromYDelta,
                toYDelta);
        translateAnimation.setDuration(duration);
        translateAnimation.setStartOffset(startOffset);
        if (interpolator != null) {
            translateAnimation.setInterpolator(interpolator);
        }
        if (animationListener != null) {
            translateAnimation.setAnimationListener(animationListener);
        }
        return translateAnimation;
    }

    /*
        Запуск анимации появления блока с движением
     */
    public static Animation getVisibleTransformAnimation(float fromAlpha, float toAlpha,
                                                         float fromXDelta,
                                                         float toXDelta,
                                                         float fromYDelta,
                                                         float toYDelta,
                                                         AnimationListener animationListener,
                                                         int duration,
                                                         int startOffset,
                                                         Interpolator interpolator) {
        AnimationSet animationSet = new AnimationSet(false);
        // Duration set on an AnimationSet is pushed down to its children, overriding theirs.
        animationSet.setDuration(duration);
        animationSet.setStartOffset(startOffset);

        // The listener goes on the set and the children get none, so callers receive start and end
        // events once, from the set.
        if (animationListener != null) {
            animationSet.setAnimationListener(animationListener);
        }
        if (interpolator != null) {
            animationSet.setInterpolator(interpolator);
        }
        animationSet.addAnimation(getVisibleAnimation(fromAlpha, toAlpha, null, duration, startOffset));
        animationSet.addAnimation(getTransitRelativeAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta, null, duration, startOffset, null));
        return animationSet;
    }

    /*
        Запуск анимации появления блока с увеличением
     */
    public static Animation getVisibleScaleAnimation(float fromAlpha, float toAlpha,
                                                         float fromValue, float toValue,
                                                     AnimationListener animationListener,
                                                         int duration,
                                                         int startOffset,
                                                         Interpolator interpolator) {
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.setDuration(duration);
        animationSet.setStartOffset(startOffset);

        if (animationListener != null) {
            animationSet.setAnimationListener(animationListener);
        }
        if (interpolator != null) {
            animationSet.setInterpolator(interpolator);
        }
        // Same pattern as getVisibleTransformAnimation with a centred uniform scale in place of
        // the move. For example, scale 0.8 to 1.0 with alpha 0 to 1 grows the block from 80% to
        // full size while it fades in.
        animationSet.addAnimation(getVisibleAnimation(fromAlpha, toAlpha, null, duration, startOffset));
        animationSet.addAnimation(getScaleAnimation(fromValue, toValue, null, duration, startOffset));
        return animationSet;
    }

    /*
        Анимация появления или исчезновения
     */
    public static Animation getVisibleAnimation(float fromAlpha, float toAlpha, AnimationListener animationListener, int duration, int startOffset) {
        // Alpha 0 is fully transparent and 1 is fully opaque. Fill-after is not set, so the view
        // returns to its own alpha once the animation ends.
        final Animation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setStartOffset(startOffset);
        if (animationListener != null) {
            alphaAnimation.setAnimationListener(animationListener);
        }
        return alphaAnimation;
    }

    /*
        Анимация масштабирования
     */
    public static Animation getScaleAnimation(float fromValue, float toValue, AnimationListener animationListener, int duration, int startOffset, Interpolator interpolator) {
        // Both axes scale by the same factor about the view's centre; this overload also accepts
        // an interpolator.
        final Animation scaleAnimation = new ScaleAnimation(fromValue, toValue,
                fromValue, toValue, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(duration);
        scaleAnimation.setStartOffset(startOffset);
        if (animationListener != null) {
            scaleAnimation.setAnimationListener(animationListener);
        }
        if (interpolator != null) {
            scaleAnimation.setInterpolator(interpolator);
        }
        return scaleAnimation;
    }

    public static Animation getScaleXAnimation(float fromValue, float toValue, AnimationListener animationListener, int duration, int startOffset, Interpolator interpolator) {
        // Height is fixed at factor 1, so 0 to 1 widens the view from its vertical centre line
        // without changing its height.
        final Animation scaleAnimation = new ScaleAnimation(fromValue, toValue,
                1, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(duration);
        scaleAnimation.setStartOffset(startOffset);
        if (animationListener != null) {
            scaleAnimation.setAnimationListener(animationListener);
        }
        if (interpolator != null) {
            scaleAnimation.setInterpolator(interpolator);
        }
        return scaleAnimation;
    }

    /**
     * The overload without an interpolator parameter, used by getVisibleScaleAnimation.
     */
    public static Animation getScaleAnimation(float fromValue, float toValue, AnimationListener animationListener, int duration, int startOffset) {
        final Animation scaleAnimation = new ScaleAnimation(fromValue, toValue,
                fromValue, toValue, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(duration);
        scaleAnimation.setStartOffset(startOffset);
        if (animationListener != null) {
            scaleAnimation.setAnimationListener(animationListener);
        }
        return scaleAnimation;
    }

}
