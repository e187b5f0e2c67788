package com.calsalin.repost;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.calsalin.repost.helpers.PreferenceHelper;
import com.calsalin.repost.objects.Hashtag;
import com.calsalin.repost.objects.InstagramMediaDetailsResponse;
import com.calsalin.repost.objects.InstagramUserDetailsResponse;
import com.calsalin.repost.objects.Media;
import com.calsalin.repost.objects.User;
import com.calsalin.stubserver.StubServer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.utils.instagram.wrapper.InstagramWrapper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The browsing screens, each driven from HomeActivity against the server stand-in, signed in as alice. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingJobsTest {
    /**
     * alice's access token; her user id is 1001.
     */
    static final String TOKEN = "1001.a11ce0.9f2c41d7";
    /**
     * Tags under which HomeActivity adds its screens.
     */
    static final String YOU = "FRAGMENT_YOU", SEARCH = "FRAGMENT_SEARCH", POPULAR = "FRAGMENT_POPULAR", DETAILS = "FRAGMENT_IMAGE_DETAILS",
            PROFILE = "FRAGMENT_USER_DETAILS", FOLLOWS = "FRAGMENT_USER_FOLLOW_LIST", TAG = "FRAGMENT_HASHTAG_DETAILS", MENU = "FRAGMENT_MENU";
    ActivityController<HomeActivity> home;
    HomeActivity activity;

    @BeforeClass
    public static void server() {
        // One server serves the whole class. Tests undo their server changes in finally blocks so
        // the others see it unchanged.
        StubServer.start();
    }

    /** Stores alice as the login does, then starts the app: the splash leads to her screen. */
    @Before
    public void start() {
        // Her details come from the server, then the token is set so the app's requests are made
        // as her.
        User alice = new Gson().fromJson(InstagramWrapper.getUserDetails(TOKEN), InstagramUserDetailsResponse.class).getData();
        alice.setAccessToken(TOKEN);
        PreferenceHelper.saveToUsers(RuntimeEnvironment.getApplication(), alice);
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        activity = home.get();
        waitFor(() -> shown(YOU) != null);
    }

    /** Polls until the condition holds once no AsyncTask runs and their results are shown; 10 s at most. */
    static void waitFor(BooleanSupplier done) {
        // The cast lets the loop see both running and queued tasks.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // 200 rounds with a 50 ms sleep each: the 10 s limit.
        for (int i = 0; i < 200; i++) {
            // Read before idling, so a result posted by a task that just finished is run by the
            // idle below before the condition is judged.
            boolean quiet = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // test() rather than getAsBoolean(), so a view not there yet counts as not done.
            if (quiet && test(done)) {
                return;
            }
            pause(50);
        }
        // The last check runs unguarded: it throws the condition's own exception, or fails with
        // "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers need not declare it.
            throw new RuntimeException(e);
        }
    }

    static boolean test(BooleanSupplier done) {
        try {
            return done.getAsBoolean();
        } catch (RuntimeException e) {
            return false; // not shown yet
        }
    }

    Fragment shown(String tag) {
        Fragment f = activity.getFragmentManager().findFragmentByTag(tag);
        // Only resumed fragments count, so one left on the back stack is not shown.
        return f != null && f.isResumed() ? f : null;
    }

    <T extends View> T view(String tag, int id) {
        // A null tag searches the activity, where the tabs are. A tag whose screen is not shown
        // throws, which waitFor treats as not yet.
        return tag == null ? activity.findViewById(id) : shown(tag).getView().findViewById(id);
    }

    String text(String tag, int id) {
        return ((TextView) view(tag, id)).getText().toString();
    }

    void click(String tag, int id) {
        view(tag, id).performClick();
        // Runs what the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What a list or grid shows: media ids, user names or tag names (header cells left out). */
    List<String> keys(String tag, int id) {
        AbsListView list = view(tag, id);
        List<String> keys = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            // Header cells have null items and are skipped. Every other item is a Media, User or
            // Hashtag.
            if (o != null) {
                keys.add(o instanceof Media ? ((Media) o).getMedia_id() : o instanceof User ? ((User) o).getUserName() : ((Hashtag) o).getName());
            }
        }
        return keys;
    }

    /** Scrolls a list or grid to its end, which asks for the next page; what it shows. */
    List<String> scrolled(String tag, int id) {
        AbsListView list = view(tag, id);
        // The next page arrives later, so callers wrap this in waitFor.
        list.setSelection(list.getCount() - 1);
        return keys(tag, id);
    }

    /** Taps the shown item with this key: a grid's photo, or a list row. */
    void tap(String tag, int id, String key) {
        AbsListView list = view(tag, id);
        assertTrue(key, keys(tag, id).contains(key));
        // Header cells come first. Example: 8 cells, 5 keys, key at index 2 gives 8 − 5 + 2 = 5.
        int p = list.getAdapter().getCount() - keys(tag, id).size() + keys(tag, id).indexOf(key);
        list.setSelection(p);
        // Waits until the item is laid out, so getChildAt finds it.
        waitFor(() -> list.getFirstVisiblePosition() <= p && p <= list.getLastVisiblePosition());
        // Children are only the visible items, counted from the first visible position.
        View item = list.getChildAt(p - list.getFirstVisiblePosition());
        // Grid cells open through their image's click listener; list rows through the item click.
        if (item.findViewById(R.id.img) != null) {
            item.findViewById(R.id.img).performClick();
        } else {
            list.performItemClick(item, p, p);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulls the list down from its top, which asks for the first page again. */
    void pull(String tag, int id) {
        View swipe = view(tag, id);
        // Down near the top, a 390 px drag down, then up.
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    void back() {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the name in a new search screen and taps the user found. */
    void openProfile(String name) {
        click(null, R.id.tabSearch);
        ((EditText) view(SEARCH, R.id.edtSearch)).setText(name);
        waitFor(() -> keys(SEARCH, R.id.list).contains(name));
        tap(SEARCH, R.id.list, name);
        waitFor(() -> text(PROFILE, R.id.txtHeader).equals(name));
    }

    static int serverLikes(String mediaId) {
        // Read from the server, not from the screen.
        return new Gson().fromJson(InstagramWrapper.getMediaDetails(mediaId, TOKEN), InstagramMediaDetailsResponse.class).getData().getLikes().getCount();
    }

    @Test
    public void youShowsFeedOwnPostsAndLikesPageAfterPageAndRefreshes() {
        assertEquals("alice", text(YOU, R.id.txtUserName));
        waitFor(() -> scrolled(YOU, R.id.grid).size() == 17); // hers and those of the 4 she follows, 3 a page
        click(YOU, R.id.radMedia);
        waitFor(() -> scrolled(YOU, R.id.grid).equals(List.of("2005", "2004", "2003", "2002", "2001")));
        click(YOU, R.id.radLikes);
        waitFor(() -> scrolled(YOU, R.id.grid).size() == 5);
        // Liked on the server directly; the app is not told.
        InstagramWrapper.likeMedia("2001", TOKEN); // liked elsewhere: a pull shows it
        try {
            pull(YOU, R.id.swipe_container);
            waitFor(() -> scrolled(YOU, R.id.grid).size() == 6 && keys(YOU, R.id.grid).get(0).equals("2001"));
        } finally {
            // Undone so the other tests see the server as before.
            InstagramWrapper.unlikeMedia("2001", TOKEN);
        }
        view(YOU, R.id.radFeed).performClick();
        pull(YOU, R.id.swipe_container); // while the feed's first page is on its way: it comes once
        waitFor(() -> scrolled(YOU, R.id.grid).size() == 17);
        GridView grid = view(YOU, R.id.grid);
        grid.setNumColumns(GridView.AUTO_FIT); // as many columns as fit: the header still fills its row
        grid.setColumnWidth(grid.getWidth() / 3);
        // The header row holds exactly getNumColumns() cells: its last one is empty, and the next
        // is the first photo.
        waitFor(() -> grid.getNumColumns() > 1 && grid.getAdapter().getItem(grid.getNumColumns() - 1) == null
                && grid.getAdapter().getItem(grid.getNumColumns()) != null);
        tap(YOU, R.id.grid, "2001");
        waitFor(() -> shown(DETAILS) != null);
        assertEquals("alice", text(DETAILS, R.id.txtUserName));
    }

    @Test
    public void followersAndFollowingListsOpenProfiles() {
        home.recreate(); // turned: the screens come back without the splash
        activity = home.get();
        waitFor(() -> shown(YOU) != null);
        view(YOU, R.id.layFollowers).performClick();
        // Runs the added screen now, so the pull reaches it.
        activity.getFragmentManager().executePendingTransactions();
        pull(FOLLOWS, R.id.swipeRefreshLayout); // while the first page is on its way: it comes once
        waitFor(() -> scrolled(FOLLOWS, R.id.list).equals(List.of("bob", "carol", "dave", "erin")));
        assertEquals("Followers", text(FOLLOWS, R.id.txtHeader));
        tap(FOLLOWS, R.id.list, "bob");
        waitFor(() -> text(PROFILE, R.id.txtHeader).equals("bob"));
        click(PROFILE, R.id.layFollowing);
        waitFor(() -> scrolled(FOLLOWS, R.id.list).equals(List.of("alice", "carol", "dave")));
        assertEquals("Following", text(FOLLOWS, R.id.txtHeader));
    }

    @Test
    public void searchOpensUserKeepsAndClearsHistory() {
        openProfile("bob");
        back();
        click(null, R.id.tabSearch); // a new search screen: the history
        assertEquals(List.of("bob"), keys(SEARCH, R.id.list));
        click(SEARCH, R.id.txtClear);
        waitFor(() -> shown("NONE") != null);
        ((DialogFragment) shown("NONE")).getDialog().onBackPressed(); // it waits for an answer
        shadowOf(Looper.getMainLooper()).idle();
        click("NONE", R.id.positiveButton);
        assertEquals(List.of(), keys(SEARCH, R.id.list));
        // History is stored per user id.
        assertNull(PreferenceHelper.getSearchForUsers(activity, "1001"));
        EditText search = view(SEARCH, R.id.edtSearch);
        search.setText("bo");
        search.setText(""); // cleared before the answer: it is not shown
        // Waits only for the tasks to finish and their results to run.
        waitFor(() -> true);
        assertEquals(List.of(), keys(SEARCH, R.id.list));
        search.setText("carol c"); // the space goes into the address encoded
        waitFor(() -> keys(SEARCH, R.id.list).equals(List.of("carol")));
    }

    @Test
    public void hashtagShowsItsMediaPageAfterPage() {
        click(null, R.id.tabSearch);
        click(SEARCH, R.id.radHashtags);
        EditText search = view(SEARCH, R.id.edtSearch);
        search.setText("foo");
        search.setText(""); // cleared before the answer: it is not shown
        waitFor(() -> true);
        assertEquals(List.of(), keys(SEARCH, R.id.list));
        search.setText("#foo"); // the # goes into the address encoded
        waitFor(() -> keys(SEARCH, R.id.list).equals(List.of("food")));
        tap(SEARCH, R.id.list, "food");
        waitFor(() -> scrolled(TAG, R.id.grid).equals(List.of("2019", "2013", "2008", "2005")));
        assertEquals("#food", text(TAG, R.id.txtHeader));
        tap(TAG, R.id.grid, "2008");
        waitFor(() -> text(DETAILS, R.id.txtUserName).equals("bob"));
    }

    @Test
    public void profileFollowsAndUnfollowsShowsMediaPrivacyAndMenu() {
        openProfile("bob");
        waitFor(() -> text(PROFILE, R.id.txtFollow).equals("FOLLOWING") && scrolled(PROFILE, R.id.grid).size() == 4);
        assertEquals("4", text(PROFILE, R.id.txtFollowers));
        try {
            click(PROFILE, R.id.txtFollow);
            waitFor(() -> text(PROFILE, R.id.txtFollow).equals("FOLLOW"));
            back();
            tap(SEARCH, R.id.list, "bob"); // opened again: one follower less
            waitFor(() -> text(PROFILE, R.id.txtFollow).equals("FOLLOW") && text(PROFILE, R.id.txtFollowers).equals("3"));
            click(PROFILE, R.id.txtFollow);
            waitFor(() -> text(PROFILE, R.id.txtFollow).equals("FOLLOWING"));
            // Checked on the server too, not just the label.
            assertEquals("4", new Gson().fromJson(InstagramWrapper.getUserDetails("1002", TOKEN), InstagramUserDetailsResponse.class).getData().getFollowersFormatted());
        } finally {
            // Leaves bob followed, as the other tests expect.
            InstagramWrapper.changeRelationshipStatus("1002", TOKEN, "follow");
        }
        click(PROFILE, R.id.layMenu);
        waitFor(() -> shown(MENU) != null);
        assertEquals(View.GONE, view(MENU, R.id.layRepost).getVisibility());
        click(MENU, R.id.layViewInInstagram);
        assertEquals("https://www.instagram.com/bob/", shadowOf(activity).getNextStartedActivity().getDataString());

        openProfile("dave");
        waitFor(() -> text(PROFILE, R.id.txtFollow).equals("PRIVATE"));
        assertEquals(View.INVISIBLE, view(PROFILE, R.id.layFollowers).getVisibility());
        click(PROFILE, R.id.txtFollow); // the label sends no follow request
        waitFor(() -> true);
        // Checked on the server: no request went out.
        assertTrue(InstagramWrapper.getRelationshipStatus("1004", TOKEN).contains("\"outgoing_status\":\"none\""));
    }

    @Test
    public void imageDetailsLikesLinksCaptionOwnerMenuAndRepost() {
        click(YOU, R.id.radMedia);
        waitFor(() -> scrolled(YOU, R.id.grid).size() == 5);
        tap(YOU, R.id.grid, "2001"); // "Golden hour at the #beach with @bob #sunset", liked by 4, 4 comments
        waitFor(() -> shown(DETAILS) != null);
        assertEquals("Photo 4 4", text(DETAILS, R.id.txtHeader) + " " + text(DETAILS, R.id.txtLikes) + " " + text(DETAILS, R.id.txtComments));
        try {
            click(DETAILS, R.id.btnLike);
            waitFor(() -> serverLikes("2001") == 5);
            waitFor(() -> true); // the like has reached the server, so its task has run: its answer is shown before the next tap
            click(DETAILS, R.id.btnLike);
            waitFor(() -> serverLikes("2001") == 4);
        } finally {
            InstagramWrapper.unlikeMedia("2001", TOKEN);
        }
        caption("#beach");
        waitFor(() -> text(TAG, R.id.txtHeader).equals("#beach"));
        back();
        caption("@bob"); // a name only: the profile looks up the id, then the media
        waitFor(() -> text(PROFILE, R.id.txtHeader).equals("bob") && scrolled(PROFILE, R.id.grid).size() == 4);
        back();
        click(DETAILS, R.id.txtUserName);
        waitFor(() -> text(PROFILE, R.id.txtHeader).equals("alice"));
        back();

        click(DETAILS, R.id.layMenu);
        waitFor(() -> shown(MENU) != null);
        click(MENU, R.id.layViewInInstagram);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://www.instagram.com/p/BaliceBeach1/", view.getAction() + " " + view.getDataString());
        click(DETAILS, R.id.layMenu);
        waitFor(() -> shown(MENU) != null);
        click(MENU, R.id.layRepost);
        waitFor(() -> shown("FRAGMENT_REPOST") != null);
        assertEquals("2001", ((Media) shown("FRAGMENT_REPOST").getArguments().getParcelable("mediaid")).getMedia_id());
        back();
        waitFor(() -> view(DETAILS, R.id.spinner).getVisibility() == View.GONE); // repost waits for the photo
        click(DETAILS, R.id.btnRepost);
        waitFor(() -> shown("FRAGMENT_REPOST") != null);

        // from a list without the stats: they are loaded, and her like stays
        JsonObject liked = JsonParser.parseString(InstagramWrapper.getMediaDetails("2008", TOKEN)).getAsJsonObject().getAsJsonObject("data");
        // Stripped so the details screen has to load the stats itself.
        for (String stat : new String[]{"likes", "comments", "user_has_liked"}) {
            liked.remove(stat);
        }
        Bundle open = new Bundle();
        open.putInt("operationAction", 4);
        open.putParcelable("item", new Gson().fromJson(liked, Media.class));
        // Sent as the popular screen would send it.
        activity.onFragmentOperation(POPULAR, open);
        waitFor(() -> text(DETAILS, R.id.txtLikes).equals("2"));
        waitFor(() -> true); // and what showing them set off has run
        assertTrue(((ToggleButton) view(DETAILS, R.id.btnLike)).isChecked());
        assertEquals(2, serverLikes("2008"));
    }

    /** Taps a #tag or @name in the shown photo's caption. */
    void caption(String word) {
        TextView caption = view(DETAILS, R.id.txtComment);
        Spanned text = (Spanned) caption.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            // Every span with exactly this text is clicked.
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(word)) {
                span.onClick(caption);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        pause(300); // the server answers before the next screen is laid out
    }

    @Test
    public void popularShowsRepostsAndUsersPageAfterPage() {
        click(null, R.id.tabPopular);
        waitFor(() -> scrolled(POPULAR, R.id.grid).size() == 17); // every public post, 6 a page
        Runnable pullFromTop = () -> {
            ((AbsListView) view(POPULAR, R.id.grid)).setSelection(0);
            waitFor(() -> !view(POPULAR, R.id.grid).canScrollVertically(-1));
            pull(POPULAR, R.id.swipeReposts);
            waitFor(() -> scrolled(POPULAR, R.id.grid).size() == 17);
        };
        pullFromTop.run();
        InstagramWrapper.likeMedia("2019", TOKEN); // liked elsewhere: the next pull shows it higher up
        try {
            pullFromTop.run();
            // Third place once it has the extra like.
            assertEquals("2019", keys(POPULAR, R.id.grid).get(2));
        } finally {
            InstagramWrapper.unlikeMedia("2019", TOKEN);
        }
        tap(POPULAR, R.id.grid, "2001");
        waitFor(() -> text(DETAILS, R.id.txtUserName).equals("alice"));
        back();
        click(POPULAR, R.id.radUsers);
        waitFor(() -> scrolled(POPULAR, R.id.list).size() == 6);
        tap(POPULAR, R.id.list, "carol");
        waitFor(() -> text(PROFILE, R.id.txtHeader).equals("carol"));
    }
}
