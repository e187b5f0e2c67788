/*
 * Runs a search screen that looks up either users or hashtags, picked by two radio buttons, and
 * shows the results in one shared list. Each edit of the search box calls performSearch, which
 * reuses a result already held in memory for that exact term or else starts a background task that
 * queries the remote service and parses the JSON with Gson. A finished task updates the list only
 * if the same tab is still checked and the box still holds the term it searched for. Tapping a
 * result appends it to a per-user history stored through PreferenceHelper and passes it to the
 * host through callBack. When the box is emptied, the list falls back to that history. The
 * useCachedAdapters flag records which of the two modes is showing, and onCreateView restores the
 * checked tab and adapters from fields that outlive the view.
 */
package com.calsalin.repost.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.gson.Gson;
import com.calsalin.repost.R;
import com.calsalin.repost.customviews.MyProgressBar;
import com.calsalin.repost.helpers.C;
import com.calsalin.repost.helpers.ImageLoader;
import com.calsalin.repost.helpers.PreferenceHelper;
import com.calsalin.repost.helpers.Utils;
import com.calsalin.repost.objects.Hashtag;
import com.calsalin.repost.objects.InstagramSearchResponse;
import com.calsalin.repost.objects.InstagramWebResponse;
import com.calsalin.repost.objects.User;
import com.utils.instagram.wrapper.InstagramWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Suppresses lint's API-level check for the whole class; the one newer call, executeOnExecutor, is
 * guarded by an SDK_INT test in performSearch.
 */
@SuppressLint("NewApi")
public class FragmentSearch extends BaseFragment {
	
	private LayoutInflater inflater;
	private LinearLayout layEmptyList;
	private TextView txtEmptyList, txtCancel, txtClear;
	private MyProgressBar progress;
	private ListView list;
	private EditText edtSearch;
	private RadioGroup radGroup;
	private RadioButton radUsers, radHashtags;
	/**
	 * Read from the arguments in onCreateView; userId also keys the saved history in
	 * PreferenceHelper.
	 */
	private String accessToken, userId;
	/**
	 * True while the list shows saved history (empty box), false while it shows live search
	 * results; onTextChanged clears it for non-empty text and resetToCachedAdapters sets it again.
	 */
	private boolean useCachedAdapters = true;
	/**
	 * -1 until a tab has been chosen; afterwards holds the view id of the last clicked radio
	 * button, so a recreated view can re-check the same tab.
	 */
	private int checkedRadio = -1;
	
	private SearchForUsersTask searchForUsersTask;
	private SearchForHashtagsTask searchForHashtagsTask;
	private AdapterUsersList adapterUsersList;
	private AdapterHashtagsList adapterHashtagsList;
	private ImageLoader imageLoader;
	/**
	 * History of tapped items per tab, loaded from and saved to PreferenceHelper; null means that
	 * tab has no history.
	 */
	private ArrayList<User> cachedSearchedUsers;
	private ArrayList<Hashtag> cachedSearchedHashtags;
	/**
	 * In-memory results per exact search term for this fragment's lifetime; keys are compared
	 * case-sensitively, so "Cat" and "cat" are separate entries, and a stored value may be null
	 * when a search returned no data.
	 */
	private HashMap<String, ArrayList<User>> usersSet;
	private HashMap<String, ArrayList<Hashtag>> hashesSet;
	
	public static FragmentSearch newInstance(String accessToken,
			String userId) {
		// onCreateView reads both values back using these same keys.
		FragmentSearch frag = new FragmentSearch();
		Bundle args = new Bundle();
		args.putString("accessToken", accessToken);
		args.putString(C.BUNDLE_USER_ID_KEY, userId);
		frag.setArguments(args);
		return frag;
	}
	
	
	/**
	 * The checked tab decides the mode; a term already in that mode's map is shown at once with no
	 * network call, otherwise a fresh task is started. Typing "a" then "b" starts a task for "a",
	 * then cancels it and starts one for "ab". Only the task of the current mode is cancelled.
	 */
	public void performSearch(String searchTerm) {
		if(radUsers.isChecked()) {
			// containsKey is true even when the stored list is null; the adapter treats a null
			// list as zero rows.
			if(usersSet != null && usersSet.containsKey(searchTerm)) {
				adapterUsersList = new AdapterUsersList(usersSet.get(searchTerm), inflater);
				list.setAdapter(adapterUsersList);
			} else {
				// make sure prev task if any, is canceled
				if (searchForUsersTask != null
						&& searchForUsersTask.isCancelled() == false) {
					// cancel(true) also interrupts the worker thread, and a cancelled task gets
					// onCancelled instead of onPostExecute.
					searchForUsersTask.cancel(true);
				}
				searchForUsersTask = new SearchForUsersTask();
				// From Honeycomb on, plain execute() runs tasks one after another on a serial
				// executor, so the thread pool is named explicitly here; older versions already
				// run execute() on a pool.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					searchForUsersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchTerm);
				} else {
					searchForUsersTask.execute(searchTerm);
				}
			}
		} else {
			if(hashesSet != null && hashesSet.containsKey(searchTerm)) {
				adapterHashtagsList = new AdapterHashtagsList(hashesSet.get(searchTerm), inflater);
				list.setAdapter(adapterHashtagsList);
			} else {
				// make sure prev task if any, is canceled
				if (searchForHashtagsTask != null
						&& searchForHashtagsTask.isCancelled() == false) {
					searchForHashtagsTask.cancel(true);
				}
				searchForHashtagsTask = new SearchForHashtagsTask();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					searchForHashtagsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchTerm);
				} else {
					searchForHashtagsTask.execute(searchTerm);
				}
			}
		}
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Kept so adapters can be built later, including from the tasks' onPostExecute.
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_search, container,
				false);
		
		imageLoader = new ImageLoader(getActivity());
		
		layEmptyList = (LinearLayout) view.findViewById(R.id.layEmptyList);
		txtEmptyList = (TextView) view.findViewById(R.id.txtEmptyList);
		progress = (MyProgressBar) view.findViewById(R.id.progress);
		
		edtSearch = (EditText) view.findViewById(R.id.edtSearch);
		// Only the keyboard's search action is consumed and returns true; any other action returns
		// false so default handling continues.
		edtSearch.setOnEditorActionListener(new OnEditorActionListener() {			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
	            	performSearch(edtSearch.getText().toString());
	            	
	            	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
	            	
	                return true;
	            }
	            return false;
	        }
		});
		
		// onTextChanged runs on every change, including the programmatic setText("") from
		// txtCancel, so clearing the box always passes through the empty branch below.
		edtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Non-empty text switches to live mode, shows the cancel label instead of the
				// clear label, and searches the whole current text.
				if(!(edtSearch.getText().toString().equalsIgnoreCase(""))) {
					useCachedAdapters = false;
					
					txtCancel.setVisibility(View.VISIBLE);
					txtClear.setVisibility(View.GONE);
					performSearch(edtSearch.getText().toString());
				} else {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
					
					// An emptied box hides the keyboard and brings back the checked tab's history.
					resetToCachedAdapters();
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		radUsers = (RadioButton) view.findViewById(R.id.radUsers);
		radUsers.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Records the tab for view recreation, then either shows that tab's history or
				// re-runs the current text as a users search.
				checkedRadio = R.id.radUsers;
				edtSearch.setHint(R.string.search_users);
				radHashtags.setChecked(false);
				
				if(useCachedAdapters) {
					if(cachedSearchedUsers != null) {
						adapterUsersList = new AdapterUsersList(cachedSearchedUsers, inflater);
						list.setAdapter(adapterUsersList);
						txtClear.setVisibility(View.VISIBLE);
					} else {
						list.setAdapter(null);
						
						txtClear.setVisibility(View.GONE);
					}
				} else {
					performSearch(edtSearch.getText().toString());
				}
				
				// Runs after setAdapter, so it hides the empty view that the list's setEmptyView
				// link may just have shown for a null or empty adapter.
				layEmptyList.setVisibility(View.GONE);
				
			}
		});
		
		radHashtags = (RadioButton) view.findViewById(R.id.radHashtags);
		radHashtags.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirrors the users handler for the hashtag tab.
				checkedRadio = R.id.radHashtags;
				edtSearch.setHint(R.string.search_hashtags);
				radUsers.setChecked(false);
				
				if(useCachedAdapters) {
					if(cachedSearchedHashtags != null) {
						adapterHashtagsList = new AdapterHashtagsList(cachedSearchedHashtags, inflater);						
						list.setAdapter(adapterHashtagsList);
						txtClear.setVisibility(View.VISIBLE);
					} else {
						list.setAdapter(null);
						
						txtClear.setVisibility(View.GONE);
					}
				} else {		
					performSearch(edtSearch.getText().toString());
				}
				
				layEmptyList.setVisibility(View.GONE);
			}
		});
		
		// setChecked does not fire the OnClickListeners above, so this restore does not touch
		// txtClear or list, which are not looked up yet at this point.
		if(checkedRadio == -1) {
			radUsers.setChecked(true);
			radHashtags.setChecked(false);
			checkedRadio = R.id.radUsers;
		} else {
			if(checkedRadio == R.id.radUsers) {
				radUsers.setChecked(true);
				radHashtags.setChecked(false);
			} else if(checkedRadio == R.id.radHashtags) {
				radUsers.setChecked(false);
				radHashtags.setChecked(true);
			}
		}
		
		txtCancel = (TextView) view.findViewById(R.id.txtCancel);
		txtCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Emptying the box triggers onTextChanged's empty branch, which restores the
				// history view.
				edtSearch.setText("");
			}
		});
		
		txtClear = (TextView) view.findViewById(R.id.txtClear);
		txtClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends action code 16 with a message matching the checked tab; this handler
				// itself leaves the history untouched, which is cleared only in clearHistory.
				Bundle bundle = new Bundle();
				bundle.putInt("operationAction", 16);
				String item;
				if(radUsers.isChecked()) {
					item = getString(R.string.clear_users_message);
				} else {
					item = getString(R.string.clear_hashtag_message);
				}
				bundle.putString("item", item);
				callBack.onFragmentOperation(getTag(), bundle);
			}
		});
		
		list = (ListView) view.findViewById(R.id.list);
		// With this link the list shows layEmptyList by itself whenever its adapter is null or has
		// no rows.
		list.setEmptyView(layEmptyList);
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
				// Any exception while reading the tapped item is logged and shown as a toast
				// instead of ending the app.
				try {
					if(radUsers.isChecked()) {
						if(cachedSearchedUsers == null) { 
							cachedSearchedUsers = new ArrayList<User>();
						}
						// Duplicates are allowed, so tapping the same user twice stores it twice;
						// the whole list is then saved again. In history mode the adapter holds
						// this same list object, because its constructor only keeps the reference.
						cachedSearchedUsers.add(adapterUsersList.getItem(position));
						PreferenceHelper.saveSearchForUsers(getActivity(), userId, cachedSearchedUsers);
						
						Bundle bundle = new Bundle();
						bundle.putInt("operationAction", C.OPERATION_USER_DETAILS);
						// Users are passed to the host as a whole Parcelable, while hashtags below
						// are passed as their name only, with action code 11.
						bundle.putParcelable("item", adapterUsersList.getItem(position));
						callBack.onFragmentOperation(getTag(), bundle);
					} else {
						if(cachedSearchedHashtags == null) { 
							cachedSearchedHashtags = new ArrayList<Hashtag>();
						}
						cachedSearchedHashtags.add(adapterHashtagsList.getItem(position));
						PreferenceHelper.saveSearchForHashtags(getActivity(), userId, cachedSearchedHashtags);
						
						Bundle bundle = new Bundle();
						bundle.putInt("operationAction", 11);
						bundle.putString("item", adapterHashtagsList.getItem(position).getName());
						callBack.onFragmentOperation(getTag(), bundle);
					}
					
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
				} catch(Exception e) {
					Utils.log("None of the above fielsd should be null, but some errors are showing in tracker");
					Utils.makeToast(getActivity(), "Selected item does not have all the required info").show();
				}
			}
		});
		
		// Read before the history is loaded below, because userId is the key that load uses.
		if(getArguments() != null) {
			accessToken = getArguments().getString("accessToken");
			userId = getArguments().getString(C.BUNDLE_USER_ID_KEY);
		}
		
		// In history mode both histories are reloaded from preferences on every view creation, but
		// only the checked tab's list goes on the list, and txtClear shows only if that tab has
		// history. In live mode the adapters kept in fields from the previous view are reused.
		if(useCachedAdapters) {
			cachedSearchedUsers = PreferenceHelper.getSearchForUsers(getActivity(), userId);
			if(cachedSearchedUsers != null && radUsers.isChecked()) {
				adapterUsersList = new AdapterUsersList(cachedSearchedUsers, inflater);
				list.setAdapter(adapterUsersList);
			}
			
			cachedSearchedHashtags = PreferenceHelper.getSearchForHashtags(getActivity(), userId);
			if(cachedSearchedHashtags != null && radHashtags.isChecked()) {
				adapterHashtagsList = new AdapterHashtagsList(cachedSearchedHashtags, inflater);
				list.setAdapter(adapterHashtagsList);
			}
			
			if(cachedSearchedUsers != null && radUsers.isChecked()) {
				txtClear.setVisibility(View.VISIBLE);
			} else if(cachedSearchedHashtags != null && radHashtags.isChecked()) {
				txtClear.setVisibility(View.VISIBLE);
			}
		} else {
			if(adapterUsersList != null && radUsers.isChecked()) {
				list.setAdapter(adapterUsersList);
			} else if(adapterHashtagsList != null && radHashtags.isChecked()) {
				list.setAdapter(adapterHashtagsList);
			}
		}
		
		return view;
	}
	
	/**
	 * Called when the box becomes empty. A task still running for a typed term will no longer
	 * match the empty box, so its results are not shown, though its errors are still reported.
	 */
	private void resetToCachedAdapters() {
		txtCancel.setVisibility(View.GONE);
		useCachedAdapters = true;
		if(radUsers.isChecked()) {
			if(cachedSearchedUsers != null) {
				adapterUsersList = new AdapterUsersList(cachedSearchedUsers, inflater);
				list.setAdapter(adapterUsersList);
				txtClear.setVisibility(View.VISIBLE);
			} else {
				adapterUsersList = null;
				list.setAdapter(null);
				txtClear.setVisibility(View.GONE);
			}
		} else if(radHashtags.isChecked()) {
			if(cachedSearchedHashtags != null) {
				adapterHashtagsList = new AdapterHashtagsList(cachedSearchedHashtags, inflater);
				list.setAdapter(adapterHashtagsList);
				txtClear.setVisibility(View.VISIBLE);
			} else {
				adapterHashtagsList = null;
				list.setAdapter(null);
				txtClear.setVisibility(View.GONE);
			}
		}
	}
	

	/**
	 * Cancelling here means neither task reaches onPostExecute after the fragment is destroyed; a
	 * cancelled task runs onCancelled instead.
	 */
	@Override
	public void onDestroy() {
		// make sure running tasks are canceled
		if (searchForUsersTask != null
				&& searchForUsersTask.isCancelled() == false) {
			searchForUsersTask.cancel(true);
		}
		if (searchForHashtagsTask != null
				&& searchForHashtagsTask.isCancelled() == false) {
			searchForHashtagsTask.cancel(true);
		}
		super.onDestroy();
	}
	
	/**
	 * Clears only the checked tab: its saved history is overwritten with null and its in-memory
	 * list and adapter are dropped. The per-term result maps are left as they are.
	 */
	public void clearHistory() {
		if(radUsers.isChecked()) {
			PreferenceHelper.saveSearchForUsers(getActivity(), userId, null);
			cachedSearchedUsers = null;
			adapterUsersList = null;
		} else if(radHashtags.isChecked()) {
			PreferenceHelper.saveSearchForHashtags(getActivity(), userId, null);
			cachedSearchedHashtags = null;
			adapterHashtagsList = null;
		}
		list.setAdapter(null);
		txtClear.setVisibility(View.GONE);
	}
	
	/**
	 * Wraps the given list without copying it; a null list gives zero rows, so getItem is never
	 * asked for a position.
	 */
	private class AdapterUsersList extends BaseAdapter {
		private LayoutInflater inflater = null;
		private final List<User> users;

		public AdapterUsersList(List<User> users, LayoutInflater inflater) {
			this.users = users;
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			return users != null ? users.size() : 0;
		}

		@Override
		public User getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is simply the position.
			return position;
		}
		
		public class ViewHolder {
			private ImageView imgProfileImage;
			private TextView txtUserName, txtFullName;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			ViewHolder holder;
			// A row view is inflated only when no recycled one is offered; the holder kept in its
			// tag lets later reuse skip findViewById.
			if (convertView == null) {
				vi = inflater.inflate(R.layout.search_users_list_item, null);
				holder = new ViewHolder();
				holder.imgProfileImage = (ImageView) vi.findViewById(R.id.imgProfileImage);
				holder.txtUserName = (TextView) vi.findViewById(R.id.txtUserName);
				holder.txtFullName = (TextView) vi.findViewById(R.id.txtFullName);
				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}

			if (users != null) {
				User user = users.get(position);
				if (user.getProfilePicture() != null) {
					// The picture is requested at 40 dp converted to pixels for the current
					// screen.
					imageLoader.DisplayImage(user.getProfilePicture(),
							holder.imgProfileImage, Utils.dipToPixels(
									getActivity(), 40.0F), true);
				}
				// Null names are written as empty text so a recycled row does not keep the
				// previous user's text.
				if (user.getFullName() != null) {
					holder.txtFullName.setText(user.getFullName());
				} else {
					holder.txtFullName.setText("");
				}
				if (user.getUserName() != null) {
					holder.txtUserName.setText(user.getUserName());
				} else {
					holder.txtUserName.setText("");
				}
			}

			return vi;
		}
	}
	
	/**
	 * Same pattern as the users adapter, for hashtag rows.
	 */
	private class AdapterHashtagsList extends BaseAdapter {
		private LayoutInflater inflater = null;
		private final List<Hashtag> hashtags;

		public AdapterHashtagsList(List<Hashtag> hashtags,
				LayoutInflater inflater) {
			this.hashtags = hashtags;
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			return hashtags != null ? hashtags.size() : 0;
		}

		@Override
		public Hashtag getItem(int position) {
			return hashtags.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			ViewHolder holder;
			if (convertView == null) {
				vi = inflater.inflate(R.layout.search_hashtags_list_item, null);
				holder = new ViewHolder();
				holder.txtHashtag = (TextView) vi.findViewById(R.id.txtHashtag);
				holder.txtCount = (TextView) vi.findViewById(R.id.txtCount);
				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}

			if (hashtags != null) {
				Hashtag hashtag = hashtags.get(position);
				// The name is shown with a leading "#", and the media count is passed through
				// Utils.groupDigits into the no_photos format string.
				holder.txtHashtag.setText("#" + hashtag.getName());
				holder.txtCount.setText(String.format(getString(R.string.no_photos),  Utils.groupDigits(hashtag.getMedia_count())));
			}

			return vi;
		}
		
		public class ViewHolder {
			private TextView txtHashtag, txtCount;
		}

		/**
		 * Returns the same element as getItem.
		 */
		public Hashtag getHashtag(int position) {
			return hashtags.get(position);
		}
	}
	
	/**
	 * Runs one hashtag search for params[0] off the UI thread and reports either a list or an
	 * error string. A missing connection and a cancellation before the call both set
	 * error_network, but a cancelled task never reaches onPostExecute, so that message is not
	 * shown for cancellation.
	 */
	protected class SearchForHashtagsTask extends
			AsyncTask<String, String, ArrayList<Hashtag>> {

		private String error = null;
		private String searchTerm;

		@Override
		protected ArrayList<Hashtag> doInBackground(String... params) {
			// Kept so onPostExecute can check it against the current box text.
			searchTerm = params[0];
			try {
				if (Utils.hasInternet(getActivity()) == false
						|| isCancelled()) {
					error = getString(R.string.error_network);
					return null;
				} else {
					ArrayList<Hashtag> hashes = null;
					String response = InstagramWrapper.searchByHashtag(params[0], accessToken);
					InstagramSearchResponse searchResponse = new Gson().fromJson(response,
							InstagramSearchResponse.class);
					// A non-200 meta code records its message, but data is still read;
					// onPostExecute gives the error priority, so that data is then not shown.
					if (searchResponse != null && searchResponse.getMeta() != null
							&& searchResponse.getMeta().getCode() != 200) {
						error = searchResponse.getMeta().getError_message();
					}
					if(searchResponse != null && searchResponse.getData() != null) {
						hashes = searchResponse.getData();
					}
					// Checked again after the network call, so a result that arrives after
					// cancel(true) is dropped.
					return isCancelled() == true ? null : hashes;
				}
			} catch (Exception e) {
				// Any failure, including a Gson parse error, becomes the error string.
				error = Utils.getErrorMessage(e);
				return null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the background work starts.
			if (progress != null) {
				progress.animateSmooth();
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (progress != null) {
				progress.animateToMaxAndGone();
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Hashtag> hashtags) {
			super.onPostExecute(hashtags);
			
			if (progress != null) {
				progress.animateToMaxAndGone();
			}
			
			if (error != null) {
				if (callBack != null) {
					Bundle bundle = new Bundle();
					bundle.putInt("operationAction", C.BUNDLE_OPERATION_ERROR);
					bundle.putString("item", error);
					callBack.onFragmentOperation(getTag(), bundle);
				}
			} else if(radHashtags.isChecked() && searchTerm.equals(edtSearch.getText().toString())) { // still what is asked for
				if(hashtags == null || hashtags.size() == 0) {
					layEmptyList.setVisibility(View.VISIBLE);
					txtEmptyList.setText(R.string.no_tag_found);
				} else {
					layEmptyList.setVisibility(View.GONE);

				}
				if(hashesSet == null) {
					hashesSet = new HashMap<String, ArrayList<Hashtag>>();
				}
				hashesSet.put(searchTerm, hashtags);
				adapterHashtagsList = new AdapterHashtagsList(hashtags, inflater);
				list.setAdapter(adapterHashtagsList);
			}
		}
	}
	
	
	/**
	 * Same flow as SearchForHashtagsTask, but it searches user names and parses an
	 * InstagramWebResponse.
	 */
	protected class SearchForUsersTask extends
			AsyncTask<String, String, ArrayList<User>> {

		private String error = null;
		private String searchTerm;

		@Override
		protected ArrayList<User> doInBackground(String... params) {
			// Kept so onPostExecute can check it against the current box text.
			searchTerm = params[0];
			try {
				if (Utils.hasInternet(getActivity()) == false
						|| isCancelled()) {
					error = getString(R.string.error_network);
					return null;
				} else {
					ArrayList<User> users = null;
					String response = InstagramWrapper.searchByUserName(params[0],accessToken);
					InstagramWebResponse webResponse = new Gson().fromJson(response,
							InstagramWebResponse.class);
					// As with hashtags, a non-200 code sets the error, and that error takes
					// priority over any data in onPostExecute.
					if (webResponse != null && webResponse.getMeta() != null
							&& webResponse.getMeta().getCode() != 200) {
						error = webResponse.getMeta().getError_message();
					}
					if(webResponse != null && webResponse.getData() != null) {
						users = webResponse.getData();
					}
					// A result that arrives after cancellation is dropped here.
					return isCancelled() == true ? null : users;
				}
			} catch (Exception e) {
				error = Utils.getErrorMessage(e);
				return null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progress != null) {
				progress.animateSmooth();
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (progress != null) {
				progress.animateToMaxAndGone();
			}
		}

		@Override
		protected void onPostExecute(ArrayList<User> users) {
			super.onPostExecute(users);
			
			if (progress != null) {
				progress.animateToMaxAndGone();
			}
			
			if (error != null) {
				if (callBack != null) {
					Bundle bundle = new Bundle();
					bundle.putInt("operationAction", C.BUNDLE_OPERATION_ERROR);
					bundle.putString("item", error);
					callBack.onFragmentOperation(getTag(), bundle);
				}
			} else if(radUsers.isChecked() && searchTerm.equals(edtSearch.getText().toString())) { // still what is asked for
				if(users == null || users.size() == 0) {
					layEmptyList.setVisibility(View.VISIBLE);
					txtEmptyList.setText(R.string.no_user_found);
				} else {
					layEmptyList.setVisibility(View.GONE);
					
				}
				if(usersSet == null) {
					usersSet = new HashMap<String, ArrayList<User>>();
				}
				usersSet.put(searchTerm, users);
				adapterUsersList = new AdapterUsersList(users, inflater);
				list.setAdapter(adapterUsersList);
			}
		}
	}
}
