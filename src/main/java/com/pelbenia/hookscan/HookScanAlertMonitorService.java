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
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import l0.i;
import l0.k_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground service that runs checkAllLocations every 60 seconds while the "enabled" preference
 * stays true.
 */
public class HookScanAlertMonitorService extends Service {
    /**
     * A single thread, with fixed delay, means checks never overlap: the next one starts 60
     * seconds after the previous one ends.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public final ExecutorService executor = Executors.newFixedThreadPool(4);
    public ScheduledFuture monitorTask;
    public NotificationManager notificationManager;
    public SharedPreferences prefs;
    /**
     * Set on the main thread and read from worker threads, hence volatile.
     */
    public volatile boolean destroyed;

    @Override
    public final void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("alert-monitor", MODE_PRIVATE);
        notificationManager = getSystemService(NotificationManager.class);
        // Channels exist only on API 26 and newer.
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
        // The notification's Stop action, or a cleared flag, persists the disabled state.
        // START_NOT_STICKY keeps the system from restarting the service.
        if ((intent != null && "STOP".equals(intent.getAction())) || !prefs.getBoolean("enabled", false)) {
            prefs.edit().putBoolean("enabled", false).apply();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Runs on every start, so the same id 74001 replaces the existing notification instead of
        // adding one.
        startForeground(74001, buildForegroundNotification("Checking selected places · uses additional battery"));
        // Repeated start commands must not schedule a second loop. The first check runs
        // immediately.
        if (monitorTask == null) {
            monitorTask = scheduler.scheduleWithFixedDelay(this::checkAllLocations, 0, 60, TimeUnit.SECONDS);
        }
        // A sticky restart delivers a null intent, which then falls through to the preference
        // check above.
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        // Set before shutdownNow interrupts running tasks.
        destroyed = true;
        scheduler.shutdownNow();
        executor.shutdownNow();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    public final Notification buildForegroundNotification(String text) {
        var stopIntent = new Intent(this, HookScanAlertMonitorService.class).setAction("STOP");
        var openIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        var builder = new k_2(this, "hookscan_monitor_v1");
        builder.t.icon = android.R.drawable.ic_dialog_info;
        builder.e = k_2.c("HookScan background alerts");
        builder.f = k_2.c(text);
        var style = new i(0);
        style.f = k_2.c(text);
        builder.e(style);
        builder.g = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.d(Notification.FLAG_ONGOING_EVENT, true);
        builder.d(Notification.FLAG_ONLY_ALERT_ONCE, true);
        builder.a(0, "Stop monitoring", PendingIntent.getService(this, 1, stopIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return builder.b();
    }


    /**
     * In a baseline save, live entries are added only for keys not already in seen, so existing
     * entries keep their values. Each baseline place is then stored as its own boolean key.
     */
    public final void saveSeenState(com.getcapacitor.d_2 state, boolean isBaseline) throws IOException, JSONException {
        var seen = (JSONObject) state.a;
        var ranks = (JSONObject) state.b;
        var liveSeen = (JSONObject) state.c;
        var liveRanks = (JSONObject) state.d;
        if (isBaseline) for (Iterator<String> keys = liveSeen.keys(); keys.hasNext(); ) {
            var key = keys.next();
            if (!seen.has(key)) {
                seen.put(key, liveSeen.get(key));
                ranks.put(key, liveRanks.get(key));
            }
        }
        // Only a baseline save records places. Otherwise the array stays empty.
        var seenKeys = new JSONArray(); if (isBaseline) for (Object key : (LinkedHashSet) state.e) seenKeys.put((String) key);
        var updates = new JSONObject().put("seen", seen.toString()).put("ranks", ranks.toString())
            .put("baselinePlaces", seenKeys);
        var editor = prefs.edit().putString("seen", updates.getString("seen")).putString("ranks", updates.getString("ranks"));
        var places = updates.getJSONArray("baselinePlaces"); for (var i = 0; i < places.length(); i++) editor.putBoolean(places.getString(i), true);
        // Written synchronously so a failed save is reported to the caller.
        if (!editor.commit()) throw new IOException("Alert history could not be saved");
    }

    /**
     * Written by the plugin on lifecycle changes.
     */
    public static volatile boolean appInForeground;
}
