/*
 * A progress bar that fills itself over time rather than tracking real progress. animateSmooth
 * resets it to 0 and starts an animator on the "progress" property toward 100, keeping that
 * animator in a field. animateToMax and animateToMaxAndGone read the field: while it is running
 * they set its duration to 700 ms and hide the bar (INVISIBLE or GONE) when it ends, otherwise
 * they hide it at once. Without a prior animateSmooth call both simply hide.
 */
package com.calsalin.repost.customviews;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

public class MyProgressBar extends ProgressBar {

	/**
	 * Duration in milliseconds of the fill started by animateSmooth.
	 */
	final private int millis = 3000;
	/**
	 * Last animator built by animateSmooth; it stays null until the first call, and both finishing
	 * methods test it.
	 */
	private ObjectAnimator animation;

	public MyProgressBar(Context context) {
		super(context);
	}

	public MyProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void animateSmooth() {
		setVisibility(View.VISIBLE);
		setMax(100);
		setProgress(0);
		// With a single value the start is taken from the current progress, which the line above
		// just reset to 0.
		animation = ObjectAnimator.ofInt(this, "progress", 100);
		animation.setDuration(millis);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.start();
	}

	private void hide() {
		setVisibility(View.INVISIBLE);
	}

	private void gone() {
		setVisibility(View.GONE);
	}

	public void animateToMax() {
		// An animator that is null or already finished gives nothing to wait for, so the else
		// branch hides right away.
		if (animation != null && animation.isRunning()) {
			animation.setDuration(700);
			animation.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					hide();
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}
			});
		} else {
			hide();
		}
	}
	
	public void animateToMaxAndGone() {
		if (animation != null && animation.isRunning()) {
			animation.setDuration(700);
			animation.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					gone();
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}
			});
		} else {
			gone();
		}
	}
}
