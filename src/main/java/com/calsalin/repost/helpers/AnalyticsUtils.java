/*
 * Logs a Firebase Analytics repost_screen event whose from parameter says whether the repost
 * screen was opened from a notification or from within the app.
 */
package com.calsalin.repost.helpers;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsUtils {

    public static void logRepostFromNotificationEvent(FirebaseAnalytics analytics) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "notification");
        analytics.logEvent("repost_screen", bundle);
    }

    public static void logRepostFromAppEvent(FirebaseAnalytics analytics) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "app");
        analytics.logEvent("repost_screen", bundle);
    }

}
