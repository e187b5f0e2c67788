/*
 * Hosts the app's screens in one container plus a banner slot, and receives each screen's
 * operations through onFragmentOperation. That method parses the sender tag, handles
 * sender-specific operations itself and passes the rest to browse. Copied links arrive from
 * ClipboardListenerService as local broadcasts. They are stored as placeholder rows and queued on
 * a BackgroundWorkerThread, whose results come back through the ResultCallback methods and update
 * the database, the media list, the repost screen and notifications. Video reposts hand a copied
 * file to Videokit and poll its output size, while billing callbacks store the pro flag and push
 * it into live fragments. The inFront flag decides between in-app banners and system
 * notifications.
 */
package com.calsalin.repost;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.android.billingclient.api.Purchase;
import com.calsalin.repost.fragments.BaseFragment;
import com.calsalin.repost.fragments.BaseFragmentActivity;
import com.calsalin.repost.fragments.CustomFragmentDialog;
import com.calsalin.repost.fragments.DropdownDialog;
import com.calsalin.repost.fragments.FragmentAccounts;
import com.calsalin.repost.fragments.FragmentHashtagDetails;
import com.calsalin.repost.fragments.FragmentImageDetails;
import com.calsalin.repost.fragments.FragmentInstagramLogin;
import com.calsalin.repost.fragments.FragmentLogOffSwitch;
import com.calsalin.repost.fragments.FragmentMediaList;
import com.calsalin.repost.fragments.FragmentMenu;
import com.calsalin.repost.fragments.FragmentPopular;
import com.calsalin.repost.fragments.FragmentRepost;
import com.calsalin.repost.fragments.FragmentSearch;
import com.calsalin.repost.fragments.FragmentSendFeedback;
import com.calsalin.repost.fragments.FragmentShareURL;
import com.calsalin.repost.fragments.FragmentSplashScreen;
import com.calsalin.repost.fragments.FragmentTutorial;
import com.calsalin.repost.fragments.FragmentUnlockPro;
import com.calsalin.repost.fragments.FragmentUserDetails;
import com.calsalin.repost.fragments.FragmentUserFollowList;
import com.calsalin.repost.fragments.FragmentUserMediaList;
import com.calsalin.repost.fragments.FragmentYou;
import com.calsalin.repost.fragments.OnFragmentOperationListener;
import com.calsalin.repost.helpers.AnalyticsUtils;
import com.calsalin.repost.helpers.BackgroundWorkerThread;
import com.calsalin.repost.helpers.BroadcastUtils;
import com.calsalin.repost.helpers.C;
import com.calsalin.repost.helpers.DBAdapter;
import com.calsalin.repost.helpers.ErrorHandler;
import com.calsalin.repost.helpers.FileCache;
import com.calsalin.repost.helpers.ImageLoader;
import com.calsalin.repost.helpers.NotificationUtils;
import com.calsalin.repost.helpers.PreferenceHelper;
import com.calsalin.repost.helpers.RemoteConfigUtils;
import com.calsalin.repost.helpers.Utils;
import com.calsalin.repost.objects.BackgroundTask;
import com.calsalin.repost.objects.InstagramUserDetailsResponse;
import com.calsalin.repost.objects.InstagramWebResponse;
import com.calsalin.repost.objects.Media;
import com.calsalin.repost.objects.MenuItem;
import com.calsalin.repost.objects.RepostUrl;
import com.calsalin.repost.objects.User;
import com.calsalin.repost.services.ClipboardListenerService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.utils.ffmpeg.Videokit;
import com.utils.inappbilling.InAppBillingManager;
import com.utils.instagram.wrapper.InstagramWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The start screen: hosts every screen, routes their operations, runs the copied-link worker and billing.
 */
public class HomeActivity extends BaseFragmentActivity implements OnFragmentOperationListener,
        InAppBillingManager.InAppBillingProvider, InAppBillingManager.BillingUpdatesListener, BackgroundWorkerThread.ResultCallback {

    /** Fragment tags; a fragment reports with its own tag. */
    public enum FRAGMENT_TAGS {
        /**
         * The constants' names are used as fragment-manager tags through toString, and
         * onFragmentOperation parses a reported tag back with valueOf, so renaming a constant
         * changes the tag every sender must report. NONE also tags the confirmation dialogs and
         * stands in for any tag that cannot be parsed.
         */
        NONE, DIALOG_PROGRESSBAR, FRAGMENT_PASTE, FRAGMENT_SPLASHSCREEN, FRAGMENT_INSTAGRAM_LOGIN, FRAGMENT_YOU,
        FRAGMENT_SEARCH, FRAGMENT_POPULAR, FRAGMENT_MEDIA_LIST, FRAGMENT_USER_MEDIA_LIST, FRAGMENT_TUTORIAL,
        FRAGMENT_IMAGE_DETAILS, FRAGMENT_USER_DETAILS, FRAGMENT_USER_FOLLOW_LIST, FRAGMENT_HASHTAG_DETAILS,
        FRAGMENT_REPOST, FRAGMENT_SHARE_URL, FRAGMENT_MENU, FRAGMENT_ACCOUNTS, FRAGMENT_LOGOFF_SWITCH,
        FRAGMENT_UNLOCK_PRO, FRAGMENT_SEND_FEEDBACK, FRAGMENT_DROPDOWN
    }

    /**
     * A notification's id is this base plus the post's database id, so each post has its own
     * notification and a newer notify for the same post replaces the older one.
     */
    private static final int NOTIFICATION_ID_BASE = 2000;
    /**
     * pollVideo starts its count at 0 and reschedules while the count is below this value, so up
     * to 71 checks about a second apart run before the video is reported as failed.
     */
    private static final int VIDEO_POLLS = 70; // one a second; Videokit gives up after 60 s

    /**
     * Created on the main thread, so everything posted here runs on the UI thread: the worker's
     * results, the video polls, the login result and the dropdown removals. onDestroy clears all
     * of them at once.
     */
    private final Handler handler = new Handler();
    private BackgroundWorkerThread worker;
    private InAppBillingManager billing;
    private User user;
    /**
     * Set in onResume and cleared in onPause. queueUrl copies it into each task when the task is
     * queued, and onTaskProcessUrl reads it again when the result arrives.
     */
    private boolean inFront;
    /**
     * Set only by the Restore menu item, so a purchase query that finds nothing shows the "no
     * purchases" message only when the user asked for it. Both billing callbacks clear it.
     */
    private boolean restoring;
    /**
     * The link whose repost screen should open once the worker has processed it. onTaskProcessUrl
     * matches it against the post's link or its link before redirect and then clears it. Only one
     * link is held, so a newer banner tap replaces an older one.
     */
    private String pendingRepostUrl;
    /**
     * Entries are never removed, so each download type of a post gets at most one re-query while
     * this activity lives.
     */
    private final Set<String> askedAgain = new HashSet<>(); // download type + post

    /**
     * Registered in onCreate and unregistered in onDestroy, so links copied while no activity
     * exists are not handled here.
     */
    private final BroadcastReceiver clipboardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing action reads as 0 and any other action is ignored.
            if (intent.getIntExtra(BroadcastUtils.ACTION, 0) == BroadcastUtils.ACTION_RECEIVED_CLIPBOARD_URL) {
                onClipboardUrl(intent.getStringExtra(BroadcastUtils.EXTRA_CLIPBOARD_URL));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both handlers pass a view's id, and showTab maps the four tab ids to their root screens.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        for (int id : new int[]{R.id.tabYou, R.id.tabSearch, R.id.tabPopular, R.id.tabReposts}) {
            findViewById(id).setOnClickListener(v -> showTab(v.getId()));
        }

        // The defaults are set before any link can be queued, so queueUrl's rule lookup has values
        // even before remote config has been fetched.
        FirebaseRemoteConfig.getInstance().setDefaults(RemoteConfigUtils.getDefaultValues());
        Intent service = new Intent(this, ClipboardListenerService.class);
        // From Android O a service started from the background must be started this way, and the
        // service must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(service);
        } else {
            startService(service);
        }
        // LocalBroadcastManager delivers broadcasts through the main looper, so onReceive cannot
        // run before onCreate returns and the worker below exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(clipboardReceiver,
                new IntentFilter(BroadcastUtils.BROADCAST_FROM_SERVICE_TO_ACTIVITY_ACTION));
        // The worker reports through this handler and this activity's ResultCallback methods, and
        // it is quit in onDestroy.
        worker = new BackgroundWorkerThread(handler, this);
        worker.start();
        worker.prepareHandler();
        billing = new InAppBillingManager(this, this);

        // On a fresh start only the splash is shown, and home appears when the splash reports with
        // null data. After recreation the fragment manager restores the screens, so only the user
        // field has to be reloaded.
        if (savedInstanceState == null) {
            showDialog(FragmentSplashScreen.newInstance(), FRAGMENT_TAGS.FRAGMENT_SPLASHSCREEN);
        } else {
            user = PreferenceHelper.getActiveUser(this); // the restored screens show the active account, as showHome did
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that a later getIntent, such as the one after the splash, sees the newest
        // notification extras.
        setIntent(intent);
        // A notification tapped while the activity already exists opens its post straight away.
        openFromNotification(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        inFront = true;
        // a video finished while commits were not allowed
        FragmentRepost repost = find(FRAGMENT_TAGS.FRAGMENT_REPOST);
        // videoDone skips the paste dialog while commits are not allowed, so resuming is where it
        // is offered again.
        if (repost != null && repost.shouldShowPasteDialog()) {
            repost.showPasteDialog();
        }
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so results that arrive from now on are treated as
        // background results.
        inFront = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The worker is quit before the handler is cleared, which stops both queued worker results
        // and a running video poll from reaching a destroyed activity.
        worker.quit();
        handler.removeCallbacksAndMessages(null); // also the worker's results
        LocalBroadcastManager.getInstance(this).unregisterReceiver(clipboardReceiver);
        billing.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment current = fm.findFragmentById(R.id.container);
        // The current screen may consume the back press itself, for example to close an inner
        // view.
        if (current instanceof BaseFragment && ((BaseFragment) current).onBackPressed()) {
            return;
        }
        // popBackStackImmediate throws once the state has been saved, so in that case, and when
        // the stack is empty, the default back handling finishes the activity.
        if (fm.isStateSaved() || !fm.popBackStackImmediate()) { // popped here as well: Robolectric's Activity only finishes
            super.onBackPressed();
        }
    }

    @Override
    public InAppBillingManager getInAppBillingManager() {
        return billing;
    }

    @Override
    public void onFragmentOperation(String tag, Bundle data) {
        FRAGMENT_TAGS sender;
        // A null tag makes valueOf throw NullPointerException and an unknown tag makes it throw
        // IllegalArgumentException. Both become NONE, whose operations are dropped by the switch
        // below.
        try {
            sender = FRAGMENT_TAGS.valueOf(tag);
        } catch (RuntimeException e) {
            sender = FRAGMENT_TAGS.NONE;
        }
        if (data == null) { // splash finished, or a dropdown button
            if (sender == FRAGMENT_TAGS.FRAGMENT_SPLASHSCREEN) {
                showHome();
                // This covers a notification that started the app cold: its extras are read only
                // once home exists behind the repost screen.
                openFromNotification(getIntent());
            }
            return;
        }
        // A bundle without this key yields 0, which matches none of the sender cases below except
        // browse's handling of whatever 0 may equal.
        int op = data.getInt(C.BUNDLE_OPERATION_ACTION);
        switch (sender) {
            case NONE:
            case DIALOG_PROGRESSBAR:
                break; // these dialogs use their own callbacks
            case FRAGMENT_PASTE:
                // If the repost screen has already closed, a positive answer in the paste dialog
                // does nothing.
                FragmentRepost repost = find(FRAGMENT_TAGS.FRAGMENT_REPOST);
                if (op == C.BUNDLE_OPERATION_POSITIVE_BUTTON && repost != null) {
                    repost.exportMedia();
                }
                break;
            case FRAGMENT_INSTAGRAM_LOGIN:
                // This operation carries the access token in BUNDLE_ITEM and the follow choice in
                // BUNDLE_ITEM2.
                if (op == 70) {
                    logIn(data.getString(C.BUNDLE_ITEM), data.getBoolean(C.BUNDLE_ITEM2));
                } else if (op == C.BUNDLE_OPERATION_CANCELLED) {
                    // On cancel, BUNDLE_ITEM holds a flag, and only a true flag shows the login
                    // again.
                    if (data.getBoolean(C.BUNDLE_ITEM)) {
                        showLogin(true); // no account: the login screen stays
                    }
                } else {
                    browse(op, data);
                    if (op == C.BUNDLE_OPERATION_ERROR && PreferenceHelper.getActiveUser(this) == null) {
                        showLogin(true); // no account: the login screen stays
                    }
                }
                break;
            case FRAGMENT_YOU:
                // Both operations open the follow list with the operation passed through
                // unchanged. This branch uses the active account's id, while the user-details
                // branch below uses the shown user's id.
                if (op == 1 || op == 2) {
                    showFollowList(op, user.getUserId(), data);
                } else if (op == 5) {
                    showMenu();
                } else if (op == C.OPERATION_UNLOCK_PRO) {
                    showUnlockPro();
                } else if (op == 15) {
                    showDialog(FragmentAccounts.newInstance(), FRAGMENT_TAGS.FRAGMENT_ACCOUNTS);
                } else {
                    browse(op, data);
                }
                break;
            case FRAGMENT_USER_DETAILS:
                if (op == 1 || op == 2) {
                    // Here the user comes from the bundle, so the list belongs to the profile
                    // being viewed.
                    showFollowList(op, ((User) data.getParcelable(C.BUNDLE_ITEM)).getUserId(), data);
                } else if (op == 5) {
                    // The menu gets only a user here and only a media item in the image-details
                    // branch, so FragmentMenu.newInstance takes the media first and the user
                    // second.
                    showDialog(FragmentMenu.newInstance(null, data.getParcelable(C.BUNDLE_ITEM)), FRAGMENT_TAGS.FRAGMENT_MENU);
                } else {
                    browse(op, data);
                }
                break;
            case FRAGMENT_IMAGE_DETAILS:
                if (op == 5) {
                    showDialog(FragmentMenu.newInstance(data.getParcelable(C.BUNDLE_ITEM), null), FRAGMENT_TAGS.FRAGMENT_MENU);
                } else {
                    browse(op, data);
                }
                break;
            case FRAGMENT_SEARCH:
                if (op == 16) {
                    final FragmentSearch search = find(FRAGMENT_TAGS.FRAGMENT_SEARCH);
                    // The method reference binds the search screen found at this moment, and the
                    // dialog's message text comes from the sender.
                    confirm(getString(R.string.app_name), data.getString(C.BUNDLE_ITEM), getString(R.string.delete), search::clearHistory);
                } else {
                    browse(op, data);
                }
                break;
            case FRAGMENT_MENU:
                if (op == 13) {
                    // Operation 13 opens the post's own link and operation 14 builds a profile
                    // address from the user name. Both go through view, which only logs when no
                    // app can open the link.
                    view(((Media) data.getParcelable(C.BUNDLE_ITEM)).getUrl());
                } else if (op == 14) {
                    view("https://www.instagram.com/" + ((User) data.getParcelable(C.BUNDLE_ITEM)).getUserName() + "/");
                } else {
                    browse(op, data);
                }
                break;
            case FRAGMENT_ACCOUNTS:
                if (op == 20) {
                    // A chosen account is saved through saveToUsers, and without one an active
                    // account is set only if none exists. showHome then rebuilds the root screen
                    // from whichever account is active.
                    User account = data.getParcelable(C.BUNDLE_ITEM);
                    if (account != null) {
                        PreferenceHelper.saveToUsers(this, account);
                    } else {
                        PreferenceHelper.setActiveUserIfNone(this);
                    }
                    showHome();
                } else if (op == 15) {
                    // The login opened from the account list passes false, unlike the cases with
                    // no stored account.
                    showLogin(false);
                }
                break;
            case FRAGMENT_LOGOFF_SWITCH:
                if (op == C.BUNDLE_OPERATION_NEGATIVE_BUTTON) {
                    PreferenceHelper.logOff(this);
                    showHome();
                } else if (op == C.BUNDLE_OPERATION_POSITIVE_BUTTON) {
                    showUnlockPro();
                }
                break;
            case FRAGMENT_SHARE_URL:
                // Any operation from the share banner removes the banner first.
                setBanner(FRAGMENT_TAGS.FRAGMENT_SHARE_URL, null);
                if (op == 92) {
                    // Operation 92 opens the repost screen for the copied link and operation 91
                    // opens the profile carried in the bundle.
                    openRepostForUrl(data.getString(C.BUNDLE_ITEM));
                } else if (op == 91) {
                    show(FragmentUserDetails.newInstance(data.getParcelable(C.BUNDLE_ITEM), token()), FRAGMENT_TAGS.FRAGMENT_USER_DETAILS, false);
                }
                break;
            case FRAGMENT_REPOST:
                if (op == C.OPERATION_UNLOCK_PRO) {
                    showUnlockPro();
                } else if (op == C.OPERATION_REPOST) {
                    // From the repost screen this operation means video processing. The same
                    // operation from other screens reaches browse and opens the repost screen.
                    processVideo(data);
                } else if (op == C.BUNDLE_OPERATION_NO_INSTAGRAM) {
                    confirm(getString(R.string.get_insta), getString(R.string.download_insta), getString(R.string.open_playstore),
                            () -> Utils.goToGooglePlay(this, "com.instagram.android"));
                } else {
                    browse(op, data);
                }
                break;
            case FRAGMENT_MEDIA_LIST:
                if (op == C.OPERATION_USER_DETAILS) {
                    show(FragmentUserMediaList.newInstance(data.getString(C.BUNDLE_USER)), FRAGMENT_TAGS.FRAGMENT_USER_MEDIA_LIST, false);
                } else if (op == C.OPERATION_TUTORIAL) {
                    // The tutorial is shown only when the back stack is empty, that is, when the
                    // media list is the root screen.
                    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        show(FragmentTutorial.newInstance(), FRAGMENT_TAGS.FRAGMENT_TUTORIAL, true);
                    }
                } else {
                    browse(op, data);
                }
                break;
            case FRAGMENT_USER_MEDIA_LIST:
                if (op == C.OPERATION_TUTORIAL) {
                    // Popping back lets the root media list decide about the tutorial, since its
                    // own branch above shows it only as root.
                    getSupportFragmentManager().popBackStack(); // the main list shows the tutorial if it is empty too
                } else {
                    browse(op, data);
                }
                break;
            default:
                browse(op, data);
        }
    }

    /** Operations that mean the same for every screen that sends them. */
    private void browse(int op, Bundle data) {
        switch (op) {
            case C.OPERATION_USER_DETAILS:
                show(FragmentUserDetails.newInstance(data.getParcelable(C.BUNDLE_ITEM), token()), FRAGMENT_TAGS.FRAGMENT_USER_DETAILS, false);
                break;
            case 4:
                show(FragmentImageDetails.newInstance(token(), data.getParcelable(C.BUNDLE_ITEM)), FRAGMENT_TAGS.FRAGMENT_IMAGE_DETAILS, false);
                break;
            case C.OPERATION_REPOST:
                openRepost(data.getParcelable(C.BUNDLE_MEDIA_KEY), false);
                break;
            case C.OPERATION_BACK:
                getSupportFragmentManager().popBackStack();
                break;
            case 11: // hashtag
                show(FragmentHashtagDetails.newInstance(data.getString(C.BUNDLE_ITEM), token()), FRAGMENT_TAGS.FRAGMENT_HASHTAG_DETAILS, false);
                break;
            case C.BUNDLE_OPERATION_ERROR:
                showMessage(DropdownDialog.TYPE_ERROR, data.getString(C.BUNDLE_ITEM));
                break;
            case C.BUNDLE_OPERATION_NEW_TASK_DOWNLOAD_VIDEO:
            case C.BUNDLE_OPERATION_NEW_TASK_DOWNLOAD_IMAGE:
            case C.BUNDLE_OPERATION_NEW_TASK_DOWNLOAD_USER_IMAGE:
                // Download operations map to worker types 4 for video, 2 for image and 3 for user
                // image, and the same numbers come back in onDownloaded. For example, a
                // DOWNLOAD_IMAGE operation queues type 2, whose result arrives in
                // onTaskDownloadImage as onDownloaded(2, ...).
                int type = op == C.BUNDLE_OPERATION_NEW_TASK_DOWNLOAD_VIDEO ? 4 : op == C.BUNDLE_OPERATION_NEW_TASK_DOWNLOAD_IMAGE ? 2 : 3;
                // The cache path ends with a separator, so the worker can append a file name to it
                // directly.
                worker.addToQueue(new BackgroundTask(type, data.getParcelable(C.BUNDLE_ITEM), FileCache.getCacheDir(this) + File.separator));
                break;
            case C.OPERATION_RETRY_MEDIA:
                String url = data.getString(C.BUNDLE_ITEM);
                Media saved = new DBAdapter(this).getMediaForUrl(url);
                // A retry reuses the saved row's id so the result updates that row, and 0 is used
                // when the link has no row. The retry flag travels with the task.
                queueUrl(url, saved == null ? 0 : saved.getId(), true);
                break;
            case C.BUNDLE_OPERATION_CLEAR_QUEUE: // may come from a background thread
                final String removed = data.getString(C.BUNDLE_ITEM);
                // Posting moves the removal onto the main thread whichever thread sent the
                // operation.
                handler.post(() -> worker.removeFromQueue(removed));
                break;
        }
    }

    private void showTab(int id) {
        // Each tab shows its screen as root, which clears the back stack. The search tab needs an
        // active account, and without one it falls through to showHome, which shows the media list
        // under the login.
        if (id == R.id.tabPopular) {
            show(FragmentPopular.newInstance(), FRAGMENT_TAGS.FRAGMENT_POPULAR, true);
        } else if (id == R.id.tabReposts) {
            show(FragmentMediaList.newInstance(null), FRAGMENT_TAGS.FRAGMENT_MEDIA_LIST, true);
        } else if (id == R.id.tabSearch && user != null) {
            show(FragmentSearch.newInstance(user.getAccessToken(), user.getUserId()), FRAGMENT_TAGS.FRAGMENT_SEARCH, true);
        } else {
            showHome();
        }
    }

    /** The active account's screen, or the login when no account is stored. */
    private void showHome() {
        // The active account is read again on every call, so the user field and token() follow
        // account changes made through the preferences.
        user = PreferenceHelper.getActiveUser(this);
        if (user == null) {
            // Without an account the media list becomes the root screen and the login opens as a
            // dialog above it.
            show(FragmentMediaList.newInstance(null), FRAGMENT_TAGS.FRAGMENT_MEDIA_LIST, true);
            showLogin(true);
        } else {
            show(FragmentYou.newInstance(user, user.getAccessToken(), isPro()), FRAGMENT_TAGS.FRAGMENT_YOU, true);
        }
    }

    private void showLogin(boolean noAccount) {
        // The flag tells the login screen that no account is stored yet.
        showDialog(FragmentInstagramLogin.newInstance(InstagramWrapper.getAuthUrl(), noAccount), FRAGMENT_TAGS.FRAGMENT_INSTAGRAM_LOGIN);
    }

    /** Reads and stores the account of the token, follows the app's account if asked, then shows it. */
    private void logIn(final String token, final boolean follow) {
        // The network calls run on a new thread because Android forbids network access on the main
        // thread.
        new Thread(() -> {
            boolean saved = false;
            try {
                User account = new Gson().fromJson(InstagramWrapper.getUserDetails(token), InstagramUserDetailsResponse.class).getData();
                account.setAccessToken(token);
                PreferenceHelper.saveToUsers(this, account);
                // saved becomes true once the account is stored, so a failure in the follow step
                // below still counts as a successful login and is only logged.
                saved = true;
                if (follow) {
                    InstagramWebResponse app = new Gson().fromJson(InstagramWrapper.getUserDetailsByName(
                            getString(R.string.app_instagram_account), token), InstagramWebResponse.class);
                    // The app's account is looked up by name and the first match is followed.
                    InstagramWrapper.changeRelationshipStatus(app.getData().get(0).getUserId(), token, "follow");
                }
            } catch (Exception e) {
                Utils.log(Utils.getErrorMessage(e));
            }
            final boolean ok = saved;
            // The result is posted back to the main thread. Home is shown in both cases: the new
            // account on success, or the previous state after an error message.
            handler.post(() -> {
                if (!ok) {
                    showMessage(DropdownDialog.TYPE_ERROR, getString(R.string.error_user));
                }
                showHome();
            });
        }).start();
    }

    private void showFollowList(int op, String userId, Bundle data) {
        // op tells the list which of the two lists to load, and the bundle's header text becomes
        // its title.
        show(FragmentUserFollowList.newInstance(op, userId, token(), data.getString(C.BUNDLE_ACTIONBAR_HEADER_KEY)),
                FRAGMENT_TAGS.FRAGMENT_USER_FOLLOW_LIST, false);
    }

    private void showMenu() {
        // The item list depends on the pro state, and the click handler looks an item up by the
        // index the dialog reports, so the titles and the items must stay in the same order.
        final ArrayList<MenuItem> items = MenuItem.getMenuItems(isPro());
        CharSequence[] titles = new CharSequence[items.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(items.get(i).getNameResId());
        }
        new AlertDialog.Builder(this).setItems(titles, (dialog, which) -> onMenuItem(items.get(which).getOperation())).show();
    }

    private void onMenuItem(int operation) {
        switch (operation) {
            case MenuItem.MENU_UNLOCK:
                showUnlockPro();
                break;
            case MenuItem.MENU_MORE_APPS:
            case MenuItem.MENU_SEND_LOVE:
                Utils.goToGooglePlay(this, getPackageName());
                break;
            case MenuItem.MENU_SEND_FEEDBACK:
                showDialog(FragmentSendFeedback.newInstance(), FRAGMENT_TAGS.FRAGMENT_SEND_FEEDBACK);
                break;
            case MenuItem.MENU_LOG_OUT:
                showDialog(FragmentLogOffSwitch.newInstance(), FRAGMENT_TAGS.FRAGMENT_LOGOFF_SWITCH);
                break;
            case MenuItem.MENU_RESTORE:
                // The flag is set before the query starts, so onPurchasesQueryFinished knows the
                // user asked for it.
                restoring = true;
                billing.queryPurchases();
                break;
            case MenuItem.MENU_SWITCH_ACCOUNT:
                showDialog(FragmentAccounts.newInstance(), FRAGMENT_TAGS.FRAGMENT_ACCOUNTS);
                break;
        }
    }

    private void showUnlockPro() {
        // Already-pro users are never shown the unlock screen, from any of its entry points.
        if (!isPro()) {
            showDialog(FragmentUnlockPro.newInstance(), FRAGMENT_TAGS.FRAGMENT_UNLOCK_PRO);
        }
    }

    private boolean isPro() {
        // Reads the pro flag as InAppBillingManager reports it. This class writes the flag with
        // save in the billing callbacks.
        return InAppBillingManager.get(this);
    }

    @Override
    public void onError(String message) {
        // Clearing the flag keeps a later query that the user did not start from showing the "no
        // purchases" message.
        restoring = false;
        showMessage(DropdownDialog.TYPE_ERROR, message);
    }

    @Override
    public void onPurchaseFinished() {
        // Only fragments that are added now are told about the purchase. Screens created later get
        // isPro() through their newInstance arguments.
        InAppBillingManager.save(this, true);
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseFragment) {
                ((BaseFragment) f).setUserIsPro();
            }
        }
    }

    @Override
    public void onPurchasesQueryFinished(Purchase.PurchasesResult result) {
        // The result counts as owned if any purchase carries the pro SKU. A null list counts as
        // not owned, and the stored flag is then set to false, so a query without the purchase
        // also removes pro. For example, a list with only another SKU saves false and shows the
        // message only when restoring is set.
        boolean owned = false;
        if (result.getPurchasesList() != null) {
            for (Purchase purchase : result.getPurchasesList()) {
                owned |= InAppBillingManager.IAB_UNLOCK_PRO_SKU.equals(purchase.getSku());
            }
        }
        if (owned) {
            onPurchaseFinished();
        } else {
            InAppBillingManager.save(this, false);
            if (restoring) {
                showMessage(DropdownDialog.TYPE_INFO, getString(R.string.no_purchases));
            }
        }
        restoring = false;
    }

    /** A copied link: saved as a placeholder row, queued for processing, offered in the banner when in front. */
    private void onClipboardUrl(String url) {
        DBAdapter db = new DBAdapter(this);
        // A link already in the database is neither inserted nor queued again, but it is still
        // offered in the banner below.
        if (!db.existsInDb(url)) {
            Media media = new Media(url);
            // The row id returned by insertMedia goes into the task, so the worker's result
            // updates this placeholder row.
            media.setId(db.insertMedia(media));
            queueUrl(url, media.getId(), false);
            FragmentMediaList list = find(FRAGMENT_TAGS.FRAGMENT_MEDIA_LIST);
            if (list != null) {
                list.addProcessedMedia(media);
            } else if (find(FRAGMENT_TAGS.FRAGMENT_TUTORIAL) != null) {
                show(FragmentMediaList.newInstance(null), FRAGMENT_TAGS.FRAGMENT_MEDIA_LIST, true);
            }
        }
        if (inFront) {
            boolean isMediaUrl = !url.matches("https?://(www\\.)?instagram\\.com/[^/]+/?");
            setBanner(FRAGMENT_TAGS.FRAGMENT_SHARE_URL, FragmentShareURL.newInstance(url, isMediaUrl, token()));
        }
    }

    private void queueUrl(String url, long dbId, boolean retry) {
        // The remote-config rule that matches the link decides how the worker processes it.
        RepostUrl repostUrl = RemoteConfigUtils.getRemoteConfigUrlForClipboard(
                RemoteConfigUtils.getUrlsToProcess(FirebaseRemoteConfig.getInstance()), url);
        repostUrl.setDbId(dbId);
        repostUrl.setRetry(retry);
        // Where the result is announced is fixed when the task is queued: in the app if the
        // activity is in front now, otherwise through a notification.
        repostUrl.setNotifyApp(inFront);
        repostUrl.setNotifyUser(!inFront);
        worker.addToQueue(new BackgroundTask(1, repostUrl));
    }

    /** Banner "open repost": the saved post, or the post once its link is processed. */
    private void openRepostForUrl(String url) {
        Media media = new DBAdapter(this).getMediaForUrl(url);
        // A row with a user name has already been processed, so its repost screen opens at once.
        // Otherwise the link is remembered and queued, and onTaskProcessUrl opens the screen when
        // the result arrives.
        if (media != null && media.getUsername() != null) {
            openRepost(media, false);
        } else {
            pendingRepostUrl = url;
            queueUrl(url, media == null ? 0 : media.getId(), false);
        }
    }

    private void openFromNotification(Intent intent) {
        // Removing the extra keeps the same intent, which getIntent still returns, from opening
        // the post a second time.
        String url = intent.getStringExtra("url");
        if (url != null) {
            intent.removeExtra("url");
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(intent.getIntExtra("notificationId", 0));
            Media media = new DBAdapter(this).getMediaForUrl(url);
            // An unprocessed row, or a link with no row, only dismisses the notification.
            if (media != null && media.getUsername() != null) { // a processed post
                openRepost(media, true);
            }
        }
    }

    private void openRepost(Media media, boolean fromNotification) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        // The analytics event records whether the repost was opened from a notification or from
        // inside the app.
        if (fromNotification) {
            AnalyticsUtils.logRepostFromNotificationEvent(analytics);
        } else {
            AnalyticsUtils.logRepostFromAppEvent(analytics);
        }
        // The repost screen goes onto the back stack, so back returns to the previous screen.
        show(FragmentRepost.newInstance(media, isPro()), FRAGMENT_TAGS.FRAGMENT_REPOST, false);
    }

    /** Video repost: Videokit overlays watermark.png on video_temp.mp4 in its folder and writes the output there. */
    private void processVideo(Bundle data) {
        File out = new File(data.getString(C.BUNDLE_DESTINATION));
        // The old output is deleted first, so pollVideo cannot take a stale file of stable,
        // nonzero size as a finished video.
        out.delete();
        // Try-with-resources closes both streams before Videokit starts, so the temporary copy is
        // complete. A failed copy reports failure before any progress dialog is shown.
        try (InputStream in = new FileInputStream(data.getString(C.BUNDLE_SOURCE));
             OutputStream copy = new FileOutputStream(new File(FileCache.getProcessingDir(this), "video_temp.mp4"))) {
            ImageLoader.CopyStream(in, copy);
        } catch (IOException e) {
            videoDone(false);
            return;
        }
        showDialog(CustomFragmentDialog.newInstance(getString(R.string.processing_video)), FRAGMENT_TAGS.DIALOG_PROGRESSBAR);
        // Videokit receives only the output file name from BUNDLE_ITEM.
        startService(new Intent(this, Videokit.class).putExtra("filename", data.getString(C.BUNDLE_ITEM)));
        // Starting with a size of -1 means the first check can never complete the video.
        pollVideo(out, -1, 0);
    }

    // Videokit sends nothing back: the output is complete once its size stops changing
    private void pollVideo(final File out, final long lastSize, final int polls) {
        // For example, sizes of 0, 1200, 5000 and 5000 complete at the fourth check. A file that
        // is still missing has length 0 and never counts as complete.
        handler.postDelayed(() -> {
            long size = out.length();
            if (size > 0 && size == lastSize) {
                videoDone(true);
            } else if (polls < VIDEO_POLLS) {
                pollVideo(out, size, polls + 1);
            } else {
                videoDone(false);
            }
        }, 1000);
    }

    private void videoDone(boolean completed) {
        DialogFragment progress = find(FRAGMENT_TAGS.DIALOG_PROGRESSBAR);
        if (progress != null) {
            // dismissAllowingStateLoss is used because this can run after the state has been
            // saved, where a plain dismiss would throw.
            progress.dismissAllowingStateLoss();
        }
        FragmentRepost repost = find(FRAGMENT_TAGS.FRAGMENT_REPOST);
        // If the repost screen has closed, the result is dropped, apart from the progress dialog
        // being dismissed above.
        if (repost == null) {
            return;
        }
        repost.updateVideoCompleteStatus(completed);
        if (!completed) {
            showMessage(DropdownDialog.TYPE_ERROR, getString(R.string.video_error));
        } else if (allowCommit() && repost.shouldShowPasteDialog()) {
            repost.showPasteDialog();
        }
    }

    @Override
    public void onTaskProcessUrl(Media media, ErrorHandler error) {
        DBAdapter db = new DBAdapter(this);
        FragmentMediaList list = find(FRAGMENT_TAGS.FRAGMENT_MEDIA_LIST);
        if (error == null) {
            // A post reached through a redirect is saved with updateMediaRedirect and otherwise
            // with updateMedia.
            if (media.getUrlBeforeRedirect() != null) {
                db.updateMediaRedirect(media);
            } else {
                db.updateMedia(media);
            }
            if (list != null) {
                list.updateProcessedMedia(media);
            }
            if (!inFront) {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // For example, a post with database id 15 gets notification id 2015.
                int id = NOTIFICATION_ID_BASE + (int) media.getId();
                nm.notify(id, NotificationUtils.createMediaNotification(nm, this, media,
                        new ImageLoader(this, false).getBitmapImage(media.getThumbnail(), 0, false), id));
            }
            // This matches either address, so a link that redirected still opens the repost screen
            // the banner asked for.
            if (pendingRepostUrl != null && (pendingRepostUrl.equals(media.getUrl()) || pendingRepostUrl.equals(media.getUrlBeforeRedirect()))) {
                pendingRepostUrl = null;
                openRepost(media, false);
            }
            return;
        }
        // A post that was not found is removed from both the database and the list. Any other
        // error keeps the row and enables its retry button, whose operation reaches browse as
        // OPERATION_RETRY_MEDIA.
        if (error.getErrorType() == ErrorHandler.TYPE_NOT_FOUND) {
            db.deleteMedia(media.getUrl(), media.getId());
            if (list != null) {
                list.deleteProcessedMedia(media);
            }
        } else {
            media.setEnableRetry(true);
            if (list != null) {
                list.updateProcessedMedia(media);
            }
        }
        // The message resource is preferred, and the raw error text is used only when the resource
        // id is 0.
        showMessage(DropdownDialog.TYPE_ERROR, error.getErrorMessageResId() != 0 ? getString(error.getErrorMessageResId()) : error.getErrorMessage());
    }

    @Override
    public void onTaskDownloadImage(Media media, ErrorHandler error) {
        // Each download callback passes its worker type, 2, 3 or 4, to onDownloaded, which uses
        // the same mapping as browse.
        onDownloaded(2, media, error);
    }

    @Override
    public void onTaskDownloadUserImage(Media media, ErrorHandler error) {
        onDownloaded(3, media, error);
    }

    @Override
    public void onTaskDownloadVideo(Media media, ErrorHandler error) {
        onDownloaded(4, media, error);
    }

    // After a failed download the user (5) or post (6) is asked for again; its files are downloaded from the new addresses
    @Override
    public void onTaskUserRequery(Media media, User requeried, ErrorHandler error) {
        // A fresh profile picture is saved to the database and set on the media before the type 3
        // download runs again.
        if (requeried != null) {
            new DBAdapter(this).updateUserProfilePicture(requeried);
            media.setProfile_picture(requeried.getProfilePicture());
        }
        // A null user counts as a failure. Because askedAgain already holds this post's key, a
        // failure of this second download goes to the repost screen's error state instead of
        // another re-query.
        downloadAgain(media, requeried == null, 3);
    }

    @Override
    public void onTaskMediaRequery(Media media, ErrorHandler error) {
        if (error == null) {
            DBAdapter db = new DBAdapter(this);
            Media saved = db.getMediaForUrl(media.getUrl());
            if (saved != null) {
                media.setProfile_picture(saved.getProfile_picture()); // as its own re-query (5) may have changed it
            }
            db.updateMedia(media);
        }
        // The post is downloaded again as a video (type 4) if it has one, and otherwise as an
        // image (type 2).
        downloadAgain(media, error != null, media.getVideo() != null ? 4 : 2);
    }

    private void downloadAgain(Media media, boolean failed, int type) {
        FragmentRepost repost = find(FRAGMENT_TAGS.FRAGMENT_REPOST);
        if (!failed) {
            // A successful re-query queues the download once more with the cache directory as the
            // target, and a failure only marks the repost screen's error.
            worker.addToQueue(new BackgroundTask(type, media, FileCache.getCacheDir(this) + File.separator));
        } else if (repost != null) {
            repost.updateOnError(media);
        }
    }

    /** A finished download: the repost screen and the saved list show the cached file. */
    private void onDownloaded(int type, Media media, ErrorHandler error) {
        FragmentRepost repost = find(FRAGMENT_TAGS.FRAGMENT_REPOST);
        FragmentMediaList list = find(FRAGMENT_TAGS.FRAGMENT_MEDIA_LIST);
        if (error != null) {
            // A first failure re-queries the user (task 5) for a profile image and the post (task
            // 6) otherwise. For example, an image that fails adds "2" plus the link and queues
            // task 6. onTaskMediaRequery then queues type 2 again, and a second failure finds the
            // key already present and reports the error.
            if (askedAgain.add(type + media.getUrl())) { // the address may have expired: asked for once more
                worker.addToQueue(new BackgroundTask(type == 3 ? 5 : 6, media));
            } else if (repost != null) {
                repost.updateOnError(media);
            }
            return;
        }
        if (repost != null) {
            // Type 2 delivers an image, type 3 a profile picture and any other type a video.
            if (type == 2) {
                repost.imageCached(media);
            } else if (type == 3) {
                repost.updateUserProfileUrl(media, media.getProfile_picture());
            } else {
                repost.videoCached(media);
            }
        }
        if (list != null) {
            // A profile picture is updated by user name, so every row of that user in the list
            // changes with it.
            if (type == 3) {
                list.updateUserProfileUrl(media.getUsername(), media.getProfile_picture());
            } else {
                list.updateProcessedMedia(media);
            }
        }
    }

    private String token() {
        // Without an active account, screens receive a null token.
        return user == null ? null : user.getAccessToken();
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T find(FRAGMENT_TAGS tag) {
        // T is inferred from the caller's variable, so a fragment of another class under this tag
        // throws ClassCastException at that assignment, not here.
        return (T) getSupportFragmentManager().findFragmentByTag(tag.toString());
    }

    /** Shows a screen in the container: a root screen clears the back stack, others go on it. */
    private void show(Fragment fragment, FRAGMENT_TAGS tag, boolean root) {
        FragmentManager fm = getSupportFragmentManager();
        if (root) {
            // Popping with a null name and the INCLUSIVE flag clears the whole stack. The pop is
            // queued before the replace below, so the root screen ends up with an empty stack
            // beneath it.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction transaction = fm.beginTransaction().replace(R.id.container, fragment, tag.toString());
        if (!root) {
            transaction.addToBackStack(tag.toString());
        }
        // commitAllowingStateLoss lets results that arrive after onSaveInstanceState still change
        // the screen, but such a change can be lost if the activity is recreated.
        transaction.commitAllowingStateLoss();
    }

    private void showDialog(DialogFragment dialog, FRAGMENT_TAGS tag) {
        // DialogFragment.show commits normally and would throw after the state is saved, so a
        // dialog requested then is dropped.
        if (!getSupportFragmentManager().isStateSaved()) {
            dialog.show(getSupportFragmentManager(), tag.toString());
        }
    }

    /** Replaces the banner of this tag (null only removes it). */
    private void setBanner(FRAGMENT_TAGS tag, Fragment banner) {
        // Removing the old fragment and adding the new one in one transaction keeps at most one
        // banner per tag.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment old = find(tag);
        if (old != null) {
            transaction.remove(old);
        }
        if (banner != null) {
            transaction.add(R.id.banner, banner, tag.toString());
        }
        transaction.commitAllowingStateLoss();
    }

    private void showMessage(int type, String message) {
        // A null message shows nothing.
        if (message != null) {
            final DropdownDialog dropdown = DropdownDialog.newInstance(type, null, message, null);
            setBanner(FRAGMENT_TAGS.FRAGMENT_DROPDOWN, dropdown);
            // The delayed removal is bound to this dropdown instance, so a newer message that
            // replaced it keeps its own three seconds.
            handler.postDelayed(dropdown::animateRemove, 3000);
        }
    }

    private void confirm(String title, String message, String positive, final Runnable onPositive) {
        CustomFragmentDialog dialog = CustomFragmentDialog.newInstance(title, message, positive, getString(R.string.cancel));
        dialog.setOnPositiveButtonCallback(result -> onPositive.run());
        // These dialogs are tagged NONE, and onFragmentOperation ignores that tag, so the positive
        // callback is the only path to the action.
        showDialog(dialog, FRAGMENT_TAGS.NONE);
    }

    private void view(String url) {
        try {
            // When no app can open the link, the failure is only logged.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Utils.log(Utils.getErrorMessage(e));
        }
    }
}
