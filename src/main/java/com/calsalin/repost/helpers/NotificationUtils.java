package com.calsalin.repost.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.calsalin.repost.HomeActivity;
import com.calsalin.repost.R;
import com.calsalin.repost.objects.Media;
import com.calsalin.repost.services.ClipboardListenerService;

public class NotificationUtils {

    public static final int CLIPBOARD_SERVICE_NOTIFICATION_ID = 111;

    /**
     * Creates the service notification that allows the user to turn off the ClipboardListener service
     *
     * @param context      activity context
     * @param actionToPerform action to perform
     * @return service notification
     */
    public static Notification getServiceForegroundNotification(Context context, String actionToPerform) {
        Intent intent = new Intent(context, ClipboardListenerService.class);
        intent.setAction(actionToPerform);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        String channelId = "";
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null)
            channelId = createNotificationChannel(notificationManager);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, channelId).setOngoing(true)
                .setSmallIcon(R.drawable.ic_repost_notification).setContentTitle(context.getString(R.string.repost))
                .setContentText(context.getString(R.string.notification_clipboard))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT).setCategory(NotificationCompat.CATEGORY_SERVICE)
                .addAction(new NotificationCompat.Action(R.drawable.ic_close, "STOP",
                        pendingIntent)).setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
        return notification.build();
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private static String createNotificationChannel(NotificationManager notificationManager) {
        String channelId;
        String channelName;
        channelId = "channel_foreground";
        channelName = "Clipboard Listener";
        if (notificationManager.getNotificationChannel(channelId) == null) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_NONE);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        return channelId;
    }

    /**
     * Creates a notification which asks the user if they want to repost the Instagram image
     *
     * @param notificationManager manager used to create the notification channel
     * @param context             activity context
     * @param media               media object associated with the post
     * @param bitmap              post's image bitmap
     * @param notificationId      notification id
     */
    public static Notification createMediaNotification(NotificationManager notificationManager,
                                                       Context context, Media media, Bitmap bitmap, int notificationId) {
        Intent notificationIntent;
        PendingIntent contentIntent;
        notificationIntent = new Intent(context, HomeActivity.class);
        notificationIntent.putExtra("url", media.getUrl());
        notificationIntent.putExtra("notificationId", notificationId);
        notificationIntent.setAction(String.valueOf(notificationId));
        contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createMediaNotificationChannel(notificationManager);
        }
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, channelId).setAutoCancel(false)
                .setLargeIcon(bitmap).setSmallIcon(R.drawable.ic_repost_notification)
                .setContentTitle(context.getString(R.string.notification_title));
        if (media.getVideo() == null) {
            notification.setContentText(String.format(context.getString(R.string.notif_line_photo), media.getUsername()));
        } else {
            notification.setContentText(String.format(context.getString(R.string.notif_line_video), media.getUsername()));
        }
        notification.setGroup("POSTS").setOnlyAlertOnce(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setChannelId(channelId)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setVibrate(new long[]{100, 200, 300, 100, 200, 300})
                .addAction(new NotificationCompat.Action(R.drawable.ic_share_menu,
                        context.getString(R.string.repost_now), contentIntent)).setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setContentIntent(contentIntent);
        return notification.build();
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private static String createMediaNotificationChannel(NotificationManager notificationManager) {
        String channelId;
        String channelName;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = "channel_reposts";
            channelName = "Copied links received";
            if (notificationManager.getNotificationChannel(channelId) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);

                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 100, 200, 300});

                notificationManager.createNotificationChannel(notificationChannel);
            }
            return channelId;
        }
        return "";
    }

    /**
     * Checks if the notification exists. Only applicable to API 23 onwards
     *
     * @param context            activity context
     * @param notificationId notification id of the notification to check
     * @return true if notification is active
     */
    public static boolean isNotificationActive(Context context, final int notificationId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
                for (StatusBarNotification activeNotification : activeNotifications) {
                    if (activeNotification.getId() == notificationId) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }
}
