package com.pelbenia.hookscan;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONObject;

/**
 * Spotter Network reporting from the page. Each method runs as a PluginActionTask on the
 * service's single network thread, so it queues behind earlier sends; changed() tells the page
 * ("stateChanged") whenever the service or its tasks change the state.
 */
@CapacitorPlugin(name = "HookScanSpotter", permissions = {
  @Permission(alias = "location", strings = {
    android.Manifest.permission.ACCESS_COARSE_LOCATION,
    android.Manifest.permission.ACCESS_FINE_LOCATION,
  }),
  @Permission(alias = "background", strings = android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
})
public class HookScanSpotterPlugin extends Plugin {
  private static volatile HookScanSpotterPlugin live;

  @Override
  public void load() {
    live = this;
    Context context = getContext();
    HookScanSpotterService.executor.execute(() -> HookScanSpotterService.resumeReporting(context));
  }

  @PluginMethod
  public void stop(PluginCall call) {
    HookScanSpotterService.executor.execute(new PluginActionTask(this, call, 0));
  }

  @PluginMethod
  public void start(PluginCall call) {
    HookScanSpotterService.executor.execute(new PluginActionTask(this, call, 1));
  }

  @PluginMethod
  public void configure(PluginCall call) {
    HookScanSpotterService.executor.execute(new PluginActionTask(this, call, 2));
  }

  @PluginMethod
  public void signOut(PluginCall call) {
    HookScanSpotterService.executor.execute(new PluginActionTask(this, call, 3));
  }

  @PluginMethod
  public void openSettings(PluginCall call) {
    HookScanSpotterService.executor.execute(new PluginActionTask(this, call, 4));
  }

  @PluginMethod
  public void requestPermission(PluginCall call) {
    HookScanSpotterService.executor.execute(new PluginActionTask(this, call, 5));
  }

  @PluginMethod
  public void getState(PluginCall call) {
    HookScanSpotterService.executor.execute(new PluginActionTask(this, call, 6));
  }

  /** The state the page shows. The token itself never leaves the record. */
  public static JSObject state(Context context) throws Exception {
    JSONObject record = HookScanHelpers.readReportingRecord(context);
    JSObject state = new JSObject();
    state.put("signedIn", !record.optString("token").isEmpty());
    state.put("enabled", record.optBoolean("enabled"));
    state.put("activated", record.optBoolean("activated"));
    state.put("duration", record.optString("duration"));
    state.put("endsAt", record.optLong("endsAt"));
    state.put("acceptedAt", record.optLong("acceptedAt"));
    state.put("expiresAt", record.optLong("expiresAt"));
    state.put("hasPermission", HookScanSpotterService.hasLocationPermission(context));
    state.put("status", HookScanSpotterService.statusText);
    JSONObject location = HookScanSpotterService.lastLocationJson;
    state.put("lastLocation", location == null ? JSONObject.NULL : location);
    return state;
  }

  /** Sends the current state to the page of the live plugin, if there is one. */
  public static void changed() {
    HookScanSpotterPlugin plugin = live;
    if (plugin == null) return;
    try {
      plugin.notifyListeners("stateChanged", state(plugin.getContext()));
    } catch (Exception ignored) {
    }
  }

  private static void resolveState(HookScanSpotterPlugin plugin, PluginCall call) {
    try {
      call.resolve(state(plugin.getContext()));
    } catch (Exception error) {
      call.reject("Secure session storage is unavailable.", "STORAGE_UNAVAILABLE");
    }
  }

  public static void runState(HookScanSpotterPlugin plugin, PluginCall call) {
    resolveState(plugin, call);
  }

  public static void runStop(HookScanSpotterPlugin plugin, PluginCall call) {
    HookScanSpotterService.stopReporting(plugin.getContext(), false);
    resolveState(plugin, call);
  }

  public static void runSignOut(HookScanSpotterPlugin plugin, PluginCall call) {
    HookScanSpotterService.stopReporting(plugin.getContext(), true);
    resolveState(plugin, call);
  }

  /** Reporting needs location all the time; the record is only changed when it can start. */
  public static void runStart(HookScanSpotterPlugin plugin, PluginCall call) {
    Context context = plugin.getContext();
    if (!HookScanSpotterService.hasLocationPermission(context)) {
      call.reject("Allow location all the time to report to Spotter Network.", "PERMISSION_REQUIRED");
      return;
    }
    try {
      HookScanSpotterService.startReporting(context, call.getString("duration", ""));
    } catch (Exception error) {
      call.reject(error.getMessage(), "START_FAILED");
      return;
    }
    resolveState(plugin, call);
  }

  /**
   * Stores the signed-in account's token. A different token first stops reporting for the old
   * one, so no session carries over from one account to the next.
   */
  public static void runConfigure(HookScanSpotterPlugin plugin, PluginCall call) {
    Context context = plugin.getContext();
    String token = call.getString("token", "").trim();
    if (token.isEmpty()) {
      call.reject("Sign in to report your location.", "TOKEN_REQUIRED");
      return;
    }
    try {
      synchronized (HookScanHelpers.class) {
        JSONObject record = HookScanHelpers.readReportingRecord(context);
        if (!token.equals(record.optString("token"))) {
          if (record.optBoolean("enabled")) {
            HookScanSpotterService.stopReporting(context, false);
            record = HookScanHelpers.readReportingRecord(context);
          }
          record.put("token", token);
          HookScanHelpers.writeReportingRecord(context, record);
          HookScanSpotterService.statusText = "Location reporting is off.";
        }
      }
    } catch (Exception error) {
      call.reject("Secure session storage is unavailable.", "STORAGE_UNAVAILABLE");
      return;
    }
    changed();
    resolveState(plugin, call);
  }

  public static void runOpenSettings(HookScanSpotterPlugin plugin, PluginCall call) {
    try {
      Context context = plugin.getContext();
      context.startActivity(
          new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                  Uri.fromParts("package", context.getPackageName(), null))
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      call.resolve(new JSObject().put("opened", true));
    } catch (RuntimeException error) {
      call.reject("Android Settings could not be opened", "SETTINGS_UNAVAILABLE", error);
    }
  }

  /**
   * Asks for foreground location first and then, on Android 10 and later, for background
   * location in a second request, as Android requires. Resolves with the state either way.
   */
  public static void runRequestPermission(HookScanSpotterPlugin plugin, PluginCall call) {
    plugin.getBridge().executeOnMainThread(() -> plugin.nextPermission(call));
  }

  private void nextPermission(PluginCall call) {
    Context context = getContext();
    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
      requestPermissionForAlias("location", call, "locationPermissionCallback");
    } else if (!HookScanSpotterService.hasLocationPermission(context)) {
      requestPermissionForAlias("background", call, "backgroundPermissionCallback");
    } else {
      resolveState(this, call);
    }
  }

  @PermissionCallback
  private void locationPermissionCallback(PluginCall call) {
    if (getPermissionState("location") == PermissionState.GRANTED
        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        && !HookScanSpotterService.hasLocationPermission(getContext())) {
      requestPermissionForAlias("background", call, "backgroundPermissionCallback");
      return;
    }
    resolveState(this, call);
  }

  @PermissionCallback
  private void backgroundPermissionCallback(PluginCall call) {
    resolveState(this, call);
  }
}
