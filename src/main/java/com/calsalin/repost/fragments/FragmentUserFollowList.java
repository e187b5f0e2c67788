/*
 * Shows a paged list of users fetched from Instagram in the background: followers or followed
 * accounts, chosen by the operation code in the fragment arguments. onCreateView reads the
 * arguments and wires the back button, pull-to-refresh, row clicks and endless scrolling, then
 * starts a GetDataTask unless an adapter already exists. Each GetDataTask fetches either the first
 * page by user id and token or the page at nextUrlPage, and parses it with Gson. Its onPostExecute
 * stores the next page URL and either creates AdapterList or appends to it. Refresh and load-more
 * cancel the running task before starting another, and onDestroy cancels the last one.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calsalin.repost.R;
import com.calsalin.repost.customviews.MyProgressBar;
import com.calsalin.repost.customviews.SwipeRefreshLayout;
import com.calsalin.repost.helpers.C;
import com.calsalin.repost.helpers.EndlessScrollListener;
import com.calsalin.repost.helpers.ImageLoader;
import com.calsalin.repost.helpers.Utils;
import com.calsalin.repost.objects.InstagramWebResponse;
import com.calsalin.repost.objects.User;
import com.utils.instagram.wrapper.InstagramWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Events go to the host through callBack, inherited from BaseFragment, as a Bundle whose
 * "operationAction" int says what happened.
 */
public class FragmentUserFollowList extends BaseFragment {

    /**
     * Null means no page is shown yet; onPostExecute uses that to choose between creating and
     * appending, and refresh sets it to null to start over.
     */
    private AdapterList adapter;
    private ListView list;

    /**
     * doInBackground handles 1 with the followers calls and 2 with the following calls; any other
     * value fetches nothing and yields an empty list.
     */
    private int currentOperation;
    private String accessToken;
    private String userId;
    private String actionbarHeader;

    private final int nextCursorPage = 1;
    //URL of the next result page, null when there is no further page
    private String nextUrlPage = null;

    private MyProgressBar progress;
    private ImageLoader imageLoader;
    private LayoutInflater inflater;

    private TextView txtHeader;
    /**
     * Only the last task started is kept, which lets refresh, load-more and onDestroy cancel it.
     */
    private GetDataTask getDataTask;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The keys written here must match those read back in onCreateView, since the arguments Bundle
     * is the only way the values reach the fragment.
     */
    public static FragmentUserFollowList newInstance(int currentOperation, String userId, String accessToken, String actionbarHeader) {
        FragmentUserFollowList frag = new FragmentUserFollowList();
        Bundle args = new Bundle();
        args.putInt("operationAction", currentOperation);
        args.putString("accessToken", accessToken);
        args.putString(C.BUNDLE_USER_ID_KEY, userId);
        args.putString(C.BUNDLE_ACTIONBAR_HEADER_KEY, actionbarHeader);

        frag.setArguments(args);
        return frag;
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so the AdapterList built later in onPostExecute can inflate rows.
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_user_follow_list, container, false);

        // Without arguments the fields keep their defaults, so operation 0 matches neither case
        // and the list stays empty.
        if (getArguments() != null) {
            currentOperation = getArguments().getInt("operationAction");
            accessToken = getArguments().getString("accessToken");
            userId = getArguments().getString(C.BUNDLE_USER_ID_KEY);
            actionbarHeader = getArguments().getString(C.BUNDLE_ACTIONBAR_HEADER_KEY);
        }

        list = (ListView) view.findViewById(R.id.list);
        progress = (MyProgressBar) view.findViewById(R.id.progress);
        imageLoader = new ImageLoader(getActivity());

        LinearLayout layBack = (LinearLayout) view.findViewById(R.id.layBack);
        layBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends C.OPERATION_BACK with this fragment's tag; nothing happens when no host
                // callback is attached.
                if (callBack != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("operationAction", C.OPERATION_BACK);
                    callBack.onFragmentOperation(getTag(), bundle);
                }
            }
        });

        txtHeader = (TextView) view.findViewById(R.id.txtHeader);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing both makes the next task fetch the first page and build a new adapter
                // instead of appending. Cancelling the old task stops a running load-more from
                // adding its page to the fresh list.
                adapter = null;
                nextUrlPage = null;
                if (getDataTask != null && !getDataTask.isCancelled()) {
                    getDataTask.cancel(true);
                }

                getDataTask = new GetDataTask();
                // From API 11 on, THREAD_POOL_EXECUTOR runs the task in parallel rather than on
                // the serial default executor; older versions only have execute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    getDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{userId});
                } else {
                    getDataTask.execute(new String[]{userId});
                }
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped User is sent as the Parcelable "item" with C.OPERATION_USER_DETAILS.
                if (adapter != null && callBack != null && adapter.getItem(position) != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("operationAction", C.OPERATION_USER_DETAILS);
                    bundle.putParcelable("item", adapter.getItem(position));
                    callBack.onFragmentOperation(getTag(), bundle);
                }
            }
        });

        txtHeader.setText(actionbarHeader);

        //Reuse the existing adapter, otherwise load the first page
        if (adapter != null) {
            // When the view is rebuilt, the adapter holding all pages loaded so far is attached
            // again without refetching, and nextUrlPage is kept so scrolling continues where it
            // left off.
            list.setAdapter(adapter);
        } else {
            getDataTask = new GetDataTask();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{userId});
            } else {
                getDataTask.execute(new String[]{userId});
            }
        }

        list.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Loads more only after a non-empty first page and while the last answer gave a
                // next URL. A null nextUrlPage marks the end, so scrolling past it starts no
                // request.
                if (adapter != null && adapter.getCount() > 0) {
                    if (nextUrlPage != null) {
                        if (getDataTask != null && !getDataTask.isCancelled()) {
                            getDataTask.cancel(true);
                        }
                        getDataTask = new GetDataTask();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            getDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{userId});
                        } else {
                            getDataTask.execute(new String[]{userId});
                        }
                    }
                }
            }

            @Override
            public void onListScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a late answer
        // never touches this fragment's views or fields.
        if (getDataTask != null && !getDataTask.isCancelled()) {
            getDataTask.cancel(true);
        }
        super.onDestroy();
    }

    private class AdapterList extends BaseAdapter {

        /**
         * Stays null when the first answer was null; getCount then reports 0 rows.
         */
        private List<User> users;
        private LayoutInflater inflater = null;

        public AdapterList(List<User> users, LayoutInflater inflater) {
            this.users = users;
            this.inflater = inflater;
        }

        /**
         * Appends in place to the list held since the first page and ignores a null result; the
         * caller must call notifyDataSetChanged afterwards.
         */
        public void updateList(ArrayList<User> result) {
            if (result != null) {
                if (this.users == null) {
                    this.users = result;
                } else {
                    this.users.addAll(result);
                }
            }
        }

        @Override
        public int getCount() {
            return users != null ? users.size() : 0;
        }

        @Override
        public User getItem(int position) {
            // Valid only for positions 0 to getCount()-1; when users is null getCount is 0, so the
            // ListView asks for no item.
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the row position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;

            // New rows store their looked-up child views in a ViewHolder tag, so recycled rows
            // skip findViewById.
            if (convertView == null) {
                view = inflater.inflate(R.layout.item_user, null);
                holder = new ViewHolder();
                holder.imgProfileImage = (ImageView) view.findViewById(R.id.imgProfileImage);
                holder.txtUserName = (TextView) view.findViewById(R.id.txtUserName);
                holder.txtFullName = (TextView) view.findViewById(R.id.txtFullName);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            User user = users.get(position);
            if (user.getProfilePicture() != null) {
                // The image is requested at 40dp converted to pixels for the current screen
                // density.
                imageLoader.DisplayImage(user.getProfilePicture(), holder.imgProfileImage, Utils.dipToPixels(getActivity(), 40.0F), true);
            }

            // Resetting to "" on null keeps a recycled row from showing the previous user's name.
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

            return view;
        }

        public class ViewHolder {
            private ImageView imgProfileImage;
            private TextView txtUserName;
            private TextView txtFullName;
        }
    }

    /**
     * The String parameter is the user id; a null result goes with an error or a cancelled fetch.
     */
    protected class GetDataTask extends AsyncTask<String, String, ArrayList<User>> {

        /**
         * Set on missing network, a non-200 meta code or an exception; onPostExecute then reports
         * it instead of showing the list.
         */
        private String error = null;
        //next page of this answer, taken over when the answer is shown (a cancelled task's never is)
        private String nextPage = null;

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
        protected ArrayList<User> doInBackground(String... values) {
            try {
                // No network, or a cancel before the request, returns null with the network error
                // message.
                if (!Utils.hasInternet(getActivity()) || isCancelled()) {
                    error = getString(R.string.error_network);
                    return null;
                }

                //get parameter
                String userId = values[0];

                String stringResponse;
                ArrayList<User> list = new ArrayList<User>();

                switch (currentOperation) {
                    case 1:
                        // When a next URL is stored, that URL is requested by itself; otherwise
                        // the first page is requested with the user id and access token.
                        if (nextUrlPage != null) {
                            stringResponse = InstagramWrapper.getFollowersPage(nextUrlPage);
                        } else {
                            stringResponse = InstagramWrapper.getFollowers(userId, accessToken);
                        }

                        InstagramWebResponse webResponse = new Gson().fromJson(stringResponse, InstagramWebResponse.class);

                        // A meta code other than 200 records the API message even though data is
                        // still parsed, and in onPostExecute the error wins: code 400 shows the
                        // message and the page is dropped.
                        if (webResponse != null && webResponse.getMeta() != null && webResponse.getMeta().getCode() != 200) {
                            error = webResponse.getMeta().getError_message();
                        }

                        if (webResponse != null && webResponse.getData() != null) {
                            list = webResponse.getData();
                        }

                        // Kept only in the task until onPostExecute copies it to nextUrlPage.
                        if (webResponse != null && webResponse.getPagination() != null && webResponse.getPagination().getNext_url() != null) {
                            nextPage = webResponse.getPagination().getNext_url();
                        } else {
                            nextPage = null;
                        }

                        break;
                    case 2:
                        if (nextUrlPage != null) {
                            stringResponse = InstagramWrapper.getFollowingPage(nextUrlPage);
                        } else {
                            stringResponse = InstagramWrapper.getFollowing(userId, accessToken);
                        }

                        InstagramWebResponse webResponseFollowing = new Gson().fromJson(stringResponse, InstagramWebResponse.class);

                        if (webResponseFollowing != null && webResponseFollowing.getMeta() != null && webResponseFollowing.getMeta().getCode() != 200) {
                            error = webResponseFollowing.getMeta().getError_message();
                        }

                        if (webResponseFollowing != null && webResponseFollowing.getData() != null) {
                            list = webResponseFollowing.getData();
                        }

                        if (webResponseFollowing != null && webResponseFollowing.getPagination() != null && webResponseFollowing.getPagination().getNext_url() != null) {
                            nextPage = webResponseFollowing.getPagination().getNext_url();
                        } else {
                            nextPage = null;
                        }

                        break;
                }

                // A cancel that arrives during the request turns the parsed page into null.
                if (!isCancelled()) {
                    return list;
                }
            } catch (Exception e) {
                // Any exception, including a failed Gson parse, is turned into a message by
                // Utils.getErrorMessage.
                error = Utils.getErrorMessage(e);
                return null;
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            // isAdded guards a cancel issued from onDestroy, when the fragment may already be
            // leaving its activity.
            if (progress != null && isAdded()) {
                progress.animateToMaxAndGone();
            }

            super.onCancelled();
        }

        @Override
        protected void onPostExecute(ArrayList<User> result) {
            super.onPostExecute(result);
            // Runs on the UI thread, so onLoadMore never reads a half-updated value. It is copied
            // even on error: an error answer without pagination sets it to null, which stops
            // load-more until a refresh.
            nextUrlPage = nextPage;

            if (progress != null) {
                progress.animateToMaxAndGone();
            }
            // Stops the pull-to-refresh spinner for every task, whether it came from refresh, the
            // first load or load-more.
            swipeRefreshLayout.setRefreshing(false);

            if (error != null) {
                //report the error to the host
                Bundle bundle = new Bundle();
                bundle.putInt("operationAction", C.BUNDLE_OPERATION_ERROR);
                bundle.putString("item", error);
                // The host gets C.BUNDLE_OPERATION_ERROR with the message under "item"; the list
                // keeps its current rows.
                callBack.onFragmentOperation(getTag(), bundle);
            } else {
                //first page: create the adapter
                if (adapter == null) {
                    // The first result may be an empty list, for an unknown operation or a user
                    // with no entries, which gives 0 rows.
                    adapter = new AdapterList(result, inflater);
                    list.setAdapter(adapter);
                }
                //following pages: append to the existing list
                else {
                    adapter.updateList(result);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
