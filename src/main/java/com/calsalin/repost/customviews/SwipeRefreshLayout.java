package com.calsalin.repost.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds one scrolling child; pulling down while the child is at its top asks the listener to refresh
 */
public class SwipeRefreshLayout extends FrameLayout {
    private static final int REFRESH_DISTANCE_DP = 64;
    private OnRefreshListener listener;
    private boolean refreshing;
    private float startY;

    public interface OnRefreshListener {
        void onRefresh();
    }

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** While refreshing a new pull is ignored, as with the support library */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startY = ev.getY();
        }
        View child = getChildAt(0);
        // Take over the gesture once it moves down while the child cannot scroll up
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing && (child == null || !child.canScrollVertically(-1))
                && ev.getY() - startY > ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && !refreshing && listener != null
                && ev.getY() - startY > REFRESH_DISTANCE_DP * getResources().getDisplayMetrics().density) {
            refreshing = true;
            listener.onRefresh();
        }
        return true;
    }
}
