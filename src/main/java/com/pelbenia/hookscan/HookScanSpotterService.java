/*
 * Runs a foreground location service whose activity depends on a stored reporting record.
 * startReporting edits that record under the HookScanHelpers class lock, copies its token and
 * revision into static fields and starts the service. onStartCommand checks the record again, goes
 * foreground and listens to the GPS and network providers. onLocationChanged filters fixes by age,
 * accuracy and send interval, then queues a SpotterTask on the shared single-thread executor.
 * stopReporting either disables the record and bumps its revision or deletes it, then clears the
 * static state and stops the service; HookScanHelpers.changed is not used, but
 * HookScanSpotterPlugin.changed() is called after each status change.
 */
package com.pelbenia.hookscan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

public final class HookScanSpotterService extends Service implements LocationListener {
  private static final String CHANNEL_ID = "spotter_reporting";
  private static final String STOP_ACTION = "com.pelbenia.hookscan.STOP_SPOTTER";
  private static final int NOTIFICATION_ID = 8421;
  /**
   * Two minutes, measured from lastSentAt; fixes that arrive sooner are dropped.
   */
  private static final long MIN_GPS_SEND_MS = 2 * 60 * 1000L;
  private static final float MAX_ACCURACY_M = 1000f;
  /**
   * Compared with Math.abs, so fixes stamped more than 30 s in the future are rejected as well as
   * stale ones.
   */
  private static final long MAX_FIX_AGE_MS = 30 * 1000L;
  /**
   * Minimum interval requested from each provider; the distance filter is 0, so movement alone
   * does not gate updates.
   */
  private static final long GPS_INTERVAL_MS = 10 * 1000L;

  /**
   * endsAt of 0 or missing means open-ended; with endsAt=5000, a clock reading of exactly 5000
   * already counts as expired because of >=.
   */
  public static boolean isExpired(JSONObject record) {
    long endsAt = record.optLong("endsAt");
    return endsAt > 0 && System.currentTimeMillis() >= endsAt;
  }

  /**
   * Fine location is always required; background location is also required from Android 10 (Q) on,
   * where that permission exists.
   */
  public static boolean hasLocationPermission(Context context) {
    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) return false;
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
        || ContextCompat.checkSelfPermission(
            context, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Returns the status code and parsed body instead of throwing on 4xx/5xx; redirects are not
   * followed, and the connection is disconnected in finally even when writing or reading throws.
   */
  public static TypedHolder postSpotterRequest(
      String path, String token, JSONObject body) throws IOException {
    HttpURLConnection conn =
        (HttpURLConnection)
            new URL("https://reports.example/api/spotter-network".concat(path)).openConnection();
    conn.setRequestMethod("POST");
    conn.setInstanceFollowRedirects(false);
    conn.setUseCaches(false);
    conn.setConnectTimeout(10000);
    conn.setReadTimeout(12000);
    conn.setDoOutput(true);
    conn.setRequestProperty("Content-Type", "application/json");
    conn.setRequestProperty("Authorization", "Bearer " + token);
    try {
      byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
      conn.setFixedLengthStreamingMode(bytes.length);
      try (OutputStream out = conn.getOutputStream()) {
        out.write(bytes);
      }
      int code = conn.getResponseCode();
      // getInputStream throws for error statuses, so those bodies come from getErrorStream, which
      // can be null; a null stream leaves the buffer empty.
      InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
      java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
      if (in != null) {
        try (InputStream stream = in) {
          byte[] chunk = new byte[2048];
          int read;
          while ((read = stream.read(chunk)) != -1) {
            // Checked before writing: 63488 buffered plus a 2048-byte chunk reaches exactly 65536
            // and passes, but any further byte throws.
            if (buffer.size() + read > 64 * 1024) throw new IOException("Response too large");
            buffer.write(chunk, 0, read);
          }
        }
      }
      JSONObject data;
      try {
        // An empty or non-JSON body fails to parse and falls back to an empty object, so callers
        // never get a null.
        data = new JSONObject(buffer.toString("UTF-8"));
      } catch (Exception e) {
        data = new JSONObject();
      }
      return new TypedHolder(code, data);
    } finally {
      conn.disconnect();
    }
  }

  /**
   * One thread for all network work queued by this class, so sends and toggles run one at a time
   * in submission order.
   */
  public static final ExecutorService executor = Executors.newSingleThreadExecutor();
  public static final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
  /**
   * Set by startReporting and reset by stopReporting; onStartCommand compares them with the record
   * while it is not yet activated.
   */
  public static String activeToken = "";
  public static long activeRevision = 0;
  public static volatile String statusText = "Sign in to report your location.";
  /**
   * Guards against registering the listener twice when onStartCommand runs again; onDestroy resets
   * it.
   */
  public static volatile boolean listeningForLocation = false;
  public static volatile JSONObject lastLocationJson;
  public final Handler handler = new Handler(Looper.getMainLooper());
  public LocationManager locationManager;
  public long lastSentAt = 0;
  /**
   * Set before a send is queued; while true, onLocationChanged drops new fixes.
   */
  public boolean reportInFlight = false;
  public final SpotterServiceTask refreshRunnable = new SpotterServiceTask(4, this);

  @Override
  public void onCreate() {
    super.onCreate();
    locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    // Notification channels exist only from API 26 on; the low importance keeps the ongoing
    // notification silent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel =
          new NotificationChannel(
              CHANNEL_ID,
              "Spotter Network reporting",
              NotificationManager.IMPORTANCE_LOW);
      channel.setDescription("Shows when your location is being reported and lets you stop reporting.");
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The stop action comes from the notification's "Stop reporting" button.
    if (intent != null && STOP_ACTION.equals(intent.getAction())) {
      stopReporting(this, false);
      stopSelf();
      return START_NOT_STICKY;
    }
    try {
      JSONObject record = HookScanHelpers.readReportingRecord(this);
      // Stops when the record is disabled, past endsAt or expiresAt (a missing expiresAt reads as
      // 0 and always stops), or lacking permission. It also stops when the record is not yet
      // activated and its token or revision differs from the static values that startReporting
      // sets.
      if (!record.optBoolean("enabled")
          || isExpired(record)
          || record.optLong("expiresAt") <= System.currentTimeMillis()
          || !hasLocationPermission(this)
          || (!record.optBoolean("activated")
              && (!record.optString("token").equals(activeToken)
                  || record.optLong("revision") != activeRevision))) {
        stopReporting(this, false);
        stopSelf();
        return START_NOT_STICKY;
      }
      // startForeground runs before the listeners are registered; a service started through
      // startForegroundService must call it promptly, and from Q on the location type is declared.
      Notification cancelNotification = buildNotification(record);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(NOTIFICATION_ID, cancelNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(NOTIFICATION_ID, cancelNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      } else {
        startForeground(NOTIFICATION_ID, cancelNotification);
      }
      if (!listeningForLocation) {
        listeningForLocation = true;
        // Only providers present on the device are requested; both deliver to this listener on the
        // main looper.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
          if (locationManager.getAllProviders().contains(provider)) {
            locationManager.requestLocationUpdates(
                provider, GPS_INTERVAL_MS, 0f, this, Looper.getMainLooper());
          }
        }
      }
      // Removing first keeps repeated start commands from queuing more than one pending run.
      handler.removeCallbacks(refreshRunnable);
      handler.post(refreshRunnable);
      HookScanSpotterPlugin.changed();
      return START_STICKY;
    } catch (SecurityException error) {
      stopReporting(this, false);
      stopSelf();
      return START_NOT_STICKY;
    } catch (Exception error) {
      stopReporting(this, false);
      stopSelf();
      return START_NOT_STICKY;
    }
  }

  @Override
  public void onDestroy() {
    // Removes the pending refreshRunnable and anything else posted, so nothing runs after the
    // listener is gone.
    handler.removeCallbacksAndMessages(null);
    if (locationManager != null) locationManager.removeUpdates(this);
    listeningForLocation = false;
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }

  @Override
  public void onLocationChanged(Location location) {
    try {
      JSONObject record = HookScanHelpers.readReportingRecord(this);
      long now = System.currentTimeMillis();
      // Unlike onStartCommand, sending requires the record to be activated. For example, with
      // now=100000 and a fix time of 60000, the 40000 ms difference exceeds 30000 and the fix is
      // dropped.
      if (!record.optBoolean("enabled")
          || !record.optBoolean("activated")
          || isExpired(record)
          || reportInFlight
          || now - lastSentAt < MIN_GPS_SEND_MS
          || !location.hasAccuracy()
          || location.getAccuracy() > MAX_ACCURACY_M
          || Math.abs(now - location.getTime()) > MAX_FIX_AGE_MS) {
        return;
      }
      // getString and getLong throw on a missing key, which falls into the catch and turns
      // reporting off.
      String token = record.getString("token");
      long revision = record.getLong("revision");
      JSONObject normalized =
          new JSONObject()
              .put("lat", location.getLatitude())
              .put("lon", location.getLongitude())
              .put("accuracy", location.getAccuracy())
              .put("at", location.getTime());
      // The published fix has no revision field; the revision is added only to a parsed copy.
      lastLocationJson = normalized;
      // Send a copy with the accepted revision; the stored location stays unchanged.
      JSONObject payload = new JSONObject(normalized.toString()).put("revision", revision);
      // Stamped when the send is queued, not when it succeeds, so a failed send still waits out
      // the two-minute gap.
      lastSentAt = now;
      reportInFlight = true;
      executor.execute(
          new SpotterTask(this, token, revision, payload, 0));
    } catch (Exception error) {
      stopReporting(this, false);
    }
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {}

  @Override
  public void onProviderEnabled(String provider) {}

  @Override
  public void onProviderDisabled(String provider) {
    // Only the status text changes; updates stay registered for when the provider comes back.
    statusText = "Waiting for location services.";
    HookScanSpotterPlugin.changed();
  }

  /**
   * The read, edit and write share one lock with stopReporting, so the two cannot interleave on
   * the record.
   */
  public static void startReporting(Context context, String duration) throws Exception {
    if (!duration.equals("1h") && !duration.equals("24h") && !duration.equals("until-off")) {
      throw new Exception("Choose a reporting duration.");
    }
    ReportingStartEdit edit = new ReportingStartEdit(duration);
    JSONObject value;
    synchronized (HookScanHelpers.class) {
      value = HookScanHelpers.readReportingRecord(context);
      edit.apply(value);
      HookScanHelpers.writeReportingRecord(context, value);
    }
    String token = value.getString("token");
    long revision = value.getLong("revision");
    // Set before the service starts so that onStartCommand's token/revision match passes for a
    // record that is not yet activated.
    activeToken = token;
    activeRevision = revision;
    try {
      Intent intent = new Intent(context, HookScanSpotterService.class);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ContextCompat.startForegroundService(context, intent);
      else context.startService(intent);
    } catch (Exception error) {
      // Turn reporting back off when the service cannot be started.
      stopReporting(context, false);
      throw error;
    }
    statusText = "Starting background reporting…";
    HookScanSpotterPlugin.changed();
    executor.execute(
        new SpotterTask(context, token, revision, duration, 1));
  }

  /**
   * The token is read before any delete, so a toggle can still be sent after sign-out. For
   * example, revision 5 becomes 6 in both the record and the queued task.
   */
  public static void stopReporting(Context context, boolean signedOut) {
    String token = "";
    long revision = 0;
    try {
      // Read and write happen under the same lock as startReporting's.
      synchronized (HookScanHelpers.class) {
        JSONObject value = HookScanHelpers.readReportingRecord(context);
        token = value.optString("token");
        revision = value.optLong("revision") + 1;
        if (signedOut) {
          HookScanHelpers.reportingStore(context).delete();
        } else {
          value.put("enabled", false);
          value.put("activated", false);
          value.put("acceptedAt", 0);
          value.put("revision", revision);
          HookScanHelpers.writeReportingRecord(context, value);
        }
      }
    } catch (Exception ignored) {
      // When reading fails, the token stays empty, so no toggle task is queued below.
      synchronized (HookScanHelpers.class) {
        // A corrupt record must never keep background reporting alive. Clear it locally.
        HookScanHelpers.reportingStore(context).delete();
      }
    }
    activeToken = "";
    activeRevision = 0;
    lastLocationJson = null;
    // Stopping the service triggers onDestroy, which unregisters location updates; the
    // notification is also cancelled directly in case the service was not running.
    context.stopService(new Intent(context, HookScanSpotterService.class));
    NotificationManager manager =
        (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
    manager.cancel(NOTIFICATION_ID);
    statusText = signedOut ? "Signed out. Reporting is off." : "Location reporting is off.";
    HookScanSpotterPlugin.changed();
    if (!token.isEmpty()) {
      executor.execute(
          new ReportingToggleTask(signedOut, token, revision));
    }
  }

  /**
   * Checks only enablement, expiry and permission; the service itself repeats the token and
   * activation checks.
   */
  public static void resumeReporting(Context context) {
    try {
      JSONObject value = HookScanHelpers.readReportingRecord(context);
      if (!value.optBoolean("enabled")) return;
      if (isExpired(value)
          || value.optLong("expiresAt") <= System.currentTimeMillis()
          || !hasLocationPermission(context)) {
        stopReporting(context, false);
        return;
      }
      Intent intent = new Intent(context, HookScanSpotterService.class);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ContextCompat.startForegroundService(context, intent);
      else context.startService(intent);
    } catch (Exception error) {
      // On failure the record is left as it is and only the status text changes.
      statusText = "Open HookScan to resume reporting.";
      HookScanSpotterPlugin.changed();
    }
  }

  public Notification buildNotification(JSONObject record) {
    // The two request codes differ (NOTIFICATION_ID and NOTIFICATION_ID + 1), so the stop and open
    // PendingIntents are not merged.
    PendingIntent stopIntent =
        PendingIntent.getService(
            this,
            NOTIFICATION_ID,
            new Intent(this, HookScanSpotterService.class).setAction(STOP_ACTION),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent openIntent =
        PendingIntent.getActivity(
            this,
            NOTIFICATION_ID + 1,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // endsAt of 0 shows the open-ended text; otherwise endsAt is formatted as a short date and
    // time in the default locale.
    String endText =
        record.optLong("endsAt") == 0
            ? "Until you turn it off"
            : "Until "
                + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    .format(new Date(record.optLong("endsAt")));
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
    builder.setSmallIcon(android.R.drawable.ic_menu_mylocation);
    builder.setContentTitle("Spotter Network location reporting");
    builder.setContentText(endText);
    builder.setContentIntent(openIntent);
    // Ongoing notification that alerts only once.
    builder.setOngoing(true);
    builder.setOnlyAlertOnce(true);
    builder.setCategory("service");
    builder.addAction(android.R.drawable.ic_media_pause, "Stop reporting", stopIntent);
    return builder.build();
  }
}
