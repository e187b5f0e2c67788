/*
 * Checks, without a server, the helper rules the jobs rest on: accounts saved by PreferenceHelper
 * in the "preferences" shared preferences, link cleanup by CopyLinkUtils, retry waits parsed from
 * the default backoff string, and count shortening in both InstagramUtils classes.
 */
package com.calsalin.repost.helpers;

import android.content.Context;


import com.calsalin.repost.objects.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/** Rules the jobs rest on: saved accounts, copied links, retry waits. */
@RunWith(RobolectricTestRunner.class)
public class OwnLogicTest {

    private static User user(String id, String token) {
        User u = new User();
        u.setUserId(id);
        u.setAccessToken(token);
        return u;
    }

    @Test
    public void savedAccountTokenIsStoredEncryptedAndReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceHelper.saveToUsers(context, user("1001", "1001.a11ce0.9f2c41d7"));
        PreferenceHelper.saveToUsers(context, user("1002", "1002.b0b0b0.3e7a5c19"));
        // Saving 1001 a second time still leaves two accounts, so a repeated id adds no entry.
        PreferenceHelper.saveToUsers(context, user("1001", "1001.a11ce0.9f2c41d7"));

        String stored = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                .getString(PreferenceHelper.PREFERENCE_USERS, null);
        // The token's middle part is absent from the raw stored string, yet it reads back whole,
        // so it is encoded on save and decoded on read.
        assertFalse(stored.contains("a11ce0"));
        User active = PreferenceHelper.getActiveUser(context);
        assertEquals("1001", active.getUserId());
        assertEquals("1001.a11ce0.9f2c41d7", active.getAccessToken());
        assertEquals(2, PreferenceHelper.getAllUsers(context).size());
    }

    @Test
    public void copiedLinkLosesItsTrackingQuery() {
        assertEquals("https://www.instagram.com/p/BaliceBeach1/",
                CopyLinkUtils.cleanUrl(" https://www.instagram.com/p/BaliceBeach1/?igshid=1x2y3z&utm_source=ig\n"));
    }

    @Test
    public void defaultRetryWaitsAreParsed() {
        ExponentialBackoff backoff = new ExponentialBackoff(RemoteConfigUtils.DEFAULT_EXPONENTIAL_BACKOFF);
        // After 0, each wait from the third on is the sum of the two before it (1000 + 1000 =
        // 2000, 2000 + 3000 = 5000), and the repeated 8000 shows a ceiling.
        int[] expected = {0, 1000, 1000, 2000, 3000, 5000, 8000, 8000};
        for (int wait : expected) {
            assertEquals(wait, backoff.getNextExponentialBackOffWait());
        }
    }

    @Test
    public void countsAreShortenedWithoutLosingADigit() {
        // 1,300,000 gives "1.3M" in both classes.
        assertEquals("1.3M", InstagramUtils.formatNumber(1300000)); // followers
        assertEquals("1.3M", com.utils.instagram.wrapper.InstagramUtils.formatNumber(1300000)); // likes
    }
}
