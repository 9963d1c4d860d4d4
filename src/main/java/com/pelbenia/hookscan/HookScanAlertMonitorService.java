/*
 * Runs a foreground service that checks every stored place about once a minute and persists which
 * alerts it has seen. onStartCommand either stops the service (STOP action or monitoring disabled)
 * or enters the foreground and schedules checkAllLocations once. Each check reads the config the
 * plugin wrote, fetches places in parallel, passes results to AlertNotifier, then saves the seen
 * state through saveSeenState. The "alert-monitor" preferences are shared with the plugin, and the
 * destroyed flag lets an in-flight check skip saving after shutdown.
 */
package com.pelbenia.hookscan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HookScanAlertMonitorService extends Service {
    /**
     * A single thread means checks never overlap, because a fixed-delay schedule waits for each
     * run to finish.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Four worker threads let up to four place fetches run at once within one check.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Stays null until the first start, so repeated start commands do not add a second schedule.
     */
    public ScheduledFuture monitorTask;
    public NotificationManager notificationManager;
    public SharedPreferences prefs;
    /**
     * Volatile because onDestroy writes it on the main thread while checks read it on the
     * scheduler thread.
     */
    public volatile boolean destroyed;

    @Override
    public final void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("alert-monitor", MODE_PRIVATE);
        notificationManager = getSystemService(NotificationManager.class);
        // Channels exist only from API 26: a low-importance silent one for the ongoing notice, the
        // helper's alert channel, and a default-importance alert channel without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            var silentChannel = new NotificationChannel("hookscan_monitor_v1", "Background weather monitoring", NotificationManager.IMPORTANCE_LOW);
            silentChannel.setSound(null, null);
            notificationManager.createNotificationChannel(silentChannel);
            AlertChannelHelper.ensureAlertChannel(notificationManager, this);
            var quietAlertChannel = new NotificationChannel("hookscan_monitor_silent_v1", "Monitored alerts without sound", NotificationManager.IMPORTANCE_DEFAULT);
            quietAlertChannel.setSound(null, null);
            notificationManager.createNotificationChannel(quietAlertChannel);
        }
    }

    @Override public final IBinder onBind(Intent intent) { return null; }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts a sticky service, so then only the stored
        // flag decides.
        if ((intent != null && "STOP".equals(intent.getAction())) || !prefs.getBoolean("enabled", false)) {
            prefs.edit().putBoolean("enabled", false).apply();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Called on every start, before scheduling; the fixed id 74001 means repeated calls update
        // one notification.
        startForeground(74001, buildForegroundNotification("Checking selected places · uses additional battery"));
        if (monitorTask == null) {
            // The first check runs at once, then 60 seconds after each check ends.
            monitorTask = scheduler.scheduleWithFixedDelay(this::checkAllLocations, 0, 60, TimeUnit.SECONDS);
        }
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        // Set first so a check still running skips its save; shutdownNow then interrupts the
        // scheduler and fetch threads.
        destroyed = true;
        scheduler.shutdownNow();
        executor.shutdownNow();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    public final Notification buildForegroundNotification(String text) {
        var stopIntent = new Intent(this, HookScanAlertMonitorService.class).setAction("STOP");
        var openIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        var builder = new NotificationCompat.Builder(this, "hookscan_monitor_v1");
        builder.setSmallIcon(android.R.drawable.ic_dialog_info);
        builder.setContentTitle("HookScan background alerts");
        builder.setContentText(text);
        var style = new NotificationCompat.BigTextStyle();
        style.bigText(text);
        builder.setStyle(style);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        // The Stop action delivers STOP to onStartCommand, which clears "enabled" and stops the
        // service; request codes 0 and 1 keep the two pending intents distinct.
        builder.addAction(0, "Stop monitoring", PendingIntent.getService(this, 1, stopIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return builder.build();
    }


    /**
     * One check: every stored place (at most 20, those with a baseline first) is fetched on the
     * executor and each result goes through AlertNotifier; the baselines are saved at the end.
     * A failure leaves the state as it was until the next check 60 seconds later.
     */
    public final void checkAllLocations() {
        try {
            String configKey = prefs.getString("config", "");
            // The raw string is kept in configKey so the end of the check can tell whether
            // configure replaced it meanwhile.
            JSONObject config = new JSONObject(configKey.isEmpty() ? "{}" : configKey);
            JSONArray locations = config.optJSONArray("locations");
            if (destroyed || !prefs.getBoolean("enabled", false) || locations == null) return;
            var subscribed = new HashSet<String>();
            for (int index = 0; index < locations.length(); index++) {
                JSONObject place = locations.optJSONObject(index);
                // A place counts as subscribed when its baseline key is stored as true in the
                // preferences.
                if (place != null && prefs.getBoolean(HookScanHelpers.baselineKey(place), false)) {
                    subscribed.add(HookScanHelpers.baselineKey(place));
                }
            }
            JSONArray places = HookScanHelpers.subscribedFirst(locations, subscribed);
            var seen = new JSONObject(prefs.getString("seen", "{}"));
            var state = new AlertSeenState(seen, new JSONObject(prefs.getString("ranks", "{}")));
            var tasks = new ArrayList<AlertFetchTask>();
            for (int index = 0; index < places.length(); index++) {
                JSONObject place = places.getJSONObject(index);
                // Missing coordinates come through optDouble as NaN; the last argument is true
                // only for places without a stored baseline.
                tasks.add(new AlertFetchTask(this, place, place.optDouble("lat"), place.optDouble("lon"),
                    !subscribed.contains(HookScanHelpers.baselineKey(place))));
            }
            // The notifier gets its own copy of seen, parsed from its string, so it is a separate
            // object from the one held by state.
            var notifier = new AlertNotifier(this, configKey, new int[2], new JSONObject(seen.toString()), null, config, state);
            HookScanHelpers.completeAll(tasks, executor, notifier);
            // If configure stored a different config during the check, the results are dropped and
            // the next run uses the new one.
            if (!destroyed && configKey.equals(prefs.getString("config", ""))) saveSeenState(state, true);
        } catch (InterruptedException stopped) {
            // The interrupt flag is restored so the scheduler thread can see the shutdown.
            Thread.currentThread().interrupt();
        } catch (Exception ignored) {
        }
    }

    /**
     * With isBaseline true, each liveSeen key missing from seen is added together with its rank,
     * and existing entries are kept. For example, seen {a:1} and liveSeen {a:2, b:3} give {a:1,
     * b:3}. With false, only the stored seen and ranks are rewritten.
     */
    public final void saveSeenState(AlertSeenState state, boolean isBaseline) throws IOException, JSONException {
        var seen = state.seen;
        var ranks = state.ranks;
        var liveSeen = state.liveSeen;
        var liveRanks = state.liveRanks;
        if (isBaseline) for (Iterator<String> keys = liveSeen.keys(); keys.hasNext(); ) {
            var key = keys.next();
            if (!seen.has(key)) {
                seen.put(key, liveSeen.get(key));
                // Every liveSeen key needs a liveRanks entry; otherwise get throws and nothing is
                // saved.
                ranks.put(key, liveRanks.get(key));
            }
        }
        // Each baseline place key is later stored as true, the form that checkAllLocations tests
        // through baselineKey.
        var placeKeys = new JSONArray(); if (isBaseline) for (String key : state.baselinePlaces) placeKeys.put(key);
        var updates = new JSONObject().put("seen", seen.toString()).put("ranks", ranks.toString())
            .put("baselinePlaces", placeKeys);
        var editor = prefs.edit().putString("seen", updates.getString("seen")).putString("ranks", updates.getString("ranks"));
        var places = updates.getJSONArray("baselinePlaces"); for (var i = 0; i < places.length(); i++) editor.putBoolean(places.getString(i), true);
        // Written synchronously so a failed save is reported to the caller.
        if (!editor.commit()) throw new IOException("Alert history could not be saved");
    }

    /**
     * Written by the plugin's lifecycle hooks; volatile so those writes are visible to other
     * threads.
     */
    public static volatile boolean appInForeground;
}
