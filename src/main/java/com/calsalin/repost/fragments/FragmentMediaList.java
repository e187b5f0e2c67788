/*
 * Shows the stored media as a RecyclerView list in two sections, "new" and "reposted", each led by
 * a header String, optionally filtered to one username from the "item" argument. Each resume
 * builds an AdapterList from two database queries, and the adapter then edits that same list in
 * place as rows are swiped, retried, updated or removed, calling processHeaders to keep the
 * section headers in step. A left swipe queues a delete and a right swipe queues a move to the
 * other section; both wait 3000 ms on the adapter's Handler and can be undone until then. Clearing
 * a whole section runs a DeleteTask that deletes by id in the background and then rebuilds the
 * list from the database. Work the fragment does not do itself (downloads, retries, reposting,
 * tutorial, going back) is sent to callBack as a Bundle keyed by "operationAction".
 */
package com.calsalin.repost.fragments;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calsalin.repost.HomeActivity;
import com.calsalin.repost.R;
import com.calsalin.repost.helpers.C;
import com.calsalin.repost.helpers.DBAdapter;
import com.calsalin.repost.helpers.ImageLoader;
import com.calsalin.repost.objects.Media;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FragmentMediaList extends BaseFragment {

	private RecyclerView recyclerView;
	private AdapterList adapter;
	private ImageLoader imageLoader;
	/**
	 * The same list object the adapter holds as items, because prepareAdapterList both assigns
	 * this field and returns it; addProcessedItemAtTop inserts through this field and relies on
	 * that.
	 */
	private ArrayList<Object> adapterList;
	/**
	 * Scratch holder for each query result in prepareAdapterList; it is overwritten by the second
	 * query, so it only ever holds the reposted rows afterwards.
	 */
	private ArrayList<Media> media;
	private DBAdapter db;
	/**
	 * Null for the full list, or one username for a profile list; binding, list queries and the
	 * empty-list action all branch on it.
	 */
	private String usernameFilter;
	/**
	 * Kept so onDestroy can cancel a running section clear and detach its listener.
	 */
	private DeleteTask deleteTask;


	/**
	 * The "item" argument becomes usernameFilter in onCreateView; passing null gives the
	 * unfiltered list.
	 */
	public static FragmentMediaList newInstance(String item) {

		FragmentMediaList fragment = new FragmentMediaList();

		Bundle arguments = new Bundle();
		arguments.putString("item", item);
		fragment.setArguments(arguments);

		return fragment;
	}


	/**
	 * Builds a fresh adapter on every resume, so rows changed elsewhere are reloaded from the
	 * database. When the database has no media, it asks the host for the tutorial and leaves any
	 * earlier adapter in place.
	 */
	@Override
	public void onResume() {

		if (db.hasMedia()) {
			adapter = new AdapterList(prepareAdapterList());
			recyclerView.setAdapter(adapter);
		}
		else {

			if (callBack != null) {

				Bundle bundle = new Bundle();
				bundle.putInt("operationAction", C.OPERATION_TUTORIAL);
				callBack.onFragmentOperation(getTag(), bundle);
			}
		}

		super.onResume();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_media_list, container, false);

		recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
		imageLoader = new ImageLoader(getActivity());
		// Read here rather than in onResume because onResume builds its adapter from this value.
		usernameFilter = getArguments().getString("item");
		db = new DBAdapter(getActivity());

		// A static flag set outside this class; it is consumed once and reset, so only the first
		// view created after a deletion runs this empty check.
		if (DBAdapter.wasDeleted) {

			DBAdapter.wasDeleted = false;

			if (!db.hasMedia() && callBack != null) {

				Bundle bundle = new Bundle();
				bundle.putInt("operationAction", C.OPERATION_TUTORIAL);
				callBack.onFragmentOperation(getTag(), bundle);
			}
		}

		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// Row size does not depend on adapter contents, so inserts and removals need no full
		// relayout of the RecyclerView.
		recyclerView.setHasFixedSize(true);

		setUpSwipe();

		return rootView;
	}


	public String getUsernameFilter() {

		return usernameFilter;
	}


	/**
	 * Builds the flat list the adapter displays: header, then its rows, for each non-empty query.
	 * For example, two new rows and one reposted row give [new header, N1, N2, reposted header,
	 * R1]; with no rows at all the list is empty.
	 */
	private ArrayList<Object> prepareAdapterList() {

		adapterList = new ArrayList<>();

		media = db.getMediaNew(usernameFilter);

		if (media != null && media.size() > 0) {

			adapterList.add(getString(R.string.header_new));
			adapterList.addAll(media);
		}

		media = db.getMediaReposted(usernameFilter);

		if (media != null && media.size() > 0) {

			adapterList.add(getString(R.string.header_reposted));
			adapterList.addAll(media);
		}

		return adapterList;
	}


	/**
	 * Runs on the DeleteTask's background thread. The result is true only when the database
	 * reports at least one deleted row; an empty id list or no match gives false.
	 */
	public boolean deleteMediaByIds(ArrayList<Long> ids, String usernameFilter) {

		boolean success = false;

		if (db.deleteMediaByIds(ids, usernameFilter) > 0) {
			success = true;
		}

		return success;
	}


	/**
	 * Attaches two ItemTouchHelpers to the same RecyclerView, each owning one swipe direction:
	 * left queues a delete, right queues a move between the sections. Neither supports dragging,
	 * since onMove returns false.
	 */
	private void setUpSwipe() {

		ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

			// Filled lazily on the first draw by init(), because the colour and margin need the
			// activity and resources.
			boolean initiated;
			int margin;
			Drawable background;


			private void init() {

				background = new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.swipe_background_right));
				margin = getActivity().getResources().getDimensionPixelSize(R.dimen.swipe_margin);
				initiated = true;
			}


			@Override
			public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

				int pos = viewHolder.getAdapterPosition();
				AdapterList adapter = (AdapterList)recyclerView.getAdapter();

				// Returns 0 to forbid the swipe for headers, for a position of NO_POSITION and for
				// rows already waiting on either undo, so a row cannot be queued twice.
				// isPending... returns true for any non-Media entry or negative position.
				if (adapter.isUndoOn() && (adapter.isPendingDeleteRemoval(pos) || adapter.isPendingMarkAsRemoval(pos))) {
					return 0;
				}
				return super.getSwipeDirs(recyclerView, viewHolder);
			}


			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

				int swipedPosition = viewHolder.getAdapterPosition();
				AdapterList adapter = (AdapterList)recyclerView.getAdapter();
				// Only records the pending delete; the row changes into its undo state on rebind,
				// and the database delete runs 3000 ms later unless undone.
				adapter.pendingDeleteRemoval(swipedPosition);
			}


			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

				return false;
			}


			@Override
			public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
									int actionState, boolean isCurrentlyActive) {

				View itemView = viewHolder.itemView;

				// The holder is being removed or not yet bound, so there is no row to paint
				// behind.
				if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
					return;
				}

				if (!initiated) {

					init();
				}

				// With a left swipe dX is negative, so the red area grows from the right edge.
				// Example: right 1080 and dX -300 give bounds from 780 to 1080.
				background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
				background.draw(c);

				int itemHeight = itemView.getBottom() - itemView.getTop();


				// The text is 18 sp converted to pixels with the current display metrics, so it
				// scales with the user's font size setting.
				Paint textPaint = new Paint();
				textPaint.setAntiAlias(true);
				textPaint.setColor(Color.WHITE);
				textPaint.setTextSize(TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));

				Rect mBounds = new Rect();
				textPaint.getTextBounds(getString(R.string.delete), 0, getString(R.string.delete).length(), mBounds);

				// Baseline placed half the text height below the row's middle, which roughly
				// centres the text vertically. Example: top 200, height 160, text height 40 gives
				// y = 200 + 80 + 20 = 300.
				int y = itemView.getTop() + (itemHeight/2) + mBounds.height()/2;
				// Right-aligns the delete label inside the margin. Example: right 1080, margin 32,
				// width 120 gives x = 928.
				int x = itemView.getRight() - margin - mBounds.width();

				c.drawText(getResources().getString(R.string.delete), x, y, textPaint);


				// Draws the row itself last so it slides over the painted background.
				super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
			}
		};
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
		itemTouchHelper.attachToRecyclerView(recyclerView);


		ItemTouchHelper.SimpleCallback simpleItemTouchCallback2 = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {

			boolean initiated;
			int margin;
			Drawable background;


			private void init() {

				background = new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.swipe_background_left));
				margin = getActivity().getResources().getDimensionPixelSize(R.dimen.swipe_margin);
				initiated = true;
			}


			@Override
			public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

				int pos = viewHolder.getAdapterPosition();
				AdapterList adapter = (AdapterList)recyclerView.getAdapter();

				if (adapter.isUndoOn() && (adapter.isPendingDeleteRemoval(pos) || adapter.isPendingMarkAsRemoval(pos))) {
					return 0;
				}
				return super.getSwipeDirs(recyclerView, viewHolder);
			}


			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

				int swipedPosition = viewHolder.getAdapterPosition();
				AdapterList adapter = (AdapterList)recyclerView.getAdapter();
				// Queues the section change; changeMarkAsStatus runs 3000 ms later unless undone.
				adapter.pendingMarkAsRemoval(swipedPosition);
			}


			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

				return false;
			}


			@Override
			public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
									int actionState, boolean isCurrentlyActive) {

				View itemView = viewHolder.itemView;

				if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
					return;
				}

				if (!initiated) {

					init();
				}

				// Bounds start at the item's left minus dX and end at its right edge, and are
				// painted before the row is drawn over them.
				background.setBounds(itemView.getLeft() - (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
				background.draw(c);

				int itemHeight = itemView.getBottom() - itemView.getTop();


				String visibilityText;
				AdapterList adapter = (AdapterList)recyclerView.getAdapter();
				// Names the section the row would move to: a row with repostedAt 0 would move to
				// the reposted section, any other row to new. A header position, where getMedia
				// returns null, falls back to the new label.
				if (adapter.getMedia(viewHolder.getAdapterPosition()) != null) {

					long reposted_at = adapter.getMedia(viewHolder.getAdapterPosition()).getRepostedAt();

					if (reposted_at == 0) {
						visibilityText = getString(R.string.header_reposted);
					}
					else {
						visibilityText = getString(R.string.header_new);
					}
				}
				else {
					visibilityText = getString(R.string.header_new);
				}


				TextPaint textPaint = new TextPaint();
				textPaint.setAntiAlias(true);
				textPaint.setColor(Color.WHITE);
				textPaint.setTextSize(TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));


				Rect mBounds = new Rect();
				textPaint.getTextBounds(getString(R.string.mark_as), 0, getString(R.string.mark_as).length(), mBounds);

				// Two lines are stacked around the row's middle: the mark_as line's baseline is
				// moved up by three quarters of its height. Example: height 40 gives center + 20 -
				// 30, that is 10 px above the middle.
				int y1 = itemView.getTop() + (itemHeight/2) + mBounds.height()/2 - (int)(mBounds.height() * 0.75f);

				int lay1Width = mBounds.width();


				Rect mBounds2 = new Rect();
				textPaint.getTextBounds(visibilityText, 0, visibilityText.length(), mBounds2);

				// The second line's baseline sits three quarters of its height lower. Example:
				// height 40 gives center + 20 + 30, that is 50 px below the middle.
				int y2 = itemView.getTop() + (itemHeight/2) + mBounds2.height()/2 + (int)(mBounds2.height() * 0.75f);

				int lay2Width = mBounds2.width();


				int x1, x2;

				// The narrower line is shifted right by half the width difference so both lines
				// share a centre. Example: margin 16, widths 100 and 160 give x1 = 16 + 80 - 50 =
				// 46 and x2 = 16.
				if (lay1Width < lay2Width) {

					x1 = margin + (lay2Width/2 - lay1Width/2);
					x2 = margin;
				}
				else {

					x1 = margin;
					x2 = margin + (lay1Width/2 - lay2Width/2);
				}


				c.drawText(getResources().getString(R.string.mark_as), x1, y1, textPaint);

				c.drawText(visibilityText, x2, y2, textPaint);


				super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
			}
		};
		ItemTouchHelper itemTouchHelper2 = new ItemTouchHelper(simpleItemTouchCallback2);
		itemTouchHelper2.attachToRecyclerView(recyclerView);
	}


	/**
	 * Deletes a batch of Media off the main thread and reports progress as a percentage. It holds
	 * the fragment only through a WeakReference, and its listener is set separately so onDestroy
	 * can detach it.
	 */
	static class DeleteTask extends AsyncTask<ArrayList<Media>, Integer, Void> {

		/**
		 * Both callbacks run on the main thread: onProgressUpdate is reached through
		 * publishProgress, and onCompleted is reached from both onPostExecute and onCancelled.
		 */
		public interface TaskListener {
			void onProgressUpdate(int percent);
			void onCompleted();
		}

		private TaskListener taskListener;
		private WeakReference<FragmentMediaList> fragmentMediaListWeakReference;


		DeleteTask(FragmentMediaList fragment) {

			fragmentMediaListWeakReference = new WeakReference<>(fragment);
		}


		public void setTaskListener(TaskListener taskListener) {

			this.taskListener = taskListener;
		}


		@Override
		protected Void doInBackground(ArrayList<Media>... params) {

			// Only params[0] is read; further lists passed to execute are ignored. An empty list
			// skips all work and goes straight to completion.
			if (params[0].size() > 0) {

				ArrayList<Long> ids = new ArrayList<>();

				for (Media item : params[0]) {

					ids.add(item.getId());
				}

				FragmentMediaList fragment = fragmentMediaListWeakReference.get();

				if (ids.size() > 0 && fragment != null) { // gone with its screen: nothing to do

					// A single batched database delete; per-item cleanup below runs only if it
					// removed at least one row.
					boolean success = fragment.deleteMediaByIds(ids, fragment.usernameFilter);

					if (success) {

						// Double, so the division below is not integer division. Example: with 4
						// items, progress is 25, 50, 75 and 100.
						double count = 0;

						for (Media item : params[0]) {

							count++;

							// Items whose cleanup throws publish no progress, so the dialog may
							// stop short of 100 before completion.
							if (fragment.adapter.removeFromBackgroundThread(item)) {

								Integer percent = (int)((count / params[0].size()) * 100d);

								publishProgress(percent);
							}
						}
					}
				}
			}

			return null;
		}


		@Override
		protected void onProgressUpdate(Integer... values) {

			if (taskListener != null) {

				taskListener.onProgressUpdate(values[0]);
			}

			super.onProgressUpdate(values);
		}

		/**
		 * Also reported as completion, so a cancelled clear still rebuilds the list and closes the
		 * progress dialog if a listener is attached.
		 */
		@Override
		protected void onCancelled() {

			if (taskListener != null) {

				taskListener.onCompleted();
			}

			super.onCancelled();
		}


		@Override
		protected void onPostExecute(Void result) {

			if (taskListener != null) {

				taskListener.onCompleted();
			}

			super.onPostExecute(result);
		}
	}


	/**
	 * clearHandler drops every queued delete and section change, so swipes still inside their 3000
	 * ms undo window are never committed. Exceptions from cancel are ignored.
	 */
	@Override
	public void onDestroy() {

		if (adapter != null) {

			adapter.clearHandler();
		}

		if (deleteTask != null) {

			try {

				deleteTask.cancel(true);
			}
			catch (Exception e) {
			}

			// Detached after cancelling so the queued onCancelled finds no listener and does not
			// touch views of this destroyed fragment.
			deleteTask.setTaskListener(null);
		}

		super.onDestroy();
	}


	/**
	 * Marked loading so the new row binds as a spinner placeholder until updateProcessedMedia
	 * replaces it; ignored when no adapter has been built.
	 */
	public void addProcessedMedia(Media item) {

		if (adapter != null) {

			item.setLoading(true);

			adapter.addProcessedItemAtTop(item);
		}
	}


	/**
	 * Replaces the row found by URL (or pre-redirect URL) with this object; no effect if no row
	 * matches.
	 */
	public void updateProcessedMedia(Media item) {

		if (adapter != null) {

			adapter.setItemChanged(item);
		}
	}


	public void deleteProcessedMedia(Media item) {

		if (adapter != null) {

			adapter.removeFailedItem(item);
		}
	}


	public void updateUserProfileUrl(String username, String url) {

		if (adapter != null) {

			adapter.updateUserProfileImageUrl(username, url);
		}
	}


	/**
	 * Binds the mixed header/Media list and owns the swipe-undo state. Each row that is waiting on
	 * a swipe has an entry both in a pending list (read by the swipe callbacks) and in a Runnable
	 * map (read when binding and undoing); the two are added together and removed together.
	 */
	private class AdapterList extends RecyclerView.Adapter {

		/**
		 * View type ids; getItemViewType chooses between them by the entry's runtime type, Media
		 * or anything else.
		 */
		private final int ITEM_TYPE_HEADER = 1;
		private final int ITEM_TYPE_MEDIA = 2;
		/**
		 * Sentinel returned by the header-position helpers when the header is already in the list;
		 * callers insert only for values of 0 or more.
		 */
		private final int HEADER_ADDED = -1;
		private List<Object> items;
		private ArrayList<Media> itemsPendingDeleteRemoval;
		private ArrayList<Media> itemsPendingMarkAsRemoval;
		/**
		 * Only true is set in this class; while true, rows waiting on undo and headers cannot be
		 * swiped.
		 */
		boolean undoOn = true;
		/**
		 * Keyed by the Media object itself; onBindViewHolder checks these maps to choose the undo
		 * layout.
		 */
		HashMap<Media, Runnable> pendingDeleteRunnables = new HashMap<>();
		HashMap<Media, Runnable> pendingMarkAsRunnables = new HashMap<>();
		/**
		 * Created on the thread that builds the adapter and runs the delayed delete and
		 * section-change Runnables there.
		 */
		private Handler handler = new Handler();


		public AdapterList(List<Object> items) {

			this.items = items;
			itemsPendingDeleteRemoval = new ArrayList<>();
			itemsPendingMarkAsRemoval = new ArrayList<>();
		}


		/**
		 * Swaps the list wholesale; any pending undo entries keep pointing at objects from the old
		 * list.
		 */
		public void updateList(List<Object> items) {

			this.items = items;
			notifyDataSetChanged();
		}


		/**
		 * Passing null removes every queued Runnable and message, but leaves the pending lists and
		 * maps filled.
		 */
		public void clearHandler() {

			try {

				if (handler != null) {

					handler.removeCallbacksAndMessages(null);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}


		@Override
		public int getItemViewType(int position) {

			if (items.get(position) instanceof Media) {

				return ITEM_TYPE_MEDIA;
			}
			else {

				return ITEM_TYPE_HEADER;
			}
		}


		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			// Stays null only for a view type other than the two produced by getItemViewType.
			RecyclerView.ViewHolder viewHolder = null;

			switch (viewType) {

				case ITEM_TYPE_HEADER:

					View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media_header, parent, false);
					viewHolder = new ViewHolderHeader(headerView);

					break;


				case ITEM_TYPE_MEDIA:

					View mediaView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media, parent, false);
					viewHolder = new ViewHolderMedia(mediaView);

					break;
			}

			return viewHolder;
		}


		/**
		 * A Media row binds in one of three states: waiting to be deleted, waiting to change
		 * section, or normal. Normal rows then split by usernameFilter (full list or profile list)
		 * and by whether the item has a username yet. Every branch sets the visibilities it uses,
		 * because holders are recycled.
		 */
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

			if (items.get(position) instanceof Media) {

				final ViewHolderMedia viewHolderMedia = (ViewHolderMedia) holder;
				final Media item = (Media) items.get(position);

				// Undo state for a queued delete: the content is hidden and the undo text sits
				// right-aligned on the delete colour, matching the left swipe.
				if (pendingDeleteRunnables.containsKey(item)) {

					viewHolderMedia.txtUndo.setVisibility(View.VISIBLE);
					viewHolderMedia.txtUndo.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					viewHolderMedia.itemView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.swipe_background_right));
					viewHolderMedia.layItem.setVisibility(View.GONE);
					viewHolderMedia.layRetry.setVisibility(View.GONE);

					viewHolderMedia.txtUndo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// Cancels the delayed remove, clears both records of the pending
							// delete and rebinds so the row shows its content again.
							Runnable pendingRemovalRunnable = pendingDeleteRunnables.get(item);
							pendingDeleteRunnables.remove(item);
							if (pendingRemovalRunnable != null) {

								handler.removeCallbacks(pendingRemovalRunnable);
							}
							itemsPendingDeleteRemoval.remove(item);

							notifyItemChanged(items.indexOf(item));
						}
					});
				}

				else if (pendingMarkAsRunnables.containsKey(item)) {

					// Undo state for a queued section change: left-aligned on the other colour,
					// matching the right swipe.
					viewHolderMedia.txtUndo.setVisibility(View.VISIBLE);
					viewHolderMedia.txtUndo.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					viewHolderMedia.itemView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.swipe_background_left));
					viewHolderMedia.layItem.setVisibility(View.GONE);
					viewHolderMedia.layRetry.setVisibility(View.GONE);

					viewHolderMedia.txtUndo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							Runnable pendingRemovalRunnable = pendingMarkAsRunnables.get(item);
							pendingMarkAsRunnables.remove(item);
							if (pendingMarkAsRunnables != null) {

								handler.removeCallbacks(pendingRemovalRunnable);
							}
							itemsPendingMarkAsRemoval.remove(item);

							notifyItemChanged(items.indexOf(item));
						}
					});
				}

				else {

					viewHolderMedia.layItem.setVisibility(View.VISIBLE);
					viewHolderMedia.txtCaption.setLines(2);
					viewHolderMedia.lay.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {

							// Moves the ripple's origin to the touch point on API 21 and later;
							// returning false lets the click continue to the row.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

								v.findViewById(R.id.layClick).getBackground().setHotspot(event.getX(), event.getY());
							}

							return false;
						}
					});

					// Full list: shows user name and profile image, and asks the host for any
					// media files that are missing.
					if (usernameFilter == null) {

						// A null username means the item's details are not loaded yet, so the row
						// shows placeholders instead.
						if (item.getUsername() != null) {

							imageLoader.DisplayImage(item.getThumbnail(), viewHolderMedia.imgThumb, getResources().getDimensionPixelSize(R.dimen.image_size), false, item, new ImageLoader.OnLoadCompleteListener() {
								@Override
								public void onLoadComplete(Boolean complete, Media media) {

									// A false result asks the host to download the thumbnail,
									// flagging the item with setNotifyApp first.
									if (!complete) {
										media.setNotifyApp(true);

										Bundle bundle = new Bundle();
										bundle.putInt("operationAction", C.BUNDLE_OPERATION_NEW_TASK_DOWNLOAD_IMAGE);
										bundle.putParcelable("item", media);
										callBack.onFragmentOperation(getTag(), bundle);
									}
								}
							});

							imageLoader.DisplayImage(item.getProfile_picture(), viewHolderMedia.imgProfileImage, getResources().getDimensionPixelSize(R.dimen.profile_image_size), true, item, new ImageLoader.OnLoadCompleteListener() {
								@Override
								public void onLoadComplete(Boolean complete, Media media) {

									if (!complete) {
										media.setNotifyApp(true);

										Bundle bundle = new Bundle();
										bundle.putInt("operationAction", C.BUNDLE_OPERATION_NEW_TASK_DOWNLOAD_USER_IMAGE);
										bundle.putParcelable("item", media);
										callBack.onFragmentOperation(getTag(), bundle);
									}
								}
							});

							//check video cache
							if (item.getVideo() != null) {

								// Only a video that is not already in the loader's cache triggers
								// a download request.
								if (!imageLoader.hasCache(item.getVideo())) {

									item.setNotifyApp(true);
									Bundle bundle = new Bundle();
									bundle.putInt("operationAction", C.BUNDLE_OPERATION_NEW_TASK_DOWNLOAD_VIDEO);
									bundle.putParcelable("item", item);
									callBack.onFragmentOperation(getTag(), bundle);
								}
							}

							viewHolderMedia.txtCaption.setText(item.getCaption());
							viewHolderMedia.txtCaption.setBackgroundColor(Color.TRANSPARENT);
							viewHolderMedia.txtUserName.setText(item.getUsername());
							viewHolderMedia.txtUserName.setBackgroundColor(Color.TRANSPARENT);
							viewHolderMedia.layUsername.setVisibility(View.VISIBLE);

							viewHolderMedia.layUsername.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {

									if (callBack != null) {

										// Drops all queued undo actions before leaving for the
										// user's details, so they are never committed.
										clearHandler();

										Bundle bundle = new Bundle();
										bundle.putInt("operationAction", C.OPERATION_USER_DETAILS);
										bundle.putString("user", item.getUsername());
										callBack.onFragmentOperation(getTag(), bundle);
									}
								}
							});

							if (item.getVideo() == null) {

								viewHolderMedia.imgVideo.setVisibility(View.GONE);
							}
							else {

								viewHolderMedia.imgVideo.setVisibility(View.VISIBLE);
							}

							viewHolderMedia.layRetry.setVisibility(View.GONE);
							viewHolderMedia.itemView.setBackgroundColor(Color.WHITE);

							// A nonzero repostedAt marks the row as reposted; 0 means new.
							if (item.getRepostedAt() != 0) {

								viewHolderMedia.layReposted.setVisibility(View.VISIBLE);
							}
							else {

								viewHolderMedia.layReposted.setVisibility(View.GONE);
							}
						}
						else {

							//show as loading
							viewHolderMedia.imgThumb.setImageResource(R.drawable.image_loading_rectangle_placeholder);
							viewHolderMedia.imgProfileImage.setImageResource(R.drawable.image_loading_round_placeholder);
							viewHolderMedia.txtCaption.setText("");
							viewHolderMedia.txtUserName.setText("");
							viewHolderMedia.imgVideo.setVisibility(View.GONE);

							// Retry takes precedence over loading: the retry icon and message
							// replace the spinner.
							if (item.isEnableRetry()) {

								viewHolderMedia.layUsername.setVisibility(View.GONE);
								viewHolderMedia.txtCaption.setText(getString(R.string.retry_media_message));
								viewHolderMedia.txtCaption.setLines(4);
								viewHolderMedia.imgVideo.setVisibility(View.GONE);
								viewHolderMedia.layRetry.setVisibility(View.VISIBLE);
								viewHolderMedia.itemView.setBackgroundColor(Color.WHITE);
								viewHolderMedia.spinner.setVisibility(View.GONE);
								viewHolderMedia.imgRetry.setVisibility(View.VISIBLE);
								viewHolderMedia.txtCaption.setBackgroundColor(Color.TRANSPARENT);
							}
							else if (item.isLoading()) {

								viewHolderMedia.layRetry.setVisibility(View.VISIBLE);
								viewHolderMedia.spinner.setVisibility(View.VISIBLE);
								viewHolderMedia.itemView.setBackgroundColor(Color.WHITE);
								viewHolderMedia.imgRetry.setVisibility(View.GONE);
								viewHolderMedia.txtCaption.setLines(2);
								viewHolderMedia.txtUserName.setBackgroundResource(R.drawable.image_loading_rectangle_placeholder);
								viewHolderMedia.txtCaption.setBackgroundResource(R.drawable.image_loading_rectangle_placeholder);
							}
							else {

								viewHolderMedia.layRetry.setVisibility(View.GONE);
								viewHolderMedia.itemView.setBackgroundColor(Color.WHITE);
							}
						}
					}
					else {

						// Profile list: no user name or profile image, and the caption gets 4
						// lines instead of 2.
						if (item.getUsername() != null) {

							// the video cache is not checked on the repost profile

							imageLoader.DisplayImage(item.getThumbnail(), viewHolderMedia.imgThumb, getResources().getDimensionPixelSize(R.dimen.image_size), false);

							viewHolderMedia.txtCaption.setText(item.getCaption());
							viewHolderMedia.txtCaption.setLines(4);
							viewHolderMedia.txtCaption.setBackgroundColor(Color.TRANSPARENT);
							viewHolderMedia.layUsername.setVisibility(View.GONE);

							if (item.getVideo() == null) {

								viewHolderMedia.imgVideo.setVisibility(View.GONE);
							}
							else {

								viewHolderMedia.imgVideo.setVisibility(View.VISIBLE);
							}

							viewHolderMedia.layRetry.setVisibility(View.GONE);
							viewHolderMedia.itemView.setBackgroundColor(Color.WHITE);

							if (item.getRepostedAt() != 0) {

								viewHolderMedia.layReposted.setVisibility(View.VISIBLE);
							}
							else {

								viewHolderMedia.layReposted.setVisibility(View.GONE);
							}
						}
						else {

							//show as loading
							viewHolderMedia.imgThumb.setImageResource(R.drawable.image_loading_rectangle_placeholder);
							viewHolderMedia.imgProfileImage.setImageResource(R.drawable.image_loading_round_placeholder);
							viewHolderMedia.txtCaption.setText("");
							viewHolderMedia.txtUserName.setText("");

							if (item.isEnableRetry()) {

								viewHolderMedia.layUsername.setVisibility(View.GONE);
								viewHolderMedia.txtCaption.setText(getString(R.string.retry_media_message));
								viewHolderMedia.txtCaption.setLines(4);
								viewHolderMedia.imgVideo.setVisibility(View.GONE);
								viewHolderMedia.layRetry.setVisibility(View.VISIBLE);
								viewHolderMedia.itemView.setBackgroundColor(Color.WHITE);
								viewHolderMedia.spinner.setVisibility(View.GONE);
								viewHolderMedia.imgRetry.setVisibility(View.VISIBLE);
								viewHolderMedia.txtCaption.setBackgroundColor(Color.TRANSPARENT);
							}
							else if (item.isLoading()) {

								viewHolderMedia.layUsername.setVisibility(View.GONE);
								viewHolderMedia.layRetry.setVisibility(View.VISIBLE);
								viewHolderMedia.spinner.setVisibility(View.VISIBLE);
								viewHolderMedia.itemView.setBackgroundColor(Color.WHITE);
								viewHolderMedia.imgRetry.setVisibility(View.GONE);
								viewHolderMedia.txtCaption.setLines(4);
								viewHolderMedia.txtCaption.setBackgroundResource(R.drawable.image_loading_rectangle_placeholder);
							}
							else {

								viewHolderMedia.layRetry.setVisibility(View.GONE);
								viewHolderMedia.itemView.setBackgroundColor(Color.WHITE);
							}
						}
					}

					// Clears the undo listener so a recycled holder does not keep one from an
					// earlier pending item.
					viewHolderMedia.txtUndo.setVisibility(View.GONE);
					viewHolderMedia.txtUndo.setOnClickListener(null);
				}

				try {

					// Hides the divider when the next entry is a header String and position + 1 is
					// below size - 1; any other case, or an exception, leaves it visible.
					if (position + 1 < items.size() - 1 && items.get(position + 1) instanceof String) {

						viewHolderMedia.divider.setVisibility(View.GONE);
					}
					else {

						viewHolderMedia.divider.setVisibility(View.VISIBLE);
					}
				}
				catch (Exception e) {

					viewHolderMedia.divider.setVisibility(View.VISIBLE);
				}

			}
			else if (items.get(position) instanceof String) {

				final ViewHolderHeader viewHolderHeader = (ViewHolderHeader) holder;
				final String header = (String) items.get(position);

				viewHolderHeader.txtHeaderName.setText(header);

				// Clear-all receives this header's text, which clearAll compares with the two
				// header strings to choose the rows.
				viewHolderHeader.txtClearAll.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						clearAll(header);
					}
				});
			}
		}


		@Override
		public int getItemCount() {

			return items != null ? items.size() : 0;
		}


		public boolean isUndoOn() {

			return undoOn;
		}


		public void setUndoOn(boolean undoOn) {

			this.undoOn = undoOn;
		}


		/**
		 * Treats headers and negative positions such as NO_POSITION as pending, which is how
		 * getSwipeDirs keeps headers from being swiped.
		 */
		public boolean isPendingDeleteRemoval(int position) {

			if (position >= 0) {

				if (items.get(position) instanceof Media) {

					Media item = (Media) items.get(position);
					return itemsPendingDeleteRemoval.contains(item);
				}
				else {

					return true;
				}
			}
			else {

				return true;
			}
		}


		public boolean isPendingMarkAsRemoval(int position) {

			if (position >= 0) {

				if (items.get(position) instanceof Media) {

					Media item = (Media) items.get(position);
					return itemsPendingMarkAsRemoval.contains(item);
				}
				else {

					return true;
				}
			}
			else {

				return true;
			}
		}


		/**
		 * Casts without checking, so the position must hold a Media; getSwipeDirs ensures that for
		 * swipes. A second call for the same item is ignored.
		 */
		public void pendingDeleteRemoval(int position) {

			final Media item = (Media) items.get(position);
			if (!itemsPendingDeleteRemoval.contains(item)) {

				itemsPendingDeleteRemoval.add(item);

				notifyItemChanged(position);

				Runnable pendingRemovalRunnable = new Runnable() {
					@Override
					public void run() {
						remove(item);
					}
				};
				// After 3000 ms remove deletes the item from the database and the list, unless the
				// undo click has removed this Runnable first.
				handler.postDelayed(pendingRemovalRunnable, 3000);
				pendingDeleteRunnables.put(item, pendingRemovalRunnable);
			}
		}


		public void pendingMarkAsRemoval(int position) {

			final Media item = (Media) items.get(position);
			if (!itemsPendingMarkAsRemoval.contains(item)) {

				itemsPendingMarkAsRemoval.add(item);

				notifyItemChanged(position);

				Runnable pendingRemovalRunnable = new Runnable() {
					@Override
					public void run() {
						changeMarkAsStatus(item);
					}
				};
				handler.postDelayed(pendingRemovalRunnable, 3000);
				pendingMarkAsRunnables.put(item, pendingRemovalRunnable);
			}
		}


		/**
		 * Copies the loaded details into the first row whose URL matches case-insensitively; the
		 * loading flag and repostedAt are not copied.
		 */
		public void updateItem(Media mediaItem) {

			if (items != null) {

				Iterator iItems = items.iterator();
				while (iItems.hasNext()) {

					Object object = iItems.next();

					if (object instanceof Media) {

						Media item = (Media)object;

						if (item.getUrl().equalsIgnoreCase(mediaItem.getUrl())) {

							item.setUsername(mediaItem.getUsername());
							item.setThumbnail(mediaItem.getThumbnail());
							item.setProfile_picture(mediaItem.getProfile_picture());
							item.setMedia_id(mediaItem.getMedia_id());
							item.setAspect_ratio(mediaItem.getAspect_ratio());
							item.setImage(mediaItem.getImage());
							item.setCaption(mediaItem.getCaption());
							item.setVideo(mediaItem.getVideo());
							item.setEnableRetry(mediaItem.isEnableRetry());

							notifyItemChanged(items.indexOf(object));

							break;
						}
					}
				}
			}
		}


		/**
		 * Updates every row of that user, compared case-insensitively, because several rows can
		 * share one profile picture.
		 */
		public void updateUserProfileImageUrl(String username, String url) {

			if (items != null) {

				Iterator iItems = items.iterator();
				while (iItems.hasNext()) {

					Object object = iItems.next();

					if (object instanceof Media) {

						Media item = (Media)object;

						if (item.getUsername() != null && item.getUsername().equalsIgnoreCase(username)) {

							item.setProfile_picture(url);

							notifyItemChanged(items.indexOf(object));
						}
					}
				}
			}
		}


		/**
		 * Changes nothing unless the database reports a deleted row. After removal the cache files
		 * are cleared and the host is told to drop queued work for the URL; then either the
		 * tutorial is requested or empty section headers are removed.
		 */
		public void remove(Media item) {

			if (db.deleteMedia(item.getUrl(), item.getId()) > 0) {

				if (itemsPendingDeleteRemoval.contains(item)) {

					itemsPendingDeleteRemoval.remove(item);
				}
				if (items.contains(item)) {

					int position = items.indexOf(item);
					items.remove(item);

					notifyItemRemoved(position);
				}

				clearCacheForRemovedMedia(item);
				clearHandlerThreadQueueForRemovedMedia(item);

				if (!hasMedia()) {

					if (callBack != null) {

						Bundle bundle = new Bundle();
						bundle.putInt("operationAction", C.OPERATION_TUTORIAL);
						callBack.onFragmentOperation(getTag(), bundle);
					}
				}
				else {

					processHeaders();
				}
			}
		}


		/**
		 * Cleanup only: the list itself is not touched here, because onCompleted rebuilds it from
		 * the database. Returns false only if cleanup throws.
		 */
		public boolean removeFromBackgroundThread(Media item) {

			boolean success = false;

			try {

				clearHandlerThreadQueueForRemovedMedia(item);

				if (itemsPendingDeleteRemoval.contains(item)) {

					itemsPendingDeleteRemoval.remove(item);
				}
				clearCacheForRemovedMedia(item);

				success = true;
			}
			catch (Exception e) {
			}

			return success;
		}


		/**
		 * Run after a section clear: an empty full list asks for the tutorial, an empty profile
		 * list asks the host to go back.
		 */
		public void updateAfterDeleteFromBackground() {

			if (!hasMedia()) {

				if (callBack != null) {

					Bundle bundle = new Bundle();

					if (usernameFilter == null) {

						bundle.putInt("operationAction", C.OPERATION_TUTORIAL);
					}
					else {

						bundle.putInt("operationAction", C.OPERATION_BACK);
					}

					callBack.onFragmentOperation(getTag(), bundle);
				}
			}
		}


		/**
		 * The URL is the key the host uses to find queued work for this item.
		 */
		private void clearHandlerThreadQueueForRemovedMedia(Media item) {

			if (callBack != null) {

				Bundle bundle = new Bundle();
				bundle.putInt("operationAction", C.BUNDLE_OPERATION_CLEAR_QUEUE);
				bundle.putString("item", item.getUrl());
				callBack.onFragmentOperation(getTag(), bundle);
			}
		}


		/**
		 * Precondition: the list is not empty, since getNewHeaderPosition reads index 0. If the
		 * new header is missing it is inserted at 0, and the item always goes at index 1 under it.
		 */
		public void addProcessedItemAtTop(Media item) {

			int pos = getNewHeaderPosition();
			if (pos != HEADER_ADDED) {

				adapterList.add(0, getString(R.string.header_new));
				notifyItemInserted(0);
			}

			items.add(1, item);
			notifyItemInserted(1);
		}


		/**
		 * Position 0 is skipped; a non-empty list built here always starts with a header there.
		 */
		public void setItemChanged(Media item) {

			int itemPos = getItemPosition(item);

			if (itemPos > 0) {

				items.set(itemPos, item);
				notifyItemChanged(itemPos);
			}
		}


		/**
		 * Matches the stored URL against either the incoming URL or the URL the item had before a
		 * redirect; returns -1 when no row matches.
		 */
		private int getItemPosition(Media mediaItem) {

			Iterator iItems = items.iterator();
			while (iItems.hasNext()) {

				Object object = iItems.next();

				if (object instanceof Media) {

					Media item = (Media)object;

					if (item.getUrl().equals(mediaItem.getUrl()) || item.getUrl().equals(mediaItem.getUrlBeforeRedirect())) {

						return items.indexOf(object);
					}
				}
			}

			return -1;
		}


		/**
		 * The profile picture file is removed only when no stored row still refers to that URL.
		 * For images, the thumbnail goes, plus the full image when its URL differs. For videos,
		 * the image and video files go.
		 */
		private void clearCacheForRemovedMedia(Media item) {

			if (!db.userUrlExistsInDb(item.getProfile_picture())) {

				imageLoader.deleteCacheFile(item.getProfile_picture());
			}

			if (item.getVideo() == null) {

				imageLoader.deleteCacheFile(item.getThumbnail());

				if (item.getThumbnail() != null && item.getImage() !=null) {

					// if the image url differs from the thumbnail url, remove the image as well
					if (!item.getThumbnail().equals(item.getImage())) {

						imageLoader.deleteCacheFile(item.getImage());
					}
				}
			}
			else {

				imageLoader.deleteCacheFile(item.getImage());
				imageLoader.deleteCacheFile(item.getVideo());
			}
		}


		public class ViewHolderMedia extends RecyclerView.ViewHolder implements View.OnClickListener {

			private FrameLayout lay, layItem;
			private LinearLayout layReposted;
			private ImageView imgProfileImage, imgThumb;
			private LinearLayout layUsername;
			private TextView txtUserName, txtCaption;
			private ImageView imgVideo;
			private LinearLayout layRetry;
			private TextView txtUndo;
			private View divider;
			private ImageView imgRetry;
			private ProgressBar spinner;


			public ViewHolderMedia(View itemView) {

				super(itemView);

				// The whole row is clickable; the ripple hotspot is set separately through the
				// touch listener on lay.
				itemView.setOnClickListener(this);

				lay = (FrameLayout) itemView.findViewById(R.id.lay);
				layItem = (FrameLayout) itemView.findViewById(R.id.layItem);
				layReposted = (LinearLayout) itemView.findViewById(R.id.layReposted);
				imgProfileImage = (ImageView) itemView.findViewById(R.id.imgProfileImage);
				imgThumb = (ImageView) itemView.findViewById(R.id.imgThumb);
				layUsername = (LinearLayout) itemView.findViewById(R.id.layUsername);
				txtUserName = (TextView) itemView.findViewById(R.id.txtUserName);
				txtCaption = (TextView) itemView.findViewById(R.id.txtCaption);
				imgVideo = (ImageView) itemView.findViewById(R.id.imgVideo);
				layRetry = (LinearLayout) itemView.findViewById(R.id.layRetry);
				txtUndo = (TextView) itemView.findViewById(R.id.txtUndo);
				divider = itemView.findViewById(R.id.divider);
				imgRetry = (ImageView) itemView.findViewById(R.id.imgRetry);
				spinner = (ProgressBar) itemView.findViewById(R.id.spinner);
			}


			@Override
			public void onClick(View v) {

				try {

					// Any exception, such as a stale adapter position, is swallowed, so a click on
					// a changing list does nothing.
					if (items != null && items.size() >= getAdapterPosition() && items.get(getAdapterPosition()) instanceof Media) {

						Media item = (Media) items.get(getAdapterPosition());

						// Rows that failed or have no details yet are retried by URL, unless they
						// are already loading. Setting loading and rebinding shows the spinner,
						// and a second tap during the retry is ignored.
						if (item.isEnableRetry() || item.getUsername() == null) {

							if (!item.isLoading()) {

								if (callBack != null) {

									Bundle bundle = new Bundle();
									bundle.putInt("operationAction", C.OPERATION_RETRY_MEDIA);
									bundle.putString("item", ((Media) items.get(getAdapterPosition())).getUrl());
									callBack.onFragmentOperation(getTag(), bundle);
								}

								item.setEnableRetry(false);
								item.setLoading(true);

								notifyItemChanged(getAdapterPosition());
							}
						}
						else {

							// A loaded row opens the repost flow with the whole Media parcelled.
							// Queued undo actions are dropped first.
							if (callBack != null) {

								clearHandler();

								Bundle bundle = new Bundle();
								bundle.putInt("operationAction", C.OPERATION_REPOST);
								bundle.putParcelable("mediaid", (Media) items.get(getAdapterPosition()));
								callBack.onFragmentOperation(getTag(), bundle);
							}
						}
					}
				}
				catch (Exception e) {
				}
			}
		}


		public class ViewHolderHeader extends RecyclerView.ViewHolder {

			private TextView txtHeaderName, txtClearAll;


			public ViewHolderHeader(View itemView) {

				super(itemView);

				txtHeaderName = (TextView) itemView.findViewById(R.id.txtHeaderName);
				txtClearAll = (TextView) itemView.findViewById(R.id.txtClearAll);
			}
		}


		/**
		 * Returns null for header positions; the right-swipe drawing uses that to pick its label.
		 */
		public Media getMedia(int position) {

			if (items.get(position) instanceof Media) {

				return (Media)items.get(position);
			}
			else {

				return null;
			}
		}


		/**
		 * The position is used as the id.
		 */
		@Override
		public long getItemId(int position) {

			return position;
		}


		/**
		 * First case-insensitive URL match only; the row is rebound so it shows the retry state.
		 */
		public void makeItemRetryable(String itemUrl) {

			if (items != null) {

				Iterator iItems = items.iterator();
				while (iItems.hasNext()) {

					Object object = iItems.next();
					if (object instanceof Media) {

						Media item = (Media)object;
						if (item.getUrl().equalsIgnoreCase(itemUrl)) {

							item.setEnableRetry(true);
							item.setLoading(false);

							notifyItemChanged(items.indexOf(object));

							break;
						}
					}
				}
			}
		}


		/**
		 * Unlike makeItemRetryable this does not rebind, so the row shows the change only when it
		 * is next bound.
		 */
		public void makeItemNotRetryable(String itemUrl) {

			if (items != null) {

				Iterator iItems = items.iterator();
				while (iItems.hasNext()) {

					Object object = iItems.next();
					if (object instanceof Media) {

						Media item = (Media)object;
						if (item.getUrl().equalsIgnoreCase(itemUrl)) {

							item.setEnableRetry(false);
							item.setLoading(false);

							break;
						}
					}
				}
			}
		}


		/**
		 * Removes only the first row with a matching URL. The empty check and header cleanup then
		 * run even if nothing matched.
		 */
		public void removeFailedItem(Media mediaItem) {

			if (items != null) {

				Iterator iItems = items.iterator();
				while (iItems.hasNext()) {

					Object object = iItems.next();

					if (object instanceof Media) {

						Media item = (Media)object;

						if (item.getUrl().equalsIgnoreCase(mediaItem.getUrl())) {

							int position = items.indexOf(object);
							items.remove(position);
							notifyItemRemoved(position);

							break;
						}
					}
				}

				if (!hasMedia()) {

					if (callBack != null) {

						Bundle bundle = new Bundle();
						bundle.putInt("operationAction", C.OPERATION_TUTORIAL);
						callBack.onFragmentOperation(getTag(), bundle);
					}
				}
				else {

					processHeaders();
				}
			}
		}


		/**
		 * Confirms through a dialog, then deletes every row of the chosen section. The rows are
		 * chosen by repostedAt: 0 for the new header, greater than 0 for the reposted header. A
		 * header text matching neither selects nothing and the task is never started.
		 */
		private void clearAll(final String headerName) {

			final CustomFragmentDialog fragmentDialog = CustomFragmentDialog.newInstance(getString(R.string.clear_all_title, headerName), getString(R.string.clear_all_message), getString(R.string.delete), getString(R.string.cancel));
			fragmentDialog.setOnPositiveButtonCallback(new CustomFragmentDialog.OnPositiveButton() {
				@Override
				public void onPositiveButton(Bundle args) {

					fragmentDialog.dismissAllowingStateLoss();

					ArrayList<Media> media = new ArrayList<>();

					if (headerName.equalsIgnoreCase(getString(R.string.header_new))) {

						Iterator iItems = items.iterator();
						while (iItems.hasNext()) {

							Object object = iItems.next();

							if (object instanceof Media) {

								Media item = (Media) object;

								if (item.getRepostedAt() == 0) {

									media.add(item);
								}
							}
						}
					}
					else if (headerName.equalsIgnoreCase(getString(R.string.header_reposted))) {

						Iterator iItems = items.iterator();
						while (iItems.hasNext()) {

							Object object = iItems.next();

							if (object instanceof Media) {

								Media item = (Media) object;

								if (item.getRepostedAt() > 0) {

									media.add(item);
								}
							}
						}
					}

					if (media.size() > 0) {

						// The progress dialog shows the task's percentages and is dismissed in
						// onCompleted.
						final CustomFragmentDialog progressDialog = CustomFragmentDialog.newInstance(true, getString(R.string.deleting), null, false);
						progressDialog.show(getChildFragmentManager(), HomeActivity.FRAGMENT_TAGS.DIALOG_PROGRESSBAR.toString());

						// Stored in the fragment's field so onDestroy can cancel this task.
						deleteTask = new DeleteTask(FragmentMediaList.this);

						deleteTask.setTaskListener(new DeleteTask.TaskListener() {

							@Override
							public void onProgressUpdate(int percent) {

								progressDialog.updateProgress(percent);
							}


							@Override
							public void onCompleted() {

								// Rebuilds from the database instead of removing rows one by one,
								// since the background pass left the list untouched.
								adapter.updateList(prepareAdapterList());
								updateAfterDeleteFromBackground();

								progressDialog.dismissAllowingStateLoss();
								deleteTask.setTaskListener(null);
							}
						});
						deleteTask.execute(media);
					}
				}
			});
			// Shown only while the fragment is attached, as getChildFragmentManager needs an
			// attached fragment.
			if (isAdded()) {

				fragmentDialog.show(getChildFragmentManager(), HomeActivity.FRAGMENT_TAGS.NONE.toString());
			}
		}


		private boolean hasMedia() {

			if (items != null) {

				Iterator iItems = items.iterator();
				while (iItems.hasNext()) {

					Object object = iItems.next();
					if (object instanceof Media) {

						return true;
					}
				}
			}

			return false;
		}


		/**
		 * Toggles the item's section in the database, then moves its row. First it clears its own
		 * queued Runnable, since an undo after this point would have nothing to cancel.
		 */
		public void changeMarkAsStatus(Media item) {

			Runnable pendingRemovalRunnable = pendingMarkAsRunnables.get(item);
			pendingMarkAsRunnables.remove(item);
			if (pendingRemovalRunnable != null) {

				handler.removeCallbacks(pendingRemovalRunnable);
			}

			// A positive value means reposted, so it toggles to 0 (new); 0 becomes the current
			// time (reposted).
			long repostedTimestamp;
			if (item.getRepostedAt() > 0) {

				repostedTimestamp = 0;
			}
			else {

				repostedTimestamp = System.currentTimeMillis();
			}

			if (db.updateRepostedMedia(item.getUrl(), repostedTimestamp, item.getId()) > 0) {

				if (itemsPendingMarkAsRemoval.contains(item)) {

					itemsPendingMarkAsRemoval.remove(item);
				}
				if (items.contains(item)) {

					int position = items.indexOf(item);
					items.remove(item);

					notifyItemRemoved(position);
				}

				int pos = -1;

				// Now reposted: the row goes directly under the reposted header, or the header and
				// row are appended at the end if that header is missing.
				if (repostedTimestamp > 0) {

					item.setRepostedAt(repostedTimestamp);

					Iterator iItems = items.iterator();
					while (iItems.hasNext()) {

						Object object = iItems.next();

						if (object instanceof String) {

							if (((String) object).equalsIgnoreCase(getString(R.string.header_reposted))) {

								pos = items.indexOf(object) + 1;

								break;
							}
						}
					}

					if (pos >= 0) {

						items.add(pos, item);
						notifyItemInserted(pos);
					}
					else {

						items.add(items.size(), getString(R.string.header_reposted));
						notifyItemInserted(items.size() - 1);

						items.add(items.size(), item);
						notifyItemInserted(items.size() - 1);
					}
				}
				else if (repostedTimestamp == 0) {

					// Now new: the row goes before the first Media created earlier than it, or
					// before the reposted header, whichever comes first. Example: [new, A(5),
					// B(3), reposted, C] with the item created at 4 gives an insert at index 2,
					// before B. If neither is found the row is not reinserted.
					item.setRepostedAt(repostedTimestamp);

					Iterator iItems = items.iterator();
					while (iItems.hasNext()) {

						Object object = iItems.next();
						if (object instanceof Media) {

							if (((Media) object).getCreatedAt() < item.getCreatedAt()) {

								pos = items.indexOf(object);

								break;
							}
						}
						if (object instanceof String) {

							if (((String) object).equalsIgnoreCase(getString(R.string.header_reposted))) {

								pos = items.indexOf(object);

								break;
							}
						}
					}

					if (pos >= 0) {

						items.add(pos, item);
						notifyItemInserted(pos);
					}
				}

				// Adds or removes section headers to match the rows after the move.
				processHeaders();
			}
		}


		/**
		 * Keeps headers in step with content: a section with no rows loses its header, and a
		 * section with rows but no header gets one. The new header goes at index 0; the reposted
		 * header goes just before the first reposted row.
		 */
		private void processHeaders() {

			int pos = -1;

			if (!hasNewMedia()) {

				Iterator iItems = items.iterator();
				while (iItems.hasNext()) {

					Object object = iItems.next();
					if (object instanceof String) {

						if (((String) object).equalsIgnoreCase(getString(R.string.header_new))) {

							pos = items.indexOf(object);

							break;
						}
					}
				}

				if (pos >= 0) {

					items.remove(pos);
					notifyItemRemoved(pos);
				}
			}
			else {

				pos = getNewHeaderPosition();

				if (pos >= 0) {

					items.add(pos, getString(R.string.header_new));
					notifyItemInserted(pos);
				}
			}

			if (!hasRepostedMedia()) {

				Iterator iItems = items.iterator();
				while (iItems.hasNext()) {

					Object object = iItems.next();
					if (object instanceof String) {

						if (((String) object).equalsIgnoreCase(getString(R.string.header_reposted))) {

							pos = items.indexOf(object);

							break;
						}
					}
				}

				if (pos >= 0) {

					items.remove(pos);
					notifyItemRemoved(pos);
				}
			}
			else {

				pos = getRepostedHeaderPosition();

				if (pos >= 0) {

					items.add(pos, getString(R.string.header_reposted));
					notifyItemInserted(pos);
				}
			}
		}


		/**
		 * True as soon as one Media has repostedAt 0.
		 */
		private boolean hasNewMedia() {

			Iterator iItems = items.iterator();
			while (iItems.hasNext()) {

				Object object = iItems.next();

				if (object instanceof Media) {

					if (((Media) object).getRepostedAt() == 0) {

						return true;
					}
				}
			}

			return false;
		}


		private boolean hasRepostedMedia() {

			Iterator iItems = items.iterator();
			while (iItems.hasNext()) {

				Object object = iItems.next();

				if (object instanceof Media) {

					if (((Media) object).getRepostedAt() > 0) {

						return true;
					}
				}
			}

			return false;
		}


		/**
		 * Precondition: the list is not empty. Returns HEADER_ADDED when index 0 already holds the
		 * new header, otherwise 0. Example: [reposted header, C] gives 0.
		 */
		private int getNewHeaderPosition() {

			int pos = 0;

			if (items.get(pos) instanceof String) {

				if (((String)items.get(pos)).equalsIgnoreCase(getString(R.string.header_new))) {

					pos = HEADER_ADDED;
				}
				else {

					pos = 0;
				}
			}

			return pos;
		}


		/**
		 * Walks in order: a reposted header seen first gives HEADER_ADDED, and a reposted Media
		 * seen first gives its index. Example: [new, A, C(reposted)] gives 2. If neither is found
		 * the result is -1.
		 */
		private int getRepostedHeaderPosition() {

			int pos = -1;

			Iterator iItems = items.iterator();
			while (iItems.hasNext()) {

				Object object = iItems.next();

				if (object instanceof String) {

					if (((String) object).equalsIgnoreCase(getString(R.string.header_reposted))) {

						pos = HEADER_ADDED;

						break;
					}
				}
				else if (object instanceof Media) {

					if (((Media) object).getRepostedAt() > 0) {

						pos = items.indexOf(object);

						break;
					}
				}
			}

			return pos;
		}
	}
}
