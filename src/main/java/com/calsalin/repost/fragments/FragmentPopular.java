/*
 * Shows two tabs of "popular" content: a grid of reposted media and a list of users, each fetched
 * page by page from WebServiceCalls. One shared GetDataTask serves both tabs, and the field
 * currentOperation decides which endpoint it calls and which adapter receives the result. Radio
 * buttons switch tabs and reuse a cached adapter when there is one. Swipe-to-refresh resets the
 * page counter and drops the adapter so the data is rebuilt, and endless scrolling appends the
 * next page. Taps are passed to the host through callBack as a Bundle holding an "operationAction"
 * code and an "item".
 */
package com.calsalin.repost.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calsalin.repost.R;
import com.calsalin.repost.customviews.MyProgressBar;
import com.calsalin.repost.customviews.SwipeRefreshLayout;
import com.calsalin.repost.helpers.C;
import com.calsalin.repost.helpers.EndlessScrollListener;
import com.calsalin.repost.helpers.ImageLoader;
import com.calsalin.repost.helpers.Utils;
import com.calsalin.repost.helpers.WebServiceCalls;
import com.calsalin.repost.objects.Media;
import com.calsalin.repost.objects.PopularRepostsResponse;
import com.calsalin.repost.objects.PopularUsersResponse;
import com.calsalin.repost.objects.User;

import java.util.ArrayList;
import java.util.List;

public class FragmentPopular extends BaseFragment {
    /**
     * Tab and request selector stored in currentOperation; 1 means the reposts grid and 2 means
     * the users list.
     */
    private static final int OPERATION_REPOSTS = 1;
    private static final int OPERATION_USERS = 2;
    /**
     * Only one request runs at a time for both tabs; every path that starts a new task first
     * cancels the previous one, except the initial load in onCreateView.
     */
    private GetDataTask getDataTask;
    private AdapterGrid adapterGrid;
    private AdapterList adapterList;
    private GridView grid;
    private ListView list;
    private MyProgressBar progress;
    /**
     * First visible positions of each view, saved so a tab's scroll position can be restored when
     * the user switches back to it.
     */
    private int listIndex, gridIndex;
    private RadioButton radReposts, radUsers;
    private int currentOperation;
    /**
     * Next page to request, starting at 1; GetDataTask sets it to -1 after an empty or unparsable
     * page, and doInBackground then sends no request for that tab.
     */
    private int currentRepostsPage = 1, currentUsersPage = 1;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private SwipeRefreshLayout swipeReposts, swipeUsers;

    public static FragmentPopular newInstance() {
        return new FragmentPopular();
    }

    @Override
    public void onPause() {
        // The saved positions are applied only by the radio click handlers, not when the view is
        // recreated.
        listIndex = list.getFirstVisiblePosition();
        gridIndex = grid.getFirstVisiblePosition();
        super.onPause();
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so adapters created later in onPostExecute can inflate their rows.
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_popular, container, false);
        grid = (GridView) view.findViewById(R.id.grid);
        list = (ListView) view.findViewById(R.id.list);
        progress = (MyProgressBar) view.findViewById(R.id.progress);
        imageLoader = new ImageLoader(getActivity());
        swipeReposts = (SwipeRefreshLayout) view.findViewById(R.id.swipeReposts);
        swipeReposts.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Resetting the page and dropping the adapter makes onPostExecute build a new
                // adapter from page 1 instead of appending to the old data.
                currentRepostsPage = 1;
                adapterGrid = null;
                if (getDataTask != null && !getDataTask.isCancelled()) {
                    getDataTask.cancel(true);
                }
                getDataTask = new GetDataTask();
                // From Honeycomb on, plain execute() runs tasks one after another on a serial
                // executor, so the thread pool is requested explicitly; before that, execute()
                // already ran in parallel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    getDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    getDataTask.execute();
                }

            }
        });
        swipeUsers = (SwipeRefreshLayout) view.findViewById(R.id.swipeUsers);
        swipeUsers.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                currentUsersPage = 1;
                adapterList = null;
                if (getDataTask != null && !getDataTask.isCancelled()) {
                    getDataTask.cancel(true);
                }
                getDataTask = new GetDataTask();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    getDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    getDataTask.execute();
                }

            }
        });
        radReposts = (RadioButton) view.findViewById(R.id.radReposts);
        radUsers = (RadioButton) view.findViewById(R.id.radUsers);
        radReposts.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                currentOperation = OPERATION_REPOSTS;
                // Saves the users list position before hiding it, so a later click on radUsers can
                // restore it.
                listIndex = list.getFirstVisiblePosition();
                swipeUsers.setVisibility(View.GONE);
                swipeReposts.setVisibility(View.VISIBLE);
                // A cached adapter is shown again without a network call.
                if (adapterGrid != null) {
                    grid.setAdapter(adapterGrid);
                    // Position 0 is where a newly attached adapter starts anyway, so setSelection
                    // is only needed for other positions.
                    if (gridIndex != 0) {
                        grid.setSelection(gridIndex);
                    }
                } else {
                    adapterGrid = null;
                    // With no adapter cached, loading starts again from the first page of reposts.
                    currentRepostsPage = 1;
                    if (getDataTask != null && !getDataTask.isCancelled()) {
                        getDataTask.cancel(true);
                    }
                    getDataTask = new GetDataTask();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        getDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        getDataTask.execute();
                    }
                }
            }
        });
        radUsers.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                currentOperation = OPERATION_USERS;
                // Saves the grid position before hiding it, so a later click on radReposts can
                // restore it.
                gridIndex = grid.getFirstVisiblePosition();
                swipeUsers.setVisibility(View.VISIBLE);
                swipeReposts.setVisibility(View.GONE);
                if (adapterList != null) {
                    list.setAdapter(adapterList);
                    if (listIndex != 0) {
                        list.setSelection(listIndex);
                    }
                } else {
                    adapterList = null;
                    if (getDataTask != null && !getDataTask.isCancelled()) {
                        getDataTask.cancel(true);
                    }
                    getDataTask = new GetDataTask();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        getDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        getDataTask.execute();
                    }
                }
            }
        });
        // setChecked does not fire the OnClickListeners, so this only syncs the radio state; the
        // loading for the current tab happens in the switch further down. On first creation
        // currentOperation is 0, so the default case selects reposts.
        switch (currentOperation) {
            case OPERATION_REPOSTS:
                radReposts.setChecked(true);
                break;
            case OPERATION_USERS:
                radUsers.setChecked(true);
                break;
            default:
                currentOperation = OPERATION_REPOSTS;
                radReposts.setChecked(true);
                break;
        }
        // The page argument of onLoadMore is not used; the fragment's own page counters decide
        // what GetDataTask fetches.
        grid.setOnScrollListener(new EndlessScrollListener() {

            @Override
            public void onListScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // do nothing
            }

            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // More pages are loaded only after a first page has filled the adapter; the first
                // page comes from onCreateView, a tab click or a refresh.
                if (adapterGrid != null && adapterGrid.getCount() > 0) {
                    if (getDataTask != null && !getDataTask.isCancelled()) {
                        getDataTask.cancel(true);
                    }
                    getDataTask = new GetDataTask();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        getDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        getDataTask.execute();
                    }
                }
            }
        });
        list.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onListScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // do nothing
            }

            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (adapterList != null && adapterList.getCount() > 0) {
                    if (getDataTask != null && !getDataTask.isCancelled()) {
                        getDataTask.cancel(true);
                    }
                    getDataTask = new GetDataTask();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        getDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        getDataTask.execute();
                    }
                }
            }
        });
        // Only list rows use an item click listener; grid cells set their own click listener in
        // AdapterGrid.getView.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped user is passed to the host as a Parcelable under "item", with
                // C.OPERATION_USER_DETAILS as the action.
                if (adapterList != null && callBack != null && adapterList.getItem(position) != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("operationAction", C.OPERATION_USER_DETAILS);
                    bundle.putParcelable("item", adapterList.getItem(position));
                    callBack.onFragmentOperation(getTag(), bundle);
                }
            }
        });
        //fill either grid or list view based on current operation
        switch (currentOperation) {
            // An adapter that survived view recreation (the fragment instance and its fields are
            // kept) is attached again directly; otherwise the first page is requested.
            case OPERATION_REPOSTS:
                if (adapterGrid != null) {
                    swipeReposts.setVisibility(View.VISIBLE);
                    swipeUsers.setVisibility(View.GONE);
                    grid.setAdapter(adapterGrid);
                } else {
                    getDataTask = new GetDataTask();
                    currentOperation = OPERATION_REPOSTS;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        getDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        getDataTask.execute();
                    }
                }
                break;
            case OPERATION_USERS:
                if (adapterList != null) {
                    swipeReposts.setVisibility(View.GONE);
                    swipeUsers.setVisibility(View.VISIBLE);
                    list.setAdapter(adapterList);
                } else {
                    swipeReposts.setVisibility(View.GONE);
                    swipeUsers.setVisibility(View.VISIBLE);
                    getDataTask = new GetDataTask();
                    currentOperation = OPERATION_USERS;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        getDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        getDataTask.execute();
                    }
                }
                break;
        }
        return view;
    }

    /**
     * Passes the tapped media to the host with operationAction 4 and the media under "item"; it
     * does nothing when no callBack is set.
     */
    private void startImageDetailsFragment(Media selectedImage) {
        if (callBack != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("operationAction", 4);
            bundle.putParcelable("item", selectedImage);
            callBack.onFragmentOperation(getTag(), bundle);
        }

    }

    @Override
    public void onDestroy() {
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a late response
        // is never applied to a destroyed fragment.
        if (getDataTask != null && !getDataTask.isCancelled()) {
            getDataTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Square thumbnail cells with a side of one third of the screen width; for example, a
     * 1080-pixel-wide display gives 360-pixel cells.
     */
    private class AdapterGrid extends BaseAdapter {
        private List<Media> data;
        private int imageSize;
        // Inflate xml, Identify different objects
        private LayoutInflater inflater = null;

        public AdapterGrid(ArrayList<Media> data, LayoutInflater ifl) {
            this.data = data;
            inflater = ifl;
            // getActivity() is null when the fragment is not attached; in that case imageSize
            // stays 0.
            if (isAdded()) {
                imageSize = getActivity().getWindowManager().getDefaultDisplay().getWidth() / 3;
            }
        }

        /**
         * Appends a newly fetched page to the existing list, which means the list passed to the
         * constructor is modified in place. A null page is ignored, and if the adapter started
         * with no list, the new page becomes its data.
         */
        public void updateList(ArrayList<Media> result) {
            if (result != null) {
                if (data == null) {
                    data = result;
                } else {
                    data.addAll(result);
                }
            }
        }

        @Override
        public int getCount() {
            return data != null ? data.size() : 0;
        }

        @Override
        public Media getItem(int position) {
            // There is no null check here; callers are expected to stay within getCount(), which
            // returns 0 when there is no data.
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they are not stable after a refresh replaces the data.
            return position;
        }

        @Override
        public View getView(int position, View vi, ViewGroup parent) {
            ViewHolder holder;
            if (vi == null) {
                holder = new ViewHolder();
                vi = inflater.inflate(R.layout.grid_image_item, null);
                holder.img = (ImageView) vi.findViewById(R.id.img);
                holder.img.setLayoutParams(new FrameLayout.LayoutParams(imageSize, imageSize));
                holder.imgIsVideo = (ImageView) vi.findViewById(R.id.imgIsVideo);
                // The holder is stored under a keyed tag; setTag(int, Object) requires a resource
                // id as the key, and the layout id serves as one.
                vi.setTag(R.layout.grid_image_item, holder);
            } else {
                holder = (ViewHolder) vi.getTag(R.layout.grid_image_item);
            }
            final Media media = data.get(position);
            if (media.getImages() != null && media.getImages().getThumbnail() != null) {
                // Thumbnails are scaled to the cell size computed in the constructor.
                imageLoader.DisplayImage(media.getImages().getThumbnail().getUrl(), holder.img, imageSize, false);
            }
            holder.img.setVisibility(View.VISIBLE);
            if (media.isVideo()) {
                holder.imgIsVideo.setVisibility(View.VISIBLE);
            } else {
                holder.imgIsVideo.setVisibility(View.GONE);
            }
            // A new listener is set on each bind, so a recycled cell always opens the media it
            // currently shows.
            holder.img.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    startImageDetailsFragment(media);
                }
            });
            return vi;
        }

        public class ViewHolder {
            public ImageView img;
            public ImageView imgIsVideo;

        }

    }

    /**
     * Rows show a user's profile picture, username and full name; the data is appended page by
     * page, the same way as in AdapterGrid.
     */
    private class AdapterList extends BaseAdapter {
        private ArrayList<User> users;
        private int animationOffset;
        // Inflate xml, Identify different objects
        private LayoutInflater inflater = null;

        public AdapterList(ArrayList<User> lst, LayoutInflater ifl) {
            users = lst;
            inflater = ifl;
        }

        /**
         * Same merge rule as AdapterGrid.updateList: null pages are ignored, and otherwise the
         * page is taken as the list or appended to it.
         */
        public void updateList(ArrayList<User> result) {
            if (result != null) {
                if (users == null) {
                    users = result;
                } else {
                    users.addAll(result);
                }
            }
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
            return position;
        }

        @Override
        public View getView(int position, View vi, ViewGroup parent) {
            ViewHolder holder;
            if (vi == null) {
                vi = inflater.inflate(R.layout.item_user, null);
                holder = new ViewHolder();
                holder.imgProfileImage = (ImageView) vi.findViewById(R.id.imgProfileImage);
                holder.txtUserName = (TextView) vi.findViewById(R.id.txtUserName);
                holder.txtFullName = (TextView) vi.findViewById(R.id.txtFullName);
                // Uses the plain untagged setTag, unlike the keyed tag used in the grid adapter.
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }
            final User user = users.get(position);
            if (user.getProfilePicture() != null) {
                // The avatar is requested at 40dp, converted to pixels for the current display
                // density.
                imageLoader.DisplayImage(user.getProfilePicture(), holder.imgProfileImage, Utils.dipToPixels(getActivity(), 40), true);
            }
            if (user.getFullName() != null) {
                // Null names are written as empty text so a recycled row does not keep the
                // previous user's name.
                holder.txtFullName.setText(user.getFullName());
            } else {
                holder.txtFullName.setText("");
            }
            if (user.getUserName() != null) {
                holder.txtUserName.setText(user.getUserName());
            } else {
                holder.txtUserName.setText("");
            }
            return vi;
        }

        public class ViewHolder {
            private ImageView imgProfileImage;
            private TextView txtFullName, txtUserName;
        }
    }

    /**
     * Fetches one page of whichever tab currentOperation selects and returns the raw JSON. Any
     * failure is stored in error, and onPostExecute reports it to the host instead of updating the
     * views.
     */
    protected class GetDataTask extends AsyncTask<String, String, String> {
        private String error = null;

        @Override
        protected String doInBackground(String... args) {
            String response = null;
            try {
                // Without a connection, no request is made and a network error message is reported
                // instead.
                if (Utils.hasInternet(getActivity()) && !isCancelled()) {
                    String lang = "en_US";
                    try {
                        // Fragment.getResources() throws when the fragment is detached, so the
                        // "en_US" default is kept in that case.
                        lang = getResources().getConfiguration().locale.toString();
                    } catch (Exception ex) {
                        // do  nothing
                    }
                    switch (currentOperation) {
                        case OPERATION_REPOSTS:
                            // A page counter of -1 marks the end of the data, so response stays
                            // null and onPostExecute changes nothing.
                            if (currentRepostsPage > 0) {
                                response = WebServiceCalls.getReposts(currentRepostsPage, lang);
                            }
                            break;
                        case OPERATION_USERS:
                            if (currentUsersPage > 0) {
                                response = WebServiceCalls.getUsers(currentUsersPage, lang);
                            }
                            break;
                    }
                } else {
                    error = getString(R.string.error_network);
                }
            } catch (Exception ex) {
                error = Utils.getErrorMessage(ex);
            }
            // A cancelled task returns null so that no stale response is handed on.
            return isCancelled() ? null : response;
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
            // isAdded avoids animating the progress bar of a fragment that is no longer attached.
            if (progress != null && isAdded()) {
                progress.animateToMaxAndGone();
            }
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progress != null) {
                progress.animateToMaxAndGone();
            }
            // Both spinners are cleared because either tab's refresh may have started this task.
            swipeReposts.setRefreshing(false);
            swipeUsers.setRefreshing(false);
            // On error, the message goes to the host under "item" with C.BUNDLE_OPERATION_ERROR,
            // and the page counters and adapters are left unchanged.
            if (error != null) {
                if (callBack != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("operationAction", C.BUNDLE_OPERATION_ERROR);
                    bundle.putString("item", error);
                    callBack.onFragmentOperation(getTag(), bundle);
                }
            } else {
                PopularRepostsResponse popularRepostsResponse;
                PopularUsersResponse popularUsersResponse;
                switch (currentOperation) {
                    case OPERATION_REPOSTS:
                        if (result != null) {
                            popularRepostsResponse = new Gson().fromJson(result, PopularRepostsResponse.class);
                            // A non-empty page moves the counter forward, for example from 2 to 3;
                            // an empty page sets it to -1 so that endless scrolling stops
                            // requesting more.
                            if (popularRepostsResponse != null && popularRepostsResponse.getData().size() > 0) {
                                currentRepostsPage++;
                            } else {
                                currentRepostsPage = -1;
                            }
                            ArrayList<Media> repostsData = popularRepostsResponse != null ? popularRepostsResponse.getData() : null;
                            // The first page after a load or refresh creates and attaches a new
                            // adapter; later pages are appended and the grid is notified.
                            if (adapterGrid == null) {
                                adapterGrid = new AdapterGrid(repostsData, inflater);
                                grid.setAdapter(adapterGrid);
                            } else {
                                adapterGrid.updateList(repostsData);
                                adapterGrid.notifyDataSetChanged();
                            }
                        }
                        break;
                    case OPERATION_USERS:
                        if (result != null) {
                            popularUsersResponse = new Gson().fromJson(result, PopularUsersResponse.class);
                            // Same paging rule as for reposts: a non-empty page moves the counter
                            // on, and an empty page sets it to -1.
                            if (popularUsersResponse != null && popularUsersResponse.getData().size() > 0) {
                                currentUsersPage++;
                            } else {
                                currentUsersPage = -1;
                            }
                            ArrayList<User> usersData = popularUsersResponse != null ? popularUsersResponse.getData() : null;
                            // The first users page creates and attaches the adapter; later pages
                            // are appended to it.
                            if (adapterList == null) {
                                adapterList = new AdapterList(usersData, inflater);
                                list.setAdapter(adapterList);
                            } else {
                                adapterList.updateList(usersData);
                                adapterList.notifyDataSetChanged();
                            }
                        }
                        break;
                }
            }
        }
    }
}
