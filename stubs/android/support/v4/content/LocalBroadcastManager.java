// Stand-in for the support library's LocalBroadcastManager: in-process broadcasts, delivered on the
// main looper to the receivers whose filter matches the intent.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Object[]> registrations = new ArrayList<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) { // one per application (Robolectric makes one per test)
            instance = new LocalBroadcastManager(app);
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registrations.add(new Object[]{receiver, filter});
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        registrations.removeIf(r -> r[0] == receiver);
    }

    public synchronized boolean sendBroadcast(Intent intent) {
        boolean sent = false;
        String type = intent.resolveTypeIfNeeded(context.getContentResolver());
        for (Object[] r : registrations) {
            if (((IntentFilter) r[1]).match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                    intent.getCategories(), "LocalBroadcastManager") >= 0) {
                BroadcastReceiver receiver = (BroadcastReceiver) r[0];
                // Unlike the support library, which skips a receiver that was unregistered before
                // its queued broadcast runs, this posted call still reaches it.
                main.post(() -> receiver.onReceive(context, intent));
                sent = true;
            }
        }
        return sent;
    }
}
