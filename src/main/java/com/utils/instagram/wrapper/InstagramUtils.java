/*
 * Wraps the Instagram Android app: checks whether its package is installed, shortens counts into
 * strings such as "15K", "1.2M" or "2.14B", and opens a media URL or a profile in the app through
 * ACTION_VIEW intents. Both launchers look up the package first and start nothing when it is
 * absent.
 */
package com.utils.instagram.wrapper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.math.BigDecimal;

public class InstagramUtils {

	public static boolean isInstagramInstalled(Context context) {
		boolean installed;
		try {
			// An absent package is reported by NameNotFoundException rather than by a null result,
			// so the catch is the real not-installed path.
			installed = (context.getPackageManager().getPackageInfo(
					"com.instagram.android", 0) != null);
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	public static String formatNumber(int value) {
		String formattedNumber;
		// Values below 10000, negatives included, stay plain; larger ones are truncated, never
		// rounded up: 15999 gives "15K", 1234567 gives "1.2M" and Integer.MAX_VALUE gives "2.14B".
		if (value < 10000)
			formattedNumber = String.valueOf(value);
		else if (value >= 1000000000) {
			BigDecimal roundOff = new BigDecimal(value).movePointLeft(9).setScale(2,
					BigDecimal.ROUND_DOWN);
			formattedNumber = roundOff.toString() + "B";
		} else if (value >= 1000000) {
			BigDecimal convValue = new BigDecimal(value).movePointLeft(6);
			BigDecimal roundOff = convValue.setScale(1,
					BigDecimal.ROUND_DOWN);
			formattedNumber = roundOff.toString() + "M";
		} else if (value >= 10000) {
			BigDecimal roundOff = new BigDecimal(value).movePointLeft(3).setScale(0,
					BigDecimal.ROUND_DOWN);
			formattedNumber = roundOff.toString() + "K";
		} else
			formattedNumber = String.valueOf(value);
		return formattedNumber;
	}

	public static void openMediaOnInstagramApp(Context context, String weburl) {
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		try {
			if (context.getPackageManager().getPackageInfo(
					"com.instagram.android", 0) != null) {
				// Names one activity inside the app; if it cannot be started, the exception is
				// swallowed by the catch just like a missing package.
				sendIntent.setComponent(new ComponentName("com.instagram.android",
						"com.instagram.android.activity.UrlHandlerActivity"));
				sendIntent.setData(Uri.parse(weburl));
				sendIntent.setPackage("com.instagram.android");
				context.startActivity(sendIntent);
			}
		} catch (Exception e) {
		}
	}

	public static void openProfileOnInstagramApp(Context context, String weburl) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		try {
			if (context.getPackageManager().getPackageInfo(
					"com.instagram.android", 0) != null) {
				if (weburl.endsWith("/"))
					weburl = weburl.substring(0, weburl.length() - 1);
				String username = weburl.substring(weburl.lastIndexOf("/") + 1);
				intent.setData(Uri.parse("http://instagram.com/_u/"+username));
				intent.setPackage("com.instagram.android");
				context.startActivity(intent);
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

}
