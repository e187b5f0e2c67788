/*
 * Shows a prompt for a shared URL in one of two modes chosen by the fragment arguments. In media
 * mode a background task fetches a thumbnail, and in profile mode it looks up a user from the
 * URL's last path segment. On success the image is shown in imgRepost; on failure the panel is
 * hidden and a dismiss is reported to the host activity, which must implement
 * OnFragmentOperationListener. Open, dismiss and taps on the panel all go through animateRemove,
 * which reports the choice once the slide-out ends, and onDestroy cancels whichever task was
 * started.
 */
package com.calsalin.repost.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calsalin.repost.R;
import com.calsalin.repost.helpers.ImageLoader;
import com.calsalin.repost.helpers.Utils;
import com.calsalin.repost.objects.InstagramWebResponse;
import com.calsalin.repost.objects.User;
import com.utils.instagram.wrapper.InstagramWrapper;

import java.util.ArrayList;
import java.util.Iterator;

public class FragmentShareURL extends BaseFragment
{
	private LinearLayout layMain;
	private ImageView imgRepost;
	
	private GetMediaInfo getMediaInfo;
	private SearchUserProfile searchUserProfile;
	
	private ImageLoader imageLoader;
	
	private boolean isMediaUrl;
	private User user;
	
	/**
	 * The URL is stored under "thumbUrl" even when it is a profile link, and accessToken is read
	 * only by the profile lookup.
	 */
	public static FragmentShareURL newInstance(String url, boolean isMediaUrl, String accessToken) {
		FragmentShareURL frag = new FragmentShareURL();
		
		Bundle args = new Bundle();
		args.putString("thumbUrl", url);
		args.putBoolean("isMediaUrl", isMediaUrl);
		args.putString("accessToken", accessToken);
		frag.setArguments(args);
		
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View layout = null;
		
		// Without arguments nothing is inflated and null is returned, so no task starts and no
		// click handlers are set.
		if (getArguments() != null) {
			isMediaUrl = getArguments().getBoolean("isMediaUrl");
			
			layout = inflater.inflate(R.layout.fragment_shareurl_layout, null);
			TextView txtMessage = (TextView) layout.findViewById(R.id.txtMessage);
			
			if (isMediaUrl) {
				txtMessage.setText(R.string.open_repost_message);
				getMediaInfo = new GetMediaInfo();
				// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool
				// lets this lookup run beside other tasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					getMediaInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getArguments().getString("thumbUrl"));
				else
					getMediaInfo.execute(getArguments().getString("thumbUrl"));
			} else {
				txtMessage.setText(R.string.open_profile_message);
				String[] parts = getArguments().getString("thumbUrl").split("/");
				searchUserProfile = new SearchUserProfile();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					searchUserProfile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parts[parts.length-1]);
				else
					searchUserProfile.execute(parts[parts.length-1]);
			}
			
			Button btnOpen = (Button) layout.findViewById(R.id.btnOpen);
			btnOpen.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					animateRemove(true);
				}
			});
			
			Button btnDismiss = (Button) layout.findViewById(R.id.btnDismiss);
			btnDismiss.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// clear the clipboard so the same URL is not offered again
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						// The clipboard API differs by version: ClipData from API 11,
						// android.text.ClipboardManager before it.
						ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
						ClipData clip = ClipData.newPlainText("repost", ""); 
						clipboard.setPrimaryClip(clip);
					} else {
						android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setText("");
					}
					
					animateRemove(false);
				}
			});
			
			// A tap anywhere on the panel counts as the open action.
			layMain = (LinearLayout) layout.findViewById(R.id.layMain);
			layMain.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					animateRemove(true);
				}
			});
			
			imgRepost = (ImageView) layout.findViewById(R.id.imgRepost);
		}
		
		return layout;
	}
	
	public void animateRemove(final boolean isPositiveAction) 
	{
		// Nothing runs once the fragment is detached, and a missing animation resource is
		// swallowed, leaving the panel visible with nothing reported.
		if (isAdded()) {
			try {
				Animation animOutTop = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_to_top);
				
				animOutTop.setAnimationListener(new AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// The panel is hidden, and the host told of the choice, only after the
						// slide finishes.
						layMain.setVisibility(View.GONE);
						
						// operation actions: 92 open repost, 91 open profile, 12 dismiss
						Bundle bundle = new Bundle();
						if (isMediaUrl) {
							bundle.putString("item", getArguments().getString("thumbUrl"));
							bundle.putInt("operationAction", isPositiveAction ? 92 : 12);
						} else {
							bundle.putParcelable("item", user);
							bundle.putInt("operationAction", isPositiveAction ? 91 : 12);
						}
						
						((OnFragmentOperationListener) getActivity()).onFragmentOperation(getTag(), bundle);
					}
				});
				layMain.startAnimation(animOutTop);
			} catch (Resources.NotFoundException ex) {
			}
		}
	}
	
	@Override
	public void onDestroy() 
	{
		// cancel(true) interrupts the worker, and a cancelled task gets onCancelled instead of
		// onPostExecute, so its results never reach the destroyed views.
		if (getMediaInfo != null && !getMediaInfo.isCancelled())
			getMediaInfo.cancel(true);
		
		if (searchUserProfile != null && !searchUserProfile.isCancelled())
			searchUserProfile.cancel(true);
		
		super.onDestroy();
	}
	
	protected class GetMediaInfo extends AsyncTask<String, Void, String>
	{
		/**
		 * Holds the message of the caught exception, which is also logged.
		 */
		private String error = null;
		
		@Override
		protected String doInBackground(String... values) {
			String response = null;
			try {
				// No internet or an early cancel leaves response null, which onPostExecute handles
				// like a failure and dismisses.
				if (Utils.hasInternet(getActivity()) && !isCancelled()) {
					
					String[] parts = values[0].split("/");
					
					response = InstagramWrapper.getMediaShortcodeThumb(parts[parts.length-1]);
				}
			} catch (Exception ex) {
				error = Utils.getErrorMessage(ex);
				Utils.log(error);
			}
			return response;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(String thumbUrl) {
			super.onPostExecute(thumbUrl);
			
			// A non-null result is taken as the thumbnail URL and drawn into imgRepost at size 80.
			if (thumbUrl != null) {
				imageLoader = new ImageLoader(getActivity());
				imageLoader.DisplayImage(thumbUrl, imgRepost, 80, false);
			} else {
				// The isAdded check keeps getActivity from being null before the cast to the
				// listener; code 12 is the dismiss action.
				if (isAdded()) {
					layMain.setVisibility(View.GONE);
					
					// dismiss
					Bundle bundle = new Bundle();
					bundle.putInt("operationAction", 12);
					
					((OnFragmentOperationListener) getActivity()).onFragmentOperation(getTag(), bundle);
				}
			}
		}
	}
	
	protected class SearchUserProfile extends AsyncTask<String, Void, User>
	{
		private String error = null;

		@Override
		protected User doInBackground(String... p) {
			User user = null;
			try {
				if (Utils.hasInternet(getActivity()) && !isCancelled()) {
					// The response is JSON that Gson maps onto InstagramWebResponse; any parse or
					// network exception ends up in the catch and yields null.
					String response = InstagramWrapper.searchByUserName(p[0], getArguments().getString("accessToken"));
					
					InstagramWebResponse webResponse = new Gson().fromJson(response, InstagramWebResponse.class);
					if (webResponse != null) {
						if (webResponse.getData() != null) {
							ArrayList<User> users = webResponse.getData();
							// The search may return several similar names, so only an entry whose
							// username equals the requested one, ignoring case, is kept; the first
							// match wins, and no match leaves user null.
							for (User item : users) {
								if (item.getUserName().equalsIgnoreCase(p[0])) {
									user = item;
									break;
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				error = Utils.getErrorMessage(ex);
				Utils.log(error);
			}
			return user;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(User result) {
			super.onPostExecute(result);
			
			if (result != null) {
				// Storing the match in the fragment field is what lets animateRemove send it as
				// the item for the open-profile action.
				user = result;
				imageLoader = new ImageLoader(getActivity());
				imageLoader.DisplayImage(result.getProfilePicture(), imgRepost, 80, true);
			} else {
				// As with media, a failed lookup hides the panel and reports a dismiss only while
				// the fragment is attached.
				if (isAdded()) {
					layMain.setVisibility(View.GONE);
					
					// dismiss
					Bundle bundle = new Bundle();
					bundle.putInt("operationAction", 12);
					
					((OnFragmentOperationListener) getActivity()).onFragmentOperation(getTag(), bundle);
				}
			}
		}
	}
}
