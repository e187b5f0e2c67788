// Stand-in for the support library's TaskStackBuilder on the platform android.app.TaskStackBuilder.
package android.support.v4.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class TaskStackBuilder {
    private final android.app.TaskStackBuilder b;

    private TaskStackBuilder(Context context) {
        b = android.app.TaskStackBuilder.create(context);
    }

    public static TaskStackBuilder create(Context context) {
        return new TaskStackBuilder(context);
    }

    public TaskStackBuilder addParentStack(Class<?> activity) {
        b.addParentStack(activity);
        return this;
    }

    public TaskStackBuilder addNextIntent(Intent intent) {
        b.addNextIntent(intent);
        return this;
    }

    public PendingIntent getPendingIntent(int requestCode, int flags) {
        return b.getPendingIntent(requestCode, flags);
    }
}
