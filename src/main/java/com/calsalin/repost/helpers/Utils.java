/*
 * Static helpers used across the app for logging, toasts, network and package checks, unit and
 * number formatting, releasing view drawables, clipping bitmaps with rounded corners, and opening
 * store or mail intents. The methods are independent and share only the log tag.
 */
package com.calsalin.repost.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * Small helpers shared by the screens
 */
public class Utils {
    private static final String TAG = "Repost";

    public static void log(String message) {
        // String.valueOf turns a null message into "null" instead of passing null to Log.
        Log.d(TAG, String.valueOf(message));
    }

    public static Toast makeToast(Context context, String text) {
        return Toast.makeText(context, text, Toast.LENGTH_SHORT);
    }

    public static String getErrorMessage(Exception e) {
        // Falls back to the class name when an exception has no message, so callers always get
        // non-null text.
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    public static boolean hasInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return info != null && info.isConnected();
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package gives an empty version name instead of an exception.
            return "";
        }
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Converts dp to pixels */
    public static int dipToPixels(Context context, float dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    /** Formats a count with grouped thousands, e.g. 1,234,567 */
    public static String groupDigits(int number) {
        // Uses the default locale, so the grouping mark depends on it.
        return String.format("%,d", number);
    }

    /** Releases the drawables of a view so their bitmaps can be freed */
    public static void cleanDrawableView(View view) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        if (view != null && view.getBackground() != null) {
            // Detaching the callback stops the background drawable from keeping a reference to the
            // view.
            view.getBackground().setCallback(null);
        }
    }

    /** Crops the bitmap to a circle */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        // Half the shorter side makes a square bitmap a circle; a 200x100 bitmap gets radius 50
        // and becomes a pill shape.
        return roundCorners(bitmap, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f);
    }

    /** Rounds the corners of the bitmap slightly */
    public static Bitmap getRoundedCornerNoCircleBitmap(Bitmap bitmap) {
        // A sixth of the shorter side, e.g. 100 px gives a radius of about 16.7.
        return roundCorners(bitmap, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 6f);
    }

    private static Bitmap roundCorners(Bitmap bitmap, float radius) {
        // ARGB_8888 keeps an alpha channel, so the cut-off corners stay transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        // SRC_IN keeps the bitmap's pixels only where the rounded rectangle was drawn, so the
        // rectangle acts as a mask.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    /** Opens the app's page in the Play Store, or on the web when the store is missing */
    public static void goToGooglePlay(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // The market scheme fails when no store app handles it, so the web address is tried
            // instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /** Lets the user pick a mail app with the message filled in */
    public static void sendEmail(Context context, String to, String subject, String body, Uri attachment) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser toward mail apps.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
        }
        // The subject is also the chooser's title.
        context.startActivity(Intent.createChooser(intent, subject));
    }
}
