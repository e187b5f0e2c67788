/*
 * Robolectric tests for the saved-post jobs HomeActivity runs: copied links caught by
 * ClipboardListenerService, the saved list with its swipes and sections, the repost screen, and
 * background notifications. Before each test the database helper's static instance is cleared and
 * a user is stored, so each test starts with an empty database and an account; StubServer is
 * started once for the class and answers every post lookup. Helpers build the activity past its
 * splash, open the saved tab, and find fragments, list rows and texts. save resolves a post
 * through CopyLinkUtils and inserts it the way the copied-link path does. swipe sends real touch
 * events, and openRepost and repost walk through the repost screen and its caption dialog. Helpers
 * that read the activity need open or showSaved first.
 */
package com.calsalin.repost;

import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.calsalin.repost.customviews.RepostView;
import com.calsalin.repost.fragments.FragmentRepost;
import com.calsalin.repost.helpers.CopyLinkUtils;
import com.calsalin.repost.helpers.DBAdapter;
import com.calsalin.repost.helpers.ErrorHandler;
import com.calsalin.repost.helpers.ImageLoader;
import com.calsalin.repost.helpers.PreferenceHelper;
import com.calsalin.repost.objects.Media;
import com.calsalin.repost.objects.User;
import com.calsalin.repost.objects.WebResponse;
import com.calsalin.repost.services.ClipboardListenerService;
import com.calsalin.stubserver.StubServer;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.utils.ffmpeg.Videokit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Supplier;

import static com.calsalin.repost.HomeActivity.FRAGMENT_TAGS.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** From HomeActivity: copied links, the saved posts, repost, notifications. */
@RunWith(RobolectricTestRunner.class)
public class RepostJobsTest {
    /**
     * Robolectric's application for the running test; the database, preferences, clipboard and
     * services are all reached through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt in logIn for each test, after the helper's static instance has been cleared.
     */
    private DBAdapter db;
    /**
     * Set by open; find, list and row read it, so they fail until an activity has been built.
     */
    private HomeActivity activity;

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Before
    public void logIn() throws Exception {
        // a new database per test, as after a new install (the app keeps its helper in a static)
        Field helper = Class.forName(DBAdapter.class.getName() + "$DatabaseHelper").getDeclaredField("instance");
        // The field is private, so reflection opens it; setting it to null makes the DBAdapter
        // below build a new helper instead of reusing the one left by the previous test.
        helper.setAccessible(true);
        helper.set(null, null);
        db = new DBAdapter(app);
        User alice = new User();
        alice.setUserId("1001");
        alice.setUserName("alice");
        alice.setAccessToken("1001.a11ce0.9f2c41d7");
        // Storing a user before any activity starts means HomeActivity opens on an account rather
        // than on the login.
        PreferenceHelper.saveToUsers(app, alice);
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int ms) {
        // Moves the main looper's clock forward, running tasks that fall due along the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ActivityController<HomeActivity> open() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        activity = home.get();
        idleFor(1000); // the splash
        return home;
    }

    private void showSaved() {
        open();
        // The Reposts tab shows the tutorial when nothing is saved and the media list otherwise.
        activity.findViewById(R.id.tabReposts).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T find(HomeActivity.FRAGMENT_TAGS tag) {
        // Null when no fragment has that tag, which several assertions rely on.
        return (T) activity.getFragmentManager().findFragmentByTag(tag.toString());
    }

    private RecyclerView list(HomeActivity.FRAGMENT_TAGS tag) {
        return find(tag).getView().findViewById(R.id.recyclerView);
    }

    private int rows() {
        // The count includes section headers; one saved post gives 2, a header and the post.
        return list(FRAGMENT_MEDIA_LIST).getAdapter().getItemCount();
    }

    private View row(int position) {
        // Rows are children of the list's first child, so row(0) is a section header and row(1)
        // the first post.
        return ((ViewGroup) list(FRAGMENT_MEDIA_LIST).getChildAt(0)).getChildAt(position);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private String message() {
        return text(find(FRAGMENT_DROPDOWN).getView(), R.id.txtMessage);
    }

    /** Stores the post as the copied-link path does once it is resolved. */
    private Media save(String code) throws Exception {
        // processUrl fetches the post from the server; its JSON result becomes a Media, and the id
        // returned by insertMedia is kept so later updates reach the stored row.
        Media m = new Gson().fromJson(CopyLinkUtils.processUrl("https://www.instagram.com/p/" + code + "/").getResult(), Media.class);
        m.setId(db.insertMedia(m));
        return m;
    }

    private ServiceController<ClipboardListenerService> startService() {
        // The app starts the service itself; the test takes that intent off the queue, checks its
        // class, and runs the service with it as start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ClipboardListenerService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(ClipboardListenerService.class, started).create().startCommand(0, 1);
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private void copy(String text) {
        // Setting the primary clip notifies clipboard listeners; idling lets the service's
        // reaction run.
        clipboard().setPrimaryClip(ClipData.newPlainText(null, text));
        idle();
    }

    /** Drags the item across the list to the left or right and lets go, as a finger does. */
    private void swipe(HomeActivity.FRAGMENT_TAGS tag, int position, boolean left) {
        idle();
        RecyclerView list = list(tag);
        View item = ((ViewGroup) list.getChildAt(0)).getChildAt(position);
        // y is the item's vertical middle in list coordinates. A left drag starts at 90% of the
        // width and a right one at 10%: for a width of 1000, left gives xs 900, 500 and 100.
        float y = item.getTop() + item.getHeight() / 2f - list.getScrollY(), from = item.getWidth() * (left ? 0.9f : 0.1f);
        float[] xs = {from, item.getWidth() / 2f, item.getWidth() - from};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 3; i++) {
            // All three events share down time t and are 20 ms apart, giving the gesture a
            // plausible speed.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], xs[i], y, 0));
        }
        idle();
    }

    /** The saved post's repost screen, opened from the saved list, once its image and avatar are there. */
    private FragmentRepost openRepost(String code) throws Exception {
        save(code);
        showSaved();
        // row(1) is the first post under the header; tapping it opens that post's repost screen.
        row(1).performClick();
        idle();
        FragmentRepost repost = find(FRAGMENT_REPOST);
        // The Repost button only enables after the image and avatar download, so tapping earlier
        // would do nothing.
        StartApp.idleUntil("image and avatar downloaded", () -> repost.getView().findViewById(R.id.btnRepost).isEnabled());
        return repost;
    }

    /** Taps Repost, then continue in the caption dialog. */
    private void repost(FragmentRepost repost) {
        repost.getView().findViewById(R.id.btnRepost).performClick();
        // Half a second lets the caption dialog appear as the repost screen's child before its
        // continue button is pressed.
        idleFor(500);
        Fragment paste = repost.getChildFragmentManager().findFragmentByTag("FRAGMENT_PASTE");
        paste.getView().findViewById(R.id.positiveButton).performClick();
        idle();
    }

    @Test
    public void copiedShortLinkReachesTheSavedListResolvedWithItsImageCached() throws Exception {
        showSaved();
        assertNotNull(find(FRAGMENT_TUTORIAL)); // nothing saved yet
        startService();
        // A short link is copied; the test expects it to be resolved and stored under the post's
        // full instagram.com URL.
        copy("https://ig.me/BaliceBeach1");
        // Waits both for the list to replace the tutorial and for the first row to show the
        // resolved user.
        StartApp.idleUntil("resolved", () -> find(FRAGMENT_MEDIA_LIST) != null && "alice".equals(text(row(1), R.id.txtUserName)));
        Media saved = db.getMediaForUrl("https://www.instagram.com/p/BaliceBeach1/");
        assertEquals("alice", saved.getUsername());
        // Resolution alone is not enough: the post's image must also end up in ImageLoader's
        // cache.
        StartApp.idleUntil("image cached", () -> new ImageLoader(app, false).hasCache(saved.getImage()));
    }

    @Test
    public void unknownPostShowsLoadingAtTheTopThenIsRemovedWithAMessage() throws Exception {
        save("BbobPizza08");
        showSaved();
        // One saved post: a header and its row.
        assertEquals(2, rows());
        startService();
        clipboard().setPrimaryClip(ClipData.newPlainText(null, "https://www.instagram.com/p/Bnobody0000/"));
        // Runs one task at a time so the check catches the loading row after the broadcast adds it
        // but before the worker's answer removes it; 100 tasks bounds the loop.
        for (int i = 0; i < 100 && rows() == 2; i++) { // up to the broadcast's handling, before the worker's answer
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Three rows: the header, the loading row at the top, then the saved post.
        assertEquals(3, rows());
        assertTrue(row(1).findViewById(R.id.spinner).isShown());
        // The unknown post is deleted from the list and the database, and the error shows in the
        // dropdown.
        StartApp.idleUntil("removed", () -> rows() == 2);
        assertFalse(db.existsInDb("https://www.instagram.com/p/Bnobody0000/"));
        assertEquals(app.getString(R.string.error_media), message());
    }

    @Test
    public void serverErrorKeepsTheLinkForRetryAndTappingItProcessesItAgain() throws Exception {
        String url = "https://www.instagram.com/p/BerinPeak17/";
        Media link = new Media(url);
        link.setId(db.insertMedia(link));
        showSaved();
        // a 503 read by CopyLinkUtils (the server stand-in never answers one), handed on as the worker does
        HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        busy.createContext("/", x -> {
            // Length -1 sends the 503 status with no body.
            x.sendResponseHeaders(503, -1);
            x.close();
        });
        busy.start();
        WebResponse r = CopyLinkUtils.downloadFile("http://" + busy.getAddress().getHostString() + ":" + busy.getAddress().getPort() + "/", app.getCacheDir() + "/busy");
        busy.stop(0);
        // The error read from the 503 is handed to the activity's callback for the saved link, as
        // the worker would hand it.
        activity.onTaskProcessUrl(link, new ErrorHandler(r.getError(), r.getMessage(), r.getMessageResId(), 1));
        idle();
        assertTrue(db.existsInDb(url));
        // A server error keeps the link stored and shows a retry icon on its row instead of
        // deleting it.
        assertTrue(row(1).findViewById(R.id.imgRetry).isShown());
        assertEquals(app.getString(R.string.error_media), message());
        // Tapping the failed row processes the link again; this time StubServer answers it, so the
        // row fills in and the stored record gets its user.
        row(1).performClick();
        StartApp.idleUntil("processed again", () -> "erin".equals(text(row(1), R.id.txtUserName)));
        assertEquals("erin", db.getMediaForUrl(url).getUsername());
    }

    @Test
    public void linkCopiedInFrontOffersABannerThatDismissesOrOpensTheRepost() throws Exception {
        open();
        startService();
        // Copying while the app is in front shows a share banner instead of saving silently.
        copy("https://www.instagram.com/p/BbobPizza08/");
        find(FRAGMENT_SHARE_URL).getView().findViewById(R.id.btnDismiss).performClick();
        idleFor(1000);
        assertNull(find(FRAGMENT_SHARE_URL));
        // Dismissing leaves the clipboard holding empty text.
        assertEquals("", clipboard().getPrimaryClip().getItemAt(0).getText().toString());

        copy("https://www.instagram.com/p/BcarolCat11/");
        find(FRAGMENT_SHARE_URL).getView().findViewById(R.id.btnOpen).performClick();
        idleFor(1000);
        StartApp.idleUntil("repost screen", () -> find(FRAGMENT_REPOST) != null);
        // Opening from the banner shows the repost screen for exactly the copied URL.
        assertEquals("https://www.instagram.com/p/BcarolCat11/", ((FragmentRepost) find(FRAGMENT_REPOST)).getMediaUrl());
    }

    @Test
    public void stopActionOfTheServiceNotificationEndsTheListening() {
        open();
        ServiceController<ClipboardListenerService> service = startService();
        // The foreground notification's first action is STOP.
        Notification.Action stop = shadowOf(service.get()).getLastForegroundNotification().actions[0];
        assertEquals("STOP", stop.title);
        // Delivering that action's saved intent as start id 2 makes the service stop itself.
        service.withIntent(shadowOf(stop.actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        copy("https://www.instagram.com/p/BbobPizza08/");
        // With the service stopped, a copied link is no longer saved.
        assertFalse(db.existsInDb("https://www.instagram.com/p/BbobPizza08/"));
    }

    @Test
    public void expiredImageAndAvatarAddressesAreAskedForAgainThroughTheWorker() throws Exception {
        Media post = new Gson().fromJson(CopyLinkUtils.processUrl("https://www.instagram.com/p/BcarolCat11/").getResult(), Media.class);
        String image = post.getImage(), avatar = post.getProfile_picture();
        // The stored post points at an image and avatar that are gone from the server, while the
        // fresh addresses are kept for the checks.
        post.setImage("https://www.instagram.com/img/2011_1080.png"); // no longer on the server
        post.setThumbnail(post.getImage());
        post.setProfile_picture("https://www.instagram.com/img/u/1003_old.png");
        db.insertMedia(post);
        showSaved();
        ImageLoader cache = new ImageLoader(app, false);
        // Showing the list must find the stale addresses, ask for the post again and cache the
        // current files under their new addresses.
        StartApp.idleUntil("fresh files cached", () -> cache.hasCache(image) && cache.hasCache(avatar));
        Media saved = db.getMediaForUrl(post.getUrl());
        assertEquals(image, saved.getImage());
        // The stored record is rewritten with the fresh addresses too.
        assertEquals(avatar, saved.getProfile_picture());
    }

    @Test
    public void savedPostsSwipeToDeleteOrMarkAsRepostedWithUndo() throws Exception {
        Media alice = save("BaliceBeach1");
        // Setting a repost time of 1000 puts this post under the Reposted header, so the list
        // opens with New, alice, then Reposted.
        db.updateRepostedMedia(save("BbobPizza08").getUrl(), 1000);
        showSaved();
        assertEquals(app.getString(R.string.header_new), text(row(0), R.id.txtHeaderName));
        assertEquals("alice", text(row(1), R.id.txtUserName));
        assertEquals(app.getString(R.string.header_reposted), text(row(2), R.id.txtHeaderName));

        swipe(FRAGMENT_MEDIA_LIST, 1, true);
        // Swiping left starts a delete that Undo cancels; after the wait the row is visible again
        // and still stored.
        row(1).findViewById(R.id.txtUndo).performClick();
        idleFor(3000);
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.layItem).getVisibility());
        assertTrue(db.existsInDb(alice.getUrl()));

        // Swiping right marks the post as reposted, which sets a positive repost time.
        swipe(FRAGMENT_MEDIA_LIST, 1, false);
        idleFor(3000);
        assertTrue(db.getMediaForUrl(alice.getUrl()).getRepostedAt() > 0);
        // With no new posts left, the New section disappears and Reposted heads the list: a header
        // plus two posts makes 3 rows.
        assertEquals(app.getString(R.string.header_reposted), text(row(0), R.id.txtHeaderName));
        assertEquals(3, rows());

        // A left swipe without Undo deletes the post once the delay passes, leaving the header and
        // one reposted post.
        swipe(FRAGMENT_MEDIA_LIST, 1, true);
        idleFor(3000);
        assertEquals(2, rows());
        assertEquals(1, db.getMediaReposted(null).size());
    }

    @Test
    public void clearAllEmptiesTheSectionAndTheEmptyListShowsTheTutorial() throws Exception {
        save("BaliceBeach1");
        save("BbobPizza08");
        showSaved();
        // Clear all sits on the section header and asks for confirmation in a child dialog tagged
        // "NONE".
        row(0).findViewById(R.id.txtClearAll).performClick();
        idle();
        Fragment confirm = find(FRAGMENT_MEDIA_LIST).getChildFragmentManager().findFragmentByTag("NONE");
        confirm.getView().findViewById(R.id.positiveButton).performClick();
        // Confirming empties the database, and an empty list is replaced by the tutorial.
        StartApp.idleUntil("tutorial", () -> find(FRAGMENT_TUTORIAL) != null);
        assertFalse(db.hasMedia());
    }

    @Test
    public void usernameOpensTheUsersPostsAndEmptyingThemGoesBack() throws Exception {
        save("BaliceBeach1");
        save("BbobPizza08");
        showSaved();
        (text(row(1), R.id.txtUserName).equals("bob") ? row(1) : row(2)).findViewById(R.id.layUsername).performClick();
        idle();
        // bob's own list holds his header and one post.
        assertEquals(2, list(FRAGMENT_USER_MEDIA_LIST).getAdapter().getItemCount());
        // Swiping the header changes nothing: both rows remain.
        swipe(FRAGMENT_USER_MEDIA_LIST, 0, true); // the header stays
        idleFor(3000);
        assertEquals(2, list(FRAGMENT_USER_MEDIA_LIST).getAdapter().getItemCount());
        swipe(FRAGMENT_USER_MEDIA_LIST, 1, true);
        idleFor(3000);
        // Deleting the user's last post closes that list and returns to the main one, now with
        // only alice's post under the header.
        assertNull(find(FRAGMENT_USER_MEDIA_LIST));
        assertEquals(2, rows());
        assertEquals("alice", text(row(1), R.id.txtUserName));
    }

    @Test
    public void repostingASavedPhotoSharesTheWatermarkedImageToInstagramAndMovesItToReposted() throws Exception {
        ComponentName instagram = new ComponentName("com.instagram.android", "com.instagram.share.ShareHandlerActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        // Registering an activity that accepts image ACTION_SEND with the Instagram package makes
        // the share resolve to it; without it, the next test's dialog appears instead.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(instagram);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(instagram, filter);
        FragmentRepost repost = openRepost("BaliceBeach1");
        RadioGroup corner = repost.getView().findViewById(R.id.radGroupPosition);
        // Choosing no border is pro only: it opens the unlock screen and the choice snaps back to
        // bottom left.
        corner.check(R.id.radBorderNone); // pro only
        idleFor(500);
        assertNotNull(find(FRAGMENT_UNLOCK_PRO));
        assertEquals(R.id.radBorderBottomLeft, corner.getCheckedRadioButtonId());
        corner.check(R.id.radBorderTopRight);
        ((RadioGroup) repost.getView().findViewById(R.id.radGroupTheme)).check(R.id.radThemeDark);
        idleFor(500);
        // Waiting until the watermark has stopped animating ensures the rendered image shows the
        // watermark in its final corner.
        assertFalse(((RepostView) repost.getView().findViewById(R.id.repostView)).isAnimatingWatermark()); // the new corner is in place
        repost(repost);

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(instagram, share.getComponent());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is shared through the app's FileProvider, so the test reads it back with the
        // content resolver.
        assertEquals("com.calsalin.repost.fileprovider", uri.getAuthority());
        Bitmap image = BitmapFactory.decodeStream(app.getContentResolver().openInputStream(uri));
        assertEquals(Color.BLACK, image.getPixel(image.getWidth() - 2, 2)); // the dark credit panel, top right
        assertEquals(Color.WHITE, image.getPixel(2, image.getHeight() - 2)); // the (white) photo
        String caption = clipboard().getPrimaryClip().getItemAt(0).getText().toString();
        // The caption is put on the clipboard: a credit line first, the post's own caption last.
        assertTrue(caption, caption.startsWith("#Repost @alice with @repostapp") && caption.endsWith("#sunset"));

        activity.onBackPressed();
        idle();
        // After the share, going back shows the post moved under the Reposted header.
        assertEquals(app.getString(R.string.header_reposted), text(row(0), R.id.txtHeaderName));
        assertEquals("alice", text(row(1), R.id.txtUserName));
    }

    @Test
    public void withoutInstagramTheRepostOffersToGetIt() throws Exception {
        // No Instagram activity is registered here, so Repost asks the user to get the app.
        repost(openRepost("BaliceBeach1"));
        Fragment dialog = find(NONE);
        assertEquals(app.getString(R.string.download_insta), text(dialog.getView(), R.id.txtMessage));
        dialog.getView().findViewById(R.id.positiveButton).performClick();
        // The dialog's positive button opens Instagram's store page.
        assertEquals("market://details?id=com.instagram.android", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void videoRepostGoesToVideokitAndThePasteDialogFollowsItsOutput() throws Exception {
        FragmentRepost repost = openRepost("BaliceWaves3");
        // the player reports the video's size (Robolectric decodes no video)
        shadowOf((VideoView) repost.getView().findViewById(R.id.viPlayer)).getOnPreparedListener().onPrepared(new MediaPlayer() {
            @Override
            public int getVideoWidth() {
                return 640;
            }

            @Override
            public int getVideoHeight() {
                return 640;
            }
        });
        repost.getView().findViewById(R.id.btnRepost).performClick();
        idleFor(500);
        Intent videokit;
        // Other services may have started first, so the queue is drained until Videokit's intent
        // appears; if none was started this throws.
        do {
            videokit = shadowOf(app).getNextStartedService();
        } while (!videokit.getComponent().getClassName().equals(Videokit.class.getName()));
        assertEquals("repost_video.mp4", videokit.getStringExtra("filename"));
        File dir = app.getCacheDir(); // Videokit's folder when no storage is mounted, as on this host
        // The frame copy and the watermark are written to the cache folder before Videokit is
        // started.
        assertTrue(new File(dir, "video_temp.mp4").length() > 0);
        assertTrue(new File(dir, "watermark.png").length() > 0);
        // The caption dialog waits for Videokit's output, so it is absent at this point.
        assertNull(repost.getChildFragmentManager().findFragmentByTag("FRAGMENT_PASTE"));

        // A file with the expected name is written as if Videokit had finished.
        Files.write(new File(dir, "repost_video.mp4").toPath(), new byte[]{0, 0, 0, 24}); // Videokit's output
        idleFor(3000);
        assertNotNull(repost.getChildFragmentManager().findFragmentByTag("FRAGMENT_PASTE"));
        // Within three seconds the output is found: the caption dialog opens and the progress
        // dialog closes.
        assertNull(find(DIALOG_PROGRESSBAR));
    }

    @Test
    public void linkProcessedInTheBackgroundIsNotifiedAndTheNotificationOpensItsRepost() throws Exception {
        ActivityController<HomeActivity> home = open();
        startService();
        // Pausing the activity makes the copy count as happening in the background, so a
        // notification is posted instead of the share banner.
        home.pause();
        copy("https://www.instagram.com/p/BbobPizza08/");
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        // Only notifications on the reposts channel count; the service's own foreground
        // notification is skipped.
        Supplier<Notification> posted = () -> nm.getAllNotifications().stream().filter(n -> "channel_reposts".equals(n.getChannelId())).findFirst().orElse(null);
        StartApp.idleUntil("notified", () -> posted.get() != null);
        assertTrue(posted.get().extras.getString(Notification.EXTRA_TEXT).contains("bob"));

        // Delivering the notification's saved intent to the resumed activity opens the repost
        // screen for the copied post.
        home.newIntent(shadowOf(posted.get().contentIntent).getSavedIntent()).resume();
        idle();
        assertEquals("https://www.instagram.com/p/BbobPizza08/", ((FragmentRepost) find(FRAGMENT_REPOST)).getMediaUrl());
        // Opening the post removes its notification.
        assertNull(posted.get());
    }
}
