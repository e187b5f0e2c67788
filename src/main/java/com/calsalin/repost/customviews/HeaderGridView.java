/*
 * Shows header views as full-width rows above a GridView's items by wrapping whatever adapter is
 * set. addHeaderView and removeHeaderView change the shared headers list and then call setAdapter
 * again with the stored raw adapter, so the wrapper is rebuilt with the new header count.
 * HeaderAdapter gives each header a block of as many positions as there are columns: the header
 * row fills the first cell, invisible spacers fill the rest, and later positions are shifted into
 * the wrapped adapter. setNumColumns keeps the requested count so the wrapper can tell AUTO_FIT
 * apart from a fixed count.
 */
package com.calsalin.repost.customviews;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * GridView with full-width header rows above its items. Each header takes the first numColumns positions:
 * the header itself in the first column, spanning the grid's width, and empty cells after it.
 */
public class HeaderGridView extends GridView {
    private final ArrayList<FrameLayout> headers = new ArrayList<>();
    private ListAdapter adapter;
    // Set from XML while GridView's constructor runs, hence no initializer
    private int requestedColumns;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View v) {
        FrameLayout row = new FrameLayout(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The row is forced to the grid's inner width, not a cell's width, so it spans
                // every column; e.g. a 1080 px grid with 16 px padding each side measures the
                // header at 1048 px.
                int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        };
        row.addView(v);
        headers.add(row);
        // Rebuilds the wrapper so the new header count applies; with no adapter set yet, null is
        // passed through.
        setAdapter(adapter);
    }

    public boolean removeHeaderView(View v) {
        for (FrameLayout row : headers) {
            // Matches by identity against the row's only child; the loop returns right after
            // removing, so the list is not changed while it is still being walked.
            if (row.getChildAt(0) == v) {
                row.removeView(v);
                headers.remove(row);
                setAdapter(adapter);
                return true;
            }
        }
        return false;
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        // Kept because under AUTO_FIT getNumColumns reports the measured count, not the request.
        requestedColumns = numColumns;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        // Without headers the raw adapter goes to the grid unwrapped.
        super.setAdapter(adapter == null || headers.isEmpty() ? adapter : new HeaderAdapter(adapter));
    }

    /** Puts the header rows before the wrapped adapter's items; the wrapped adapter's observers see its changes */
    private class HeaderAdapter extends BaseAdapter {
        private final ListAdapter wrapped;

        HeaderAdapter(ListAdapter wrapped) {
            this.wrapped = wrapped;
        }

        // AUTO_FIT: the count GridView worked out when it last measured
        private int columns() {
            // Kept at least 1 so the divisions and remainders in getView cannot divide by zero.
            return Math.max(1, requestedColumns == AUTO_FIT ? getNumColumns() : requestedColumns);
        }

        private int headerCount() {
            // E.g. 2 headers and 3 columns reserve positions 0 to 5, so position 6 is the wrapped
            // adapter's item 0.
            return headers.size() * columns();
        }

        @Override
        public int getCount() {
            return headerCount() + wrapped.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < headerCount() ? null : wrapped.getItem(position - headerCount());
        }

        @Override
        public long getItemId(int position) {
            return position < headerCount() ? -1 : wrapped.getItemId(position - headerCount());
        }

        @Override
        public int getItemViewType(int position) {
            // Header cells get the negative header type, which the grid does not recycle, so a
            // header row is never handed to the wrapped adapter as convertView.
            return position < headerCount() ? ITEM_VIEW_TYPE_HEADER_OR_FOOTER : wrapped.getItemViewType(position - headerCount());
        }

        @Override
        public int getViewTypeCount() {
            return wrapped.getViewTypeCount();
        }

        @Override
        public boolean isEnabled(int position) {
            // Header cells cannot be clicked or selected.
            return position >= headerCount() && wrapped.isEnabled(position - headerCount());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCount()) {
                return wrapped.getView(position - headerCount(), convertView, parent);
            }
            // E.g. with 3 columns, position 4 is header 1, column 1, so it gets a spacer.
            final FrameLayout row = headers.get(position / columns());
            if (position % columns() == 0) {
                return row;
            }
            // GridView takes the row's height from its last cell, so the empty cells match the header
            View empty = new View(getContext()) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // The spacer copies the header's measured height so the row's height follows
                    // the header.
                    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), row.getMeasuredHeight());
                }
            };
            // Invisible keeps the space but draws nothing.
            empty.setVisibility(INVISIBLE);
            return empty;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers go to the wrapped adapter, so its change notifications reach the grid
            // directly.
            wrapped.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            wrapped.unregisterDataSetObserver(observer);
        }
    }
}
