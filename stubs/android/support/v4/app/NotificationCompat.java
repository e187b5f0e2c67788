// Stand-in for the support library's NotificationCompat on the platform Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

@SuppressWarnings("deprecation")
public class NotificationCompat {
    public static final int BADGE_ICON_SMALL = Notification.BADGE_ICON_SMALL;
    public static final String CATEGORY_SERVICE = Notification.CATEGORY_SERVICE;
    public static final int PRIORITY_DEFAULT = Notification.PRIORITY_DEFAULT;
    public static final int PRIORITY_MAX = Notification.PRIORITY_MAX;

    public static class Action {
        final Notification.Action action;

        public Action(int icon, CharSequence title, PendingIntent intent) {
            action = new Notification.Action(icon, title, intent);
        }
    }

    public abstract static class Style {
        final Notification.Style style;

        Style(Notification.Style style) {
            this.style = style;
        }
    }

    public static class InboxStyle extends Style {
        public InboxStyle() {
            super(new Notification.InboxStyle());
        }

        public InboxStyle addLine(CharSequence line) {
            ((Notification.InboxStyle) style).addLine(line);
            return this;
        }

        public InboxStyle setBigContentTitle(CharSequence title) {
            ((Notification.InboxStyle) style).setBigContentTitle(title);
            return this;
        }
    }

    public static class Builder {
        private final Notification.Builder b;

        public Builder(Context context) {
            b = new Notification.Builder(context);
        }

        /**
         * Unlike the support library, which keeps the channel but uses it only from API 26, this
         * passes it straight to the platform constructor, which exists only from API 26.
         */
        public Builder(Context context, String channelId) {
            b = new Notification.Builder(context, channelId);
        }

        public Notification build() { return b.build(); }
        public Builder addAction(Action a) { b.addAction(a.action); return this; }
        public Builder setStyle(Style s) { b.setStyle(s.style); return this; }
        public Builder setAutoCancel(boolean v) { b.setAutoCancel(v); return this; }
        /**
         * setBadgeIconType and setChannelId call platform methods added in API 26, whereas the
         * support library's versions do nothing on older releases.
         */
        public Builder setBadgeIconType(int v) { b.setBadgeIconType(v); return this; }
        public Builder setCategory(String v) { b.setCategory(v); return this; }
        public Builder setChannelId(String v) { b.setChannelId(v); return this; }
        public Builder setContentIntent(PendingIntent v) { b.setContentIntent(v); return this; }
        public Builder setContentText(CharSequence v) { b.setContentText(v); return this; }
        public Builder setContentTitle(CharSequence v) { b.setContentTitle(v); return this; }
        public Builder setDefaults(int v) { b.setDefaults(v); return this; }
        public Builder setGroup(String v) { b.setGroup(v); return this; }
        public Builder setGroupSummary(boolean v) { b.setGroupSummary(v); return this; }
        public Builder setLargeIcon(Bitmap v) { b.setLargeIcon(v); return this; }
        public Builder setLights(int argb, int onMs, int offMs) { b.setLights(argb, onMs, offMs); return this; }
        public Builder setOngoing(boolean v) { b.setOngoing(v); return this; }
        public Builder setOnlyAlertOnce(boolean v) { b.setOnlyAlertOnce(v); return this; }
        public Builder setPriority(int v) { b.setPriority(v); return this; }
        public Builder setSmallIcon(int v) { b.setSmallIcon(v); return this; }
        public Builder setVibrate(long[] v) { b.setVibrate(v); return this; }
    }
}
