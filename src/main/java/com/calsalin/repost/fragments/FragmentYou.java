/*
 * Shows a user's profile header over a three-column image grid whose items come from one of three
 * paged sources: feed, own media or liked media, picked with radio buttons. Picking a source,
 * pull-to-refresh, the first layout pass and the scroll listener's load-more call each start a
 * GetUserMedia task. The task reads the current source's page cursor, fetches and parses one page
 * on a worker thread, stores the next cursor, and passes the items to AdapterBackgrounds, which
 * appends them. A cursor of null means start from the first page, and "" means no pages are left.
 * The header is drawn over the grid and slides up as it scrolls, while a placeholder of equal
 * height, added once the header has been measured, keeps the first row below it.
 */
package com.calsalin.repost.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calsalin.repost.R;
import com.calsalin.repost.customviews.HeaderGridView;
import com.calsalin.repost.customviews.MyProgressBar;
import com.calsalin.repost.customviews.SwipeRefreshLayout;
import com.calsalin.repost.helpers.C;
import com.calsalin.repost.helpers.EndlessScrollListener;
import com.calsalin.repost.helpers.ImageLoader;
import com.calsalin.repost.helpers.Utils;
import com.calsalin.repost.objects.InstagramMediaResponse;
import com.calsalin.repost.objects.Media;
import com.calsalin.repost.objects.User;
import com.utils.instagram.wrapper.InstagramWrapper;

import java.util.ArrayList;

/**
 * NewApi is suppressed for the whole class because setTranslationY and executeOnExecutor are
 * called; each executeOnExecutor call is guarded by an SDK check.
 */
@SuppressLint("NewApi")
public class FragmentYou extends BaseFragment
{
	/**
	 * Selects which wrapper endpoint GetUserMedia calls; currentOperation stays 0 until
	 * onCreateView resolves it from the radio group.
	 */
	private final static int OPERATION_FEED = 1;
	private final static int OPERATION_LIKES = 3;
	private final static int OPERATION_MEDIA = 2;

	/**
	 * Kept on the fragment instance, so a recreated view keeps the source chosen before and skips
	 * the radio-group lookup.
	 */
	private int currentOperation = 0;

	/**
	 * First visible grid position saved in onPause and restored by the layout listener when an
	 * existing adapter is reused.
	 */
	private int listIndex;
	private int listTop;

	private LayoutInflater inflater;
	private AdapterBackgrounds adapterBackgrounds;
	private boolean isPro;
	/**
	 * Holds only the most recent page; the adapter keeps the accumulated items.
	 */
	private ArrayList<Media> response;
	private ImageLoader imageLoader;
	private HeaderGridView grid;
	private String accessToken;
	private Button btnUnlockPro;
	private MyProgressBar progress;
	private String hashtag;
	private TextView txtFollowers;
	private TextView txtFollowing;
	private LinearLayout layMain;
	private LinearLayout layGroup;
	private TextView txtUserBio;
	private TextView txtFullName;
	private TextView txtUserName;
	private ImageView imgUser;
	private User user;
	private GetUserMedia getUserMedia;
	private LinearLayout layFollowers;
	private LinearLayout layFollowing;
	private RadioButton radFeed;
	private RadioButton radLikes;
	private RadioButton radMedia;
	private View mHeader;
	/**
	 * Empty grid header with the same height as mHeader, so the first row of images starts below
	 * the overlaid header.
	 */
	private View mPlaceHolderView;
	private int mHeaderHeight;
	/**
	 * Most negative translation allowed for the header, so that layGroup plus 2dp stays on screen;
	 * for example, a 600px header, 120px layGroup and density 2 give -600 + 120 + 4 = -476.
	 */
	private int mMinHeaderTranslation;
	/**
	 * Paging cursors: null asks for the first page, a URL asks for that page, and "" marks the end
	 * of the list.
	 */
	private String nextFeedImagesURL;
	private String nextLikesImagesURL;
	private String nextMediaURL;
	private SwipeRefreshLayout swipeLayout;
	private RadioGroup radGroup;

	@Override
	public void onPause()
	{
		// Read before the view is torn down so the next onCreateView can scroll back to the same
		// row.
		listIndex = grid.getFirstVisiblePosition();
		super.onPause();
	}

	/**
	 * The values go into the arguments bundle, which onCreateView reads back, so they are kept if
	 * the fragment is recreated.
	 */
	public static FragmentYou newInstance(User user, String accessToken, boolean isPro)
	{
		FragmentYou frag = new FragmentYou();
		Bundle args = new Bundle();
		args.putParcelable("user", user);
		args.putString("accessToken", accessToken);
		args.putBoolean("isPro", isPro);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * setList appends once the adapter already has a list, so each call adds one page below the
	 * earlier ones.
	 */
	public void updateImages(ArrayList<Media> result)
	{
		response = result;
		adapterBackgrounds.setList(response);
		adapterBackgrounds.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_you, container, false);
		user = getArguments().getParcelable("user");
		accessToken = getArguments().getString("accessToken");
		hashtag = getArguments().getString(C.BUNDLE_HASHTAG_KEY);
		isPro = getArguments().getBoolean("isPro");

		progress = (MyProgressBar) view.findViewById(R.id.progress);
		progress.setVisibility(View.INVISIBLE);

		imageLoader = new ImageLoader(getActivity());
		// Profile views are filled only when a user was passed; otherwise they keep whatever the
		// layout defines.
		if (user != null)
		{
			imgUser = (ImageView) view.findViewById(R.id.imgUser);
			imgUser.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Bundle bundle = new Bundle();
					bundle.putInt("operationAction", 15);
					callBack.onFragmentOperation(getTag(), bundle);
				}
			});
			txtUserName = (TextView) view.findViewById(R.id.txtUserName);
			if (user.getUserName() != null)
			{
				txtUserName.setText(user.getUserName());
			}
			txtFullName = (TextView) view.findViewById(R.id.txtFullName);
			if (user.getFullName() != null)
			{
				txtFullName.setText(user.getFullName());
			}
			txtUserBio = (TextView) view.findViewById(R.id.txtUserBio);
			// An empty or missing bio hides the view so it leaves no blank line.
			if (user.getBio() != null && !user.getBio().equals(""))
			{
				txtUserBio.setText(user.getBio());
			}
			else
			{
				txtUserBio.setVisibility(View.GONE);
			}
			txtFollowers = (TextView) view.findViewById(R.id.txtFollowers);
			txtFollowing = (TextView) view.findViewById(R.id.txtFollowing);

			txtFollowers.setText(user.getFollowersFormatted());
			txtFollowing.setText(user.getFollowingFormatted());
			if (user.getProfilePicture() != null)
			{
				imageLoader.DisplayImage(user.getProfilePicture(), imgUser, imgUser.getWidth(), true);
			}
		}
		
		swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{		    
			@Override
		    public void onRefresh() 
			{
				// Only the current source's cursor is cleared, so the task refetches that source
				// from its first page.
				switch (currentOperation)
				{
				case OPERATION_FEED:
					nextFeedImagesURL = null;
					break;
				
				case OPERATION_LIKES:
					nextLikesImagesURL = null;
					break;
				
				case OPERATION_MEDIA:
					nextMediaURL = null;
					break;
				
				default:
					break;
				}			
		    	// A new adapter is needed because setList on the old one would append the first
		    	// page after the items already shown.
		    	adapterBackgrounds = new AdapterBackgrounds();
				grid.setAdapter(adapterBackgrounds);
				// cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so a
				// stale page is never appended to the new adapter.
				if (getUserMedia != null && !getUserMedia.isCancelled())
				{
					getUserMedia.cancel(true);
				}
				getUserMedia = new GetUserMedia();
				// From API 11 execute() runs tasks one at a time on a shared serial executor; the
				// thread pool lets this task run without waiting behind others.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					getUserMedia.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else
				{
					getUserMedia.execute();
				}
		    }
		});

		grid = (HeaderGridView) view.findViewById(R.id.grid);
		grid.setOnScrollListener(new EndlessScrollListener()
		{
			@Override
			public void onLoadMore(int page, int totalItemsCount)
			{
				// Loads more only after a first page is shown and while no cursor is "" (end of
				// data); because a source switch clears all three cursors, only the current
				// source's cursor can be non-null, so in practice this tests that one.
				if (adapterBackgrounds != null && adapterBackgrounds.getCount() > 0
						&& (nextFeedImagesURL == null || !nextFeedImagesURL.equalsIgnoreCase(""))
						&& (nextLikesImagesURL == null || !nextLikesImagesURL.equalsIgnoreCase(""))
						&& (nextMediaURL == null || !nextMediaURL.equalsIgnoreCase("")))
				{
					getUserMedia = new GetUserMedia();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					{
						getUserMedia.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else
					{
						getUserMedia.execute();
					}
				}
			}

			@Override
			public void onListScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// The header follows the scroll until it reaches the clamp; for example, scrollY
				// 100 gives -100, while scrollY 1000 with a minimum of -476 gives -476.
				int scrollY = getScrollY();
				if (mHeader != null)
				{
					mHeader.setTranslationY(Math.max(-scrollY, mMinHeaderTranslation));
				}
			}
		});
		LinearLayout layMenu = (LinearLayout) view.findViewById(R.id.layMenu);
		layMenu.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (callBack != null)
				{
					Bundle bundle = new Bundle();
					bundle.putInt("operationAction", 5);
					callBack.onFragmentOperation(getTag(), bundle);
				}
			}
		});
		btnUnlockPro = (Button) view.findViewById(R.id.btnUnlockPro);
		btnUnlockPro.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (callBack != null)
				{
					Bundle bundle = new Bundle();
					bundle.putInt("operationAction", C.OPERATION_UNLOCK_PRO);
					callBack.onFragmentOperation(getTag(), bundle);
				}
			}
		});
		if (isPro)
		{
			btnUnlockPro.setVisibility(View.GONE);
		}

		layGroup = (LinearLayout) view.findViewById(R.id.layGroup);
		mHeader = view.findViewById(R.id.header);

		layMain = (LinearLayout) view.findViewById(R.id.layMain);
		// Heights are only known after layout, so the placeholder and header clamp are computed in
		// the first global layout pass.
		layMain.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener()
		{
			@SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout()
			{
				try
				{
					// getResources and inflation need an attached fragment; the isAdded check
					// skips a pass that comes after detaching, and any exception inside is
					// dropped.
					if (isAdded())
					{
						mHeaderHeight = mHeader.getHeight();
						mMinHeaderTranslation = -mHeaderHeight + layGroup.getHeight() + (int) (2 * getResources().getDisplayMetrics().density);
						mPlaceHolderView = inflater.inflate(R.layout.view_header_placeholder, grid, false);
						AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mHeaderHeight);
						mPlaceHolderView.setLayoutParams(lp);

						// The adapter is detached while the placeholder header is added and set
						// again afterwards, so the grid rebuilds with the placeholder in front of
						// the items.
						grid.setAdapter(null);
						grid.removeHeaderView(mPlaceHolderView);
						grid.addHeaderView(mPlaceHolderView);
						// Removed after the first successful pass; otherwise every relayout would
						// inflate a new placeholder and start another fetch.
						layMain.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						// A non-null adapter means the fragment outlived its old view, so cached
						// items are shown again without a fetch; only a first view starts loading.
						if (adapterBackgrounds != null)
						{
							grid.setAdapter(adapterBackgrounds);
							// Position 0 is already the top, so only a saved non-zero index is
							// restored.
							if (listIndex != 0)
							{
								grid.setSelection(listIndex);
							}
						}
						else
						{
							adapterBackgrounds = new AdapterBackgrounds();
							grid.setAdapter(adapterBackgrounds);
							getUserMedia = new GetUserMedia();
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							{
								getUserMedia.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
							else
							{
								getUserMedia.execute();
							}
						}
					}
				}
				catch (Exception e)
				{
				}
			}
		});

		layFollowers = (LinearLayout) view.findViewById(R.id.layFollowers);
		layFollowers.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (callBack != null)
				{
					Bundle bundle = new Bundle();
					bundle.putInt("operationAction", 1);
					bundle.putString(C.BUNDLE_ACTIONBAR_HEADER_KEY, getString(R.string.followers_header));

					callBack.onFragmentOperation(getTag(), bundle);
				}
			}
		});
		layFollowing = (LinearLayout) view.findViewById(R.id.layFollowing);
		layFollowing.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (callBack != null)
				{
					Bundle bundle = new Bundle();
					bundle.putInt("operationAction", 2);
					bundle.putString(C.BUNDLE_ACTIONBAR_HEADER_KEY, getString(R.string.following_header));
					callBack.onFragmentOperation(getTag(), bundle);
				}
			}
		});

		radLikes = (RadioButton) view.findViewById(R.id.radLikes);
		radMedia = (RadioButton) view.findViewById(R.id.radMedia);
		radFeed = (RadioButton) view.findViewById(R.id.radFeed);
		radGroup = (RadioGroup) view.findViewById(R.id.radGroup);

		// On first creation the source follows the radio button the layout checks; with none
		// checked it falls back to feed and checks that button.
		if (currentOperation == 0)
		{
			switch (radGroup.getCheckedRadioButtonId())
			{
			case R.id.radFeed:
				currentOperation = OPERATION_FEED;
				break;

			case R.id.radMedia:
				currentOperation = OPERATION_MEDIA;
				break;

			case R.id.radLikes:
				currentOperation = OPERATION_LIKES;
				break;

			default:
				currentOperation = OPERATION_FEED;
				radFeed.setChecked(true);
				break;
			}
		}

		radFeed.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each radio handler clears the other two buttons itself, resets every cursor,
				// replaces the adapter and restarts the fetch, the same sequence as a refresh.
				if (radFeed.isChecked())
				{
					radLikes.setChecked(false);
					radMedia.setChecked(false);
					currentOperation = OPERATION_FEED;
					nextFeedImagesURL = null;
					nextMediaURL = null;
					nextLikesImagesURL = null;
					adapterBackgrounds = new AdapterBackgrounds();
					grid.setAdapter(adapterBackgrounds);
					if (getUserMedia != null && !getUserMedia.isCancelled())
					{
						getUserMedia.cancel(true);
					}
					getUserMedia = new GetUserMedia();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					{
						getUserMedia.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else
					{
						getUserMedia.execute();
					}
				}
			}
		});

		radMedia.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (radMedia.isChecked())
				{
					radLikes.setChecked(false);
					radFeed.setChecked(false);
					currentOperation = OPERATION_MEDIA;
					nextFeedImagesURL = null;
					nextMediaURL = null;
					nextLikesImagesURL = null;
					adapterBackgrounds = new AdapterBackgrounds();
					grid.setAdapter(adapterBackgrounds);
					if (getUserMedia != null && !getUserMedia.isCancelled())
					{
						getUserMedia.cancel(true);
					}
					getUserMedia = new GetUserMedia();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					{
						getUserMedia.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else
					{
						getUserMedia.execute();
					}
				}
			}
		});

		radLikes.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (radLikes.isChecked())
				{
					radFeed.setChecked(false);
					radMedia.setChecked(false);
					currentOperation = OPERATION_LIKES;
					nextFeedImagesURL = null;
					nextMediaURL = null;
					nextLikesImagesURL = null;
					adapterBackgrounds = new AdapterBackgrounds();
					grid.setAdapter(adapterBackgrounds);
					if (getUserMedia != null && !getUserMedia.isCancelled())
					{
						getUserMedia.cancel(true);
					}
					getUserMedia = new GetUserMedia();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					{
						getUserMedia.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else
					{
						getUserMedia.execute();
					}
				}
			}
		});

		return view;
	}

	/**
	 * Hands the tapped media item to the host through the callback; nothing happens when no
	 * callback is attached.
	 */
	private void startImageDetailsFragment(Media selectedImage)
	{
		if (callBack != null)
		{
			Bundle bundle = new Bundle();
			bundle.putInt("operationAction", 4);
			bundle.putParcelable("item", selectedImage);

			callBack.onFragmentOperation(getTag(), bundle);
		}
	}

	/**
	 * Grid adapter whose list grows page by page through setList; each cell is a square one third
	 * of the screen width.
	 */
	public class AdapterBackgrounds extends BaseAdapter
	{
		private ArrayList<Media> list = null;

		private int imageSize;

		public AdapterBackgrounds()
		{
			if (isAdded())
			{
				// For example, a 1080px wide display gives 360px cells; if the fragment is not
				// attached, imageSize stays 0.
				imageSize = getActivity().getWindowManager().getDefaultDisplay().getWidth() / 3;
			}
		}

		@Override
		public int getCount()
		{
			// A null list counts as empty, which also stops onLoadMore before the first page
			// arrives.
			return (list != null ? list.size() : 0);
		}

		@Override
		public Media getItem(int position)
		{
			return (list != null ? list.get(position) : null);
		}

		@Override
		public int getViewTypeCount()
		{
			return 1;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * The first call adopts the given list object itself, and later calls add into that same
		 * object.
		 */
		public void setList(ArrayList<Media> newMedia)
		{
			try
			{
				if (list == null)
				{
					list = newMedia;
				}
				else
				{
					// addAll(null) throws a NullPointerException, which the catch drops, so a page
					// without data leaves the list unchanged.
					list.addAll(newMedia);
				}
			}
			catch (Exception e)
			{
			}
		}

		@SuppressLint("InflateParams")
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				holder = new ViewHolder();
				// The holder is stored under the layout id as tag key, so the view's plain tag
				// stays free.
				convertView = inflater.inflate(R.layout.grid_image_item, null);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				// Fixed square cells make rows equal in height, which getScrollY relies on when it
				// multiplies by the first child's height.
				holder.img.setLayoutParams(new FrameLayout.LayoutParams(imageSize, imageSize));
				holder.imgIsVideo = (ImageView) convertView.findViewById(R.id.imgIsVideo);
				convertView.setTag(R.layout.grid_image_item, holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag(R.layout.grid_image_item);
			}

			final Media media = list.get(position);
			imageLoader.DisplayImage(media.getImages().getThumbnail().getUrl(), holder.img, imageSize, false);
			holder.img.setVisibility(View.VISIBLE);
			if (media.isVideo())
			{
				holder.imgIsVideo.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.imgIsVideo.setVisibility(View.GONE);
			}
			// The listener is set again on every bind because recycled cells must open the media
			// they now show, not the media they showed before.
			holder.img.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startImageDetailsFragment(media);
				}
			});

			return convertView;
		}

		public class ViewHolder
		{
			public ImageView imgIsVideo;

			public ImageView img;
		}
	}

	/**
	 * Also hides the unlock button right away; btnUnlockPro must already be bound, so this needs
	 * onCreateView to have run.
	 */
	@Override
	public void setUserIsPro()
	{
		isPro = true;
		btnUnlockPro.setVisibility(View.GONE);
	}

	/**
	 * Fetches one page for currentOperation; error is set on the worker thread and read in
	 * onPostExecute, where it wins over any result.
	 */
	protected class GetUserMedia extends AsyncTask<Void, Void, InstagramMediaResponse>
	{
		private String error = null;

		@Override
		protected InstagramMediaResponse doInBackground(Void... values)
		{
			InstagramMediaResponse webResponse = null;
			try
			{
				// When there is no connection, the network error string is reported and no request
				// is made.
				if (Utils.hasInternet(getActivity()) && !isCancelled())
				{
					String stringResponse = null;
					// The source is read when the task runs, so a switch made before it starts
					// changes which endpoint is called.
					switch (currentOperation)
					{
					case OPERATION_FEED:
						if (nextFeedImagesURL != null)
						{
							stringResponse = InstagramWrapper.getUserFeedPage(nextFeedImagesURL);
						}
						else
						{
							stringResponse = InstagramWrapper.getUserFeed(accessToken);
						}
						Gson gson = new Gson();
						webResponse = gson.fromJson(stringResponse, InstagramMediaResponse.class);
						if (webResponse != null && !isCancelled()) // a cancelled answer leaves the paging alone
						{
							// A non-200 meta code sets the error and leaves the cursor untouched,
							// so the next load asks for the same page again.
							if (webResponse.getMeta() != null && webResponse.getMeta().getCode() != 200)
							{
								error = webResponse.getMeta().getError_message();
							}
							else
							{
								if (webResponse.getPagination() != null && webResponse.getPagination().getNext_url() != null)
								{
									nextFeedImagesURL = webResponse.getPagination().getNext_url();
								}
								else
								{
									// No next URL means this was the last page; "" then stops
									// onLoadMore for this source.
									nextFeedImagesURL = "";
								}
							}
						}
						break;

					case OPERATION_MEDIA:
						if (nextMediaURL != null)
						{
							stringResponse = InstagramWrapper.getUserMediaPage(nextMediaURL);
						}
						else
						{
							stringResponse = InstagramWrapper.getUserMedia(accessToken);
						}
						gson = new Gson();
						webResponse = gson.fromJson(stringResponse, InstagramMediaResponse.class);
						if (webResponse != null && !isCancelled()) // a cancelled answer leaves the paging alone
						{
							if (webResponse.getMeta() != null && webResponse.getMeta().getCode() != 200)
							{
								error = webResponse.getMeta().getError_message();
							}
							else
							{
								if (webResponse.getPagination() != null && webResponse.getPagination().getNext_url() != null)
								{
									nextMediaURL = webResponse.getPagination().getNext_url();
								}
								else
								{
									nextMediaURL = "";
								}
							}
						}
						break;

					case OPERATION_LIKES:
						if (nextLikesImagesURL != null)
						{
							stringResponse = InstagramWrapper.getUserLikedPage(nextLikesImagesURL);
						}
						else
						{
							stringResponse = InstagramWrapper.getUserLiked(accessToken);
						}
						gson = new Gson();
						webResponse = gson.fromJson(stringResponse, InstagramMediaResponse.class);
						if (webResponse != null && !isCancelled()) // a cancelled answer leaves the paging alone
						{
							if (webResponse.getMeta() != null && webResponse.getMeta().getCode() != 200)
							{
								error = webResponse.getMeta().getError_message();
							}
							else
							{
								if (webResponse.getPagination() != null && webResponse.getPagination().getNext_url() != null)
								{
									nextLikesImagesURL = webResponse.getPagination().getNext_url();
								}
								else
								{
									nextLikesImagesURL = "";
								}
							}
						}
						break;

					// currentOperation 0 matches no case, so webResponse stays null and
					// onPostExecute shows nothing.
					default:
						break;
					}
				}
				else
				{
					error = getString(R.string.error_network);
					return null;
				}
			}
			catch (Exception e)
			{
				// Any parse or network exception becomes the error message, and no items are
				// returned.
				error = Utils.getErrorMessage(e);
				Utils.log(error);
				return null;
			}
			// A task cancelled while the request was running returns null even when a page was
			// parsed.
			return (isCancelled() ? null : webResponse);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if (progress != null)
			{
				// Every task start animates the progress bar; onPostExecute or onCancelled moves
				// it to full.
				progress.animateSmooth();
			}
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			// isAdded is checked because onDestroy cancels the task after the fragment may have
			// detached.
			if (progress != null && isAdded())
			{
				progress.animateToMax();
			}
		}

		@Override
		protected void onPostExecute(InstagramMediaResponse result)
		{
			super.onPostExecute(result);
			if (progress != null)
			{
				progress.animateToMax();
			}
			// Stops the refresh spinner whatever started the task, including the first load and
			// load-more.
			swipeLayout.setRefreshing(false);
			// The error goes to the host with the message under "item"; a response that carries an
			// error code is not appended.
			if (error != null)
			{
				if (callBack != null)
				{
					Bundle bundle = new Bundle();
					bundle.putInt("operationAction", C.BUNDLE_OPERATION_ERROR);
					bundle.putString("item", error);
					callBack.onFragmentOperation(getTag(), bundle);
				}
			}
			else if (result != null)
			{
				// The page's items are appended to the current adapter through updateImages.
				updateImages(result.getData());
			}
		}
	}

	// Scroll offset of the grid, counting the placeholder header once it has scrolled past
	public int getScrollY()
	{
		// With no child laid out yet, the grid counts as unscrolled.
		View c = grid.getChildAt(0);
		if (c == null)
		{
			return 0;
		}
		int firstVisiblePosition = grid.getFirstVisiblePosition();
		int headerHeight = 0;
		if (firstVisiblePosition >= 1)
		{
			headerHeight = mPlaceHolderView.getHeight();
		}
		// For example, first visible position 3, row height 360, first child top -50 and
		// placeholder height 600 give 50 + 1080 + 600 = 1730.
		return -c.getTop() + firstVisiblePosition * c.getHeight() + headerHeight;
	}

	@Override
	public void onDestroy()
	{
		// Cancelling here makes AsyncTask skip onPostExecute, so no page is delivered to a
		// destroyed fragment.
		if (getUserMedia != null && !getUserMedia.isCancelled())
		{
			getUserMedia.cancel(true);
		}
		super.onDestroy();
	}
}
