/*
 * Robolectric tests drive HomeActivity through its account jobs against StubServer, which is
 * started once for the whole class and keeps its state between tests. signIn completes the login
 * WebView's sign-in by hand: it requests the page's last loaded URL with a username added, reads
 * the redirect without following it, and hands that target to the WebView's client. The other
 * helpers find fragments by FRAGMENT_TAGS through StartApp.shown, click and then idle the main
 * looper, read the error banner, and pick items from FragmentYou's menu dialog. Accounts stored by
 * sign-in persist, so a second start() in the same test opens on the active account. Tests that
 * change server-side follows or recorded purchases undo them in finally blocks, so later tests
 * start unfollowed and unpaid.
 */
package com.calsalin.repost;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.calsalin.repost.HomeActivity.FRAGMENT_TAGS;
import com.calsalin.repost.helpers.PreferenceHelper;
import com.calsalin.repost.objects.User;
import com.calsalin.stubserver.StubServer;
import com.utils.inappbilling.InAppBillingManager;
import com.utils.instagram.wrapper.InstagramWrapper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;

import static com.calsalin.repost.StartApp.idleUntil;
import static com.calsalin.repost.StartApp.shown;
import static com.calsalin.repost.StartApp.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The jobs from HomeActivity: start, log in, accounts, log out, menu, unlock pro, errors and back. */
@RunWith(RobolectricTestRunner.class)
public class HomeAccountJobsTest {

    /**
     * Runs once before any test, so every test shares one server and whatever state earlier tests
     * left on it.
     */
    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    /** Signs in on the login screen: the redirect the stand-in's sign-in answers for this user goes to the page's client. */
    private static void signIn(HomeActivity home, String username, boolean follow) throws Exception {
        // The explicit type argument fixes shown's generic result as Fragment so getView can be
        // chained; the login must be showing, or this throws.
        View login = StartApp.<Fragment>shown(home, FRAGMENT_TAGS.FRAGMENT_INSTAGRAM_LOGIN).getView();
        ((CheckBox) login.findViewById(R.id.chkFollow)).setChecked(follow);
        WebView web = login.findViewById(R.id.webView);
        // The first test asserts the last loaded URL is InstagramWrapper.getAuthUrl(); the
        // username is joined with "&", so that URL must already carry a query, and the cast
        // requires it to be https.
        HttpsURLConnection c = (HttpsURLConnection) new URL(shadowOf(web).getLastLoadedUrl() + "&username=" + username).openConnection();
        // HttpURLConnection follows redirects by default, and Location would then come from the
        // final response rather than from the redirect itself.
        c.setInstanceFollowRedirects(false);
        // getHeaderField sends the request; its redirect target goes to the client as though the
        // page had navigated there.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
    }

    /**
     * Sign-in finishes asynchronously, so the helper waits until FragmentYou shows this exact name
     * instead of idling for a fixed time.
     */
    private static void logIn(HomeActivity home, String username) throws Exception {
        signIn(home, username, false);
        idleUntil("home screen of " + username, () -> username.equals(shownUser(home)));
    }

    /** The user name FragmentYou shows, or null. */
    private static String shownUser(HomeActivity home) {
        // Null while no account is active and the login is up, which the tests use to assert that
        // the home screen is absent.
        Fragment you = shown(home, FRAGMENT_TAGS.FRAGMENT_YOU);
        return you == null ? null : ((TextView) you.getView().findViewById(R.id.txtUserName)).getText().toString();
    }

    private static View view(HomeActivity home, FRAGMENT_TAGS tag, int id) {
        Fragment f = shown(home, tag);
        // Fails with the tag's name instead of a NullPointerException on getView.
        assertNotNull(tag + " not shown", f);
        return f.getView().findViewById(id);
    }

    private static void click(View v) {
        v.performClick();
        // Advancing the main looper's clock by one second lets posted work and short delays run
        // before the caller's next assertion.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The error banner's text, or null. */
    private static String banner(HomeActivity home) {
        // Null once the dropdown is gone; the last test depends on this to see the banner
        // disappear.
        Fragment f = shown(home, FRAGMENT_TAGS.FRAGMENT_DROPDOWN);
        return f == null ? null : ((TextView) f.getView().findViewById(R.id.txtMessage)).getText().toString();
    }

    /** Opens FragmentYou's menu and picks the item of this title; the titles shown. */
    private static List<String> menu(HomeActivity home, int pick) {
        click(view(home, FRAGMENT_TAGS.FRAGMENT_YOU, R.id.layMenu));
        // The dialog opened by the click is the latest one, so this finds the menu without a
        // reference to it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Items are CharSequences; String.valueOf turns them into strings so callers can compare
        // the list with plain literals.
        List<String> items = Arrays.stream(shadowOf(dialog).getItems()).map(String::valueOf).collect(Collectors.toList());
        // The title is looked up by its resource text, so pick must name an item that is in the
        // menu for the current pro state.
        shadowOf(dialog).clickOnItem(items.indexOf(home.getString(pick)));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return items;
    }

    /**
     * Linear search over the adapter, whose items must be User objects; returns -1 when the name
     * is absent.
     */
    private static int row(ListView accounts, String username) {
        for (int i = 0; i < accounts.getCount(); i++) {
            if (username.equals(((User) accounts.getItemAtPosition(i)).getUserName())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void startShowsTheLoginWithoutAccountElseTheActiveAccount() throws Exception {
        // With no stored account, start opens on the login page loading the auth URL and shows no
        // FragmentYou.
        HomeActivity home = start();
        WebView web = (WebView) view(home, FRAGMENT_TAGS.FRAGMENT_INSTAGRAM_LOGIN, R.id.webView);
        assertEquals(InstagramWrapper.getAuthUrl(), shadowOf(web).getLastLoadedUrl());
        assertNull(shown(home, FRAGMENT_TAGS.FRAGMENT_YOU));
        logIn(home, "alice");

        // A new activity in the same test reads the account stored by the login above, so it opens
        // straight on that user's home screen.
        HomeActivity again = start();
        assertEquals("alice", shownUser(again));
        assertNull(shown(again, FRAGMENT_TAGS.FRAGMENT_INSTAGRAM_LOGIN));
        // The unlock button stays visible because no purchase is recorded.
        assertEquals(View.VISIBLE, view(again, FRAGMENT_TAGS.FRAGMENT_YOU, R.id.btnUnlockPro).getVisibility());
    }

    @Test
    public void logInStoresTheAccountWithItsTokenAndFollowsTheAppWhenTicked() throws Exception {
        // The token the sign-in is expected to store for this user; it has to match the stored
        // user's access token below.
        String bobToken = "1002.b0b0b0.3e7a5c19";
        // Precondition: the relationship toward "1006" must not already contain "follows",
        // otherwise the later assertion proves nothing.
        assertFalse(InstagramWrapper.getRelationshipStatus("1006", bobToken).contains("\"follows\""));
        try {
            HomeActivity home = start();
            signIn(home, "bob", true);
            idleUntil("bob's home screen", () -> "bob".equals(shownUser(home)));
            assertEquals(bobToken, PreferenceHelper.getActiveUser(home).getAccessToken());
            assertTrue(InstagramWrapper.getRelationshipStatus("1006", bobToken).contains("\"follows\""));
        } finally {
            // The server outlives this test, so the follow is undone even when an assertion fails,
            // keeping the precondition true on the next run.
            InstagramWrapper.changeRelationshipStatus("1006", bobToken, "unfollow");
        }
    }

    @Test
    public void loginErrorsShowTheirTextAndCancelKeepsTheLoginWithoutAccount() throws Exception {
        HomeActivity home = start();
        signIn(home, "nobody", false); // the sign-in's error redirect: operation 80
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The banner shows the error text exactly as the sign-in redirect delivers it, and no
        // account is stored.
        assertEquals("Unknown user", banner(home));
        assertNull(PreferenceHelper.getActiveUser(home));

        click(view(home, FRAGMENT_TAGS.FRAGMENT_INSTAGRAM_LOGIN, R.id.btnCancel)); // the login is shown again
        WebView web = (WebView) view(home, FRAGMENT_TAGS.FRAGMENT_INSTAGRAM_LOGIN, R.id.webView);
        // A callback URL carrying an unusable token is handed to the client directly, skipping the
        // server's sign-in; the test expects the user lookup to fail.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "repostapp://oauth#access_token=revoked");
        idleUntil("user error", () -> home.getString(R.string.error_user).equals(banner(home)));
        assertNull(PreferenceHelper.getActiveUser(home));
        // Without an account the app stays on the login rather than going home.
        assertNotNull(shown(home, FRAGMENT_TAGS.FRAGMENT_INSTAGRAM_LOGIN));
    }

    @Test
    public void accountsAddSwitchAndRemoveAndTheHomeScreenFollows() throws Exception {
        HomeActivity home = start();
        logIn(home, "alice");
        // Tapping the avatar opens the accounts list, whose operation button adds an account.
        click(view(home, FRAGMENT_TAGS.FRAGMENT_YOU, R.id.imgUser));
        click(view(home, FRAGMENT_TAGS.FRAGMENT_ACCOUNTS, R.id.btnOperation)); // add
        click(view(home, FRAGMENT_TAGS.FRAGMENT_INSTAGRAM_LOGIN, R.id.btnCancel)); // an account is stored: back home
        assertNull(shown(home, FRAGMENT_TAGS.FRAGMENT_INSTAGRAM_LOGIN));
        assertEquals("alice", shownUser(home));
        click(view(home, FRAGMENT_TAGS.FRAGMENT_YOU, R.id.imgUser));
        click(view(home, FRAGMENT_TAGS.FRAGMENT_ACCOUNTS, R.id.btnOperation));
        // Logging in a second account makes it the active one, so the home screen switches to bob.
        logIn(home, "bob");

        click(view(home, FRAGMENT_TAGS.FRAGMENT_YOU, R.id.imgUser));
        ListView list = (ListView) view(home, FRAGMENT_TAGS.FRAGMENT_ACCOUNTS, R.id.list);
        // A tap on alice's row makes her active again and returns home showing her.
        list.performItemClick(null, row(list, "alice"), 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("alice", shownUser(home));
        assertEquals("alice", PreferenceHelper.getActiveUser(home).getUserName());

        click(view(home, FRAGMENT_TAGS.FRAGMENT_YOU, R.id.imgUser));
        click(view(home, FRAGMENT_TAGS.FRAGMENT_ACCOUNTS, R.id.btnOperationHeader)); // edit
        list = (ListView) view(home, FRAGMENT_TAGS.FRAGMENT_ACCOUNTS, R.id.list);
        ((CheckBox) list.getChildAt(row(list, "alice")).findViewById(R.id.chkSelected)).setChecked(true);
        click(view(home, FRAGMENT_TAGS.FRAGMENT_ACCOUNTS, R.id.btnOperationHeader)); // done, none removed
        click(view(home, FRAGMENT_TAGS.FRAGMENT_ACCOUNTS, R.id.btnOperationHeader)); // edit again: nothing ticked
        // Leaving edit mode has cleared every tick, so the removal below acts only on the row
        // ticked afterwards.
        assertFalse(((CheckBox) list.getChildAt(row(list, "alice")).findViewById(R.id.chkSelected)).isChecked());
        ((CheckBox) list.getChildAt(row(list, "alice")).findViewById(R.id.chkSelected)).setChecked(true);
        click(view(home, FRAGMENT_TAGS.FRAGMENT_ACCOUNTS, R.id.btnOperation)); // remove
        click(view(home, FRAGMENT_TAGS.FRAGMENT_ACCOUNTS, R.id.btnOperationHeader)); // done
        click(view(home, FRAGMENT_TAGS.FRAGMENT_ACCOUNTS, R.id.btnCancel));
        // Removing the active account makes the remaining one active; one stored user is left.
        assertEquals("bob", shownUser(home));
        assertEquals(1, PreferenceHelper.getAllUsers(home).size());
    }

    @Test
    public void logOutDialogLogsOutOpensUnlockOrCloses() throws Exception {
        HomeActivity home = start();
        logIn(home, "alice");
        // Log out opens a dialog with three ways out, each tried in turn: cancel keeps the user,
        // unlock opens the pro screen, log out clears the account.
        menu(home, R.string.log_out);
        click(view(home, FRAGMENT_TAGS.FRAGMENT_LOGOFF_SWITCH, R.id.btnCancel));
        assertNull(shown(home, FRAGMENT_TAGS.FRAGMENT_LOGOFF_SWITCH));
        assertEquals("alice", shownUser(home));
        menu(home, R.string.log_out);
        click(view(home, FRAGMENT_TAGS.FRAGMENT_LOGOFF_SWITCH, R.id.btnUnlock));
        assertNotNull(shown(home, FRAGMENT_TAGS.FRAGMENT_UNLOCK_PRO));
        click(view(home, FRAGMENT_TAGS.FRAGMENT_UNLOCK_PRO, R.id.btnClose));
        menu(home, R.string.log_out);
        click(view(home, FRAGMENT_TAGS.FRAGMENT_LOGOFF_SWITCH, R.id.btnLogOut));
        assertNull(PreferenceHelper.getActiveUser(home));
        // With no account left, the login comes back and the home screen goes.
        assertNotNull(shown(home, FRAGMENT_TAGS.FRAGMENT_INSTAGRAM_LOGIN));
        assertNull(shown(home, FRAGMENT_TAGS.FRAGMENT_YOU));
    }

    @Test
    public void menuItemsGoToTheStoreFeedbackMailRestoreAndUnlock() throws Exception {
        HomeActivity home = start();
        logIn(home, "alice");
        // The unpaid menu lists six titles in this order; picking More apps starts a store intent.
        assertEquals(Arrays.asList("Unlock Pro", "More apps", "Send love", "Send feedback", "Log out", "Restore purchases"),
                menu(home, R.string.more_apps));
        // getNextStartedActivity takes intents off a queue in start order, so each call reads the
        // intent from the menu pick just before it.
        assertEquals("market://details?id=com.calsalin.repost", shadowOf(home).getNextStartedActivity().getDataString());
        menu(home, R.string.send_love);
        assertEquals("market://details?id=com.calsalin.repost", shadowOf(home).getNextStartedActivity().getDataString());

        menu(home, R.string.send_feedback);
        ((EditText) view(home, FRAGMENT_TAGS.FRAGMENT_SEND_FEEDBACK, R.id.edtFeedback)).setText("Great app");
        click(view(home, FRAGMENT_TAGS.FRAGMENT_SEND_FEEDBACK, R.id.btnSend));
        // The started activity wraps the mail intent in EXTRA_INTENT, so the test unwraps it
        // before checking the action and recipients.
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{home.getString(R.string.support_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Only the prefix is checked because more text follows the user's words in the mail body.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Great app"));
        assertNull(shown(home, FRAGMENT_TAGS.FRAGMENT_SEND_FEEDBACK));

        menu(home, R.string.restore_purchases);
        // With nothing bought, Restore reports no purchases in the banner.
        assertEquals(home.getString(R.string.no_purchases), banner(home));
        menu(home, R.string.unlock_pro_menu);
        assertNotNull(shown(home, FRAGMENT_TAGS.FRAGMENT_UNLOCK_PRO));
    }

    @Test
    public void unlockProStaysOffUnpaidAndARecordedPurchaseTurnsItOn() throws Exception {
        HomeActivity home = start();
        logIn(home, "alice");
        click(view(home, FRAGMENT_TAGS.FRAGMENT_YOU, R.id.btnUnlockPro));
        assertEquals("Only $1.99", ((TextView) view(home, FRAGMENT_TAGS.FRAGMENT_UNLOCK_PRO, R.id.txtPrice)).getText().toString());
        click(view(home, FRAGMENT_TAGS.FRAGMENT_UNLOCK_PRO, R.id.btnUnlock));
        // Buying without a recorded purchase fails with this banner, leaves the pro flag false and
        // keeps the unlock button.
        assertEquals(home.getString(R.string.failed_iap2), banner(home));
        assertFalse(InAppBillingManager.get(home));
        assertEquals(View.VISIBLE, view(home, FRAGMENT_TAGS.FRAGMENT_YOU, R.id.btnUnlockPro).getVisibility());

        // Restore below reads this recorded purchase; finally clears it so later tests start
        // unpaid.
        BillingClient.recordPurchaseForTest(InAppBillingManager.IAB_UNLOCK_PRO_SKU);
        try {
            menu(home, R.string.restore_purchases);
            assertTrue(InAppBillingManager.get(home));
            assertEquals(View.GONE, view(home, FRAGMENT_TAGS.FRAGMENT_YOU, R.id.btnUnlockPro).getVisibility());
            // Once pro, the menu drops Unlock Pro, Log out and Restore purchases and gains Switch
            // account, which opens the accounts list.
            assertEquals(Arrays.asList("More apps", "Send love", "Send feedback", "Switch account"),
                    menu(home, R.string.switch_account));
            assertNotNull(shown(home, FRAGMENT_TAGS.FRAGMENT_ACCOUNTS));
        } finally {
            BillingClient.clearPurchasesForTest();
        }
    }

    @Test
    public void backReturnsTabsSwitchRootsAndErrorsShowABannerThatGoesAway() throws Exception {
        HomeActivity home = start();
        logIn(home, "alice");
        click(view(home, FRAGMENT_TAGS.FRAGMENT_YOU, R.id.layFollowers));
        assertNotNull(shown(home, FRAGMENT_TAGS.FRAGMENT_USER_FOLLOW_LIST));
        // System back from the followers list returns to FragmentYou, just as the list's own back
        // button does below.
        home.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("alice", shownUser(home));
        click(view(home, FRAGMENT_TAGS.FRAGMENT_YOU, R.id.layFollowing));
        click(view(home, FRAGMENT_TAGS.FRAGMENT_USER_FOLLOW_LIST, R.id.layBack)); // operation 8
        assertEquals("alice", shownUser(home));

        click(home.findViewById(R.id.tabSearch));
        assertNotNull(shown(home, FRAGMENT_TAGS.FRAGMENT_SEARCH));
        click(home.findViewById(R.id.tabPopular));
        assertNotNull(shown(home, FRAGMENT_TAGS.FRAGMENT_POPULAR));
        // Switching tabs replaces the shown root, so Search is gone once Popular is up.
        assertNull(shown(home, FRAGMENT_TAGS.FRAGMENT_SEARCH));

        // offline: FragmentYou's media query reports operation 80
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(home.findViewById(R.id.tabYou));
        idleUntil("the error banner", () -> home.getString(R.string.error_network).equals(banner(home)));
        // Four more seconds of looper time is long enough for the banner to go away, and the
        // user's home screen is still shown after it.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNull(banner(home));
        assertEquals("alice", shownUser(home));
    }
}
