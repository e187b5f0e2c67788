/*
 * A ProgressBar whose setProgress animates linearly to the new value instead of jumping. Callers
 * pass values in a 0 to 100 range, and they are multiplied by ten into the internal 0 to 1000
 * range. One ValueAnimator is created on the first call and reused after that.
 */
package com.calsalin.repost.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

public class SmoothProgressBar extends ProgressBar {

    /**
     * Created lazily by the first setProgress call and never replaced afterwards.
     */
    private ValueAnimator valueAnimator;
    private static final Interpolator interpolator = new LinearInterpolator();

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SmoothProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SmoothProgressBar(Context context) {
        super(context);
        init();
    }

    private void init() {
        // increase this if you need more precision
        setMax(1000);
    }

    @Override
    public synchronized void setProgress(int progress) {
        // Stops any running animation so the next one starts from the value currently shown. For
        // example, 300 mid-way to 800 becomes the new start.
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }

        // scale the requested value to the finer internal range set in init()
        progress *= 10;

        if (valueAnimator == null) {
            // getProgress already returns the scaled value, so setProgress(50) animates from the
            // current value to 500.
            valueAnimator = ValueAnimator.ofInt(getProgress(), progress);
            valueAnimator.setInterpolator(interpolator);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Calls the superclass directly, which skips the override and so avoids
                    // starting another animation.
                    SmoothProgressBar.super.setProgress((int) animation.getAnimatedValue());
                }
            });
        } else {
            valueAnimator.setIntValues(getProgress(), progress);
        }

        valueAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the animator so it no longer updates a view that has left the window.
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
    }
}
