/*
 * Shows one user's profile header and a paged, scrollable grid of that user's media, with all
 * network work done in background tasks. onCreateView reads the user and token from the arguments,
 * binds the header through updateUser and starts GetDataTask to load full details and the follow
 * relationship. After the first layout the grid gets an AdapterBackgrounds, and GetUserMedia loads
 * the first page. The endless scroll listener fetches later pages through nextImagesURL, which
 * GetUserMedia updates and swipe-to-refresh resets. The tasks share user, nextImagesURL and the
 * adapter with the UI thread, and navigation and errors go out through callBack as bundles keyed
 * by "operationAction".
 */
package com.calsalin.repost.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.calsalin.repost.objects.InstagramRelationshipResponse;
import com.calsalin.repost.objects.InstagramUserDetailsResponse;
import com.calsalin.repost.objects.InstagramWebResponse;
import com.calsalin.repost.objects.Media;
import com.calsalin.repost.objects.User;
import com.utils.instagram.wrapper.InstagramWrapper;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class FragmentUserDetails extends BaseFragment {

	private HeaderGridView grid;
	private LinearLayout layMain;
	private AdapterBackgrounds adapterBackgrounds;
	
	private User user;
	private String actionbarHeader;

	/**
	 * First visible grid position, saved in onPause and restored on the next first layout when it
	 * is not 0.
	 */
	private int gridIndex;
	/**
	 * Next media page to request. Null makes GetUserMedia ask for the first page and stops
	 * onLoadMore from loading more. It is written on the background thread in GetUserMedia.
	 */
	private String nextImagesURL;
	private ImageLoader imageLoader; 
	private String accessToken;
	
	public ImageView imgProfileImage;
	public LinearLayout layFollowers, layFollowing;
	public LinearLayout layPhotos;
	public TextView txtFollowers, txtFollowing;
	public TextView txtPhotos;
	public TextView txtUserDetails, txtFollow;
	
	private SwipeRefreshLayout swipeLayout;
	private MyProgressBar progress;
	private InstagramMediaResponse response;
	/**
	 * Kept so AdapterBackgrounds.getView and the bio layout listener can inflate rows and the
	 * placeholder header.
	 */
	public LayoutInflater inflater;
	
	/**
	 * Each running task is held so refresh and onDestroy can cancel it.
	 */
	private GetDataTask getDataTask;
	private GetUserMedia getUserMedia;
	private RelationshipTask relationshipTask;
	
	/**
	 * Most negative Y translation the header may reach while the grid scrolls. It stays 0 until
	 * the bio layout listener computes it, so until then Math.max(-scrollY, 0) keeps the header in
	 * place.
	 */
	private int mMinHeaderTranslation;
    /**
     * Grid header row sized to mHeader's height, so the first media row starts below the header
     * that overlays the grid.
     */
    private View mHeader, mPlaceHolderView;
    private int mHeaderHeight;
	
	private boolean forceMediaReload; //Set when the user id had to be looked up by name, so the media is loaded once the user details arrive.
	
	/**
	 * The user parcel goes under C.BUNDLE_USER_KEY and the token under "accessToken", the keys
	 * onCreateView reads back.
	 */
	public static FragmentUserDetails newInstance(User user, String accessToken) {
		FragmentUserDetails frag = new FragmentUserDetails();
		Bundle args = new Bundle();
		args.putParcelable(C.BUNDLE_USER_KEY, user);
		args.putString("accessToken", accessToken);
		frag.setArguments(args);
		return(frag);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_user_details, container, false);
		imageLoader = new ImageLoader(getActivity());
		progress = (MyProgressBar) view.findViewById(R.id.progress);
		progress.setVisibility(View.INVISIBLE);
		
		if(getArguments() != null){
			accessToken = getArguments().getString("accessToken");
			// The user is taken from the arguments only while the field is null, so a user already
			// replaced by GetDataTask stays on the same instance when the view is recreated. The
			// arguments must hold a user, because getUserName is called on it next.
			if(user == null){
				user = getArguments().getParcelable(C.BUNDLE_USER_KEY);
			}
			actionbarHeader = user.getUserName();
		}
		
		LinearLayout layBack = (LinearLayout) view.findViewById(R.id.layBack);
		layBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(callBack != null){
					Bundle bundle = new Bundle();
		            bundle.putInt("operationAction", C.OPERATION_BACK);
		            callBack.onFragmentOperation(getTag(), bundle);
				}
			}
		});
		
		TextView txtHeader = (TextView) view.findViewById(R.id.txtHeader);
		
		imgProfileImage = (ImageView) view.findViewById(R.id.imgProfileImage);
		txtUserDetails = (TextView) view.findViewById(R.id.txtUserDetails);
		
		txtFollowers = (TextView) view.findViewById(R.id.txtFollowers);
		layFollowers = (LinearLayout) view.findViewById(R.id.layFollowers);
		
		txtFollowing = (TextView) view.findViewById(R.id.txtFollowing);
		layFollowing = (LinearLayout) view.findViewById(R.id.layFollowing);
		
		txtFollow = (TextView) view.findViewById(R.id.txtFollow);
		
		mHeader = view.findViewById(R.id.header);
		layMain = (LinearLayout) view.findViewById(R.id.layMain);
		
		// Binds the header before grid is looked up. updateUser only touches grid inside a layout
		// listener, which runs after grid is assigned below.
		updateUser(user);
		
		swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Clearing the page URL and swapping in a new adapter makes the refresh start
				// again from the first page with an empty list. A running load is cancelled so it
				// does not append its page to the new adapter.
				nextImagesURL = null;
				adapterBackgrounds = new AdapterBackgrounds();
				grid.setAdapter(adapterBackgrounds);
				if(getUserMedia != null && getUserMedia.isCancelled() == false){
					getUserMedia.cancel(true);
				}
				getUserMedia = new GetUserMedia();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					getUserMedia.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					getUserMedia.execute();
				}
				
			}
		});
		
		grid = (HeaderGridView) view.findViewById(R.id.grid);
		grid.setOnScrollListener(new EndlessScrollListener() {	
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				if(adapterBackgrounds != null){
					// More is loaded only after a first page exists and the last response gave a
					// next URL. This keeps the scroll listener from duplicating the first-page
					// load started on layout.
					if(adapterBackgrounds.getCount() > 0 && nextImagesURL != null){ 
						getUserMedia = new GetUserMedia();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							getUserMedia.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							getUserMedia.execute();
						}
					}
				}
			}

			@Override
			public void onListScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The header moves up with the grid but stops at mMinHeaderTranslation. With min
				// -300, scrollY 120 gives -120 and scrollY 500 gives -300.
				final int scrollY = getScrollY();
	            if(mHeader != null) {
	                mHeader.setTranslationY(Math.max(-scrollY, mMinHeaderTranslation));
	            }
			}
		});
		
		layMain.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
			@Override
            public void onGlobalLayout() {
        		// Removed first, so this setup runs once per view.
        		layMain.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        		
        		// An adapter already exists when the view is rebuilt on the same fragment. It is
        		// reattached with its pages, and the saved position is restored.
        		if(adapterBackgrounds != null){
            		grid.setAdapter(adapterBackgrounds);
            		if(gridIndex != 0){
            			grid.setSelection(gridIndex);
            		}
        		}else{
                	adapterBackgrounds = new AdapterBackgrounds();
    				grid.setAdapter(adapterBackgrounds);
    				// Without a user id the first page cannot be requested yet. GetDataTask starts
    				// it through forceMediaReload once the id is known.
    				if(user.getUserId() != null){
						getUserMedia = new GetUserMedia();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							getUserMedia.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							getUserMedia.execute();
						}
					}
        		}
            }
		});
		
		txtHeader.setText(actionbarHeader);

		LinearLayout layMenu = (LinearLayout) view.findViewById(R.id.layMenu);
		layMenu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Bundle bundle = new Bundle();
	            // Action 5 passes the user from the arguments, not the field that updateUser may
	            // have replaced.
	            bundle.putInt("operationAction", 5);
	            bundle.putParcelable("item", getArguments().getParcelable(C.BUNDLE_USER_KEY));
	            callBack.onFragmentOperation(getTag(), bundle);
			}
		});
		
		// isUserLoaded is set only after a successful GetDataTask, so recreating the view does not
		// fetch the details again.
		if(!isUserLoaded){
			getDataTask = new GetDataTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				getDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user.getUserId());
			} else {
				getDataTask.execute(user.getUserId());
			}
		}
		
		return view;
	}
	
	/**
	 * Appends through setList rather than replacing. The adapter is created before any
	 * GetUserMedia is started.
	 */
	public void updateImages(ArrayList<Media> result) {
		adapterBackgrounds.setList(result);
		adapterBackgrounds.notifyDataSetChanged();
	}
	
	@Override
	public void onPause() {
		gridIndex =grid.getFirstVisiblePosition();
		super.onPause();
	}
	
	private boolean isUserLoaded;
	/**
	 * A non-null result replaces user and rebinds the whole header. A null result only reapplies
	 * the private state to the current user. Click listeners are attached only for public users.
	 */
	public void updateUser(final User result) {
		if(result != null){
			user = result;
			if(user.isPrivate() == false){
				// Each tap starts a new RelationshipTask that toggles follow or unfollow based on
				// the current relationship.
				txtFollow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						relationshipTask = new RelationshipTask();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							relationshipTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							relationshipTask.execute();
						}
					}
				});
				
				layFollowers.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Bundle bundle = new Bundle();
			            // Action 1 opens the followers list and action 2 opens the following list,
			            // each with the current user.
			            bundle.putInt("operationAction", 1);
			            bundle.putParcelable("item", user);
			            bundle.putString(C.BUNDLE_ACTIONBAR_HEADER_KEY, getString(R.string.followers_header));
			            callBack.onFragmentOperation(getTag(), bundle);
					}
				});
				
				layFollowing.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Bundle bundle = new Bundle();
			            bundle.putInt("operationAction", 2);
			            bundle.putParcelable("item", user);
			            bundle.putString(C.BUNDLE_ACTIONBAR_HEADER_KEY, getString(R.string.following_header));
			            callBack.onFragmentOperation(getTag(), bundle);
					}
				});
			}
			
			if(user.getProfilePicture() != null){
				// 80dp converted to pixels for the current screen density.
				imageLoader.DisplayImage(user.getProfilePicture(), imgProfileImage, Utils.dipToPixels(getActivity(), 80), true);
			}
			if(user.isPrivate() == true){
				txtFollow.setTextColor(getActivity().getResources().getColor(R.color.gray_text));
				txtFollow.setBackgroundColor(getActivity().getResources().getColor(R.color.action_bar_background));
				txtFollow.setText(R.string.privat);
				layFollowers.setVisibility(View.INVISIBLE);
				layFollowing.setVisibility(View.INVISIBLE);
			}else{	
				txtFollowers.setText(user.getFollowersFormatted());
				txtFollowing.setText(user.getFollowingFormatted());
				if(user.getBio() != null){
					txtUserDetails.setVisibility(View.VISIBLE);
					txtUserDetails.setText(user.getBio());
					
					// Once layout has measured the header with its bio, the placeholder grid
					// header is rebuilt to the header's new height. The adapter is detached while
					// the header is removed and added, then attached again.
					layMain.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			            @Override
			            public void onGlobalLayout() {
			            	try{
			            		if(isAdded()){
									grid.removeHeaderView(mPlaceHolderView);
									grid.setAdapter(null);
			        				mHeaderHeight = mHeader.getHeight();
				                	// The header may scroll up until only the progress bar height
				                	// plus 2dp of it stays visible. With a 600px header, an 8px
				                	// bar and density 3, the result is -600 + 8 + 6 = -586.
				                	mMinHeaderTranslation = -mHeaderHeight + progress.getHeight() + (int) (2 * getResources().getDisplayMetrics().density);
									
				    				mPlaceHolderView = inflater.inflate(R.layout.view_header_placeholder, grid, false);
				    				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeaderHeight);
				    				mPlaceHolderView.setLayoutParams(lp);
				    				grid.addHeaderView(mPlaceHolderView);
									grid.setAdapter(adapterBackgrounds);
									// The listener is removed only after a pass made while the
									// fragment is added, so a pass made while detached leaves it
									// to try again on the next layout.
									layMain.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			            		}
			                }catch(Exception e){}
			            }
					});
				}else{
					txtUserDetails.setVisibility(View.GONE);
				}
			
				// "follows" shows the green FOLLOWING button, and any other status shows the blue
				// FOLLOW button. With no relationship loaded the button text is empty.
				if(user.getRelationship() != null){
					if(user.getRelationship().equalsIgnoreCase("follows")){
						txtFollow.setBackgroundResource(R.drawable.follow_green_button_selector);
						txtFollow.setText(R.string.following_upper);
					}else{
						txtFollow.setText(R.string.follow_upper);
						txtFollow.setBackgroundResource(R.drawable.follow_blue_button_selector);
					}
				}else{
					txtFollow.setText("");
				}
			}
		}else{
			// Reached when GetDataTask marks the user private but has no loaded user. The follow
			// action is disabled and the counters are hidden.
			if(user.isPrivate() == true){
				txtFollow.setOnClickListener(null);
				txtFollow.setTextColor(getActivity().getResources().getColor(R.color.gray_text));
				txtFollow.setBackgroundColor(getActivity().getResources().getColor(R.color.action_bar_background));
				txtFollow.setText(R.string.privat);
				layFollowers.setVisibility(View.INVISIBLE);
				layFollowing.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Action 4 opens the details of the tapped media.
	 */
	private void startImageDetailsFragment(final Media selectedImage){
		if(callBack != null){
			Bundle bundle = new Bundle();
            bundle.putInt("operationAction", 4);
            bundle.putParcelable("item", selectedImage);
            callBack.onFragmentOperation(getTag(), bundle);
		}
	}
	
	/**
	 * Grid adapter of media thumbnails. Each cell is a square one third of the screen width.
	 */
	public class AdapterBackgrounds extends BaseAdapter {
		private int imageSize;
		private ArrayList<Media> mediaList  = null;
		
		public AdapterBackgrounds() {
			if(isAdded()){
				// With a 1080px-wide display each cell is 360px. If the fragment is not added,
				// imageSize stays 0.
				imageSize = getActivity().getWindowManager().getDefaultDisplay().getWidth() / 3;
			}
		}

		public class ViewHolder {
			public ImageView img;
			public ImageView imgIsVideo;
		}

		@Override
		public int getCount() {
			return mediaList != null ? mediaList.size() : 0;
		}

		@Override
		public Media getItem(int position) {
			return mediaList != null ? mediaList.get(position) : null;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The first call keeps the given list itself, and later calls append to it, so pages pile
		 * up until refresh creates a new adapter. A null first page leaves the count at 0, and a
		 * later null page throws inside addAll and is ignored.
		 */
		public void setList(ArrayList<Media> newMedia){
			try{
				if(mediaList == null){
					mediaList = newMedia;
				}else{
					mediaList.addAll(newMedia);
				}
			}catch(Exception e){}
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder = null;
			if (view == null) {
				holder = new ViewHolder();
				// The holder is stored under the layout id as tag key, and recycled views get it
				// back under the same key.
				view = inflater.inflate(R.layout.grid_image_item, null);
				holder.img = (ImageView) view.findViewById(R.id.img);
				// Square cell sized from imageSize.
				holder.img.setLayoutParams(new FrameLayout.LayoutParams(imageSize, imageSize));
				holder.imgIsVideo = (ImageView) view.findViewById(R.id.imgIsVideo);
				view.setTag(R.layout.grid_image_item, holder);
			} else {
				holder = (ViewHolder) view.getTag(R.layout.grid_image_item);
			}
			
			final Media media = mediaList.get(position);

			imageLoader.DisplayImage(media.getImages().getThumbnail().getUrl(), holder.img , imageSize, false);
			holder.img.setVisibility(View.VISIBLE);

			if(media.isVideo()){
				holder.imgIsVideo.setVisibility(View.VISIBLE);
			}else{
				holder.imgIsVideo.setVisibility(View.GONE);
			}
			
			// A new listener on each bind, so a recycled cell opens the media it currently shows.
			holder.img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					startImageDetailsFragment(media);
				}
			});
			return view;
		}
	}
	
	/**
	 * Estimates the grid's scroll offset by assuming every row is as tall as the first visible
	 * child. The placeholder height is added once that row has scrolled past. Example: position 2,
	 * top -40, child height 360 and placeholder 600 give 40 + 720 + 600 = 1360.
	 */
	public int getScrollY() {
        View c = grid.getChildAt(0);
        if(c == null) {
            return 0;
        }
        
        int firstVisiblePosition = grid.getFirstVisiblePosition();
        int top = c.getTop();
        
        int headerHeight = 0;
        if(firstVisiblePosition >= 1 && mPlaceHolderView != null) {
            headerHeight = mPlaceHolderView.getHeight();
        }
        
        return -top + firstVisiblePosition * c.getHeight() + headerHeight;
    }
	
	/**
	 * Resolves the user id by name if needed, then loads the user details and, if that succeeds,
	 * the outgoing relationship. It returns the loaded user, or null with error set.
	 */
	protected class GetDataTask extends AsyncTask<String, String, User> {
		private String error = null;
		
		@Override
		protected User doInBackground(String... data) {
			User resultUser = null;
			InstagramWebResponse webResponse = null;
			
			try{
				if(!Utils.hasInternet(getActivity()) || isCancelled() == true){
					this.error = getString(R.string.error_network);
					return null;
				}
				
				// Setting forceMediaReload here makes onPostExecute start the first media page,
				// since the layout listener could not start it without an id.
				if(user.getUserId() == null){
					forceMediaReload = true;
					String response = InstagramWrapper.getUserDetailsByName(user.getUserName(), accessToken);
					// These markers in the raw response are turned into the "cannot view" error,
					// which onPostExecute treats as a private account.
					if(response.contains("FileNotFound") || response.contains("APINotAllowedError")){
						this.error = "you cannot view this resource";
					}else{
						Gson gson = new Gson();
						webResponse = gson.fromJson(response, InstagramWebResponse.class);
						// A meta code other than 200 becomes the error. Otherwise the first
						// match's id is taken, and no match leaves the id null.
						if(webResponse != null && webResponse.getMeta() != null && webResponse.getMeta().getCode() != 200){
							this.error = webResponse.getMeta().getError_message();
						}else{
							if(webResponse.getData().size() > 0){
								user.setUserId(webResponse.getData().get(0).getUserId());
							}
						}
					}
				}
				
				if(user.getUserId() != null){
					String response = InstagramWrapper.getUserDetails(user.getUserId(),accessToken);
					if(response.contains("FileNotFound") || response.contains("APINotAllowedError")){
						this.error = "you cannot view this resource";
					}else{
						Gson gson = new Gson();
						InstagramUserDetailsResponse userDetailsResponse = gson.fromJson(response, InstagramUserDetailsResponse.class);
						if(userDetailsResponse != null && userDetailsResponse.getMeta() != null && userDetailsResponse.getMeta().getCode() != 200){
							this.error = userDetailsResponse.getMeta().getError_message();
						}else{
							resultUser = userDetailsResponse.getData();
							
							// The relationship is only requested after the details succeed. If it
							// is missing or not 200, the relationship stays unset without any
							// error.
							response = InstagramWrapper.getRelationshipStatus(user.getUserId(), accessToken);
							gson = new Gson();
							InstagramRelationshipResponse instagramRelationshipResponse = gson.fromJson(response, InstagramRelationshipResponse.class);
							if(instagramRelationshipResponse != null && instagramRelationshipResponse.getMeta().getCode() == 200){
								if(instagramRelationshipResponse.getData() != null){
									if(instagramRelationshipResponse.getData().getOutgoingStatus() != null){
										resultUser.setRelationship(instagramRelationshipResponse.getData().getOutgoingStatus());
									}
								}
							}
						}
					}
				}else{
					this.error = getString(R.string.error_user);
				}
			}catch(Exception e){
				this.error = Utils.getErrorMessage(e);
				return null;
			}
			return (isCancelled() ? null : resultUser);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(User result) {
			super.onPostExecute(result);
			if(this.error != null){
				// Must match the text set in doInBackground exactly. The user is marked private
				// and the header is rerendered with the result, which is null when no details were
				// loaded.
				if(this.error.equalsIgnoreCase("you cannot view this resource")){
					user.setIsPrivate(1);
					updateUser(result);
				}else{
					try{
						if(callBack != null){
							Bundle bundle = new Bundle();
				            bundle.putInt("operationAction", C.BUNDLE_OPERATION_ERROR);
				            bundle.putString("item", this.error);
				            callBack.onFragmentOperation(getTag(), bundle);
						}
					}catch(Exception e){}
				}
			}else{
				// A successful load rebinds the header with the fetched user, which replaces the
				// field.
				isUserLoaded = true;
				updateUser(result);
				
				if(forceMediaReload){
					forceMediaReload = false;
					if(user.getUserId() != null && getUserMedia == null){ // unless the layout started it: the id is set in the background
						getUserMedia = new GetUserMedia();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							getUserMedia.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							getUserMedia.execute();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Loads one page of the user's media: the next page when nextImagesURL is set, otherwise the
	 * first page for the user id.
	 */
	protected class GetUserMedia extends AsyncTask<Void, Void, InstagramMediaResponse> {
		private String error = null;
		
		@Override
		protected InstagramMediaResponse doInBackground(Void... data) {
			InstagramMediaResponse webResponse = null;
			
			try{
				if(!Utils.hasInternet(getActivity()) || isCancelled() == true){
					this.error = getString(R.string.error_network);
					return null;
				}
				
				String response = null;
				if(nextImagesURL != null){
					response = InstagramWrapper.getUserMediaPage(nextImagesURL);
				}else{
					response = InstagramWrapper.getUserMedia(user.getUserId(), accessToken);
				}
				
				Gson gson = new Gson();
				webResponse = gson.fromJson(response, InstagramMediaResponse.class);
				if(webResponse != null && isCancelled() == false){ // a cancelled answer leaves the paging alone
					if(webResponse.getMeta() != null && webResponse.getMeta().getCode() != 200){
						this.error = webResponse.getMeta().getError_message();
					}else{
						if(webResponse.getPagination() != null){
							// A null next_url, or no pagination at all, ends the paging.
							nextImagesURL = webResponse.getPagination().getNext_url();
						}else{
							nextImagesURL = null;
						}
					}
				}
			}catch(Exception e){
				this.error = Utils.getErrorMessage(e);
				Utils.log(this.error);
				return null;
			}
			return (isCancelled() ? null : webResponse);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The bar animates while a page loads and jumps to max when the load ends or is
			// cancelled.
			if(progress != null){
				progress.animateSmooth();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if(progress != null){
				progress.animateToMax();
			}
		}

		@Override
		protected void onPostExecute(InstagramMediaResponse result) {
			super.onPostExecute(result);
			if(progress != null){
				progress.animateToMax();
			}
			// Stops the pull-to-refresh spinner whether or not the load worked.
			swipeLayout.setRefreshing(false);
			if(this.error != null){
				if(callBack != null){
					Bundle bundle = new Bundle();
		            bundle.putInt("operationAction", C.BUNDLE_OPERATION_ERROR);
		            bundle.putString("item", this.error);
		            callBack.onFragmentOperation(getTag(), bundle);
				}
			}else{
				// A response that parsed to null adds nothing and reports no error.
				if(result != null){
					updateImages(result.getData());
				}
			}
		}
	}
	
	/**
	 * Sends a follow or unfollow request and returns the response only when it is valid.
	 */
	protected class RelationshipTask extends AsyncTask<String, String, InstagramRelationshipResponse> {
		private String error = null;
		
		@Override
		protected InstagramRelationshipResponse doInBackground(String... data) {
			InstagramRelationshipResponse validResponse = null;
			
			try{
				if(!Utils.hasInternet(getActivity()) || isCancelled() == true){
					this.error = getString(R.string.error_network);
					return null;
				}
				
				String newStatus;
				// "follows" becomes unfollow, and any other status, including none, becomes
				// follow.
				if("follows".equalsIgnoreCase(user.getRelationship())){
					newStatus = "unfollow";
				}else{
					newStatus = "follow";
				}
				
				String response = InstagramWrapper.changeRelationshipStatus(user.getUserId(), accessToken, newStatus);
				
				Gson gson = new Gson();
				InstagramRelationshipResponse instagramRelationshipResponse= gson.fromJson(response, InstagramRelationshipResponse.class);
				// Valid only with code 200 and an outgoing status in the data. Anything else
				// returns null.
				if(instagramRelationshipResponse != null && instagramRelationshipResponse.getMeta().getCode() == 200){
					if(instagramRelationshipResponse.getData() != null){
						if(instagramRelationshipResponse.getData().getOutgoingStatus() != null){
							validResponse = instagramRelationshipResponse;
						}
					}
				}
			}catch(Exception e){
				this.error = Utils.getErrorMessage(e);
				return null;
			}
			return (isCancelled() ? null : validResponse);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(InstagramRelationshipResponse result) {
			super.onPostExecute(result);
			// A null result without an error still reports an error, with a null message.
			if(this.error != null || result == null){
				if(callBack != null){
					Bundle bundle = new Bundle();
		            bundle.putInt("operationAction", C.BUNDLE_OPERATION_ERROR);
		            bundle.putString("item", this.error);
		            callBack.onFragmentOperation(getTag(), bundle);
				}
			}else{
				// Stores the new outgoing status and rebinds the header, so the button switches
				// between FOLLOW and FOLLOWING.
				user.setRelationship(result.getData().getOutgoingStatus());
				updateUser(user);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Each task that is still running is cancelled with interruption before the fragment goes.
		if(getDataTask != null && getDataTask.isCancelled() == false){
			getDataTask.cancel(true);
		}
		if(getUserMedia != null && getUserMedia.isCancelled() == false){
			getUserMedia.cancel(true);
		}
		if(relationshipTask != null && relationshipTask.isCancelled() == false){
			relationshipTask.cancel(true);
		}
		super.onDestroy();
	}
}
