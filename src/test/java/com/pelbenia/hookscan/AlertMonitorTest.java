package com.pelbenia.hookscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Background alerts: the plugin configures and starts the monitor, which checks each place. */
@RunWith(RobolectricTestRunner.class)
public class AlertMonitorTest {
  private static JSObject configure(boolean enabled) throws Exception {
    JSArray places = new JSArray();
    places.put(new JSONObject().put("lat", 35.2).put("lon", -101.8).put("label", "Amarillo"));
    places.put(new JSONObject().put("lat", 35.47).put("lon", -97.52).put("label", "Oklahoma City"));
    return new JSObject().put("enabled", enabled).put("start", true).put("locations", places);
  }

  private static java.util.Set<String> labels(List<Notification> notifications) {
    java.util.Set<String> labels = new java.util.HashSet<>();
    for (Notification notification : notifications) {
      String text = String.valueOf(shadowOf(notification).getContentText());
      if (text.endsWith(" · Amarillo") || text.endsWith(" · Oklahoma City")) labels.add(text.substring(text.lastIndexOf(" · ") + 3));
    }
    return labels;
  }

  @Test
  public void pluginStartsAndStopsMonitoringAndTracksTheForeground() throws Exception {
    MainActivity activity = BridgeTestSupport.startActivity();
    Bridge bridge = activity.getBridge();
    SharedPreferences prefs = activity.getSharedPreferences("alert-monitor", Context.MODE_PRIVATE);
    assertTrue(BridgeTestSupport.call(bridge, "HookScanAlertMonitor", "configure", configure(true)).await().resolved);
    assertTrue(prefs.getBoolean("enabled", false));
    JSONObject stored = new JSONObject(prefs.getString("config", "{}")).getJSONArray("locations").getJSONObject(1);
    assertTrue(stored.getLong("monitorSubscribedAt") > 0);
    Intent started = shadowOf(activity.getApplication()).getNextStartedService();
    assertEquals(HookScanAlertMonitorService.class.getName(), started.getComponent().getClassName());

    assertTrue(HookScanAlertMonitorService.appInForeground);
    activity.onPause();
    assertFalse(HookScanAlertMonitorService.appInForeground);

    assertTrue(BridgeTestSupport.call(bridge, "HookScanAlertMonitor", "configure", configure(false)).await().resolved);
    assertFalse(prefs.getBoolean("enabled", true));

    // Without notifications, monitoring is refused.
    shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    BridgeTestSupport.Reply refused = BridgeTestSupport.call(bridge, "HookScanAlertMonitor", "configure", configure(true)).await();
    assertFalse(refused.resolved);
    assertFalse(prefs.getBoolean("enabled", true));
  }

  @Test
  public void serviceBaselinesEachPlaceThenNotifiesNewAlertsOnceAndCountsFailures() throws Exception {
    // The stand-in sends a new alert every ten minutes: the checks below stay within one slot.
    long toNextSlot = 600_000L - System.currentTimeMillis() % 600_000L;
    if (toNextSlot < 40_000L) Thread.sleep(toNextSlot + 1_000L);
    MainActivity activity = BridgeTestSupport.startActivity();
    assertTrue(BridgeTestSupport.call(activity.getBridge(), "HookScanAlertMonitor", "configure", configure(true)).await().resolved);
    Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
    SharedPreferences prefs = activity.getSharedPreferences("alert-monitor", Context.MODE_PRIVATE);
    NotificationManager manager = activity.getSystemService(NotificationManager.class);
    String amarillo = "baseline:35.2,-101.8";
    String oklahoma = "baseline:35.47,-97.52";

    ServiceController<HookScanAlertMonitorService> controller =
        Robolectric.buildService(HookScanAlertMonitorService.class, intent).create().startCommand(0, 1);
    HookScanAlertMonitorService service = controller.get();
    assertEquals(74001, shadowOf(service).getLastForegroundNotificationId());
    // The first check only records what each place already has.
    BridgeTestSupport.idleUntil(() -> prefs.getBoolean(amarillo, false) && prefs.getBoolean(oklahoma, false));
    assertEquals(1, shadowOf(manager).getAllNotifications().size());

    // Places subscribed an hour ago: alerts sent since then and not seen before are notified,
    // one per place, each with its own alert.
    JSONObject config = new JSONObject(prefs.getString("config", "{}"));
    for (int i = 0; i < 2; i++) {
      config.getJSONArray("locations").getJSONObject(i).put("monitorSubscribedAt", System.currentTimeMillis() - 3_600_000L);
    }
    prefs.edit().putString("config", config.toString()).remove("seen").commit();
    service.checkAllLocations();
    List<Notification> notified = shadowOf(manager).getAllNotifications();
    int count = notified.size();
    assertEquals(2, labels(notified).size());
    assertTrue(new JSONObject(prefs.getString("seen", "{}")).length() >= 2);

    // Seen alerts are not notified again.
    service.checkAllLocations();
    assertEquals(count, shadowOf(manager).getAllNotifications().size());

    // A failed fetch is counted and records nothing; the other place still goes through.
    prefs.edit().remove("seen").commit();
    manager.cancelAll();
    StandIn.fault("api.weather.gov", "status", "/alerts");
    service.checkAllLocations();
    assertEquals(1, labels(shadowOf(manager).getAllNotifications()).size());

    controller.destroy();
    assertTrue(service.destroyed);
  }
}
