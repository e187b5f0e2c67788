package com.calsalin.repost.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.math.BigDecimal;

@SuppressWarnings({"WeakerAccess", "unused"})
public class InstagramUtils {

    private static final String INSTAGRAM_APP_PACKAGE = "com.instagram.android";

    /**
     * Checks to see if the user has the app installed
     *
     * @param context activity context
     * @return true if the app is installed
     */
    public static boolean isInstagramInstalled(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(INSTAGRAM_APP_PACKAGE, 0);
            return packageInfo != null;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * Formats a number. Numbers below 10,000 are shown as they are, larger ones are truncated and
     * shown with a K, M or B suffix
     *
     * @param count number to format into
     * @return formatted text representation
     */
    public static String formatNumber(int count) {
        if (count < 10000) {
            return String.valueOf(count);
        }
        if (count >= 1000000000) {
            BigDecimal bigDecimal = new BigDecimal(count).movePointLeft(9);
            bigDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_DOWN);
            return bigDecimal.toString() + "B";
        }

        if (count >= 1000000) {
            BigDecimal bigDecimal = new BigDecimal(count).movePointLeft(6);
            bigDecimal = bigDecimal.setScale(1, BigDecimal.ROUND_DOWN);
            return bigDecimal.toString() + "M";
        }
        if (count >= 10000) {

            BigDecimal bigDecimal = new BigDecimal(count).movePointLeft(3);
            bigDecimal = bigDecimal.setScale(0, BigDecimal.ROUND_DOWN);
            return bigDecimal.toString() + "K";


        }
        return String.valueOf(count);

    }

    /**
     * Views the media on the Instagram app when the Instagram app is installed
     *
     * @param context activity context
     * @param url     url to the photo or video that's to be shown on the app
     */
    public static void openMediaOnInstagramApp(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(INSTAGRAM_APP_PACKAGE, 0);
            if (packageInfo != null) {
                intent.setData(Uri.parse(url));
                intent.setPackage(INSTAGRAM_APP_PACKAGE);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            //No instagram installed
        }
    }

    /**
     * Views the user's profile on the Instagram app when the Instagram app is installed
     *
     * @param context  activity context
     * @param userName username url to use to view the user's profile
     */
    public static void openProfileOnInstagramApp(Context context, String userName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(INSTAGRAM_APP_PACKAGE, 0);
            if (packageInfo != null) {
                if (userName.endsWith("/")) {
                    userName = userName.substring(0, userName.length() - 1);
                }
                userName = userName.substring(userName.lastIndexOf("/") + 1);
                intent.setData(Uri.parse("http://instagram.com/_u/" + userName));
                intent.setPackage(INSTAGRAM_APP_PACKAGE);
                context.startActivity(intent);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }
}
