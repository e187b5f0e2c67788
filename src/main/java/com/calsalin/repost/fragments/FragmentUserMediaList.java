/*
 * Shows one user's saved media as a single scrolling list split into a "new" section and a
 * "reposted" section, each under a text header. The rows come from the database, and the adapter
 * holds them in one mixed list of header strings and Media objects. A left swipe deletes a row and
 * a right swipe moves it to the other section. When undo is on, each swipe first shows an undo
 * state and a runnable on the adapter's Handler does the work three seconds later. Both actions
 * write to the database first and change the list only when that write reports at least one row
 * changed, then rebuild the headers. Tapping a row cancels all pending delayed work and hands the
 * Media to the fragment's callBack as a repost operation.
 */
package com.calsalin.repost.fragments;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsalin.repost.R;
import com.calsalin.repost.helpers.C;
import com.calsalin.repost.helpers.DBAdapter;
import com.calsalin.repost.helpers.ImageLoader;
import com.calsalin.repost.helpers.Utils;
import com.calsalin.repost.objects.Media;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment that lists the media saved for the username passed to newInstance, with swipe gestures
 * and delayed undo for delete and "mark as" actions.
 */
public class FragmentUserMediaList extends BaseFragment {

    private RecyclerView recyclerView;
    private AdapterList adapter;
    private ImageLoader imageLoader;
    private DBAdapter db;
    /**
     * Mixed list of header Strings and Media rows that is built in prepareAdapterList and handed
     * to AdapterList. The adapter edits this same list in place.
     */
    private ArrayList<Object> adapterList;
    private LinearLayout layBack, layOpen;
    private TextView txtHeader;

    /**
     * Read from the "item" argument in onCreateView. It filters both database queries in
     * prepareAdapterList.
     */
    private String username = null;

    /**
     * Factory that stores the username under the "item" key. onCreateView reads the same key, so
     * the two must stay in step.
     */
    public static FragmentUserMediaList newInstance(String item) {
        FragmentUserMediaList frag = new FragmentUserMediaList();
        Bundle args = new Bundle();
        args.putString("item", item);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Rebuilds the list from the database and installs a new adapter on every resume, so changes
     * made while the fragment was hidden show up. Any pending undo state from the previous adapter
     * is not carried over.
     */
    public void onResume() {
        adapter = new AdapterList(prepareAdapterList());
        recyclerView.setAdapter(adapter);

        super.onResume();
    }

    /**
     * Inflates the layout, reads the username argument and creates the image loader and database
     * helper. prepareAdapterList and the adapter use these later. The RecyclerView is created
     * here, so setUpSwipe must run after it is assigned.
     */
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_media_list, container, false);

        username = getArguments().getString("item");

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        imageLoader = new ImageLoader(getActivity());
        db = new DBAdapter(getActivity());

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);

        // Attaches two ItemTouchHelpers now, while the RecyclerView has no adapter yet. The
        // callbacks look up the adapter at swipe time, so the new adapter set in onResume is the
        // one they use.
        setUpSwipe();

        return view;
    }

    /**
     * Queries new media, then reposted media, and adds each group's header just before it, only
     * when the group is non-empty. Example: two new items and no reposted ones give [header_new,
     * m1, m2]. Empty or null query results leave the list empty.
     */
    private ArrayList<Object> prepareAdapterList() {
        adapterList = new ArrayList<Object>();

        ArrayList<Media> media = db.getMediaNew(username);
        if (media != null && media.size() > 0) {
            adapterList.add(getString(R.string.header_new));
            adapterList.addAll(media);
        }

        media = db.getMediaReposted(username);
        if (media != null && media.size() > 0) {
            adapterList.add(getString(R.string.header_reposted));
            adapterList.addAll(media);
        }

        return adapterList;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Registers two separate swipe handlers on the same RecyclerView: left swipes delete, right
     * swipes toggle the reposted status. Each callback draws its own colored background and label
     * beneath the sliding row.
     */
    private void setUpSwipe() {
        // Left-swipe handler. Its background color, margin and "delete" label are drawn on the
        // right side, where the row moves away from.
        ItemTouchHelper.SimpleCallback swipeToLeftCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            // Filled lazily by init on the first draw, because getActivity() resources are read
            // there and not when the callback is built.
            Drawable background;
            boolean initiated;
            int margin;

            private void init() {
                background = new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.swipe_background_right));
                margin = getActivity().getResources().getDimensionPixelSize(R.dimen.swipe_margin);
                initiated = true;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Dragging to reorder is not supported. Only swiping is handled, so every move is
                // refused.
                return false;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int position = viewHolder.getAdapterPosition();
                AdapterList adapter = (AdapterList) recyclerView.getAdapter();
                // With undo on, a row already waiting in either pending list, or any header, gets
                // no swipe direction, so it cannot be swiped a second time while its delayed
                // action is queued.
                if (adapter.isUndoOn() && (adapter.isPendingDeleteRemoval(position) || adapter.isPendingMarkAsRemoval(position))) {
                    return 0;
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                int swipedPosition = viewHolder.getAdapterPosition();
                AdapterList adapter = (AdapterList) recyclerView.getAdapter();
                // With undo on, the row switches to its undo state and the delete runs three
                // seconds later. Otherwise remove deletes from the database at once.
                if (adapter.isUndoOn()) {
                    adapter.pendingDeleteRemoval(swipedPosition);
                } else {
                    adapter.remove(swipedPosition);
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;

                // The holder may already have left the adapter during its exit animation, and then
                // there is no row to draw behind.
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }

                if (!initiated) {
                    init();
                }

                // dX is negative while swiping left, so the colored strip runs from right + dX to
                // the right edge. Example: right 1080 and dX -300 give a strip from 780 to 1080.
                background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                background.draw(c);

                int coloredHeight = itemView.getBottom() - itemView.getTop();

                Paint textPaint = new Paint();
                textPaint.setAntiAlias(true);
                textPaint.setColor(Color.WHITE);
                textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
                Rect textBounds = new Rect();
                textPaint.getTextBounds(getString(R.string.delete), 0, getString(R.string.delete).length(), textBounds);
                int x = itemView.getRight() - margin - textBounds.width();
                // Baseline for the label: the row's vertical center plus half the text height,
                // which centers the glyphs vertically. Horizontally the label ends margin pixels
                // from the right edge.
                int y = itemView.getTop() + (coloredHeight / 2) + (textBounds.height() / 2);
                c.drawText(getResources().getString(R.string.delete), x, y, textPaint);

                // The default drawing moves the row itself by dX, on top of the background and
                // text drawn above.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };

        // Each direction has its own ItemTouchHelper, so the two callbacks do not have to share
        // one set of direction flags.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeToLeftCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Right-swipe handler that toggles a row between the new and reposted sections, using the
        // other swipe color and a two-line "mark as" label on the left.
        ItemTouchHelper.SimpleCallback swipeToRightCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
            Drawable background;
            boolean initiated;
            int margin;

            private void init() {
                background = new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.swipe_background_left));
                margin = getActivity().getResources().getDimensionPixelSize(R.dimen.swipe_margin);
                initiated = true;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int position = viewHolder.getAdapterPosition();
                AdapterList adapter = (AdapterList) recyclerView.getAdapter();
                if (adapter.isUndoOn() && (adapter.isPendingDeleteRemoval(position) || adapter.isPendingMarkAsRemoval(position))) {
                    return 0;
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                int swipedPosition = viewHolder.getAdapterPosition();
                AdapterList adapter = (AdapterList) recyclerView.getAdapter();
                if (adapter.isUndoOn()) {
                    // With undo on, the move is delayed through pendingMarkAsRemoval. Without
                    // undo, this branch calls remove, which deletes the media from the database
                    // rather than moving it.
                    adapter.pendingMarkAsRemoval(swipedPosition);
                } else {
                    adapter.remove(swipedPosition);
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;

                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }

                if (!initiated) {
                    init();
                }

                background.setBounds(itemView.getLeft() - (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                background.draw(c);

                int coloredHeight = itemView.getBottom() - itemView.getTop();

                String visibilityText;
                // onBindViewHolder hides layReposted for rows that are not reposted, so the second
                // line names the section the row will move to: reposted for a new row, new for a
                // reposted one.
                if (itemView.findViewById(R.id.layReposted).getVisibility() == View.GONE) {
                    visibilityText = getString(R.string.header_reposted);
                } else {
                    visibilityText = getString(R.string.header_new);
                }

                TextPaint textPaint = new TextPaint();
                textPaint.setAntiAlias(true);
                textPaint.setColor(Color.WHITE);
                textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));

                Rect textBounds = new Rect();
                textPaint.getTextBounds(getString(R.string.mark_as), 0, getString(R.string.mark_as).length(), textBounds);
                // The first line is raised by three quarters of its height from the centered
                // baseline and the second line is lowered by the same amount, so the two lines sit
                // above and below the center. Example: text height 40 puts line one's baseline at
                // center - 10 and line two's at center + 60.
                int y1 = itemView.getTop() + (coloredHeight / 2) + (textBounds.height() / 2) - (int) (textBounds.height() * .75f);
                int w1 = textBounds.width();

                Rect textBounds2 = new Rect();
                textPaint.getTextBounds(visibilityText, 0, visibilityText.length(), textBounds2);
                int y2 = itemView.getTop() + (coloredHeight / 2) + (textBounds2.height() / 2) + (int) (textBounds2.height() * .75f);
                int w2 = textBounds2.width();

                int x1, x2;
                // The narrower line is pushed right by half the width difference, so both lines
                // share a center. Example: margin 16, w1 100 and w2 160 give x1 = 16 + 80 - 50 =
                // 46 and x2 = 16.
                if (w1 < w2) {
                    x1 = margin + (w2 / 2 - w1 / 2);
                    x2 = margin;
                } else {
                    x1 = margin;
                    x2 = margin + (w1 / 2 - w2 / 2);
                }

                c.drawText(getResources().getString(R.string.mark_as), x1, y1, textPaint);
                c.drawText(visibilityText, x2, y2, textPaint);

                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };

        ItemTouchHelper itemTouchHelper2 = new ItemTouchHelper(swipeToRightCallback);
        itemTouchHelper2.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onDestroy() {
        // Removes every queued delete or mark runnable, so none of them runs against the adapter
        // or database after the fragment is destroyed.
        if (adapter != null) {
            adapter.clearHandler();
        }
        super.onDestroy();
    }

    /**
     * Adapter over the mixed header/Media list that also tracks which rows are waiting on a
     * delayed delete or move, and renders those rows as undo placeholders.
     */
    private class AdapterList extends RecyclerView.Adapter {
        private final int ITEM_TYPE_HEADER = 1;
        private final int ITEM_TYPE_MEDIA = 2;
        private List<Object> items;
        /**
         * Media swiped for deletion and not yet removed. This list guards against scheduling
         * twice, while pendingDeleteRunnables decides how the row is bound.
         */
        private ArrayList<Media> itemsPendingDeleteRemoval;
        private ArrayList<Media> itemsPendingMarkAsRemoval;
        /**
         * Always true unless setUndoOn changes it. When it is false, the swipe callbacks act at
         * once and headers are not blocked by getSwipeDirs.
         */
        boolean undoOn = true;
        /**
         * Maps each pending Media to its posted runnable, so an undo tap can cancel exactly that
         * callback.
         */
        HashMap<Media, Runnable> pendingDeleteRunnables = new HashMap<Media, Runnable>();
        HashMap<Media, Runnable> pendingMarkAsRunnables = new HashMap<Media, Runnable>();
        /**
         * Created on the thread that builds the adapter, so the delayed runnables run on that
         * thread's looper.
         */
        private Handler handler = new Handler();

        public AdapterList(List<Object> items) {
            this.items = items;
            itemsPendingDeleteRemoval = new ArrayList<Media>();
            itemsPendingMarkAsRemoval = new ArrayList<Media>();
        }

        /**
         * Removes all callbacks and messages at once by passing null. The pending lists and maps
         * are left as they are.
         */
        public void clearHandler() {
            try {
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is chosen by the element's class: a Media row is media and anything
            // else is a header.
            return (items.get(position) instanceof Media) ? ITEM_TYPE_MEDIA : ITEM_TYPE_HEADER;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            View v;
            switch (viewType) {
                case ITEM_TYPE_HEADER:
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media_header, parent, false);
                    holder = new ViewHolderHeader(v);
                    break;
                case ITEM_TYPE_MEDIA:
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media_only, parent, false);
                    holder = new ViewHolderMedia(v);
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Each Media row is bound in one of three states: pending delete, pending move, or
            // normal. Each state resets the views it uses, because recycled holders keep state
            // from earlier rows.
            if (items.get(position) instanceof Media) {
                final ViewHolderMedia viewHolder = (ViewHolderMedia) holder;
                final Media item = (Media) items.get(position);

                // Undo state for a pending delete. The content is hidden and the row shows the
                // delete color with right-aligned undo text, matching the left-swipe background.
                if (pendingDeleteRunnables.containsKey(item)) {
                    viewHolder.txtUndo.setVisibility(View.VISIBLE);
                    viewHolder.txtUndo.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(getActivity(),
                            R.color.swipe_background_right));

                    viewHolder.layItem.setVisibility(View.GONE);

                    // Cancels the queued delete, clears the row from the pending list and rebinds
                    // it. Its map entry is gone, so the rebind takes the normal branch.
                    viewHolder.txtUndo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Runnable pendingRemovalRunnable = pendingDeleteRunnables.get(item);
                            pendingDeleteRunnables.remove(item);
                            if (pendingRemovalRunnable != null) {
                                handler.removeCallbacks(pendingRemovalRunnable);
                            }
                            itemsPendingDeleteRemoval.remove(item);
                            notifyItemChanged(items.indexOf(item));
                        }
                    });
                } else if (pendingMarkAsRunnables.containsKey(item)) {
                    // Undo state for a pending move: the same layout as the delete case, but
                    // left-aligned and in the right-swipe color.
                    viewHolder.txtUndo.setVisibility(View.VISIBLE);
                    viewHolder.txtUndo.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(getActivity(),
                            R.color.swipe_background_left));

                    viewHolder.layItem.setVisibility(View.GONE);

                    viewHolder.txtUndo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Runnable pendingMarkAsRunnable = pendingMarkAsRunnables.get(item);
                            pendingMarkAsRunnables.remove(item);
                            if (pendingMarkAsRunnables != null) {
                                handler.removeCallbacks(pendingMarkAsRunnable);
                            }
                            itemsPendingMarkAsRemoval.remove(item);
                            notifyItemChanged(items.indexOf(item));
                        }
                    });
                } else {
                    viewHolder.layItem.setVisibility(View.VISIBLE);
                    // On Lollipop and later, moves the ripple hotspot of the layClick background
                    // to the touch point. Returning false lets the touch continue to the click
                    // handling.
                    viewHolder.lay.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                v.findViewById(R.id.layClick).getBackground().setHotspot(event.getX(), event.getY());
                            }
                            return false;
                        }
                    });

                    // A non-null username marks a Media whose details are loaded. Otherwise
                    // placeholders are shown in the else branch until updateItem fills the fields.
                    if (item.getUsername() != null) {
                        imageLoader.DisplayImage(item.getThumbnail(),
                                viewHolder.imgThumb, getResources().getDimensionPixelSize(R.dimen.image_size), false);

                        viewHolder.txtCaption.setText(item.getCaption());
                        viewHolder.txtCaption.setBackgroundColor(Color.TRANSPARENT);

                        if (item.getVideo() == null) {
                            viewHolder.imgVideo.setVisibility(View.GONE);
                        } else {
                            viewHolder.imgVideo.setVisibility(View.VISIBLE);
                        }

                        viewHolder.itemView.setBackgroundColor(Color.WHITE);

                        // layReposted marks reposted rows. The right-swipe drawing reads this same
                        // visibility to pick its label.
                        if (item.getRepostedAt() != 0) {
                            viewHolder.layReposted.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.layReposted.setVisibility(View.GONE);
                        }
                    } else {
                        // Placeholder state: loading images, an empty caption on a grey fill, and
                        // the video badge hidden.
                        viewHolder.imgThumb.setImageResource(R.drawable.image_loading_rectangle_placeholder);
                        viewHolder.imgProfileImage.setImageResource(R.drawable.image_loading_round_placeholder);

                        viewHolder.txtCaption.setText("");
                        viewHolder.txtCaption.setBackgroundColor(Color.parseColor("#EFEFF4"));

                        viewHolder.imgVideo.setVisibility(View.GONE);
                        if (item.isEnableRetry()) {
                            viewHolder.itemView.setBackgroundColor(Color.WHITE);
                        } else {
                            viewHolder.itemView.setBackgroundColor(Color.WHITE);
                        }
                    }

                    // Clears undo text and its listener left from an earlier pending bind of this
                    // recycled holder.
                    viewHolder.txtUndo.setVisibility(View.GONE);
                    viewHolder.txtUndo.setOnClickListener(null);
                }

                try {
                    // The divider is hidden when the next element is a header and that header is
                    // not the last element. In every other case, including when an exception
                    // occurs, the divider is shown.
                    if (position + 1 < items.size() - 1) {
                        if (items.get(position + 1) instanceof String) {
                            viewHolder.divider.setVisibility(View.GONE);
                        } else {
                            viewHolder.divider.setVisibility(View.VISIBLE);
                        }
                    } else {
                        viewHolder.divider.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    viewHolder.divider.setVisibility(View.VISIBLE);
                }
            } else if (items.get(position) instanceof String) {
                final ViewHolderHeader viewHolder = (ViewHolderHeader) holder;
                String item = (String) items.get(position);

                viewHolder.txtHeaderName.setText(item);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return (items != null ? items.size() : 0);
        }

        public boolean isUndoOn() {
            return undoOn;
        }

        public void setUndoOn(boolean undoOn) {
            this.undoOn = undoOn;
        }

        /**
         * Marks the row, rebinds it into its undo state and posts the delete three seconds later.
         * The runnable looks up the item's index at run time, because rows before it may have
         * moved in the meantime. A second swipe on the same item is ignored.
         */
        public void pendingDeleteRemoval(int position) {
            final Media item = (Media) items.get(position);
            if (!itemsPendingDeleteRemoval.contains(item)) {
                itemsPendingDeleteRemoval.add(item);
                notifyItemChanged(position);

                Runnable pendingRemovalRunnable = new Runnable() {
                    @Override
                    public void run() {
                        remove(items.indexOf(item));
                    }
                };
                // The runnable is posted before it is stored in the map. Both happen in one call
                // on the handler's thread, so the runnable cannot fire before the map holds it.
                handler.postDelayed(pendingRemovalRunnable, 3000);
                pendingDeleteRunnables.put(item, pendingRemovalRunnable);
            }
        }

        /**
         * Same pattern as pendingDeleteRemoval, but the delayed action is changeMarkAsStatus,
         * which moves the row to the other section.
         */
        public void pendingMarkAsRemoval(int position) {
            final Media item = (Media) items.get(position);
            if (!itemsPendingMarkAsRemoval.contains(item)) {
                itemsPendingMarkAsRemoval.add(item);
                notifyItemChanged(position);

                Runnable pendingMarkAsRunnable = new Runnable() {
                    @Override
                    public void run() {
                        changeMarkAsStatus(items.indexOf(item));
                    }
                };
                handler.postDelayed(pendingMarkAsRunnable, 3000);
                pendingMarkAsRunnables.put(item, pendingMarkAsRunnable);
            }
        }

        /**
         * Deletes the media by URL and changes the list only when the database reports at least
         * one deleted row. When the delete fails, the row stays in the list and in any pending
         * list.
         */
        public void remove(int position) {
            Media item = (Media) items.get(position);
            if (db.deleteMedia(item.getUrl()) > 0) {
                if (itemsPendingDeleteRemoval.contains(item)) {
                    itemsPendingDeleteRemoval.remove(item);
                }
                if (items.contains(item)) {
                    items.remove(item);
                    notifyItemRemoved(position);
                }

                // Once no Media row is left, the callBack gets a tutorial operation instead of a
                // header cleanup. Otherwise the headers are rebuilt around the remaining rows.
                if (!hasMedia()) {
                    if (callBack != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("operationAction", C.OPERATION_TUTORIAL);
                        callBack.onFragmentOperation(getTag(), bundle);
                    }
                } else {
                    processHeaders();
                }
            }
        }

        private boolean hasMedia() {
            if (items != null) {
                for (Object item : items) {
                    if (item instanceof Media) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Flips the item between the new and reposted sections. A positive repostedAt becomes 0,
         * and 0 becomes the current time. The row then moves in the list, and only after the
         * database update succeeds.
         */
        public void changeMarkAsStatus(int position) {
            Media item = (Media) items.get(position);
            int itemPosition = -1;

            // Drops and cancels the item's runnable, so a direct call and a delayed call cannot
            // both run for the same item.
            Runnable pendingMarkAsRunnable = pendingMarkAsRunnables.get(item);
            pendingMarkAsRunnables.remove(item);
            if (pendingMarkAsRunnable != null) {
                handler.removeCallbacks(pendingMarkAsRunnable);
            }

            long repostedAtTime;
            if (item.getRepostedAt() > 0) {
                repostedAtTime = 0;
            } else {
                repostedAtTime = System.currentTimeMillis();
            }
            if (db.updateRepostedMedia(item.getUrl(), repostedAtTime) > 0) {
                if (itemsPendingMarkAsRemoval.contains(item)) {
                    itemsPendingMarkAsRemoval.remove(item);
                }
                if (items.contains(item)) {
                    items.remove(item);
                    notifyItemRemoved(position);
                }

                // Newly reposted: the row goes just after the reposted header, so it becomes the
                // first reposted row. When there is no reposted header yet, the header and then
                // the row are added at the end.
                if (repostedAtTime > 0) {
                    item.setRepostedAt(repostedAtTime);

                    for (Object i : items) {
                        if (i instanceof String && ((String) i).equalsIgnoreCase(getString(R.string.header_reposted))) {
                            itemPosition = items.indexOf(i) + 1;
                            break;
                        }
                    }

                    if (itemPosition >= 0) {
                        items.add(itemPosition, item);
                        notifyItemInserted(itemPosition);
                    } else {
                        items.add(items.size(), getString(R.string.header_reposted));
                        notifyItemInserted(items.size() - 1);

                        items.add(items.size(), item);
                        notifyItemInserted(items.size() - 1);
                    }
                } else if (repostedAtTime == 0) {
                    item.setRepostedAt(repostedAtTime);

                    // Moved back to new: the row goes before the first Media created earlier than
                    // it, or before the reposted header, whichever comes first. Example:
                    // [header_new, A(50), B(30), header_reposted, C(40)] puts C(40) at index 2,
                    // before B.
                    for (Object i : items) {
                        if (i instanceof Media && ((Media) i).getCreatedAt() < item.getCreatedAt()) {
                            itemPosition = items.indexOf(i);
                            break;
                        } else if (i instanceof String && ((String) i).equalsIgnoreCase(getString(R.string.header_reposted))) {
                            itemPosition = items.indexOf(i);
                            break;
                        }
                    }

                    if (itemPosition >= 0) {
                        items.add(itemPosition, item);
                        notifyItemInserted(itemPosition);
                    }
                }

                processHeaders();
            }
        }

        /**
         * Makes the headers match the rows: it removes a header whose section is now empty and
         * adds one that is missing. The new header goes at index 0. The reposted header goes
         * before the first reposted row.
         */
        private void processHeaders() {
            int headerPosition = -1;
            if (!hasNewMedia()) {
                for (Object i : items) {
                    if (i instanceof String && ((String) i).equalsIgnoreCase(getString(R.string.header_new))) {
                        headerPosition = items.indexOf(i);
                        break;
                    }
                }
                if (headerPosition >= 0) {
                    items.remove(headerPosition);
                    notifyItemRemoved(headerPosition);
                }
            } else {
                // Only reached when a new Media exists, so the list is not empty and
                // getNewHeaderPosition can read index 0.
                headerPosition = getNewHeaderPosition();
                if (headerPosition >= 0) {
                    items.add(headerPosition, getString(R.string.header_new));
                    notifyItemInserted(headerPosition);
                }
            }
            if (!hasRepostedMedia()) {
                for (Object i : items) {
                    if (i instanceof String && ((String) i).equalsIgnoreCase(getString(R.string.header_reposted))) {
                        headerPosition = items.indexOf(i);
                        break;
                    }
                }
                if (headerPosition >= 0) {
                    items.remove(headerPosition);
                    notifyItemRemoved(headerPosition);
                }
            } else {
                headerPosition = getRepostedHeaderPosition();
                if (headerPosition >= 0) {
                    items.add(headerPosition, getString(R.string.header_reposted));
                    notifyItemInserted(headerPosition);
                }
            }
        }

        /**
         * True when any Media has repostedAt 0, the value changeMarkAsStatus uses for the new
         * section.
         */
        private boolean hasNewMedia() {
            for (Object item : items) {
                if (item instanceof Media && ((Media) item).getRepostedAt() == 0) {
                    return true;
                }
            }
            return false;
        }

        private boolean hasRepostedMedia() {
            for (Object item : items) {
                if (item instanceof Media && ((Media) item).getRepostedAt() > 0) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns -1 when the first element is already the new header. Otherwise it returns 0, the
         * insert position.
         */
        private int getNewHeaderPosition() {
            if (items.get(0) instanceof String && ((String) items.get(0)).equalsIgnoreCase(getString(R.string.header_new))) {
                return -1;
            } else {
                return 0;
            }
        }

        /**
         * Scans from the top. Finding the reposted header first means no insert is needed (-1).
         * Finding a reposted Media first gives that Media's index as the insert position.
         */
        private int getRepostedHeaderPosition() {
            for (Object item : items) {
                if (item instanceof String && ((String) item).equalsIgnoreCase(getString(R.string.header_reposted))) {
                    return -1;
                } else if (item instanceof Media && ((Media) item).getRepostedAt() > 0) {
                    return items.indexOf(item);
                }
            }
            return -1;
        }

        // A header, or a row being removed, counts as pending: it is not swiped
        public boolean isPendingDeleteRemoval(int position) {
            // A negative position such as NO_POSITION gives null, which is not a Media, so the row
            // counts as pending.
            Object item = position >= 0 ? items.get(position) : null;
            return !(item instanceof Media) || itemsPendingDeleteRemoval.contains(item);
        }

        public boolean isPendingMarkAsRemoval(int position) {
            Object item = position >= 0 ? items.get(position) : null;
            return !(item instanceof Media) || itemsPendingMarkAsRemoval.contains(item);
        }

        /**
         * Finds the row whose URL matches the given media's URL, ignoring case, copies the loaded
         * fields into it and rebinds it. The match leaves the placeholder state once its username
         * is set. Only the first match is updated.
         */
        public void updateItem(Media media) {
            if (items != null) {
                Object foundItem = null;
                for (Object item : items) {
                    if (item instanceof Media &&
                            ((Media) item).getUrl().equalsIgnoreCase(media.getUrl())) {
                        foundItem = item;

                        ((Media) item).setUsername(media.getUsername());
                        ((Media) item).setThumbnail(media.getThumbnail());
                        ((Media) item).setProfile_picture(media.getProfile_picture());
                        ((Media) item).setMedia_id(media.getMedia_id());
                        ((Media) item).setAspect_ratio(media.getAspect_ratio());
                        ((Media) item).setImage(media.getImage());
                        ((Media) item).setCaption(media.getCaption());
                        ((Media) item).setVideo(media.getVideo());
                        break;
                    }
                }
                if (foundItem != null) {
                    notifyItemChanged(items.indexOf(foundItem));
                }
            }
        }

        /**
         * Sets the retry flag on the first row whose URL matches, ignoring case, and rebinds that
         * row.
         */
        public void makeItemRetryable(String mediaUrl) {
            if (items != null) {
                Object foundItem = null;
                for (Object item : items) {
                    if (item instanceof Media &&
                            ((Media) item).getUrl().equalsIgnoreCase(mediaUrl)) {
                        foundItem = item;

                        ((Media) item).setEnableRetry(true);
                        break;
                    }
                }
                if (foundItem != null) {
                    notifyItemChanged(items.indexOf(foundItem));
                }
            }
        }

        /**
         * Clears the retry flag on the first matching row. No rebind is requested here.
         */
        public void makeItemNotRetryable(String mediaUrl) {
            if (items != null) {
                for (Object item : items) {
                    if (item instanceof Media &&
                            ((Media) item).getUrl().equalsIgnoreCase(mediaUrl)) {
                        ((Media) item).setEnableRetry(false);
                        break;
                    }
                }
            }
        }

        /**
         * Holder for header rows. It only holds the title view.
         */
        public class ViewHolderHeader extends RecyclerView.ViewHolder {
            private TextView txtHeaderName;

            public ViewHolderHeader(View itemView) {
                super(itemView);

                txtHeaderName = (TextView) itemView.findViewById(R.id.txtHeaderName);
            }
        }

        /**
         * Holder for media rows. It keeps every view that onBindViewHolder switches between the
         * normal and undo states, and the whole row handles clicks.
         */
        public class ViewHolderMedia extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView txtCaption, txtUndo;
            private ImageView imgProfileImage, imgThumb, imgVideo;
            private LinearLayout layReposted;
            private FrameLayout lay, layItem;
            private View divider;

            public ViewHolderMedia(View itemView) {
                super(itemView);
                // The click listener is set on the whole item view. Touches on the lay view still
                // reach it, because that touch listener returns false.
                itemView.setOnClickListener(this);

                lay = (FrameLayout) itemView.findViewById(R.id.lay);
                layItem = (FrameLayout) itemView.findViewById(R.id.layItem);
                layReposted = (LinearLayout) itemView.findViewById(R.id.layReposted);
                imgProfileImage = (ImageView) itemView.findViewById(R.id.imgProfileImage);
                imgThumb = (ImageView) itemView.findViewById(R.id.imgThumb);
                txtCaption = (TextView) itemView.findViewById(R.id.txtCaption);
                imgVideo = (ImageView) itemView.findViewById(R.id.imgVideo);
                txtUndo = (TextView) itemView.findViewById(R.id.txtUndo);
                divider = itemView.findViewById(R.id.divider);
            }

            @Override
            public void onClick(View v) {
                // Ignores clicks on rows no longer in the adapter and on non-Media positions.
                if (getAdapterPosition() >= 0 && items.get(getAdapterPosition()) instanceof Media) {
                    if (callBack != null) {
                        // Cancels every queued delete and move before handing off. Items still in
                        // the pending maps stay in their undo state and do not complete.
                        clearHandler();
                        Bundle bundle = new Bundle();

                        Utils.log(items.get(getAdapterPosition()).toString());
                        // The callBack gets the repost operation with the clicked Media parcelled
                        // under "mediaid".
                        bundle.putInt("operationAction", C.OPERATION_REPOST);
                        bundle.putParcelable("mediaid", (Media) items.get(getAdapterPosition()));
                        callBack.onFragmentOperation(getTag(), bundle);
                    }
                }
            }
        }
    }
}
