// Stand-in for the support library's android.support.v4.content.LocalBroadcastManager, which no
// registry here serves at the version this app needs: broadcasts within this process, each
// delivered on the main thread to every registered receiver whose filter matches it.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivers a broadcast only to receivers whose filter matches it, snapshotting those matches under
 * the lock and posting each to the main thread, where it is skipped if unregistered by then, as in
 * the support library. Unlike the library, which keeps its first manager, getInstance builds a new
 * one with no registrations whenever it is given a different application context.
 */
public class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<Registration>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context context) {
        appContext = context;
    }

    /**
     * One manager for each application.
     */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext())
            instance = new LocalBroadcastManager(context.getApplicationContext());
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--)
                if (registrations.get(i).receiver == receiver)
                    registrations.remove(i);
        }
    }

    /**
     * Returns whether any receiver matched the intent.
     */
    public boolean sendBroadcast(final Intent intent) {
        final List<Registration> matches = new ArrayList<Registration>();
        synchronized (registrations) {
            for (Registration r : registrations)
                if (r.filter.match(intent.getAction(), intent.getType(), intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0)
                    matches.add(r);
        }
        for (final Registration r : matches)
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean registered;
                    synchronized (registrations) {
                        registered = registrations.contains(r);
                    }
                    if (registered)
                        r.receiver.onReceive(appContext, intent);
                }
            });
        return !matches.isEmpty();
    }
}
