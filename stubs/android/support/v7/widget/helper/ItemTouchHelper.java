// Stand-in for recyclerview-v7's ItemTouchHelper: a horizontal drag over an item, in a direction its
// callback allows, moves the item (onChildDraw); let go beyond half the item's width it calls onSwiped.
package android.support.v7.widget.helper;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class ItemTouchHelper implements RecyclerView.OnItemTouchListener {
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    private static final int ACTION_STATE_SWIPE = 1;
    private final Callback callback;
    private RecyclerView.ViewHolder selected;
    private boolean swiping;
    private float startX, startY, dX;

    public ItemTouchHelper(Callback callback) {
        this.callback = callback;
    }

    public void attachToRecyclerView(RecyclerView rv) {
        rv.addOnItemTouchListener(this);
    }

    private boolean allows(RecyclerView rv, RecyclerView.ViewHolder h, float dx) {
        return (callback.getMovementFlags(rv, h) >> 8 & (dx < 0 ? LEFT : RIGHT)) != 0;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = e.getX();
                startY = e.getY();
                View v = rv.findChildViewUnder(startX, startY);
                selected = v == null ? null : rv.getChildViewHolder(v);
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = e.getX() - startX;
                swiping = selected != null && Math.abs(dx) > ViewConfiguration.get(rv.getContext()).getScaledTouchSlop()
                        && Math.abs(dx) > Math.abs(e.getY() - startY) && allows(rv, selected, dx);
                return swiping;
            default:
                selected = null;
                return false;
        }
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        int action = e.getActionMasked();
        dX = e.getX() - startX;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            RecyclerView.ViewHolder h = selected;
            selected = null;
            swiping = false;
            // The item snaps back and onSwiped runs at once, whereas the library first animates
            // the item off screen.
            h.itemView.setTranslationX(0);
            // Only the distance counts; the library also treats a fast fling as a swipe.
            if (action == MotionEvent.ACTION_UP && Math.abs(dX) > h.itemView.getWidth() / 2f && allows(rv, h, dX)) {
                callback.onSwiped(h, dX < 0 ? LEFT : RIGHT);
            }
        }
        rv.invalidate();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView rv) {
        if (swiping) {
            callback.onChildDraw(c, rv, selected, dX, 0, ACTION_STATE_SWIPE, true);
        }
    }

    public abstract static class Callback {
        /** Swipe directions shifted left by 8 (as the real makeMovementFlags does for swipes). */
        public abstract int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder viewHolder);

        public abstract boolean onMove(RecyclerView rv, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target);

        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

        /** Moves the item by dX. */
        public void onChildDraw(Canvas c, RecyclerView rv, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                int actionState, boolean isCurrentlyActive) {
            viewHolder.itemView.setTranslationX(dX);
        }
    }

    public abstract static class SimpleCallback extends Callback {
        private final int swipeDirs;

        public SimpleCallback(int dragDirs, int swipeDirs) {
            // dragDirs is dropped, so onMove is never called; the library's SimpleCallback uses it
            // for long-press drags.
            this.swipeDirs = swipeDirs;
        }

        public int getSwipeDirs(RecyclerView rv, RecyclerView.ViewHolder viewHolder) {
            return swipeDirs;
        }

        @Override
        public int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder viewHolder) {
            return getSwipeDirs(rv, viewHolder) << 8;
        }
    }
}
