// Stand-in for recyclerview-v7's RecyclerView: a vertical ScrollView holding a LinearLayout with one
// view per adapter item, created and bound at once and kept in step with the adapter's notify calls.
// Item touch listeners (ItemTouchHelper) see touches first and may take over a gesture.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked"})
public class RecyclerView extends ScrollView {
    public static final int NO_POSITION = -1;
    private final LinearLayout list;
    private final List<ViewHolder> holders = new ArrayList<>();
    private final List<OnItemTouchListener> touchListeners = new ArrayList<>();
    private OnItemTouchListener active;
    private Adapter adapter;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLayoutManager(LayoutManager layout) {
        // always a vertical list
    }

    public void setHasFixedSize(boolean fixed) {
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.rv = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.rv = this;
        }
        rebuild();
    }

    private void rebuild() {
        for (ViewHolder h : holders) {
            h.rv = null;
        }
        holders.clear();
        list.removeAllViews();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            insert(i);
        }
    }

    private void insert(int p) {
        int type = adapter.getItemViewType(p);
        ViewHolder h = adapter.onCreateViewHolder(list, type);
        h.rv = this;
        h.type = type;
        holders.add(p, h);
        list.addView(h.itemView, p);
        adapter.onBindViewHolder(h, p);
    }

    private void remove(int p) {
        holders.remove(p).rv = null;
        list.removeViewAt(p);
    }

    /** Applies one adapter change: 0 changed, 1 inserted, 2 removed; a position out of step rebuilds all. */
    void itemChanged(int op, int p) {
        if (p < 0 || p > holders.size() - (op == 1 ? 0 : 1)) {
            rebuild();
        } else if (op == 1) {
            insert(p);
        } else if (op == 2 || holders.get(p).type != adapter.getItemViewType(p)) {
            remove(p);
            if (op == 0) {
                insert(p);
            }
        } else { // rebound at the next layout, as RecyclerView does: the adapter may still change its state
            ViewHolder h = holders.get(p);
            post(() -> {
                if (h.rv == this) {
                    adapter.onBindViewHolder(h, holders.indexOf(h));
                }
            });
        }
    }

    /** The item view at (x, y) in this view's coordinates, or null. */
    public View findChildViewUnder(float x, float y) {
        // Unlike RecyclerView, this hit test ignores an item's translation, so it finds an item
        // where it was laid out, even while a swipe moves it.
        float cx = x + getScrollX() - list.getLeft(), cy = y + getScrollY() - list.getTop();
        for (ViewHolder h : holders) {
            View v = h.itemView;
            if (cx >= v.getLeft() && cx < v.getRight() && cy >= v.getTop() && cy < v.getBottom()) {
                return v;
            }
        }
        return null;
    }

    // The library throws IllegalArgumentException for a view that is not a direct child; this stub
    // returns null for any view that is not an item view.
    public ViewHolder getChildViewHolder(View child) {
        for (ViewHolder h : holders) {
            if (h.itemView == child) {
                return h;
            }
        }
        return null;
    }

    public void addOnItemTouchListener(OnItemTouchListener listener) {
        touchListeners.add(listener);
    }

    private boolean claim(MotionEvent e) {
        for (OnItemTouchListener l : touchListeners) {
            if (l.onInterceptTouchEvent(this, e)) {
                active = l;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return claim(e) || super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (active == null && !claim(e)) {
            return super.onTouchEvent(e);
        }
        active.onTouchEvent(this, e);
        if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            active = null;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas c) {
        // The public OnItemTouchListener has no onDraw; the library's ItemTouchHelper draws
        // through an ItemDecoration, which this stub does not have.
        for (OnItemTouchListener l : touchListeners) {
            l.onDraw(c, this);
        }
        super.dispatchDraw(c);
    }

    public interface OnItemTouchListener {
        /** Sees each touch first; true takes over the rest of the gesture. */
        boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e);

        void onTouchEvent(RecyclerView rv, MotionEvent e);

        /** Draws under the items. */
        default void onDraw(Canvas c, RecyclerView rv) {
        }
    }

    public abstract static class LayoutManager {
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView rv;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_POSITION;
        }

        public final void notifyDataSetChanged() {
            if (rv != null) {
                rv.rebuild();
            }
        }

        public final void notifyItemChanged(int position) {
            if (rv != null) {
                rv.itemChanged(0, position);
            }
        }

        public final void notifyItemInserted(int position) {
            if (rv != null) {
                rv.itemChanged(1, position);
            }
        }

        public final void notifyItemRemoved(int position) {
            if (rv != null) {
                rv.itemChanged(2, position);
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        RecyclerView rv;
        int type;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The item's current position in the list, or NO_POSITION once it is gone. */
        public final int getAdapterPosition() {
            return rv == null ? NO_POSITION : rv.holders.indexOf(this);
        }
    }
}
