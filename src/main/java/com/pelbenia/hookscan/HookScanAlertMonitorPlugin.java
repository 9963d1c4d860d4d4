/*
 * Lets the web layer switch background alerts on or off and hand the running monitor a new set of
 * places. The lifecycle hooks keep the service's static foreground flag in step with the plugin.
 * configure checks its input, writes the "enabled" flag and the whole request as "config" into the
 * "alert-monitor" preferences, then starts the service, which reads those same keys.
 */
package com.pelbenia.hookscan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

@CapacitorPlugin(name = "HookScanAlertMonitor")
public class HookScanAlertMonitorPlugin extends Plugin {
    /**
     * Load and resume set the shared static flag, while pause and destroy clear it.
     */
    @Override
    public void load() {
        HookScanAlertMonitorService.appInForeground = true;
    }

    @Override
    public void handleOnResume() {
        HookScanAlertMonitorService.appInForeground = true;
    }

    @Override
    public void handleOnPause() {
        HookScanAlertMonitorService.appInForeground = false;
    }

    @Override
    public void handleOnDestroy() {
        HookScanAlertMonitorService.appInForeground = false;
    }

    @PluginMethod public void configure(PluginCall call) {
        // A missing "enabled" reads as false, so any call without true disables monitoring. The
        // flag is cleared before stopping so that a later restart of the service sees it off and
        // stops itself.
        if (!Boolean.TRUE.equals(call.getBoolean("enabled", false))) {
            getContext().getSharedPreferences("alert-monitor", Context.MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
            getContext().stopService(new Intent(getContext(), HookScanAlertMonitorService.class));
            call.resolve();
            return;
        }
        if (!androidx.core.app.NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
            call.reject("Allow notifications before enabling background alerts.");
            return;
        }
        final var locations = call.getArray("locations", new JSArray());
        // Only 1 to 20 places are accepted: an empty list or a 21-item list is rejected before
        // anything is stored.
        if (locations.length() == 0 || locations.length() > 20) {
            call.reject("Choose a setup or saved location for background alerts.");
            return;
        }
        final var start = Boolean.TRUE.equals(call.getBoolean("start", false));
        SharedPreferences prefs = getContext().getSharedPreferences("alert-monitor", Context.MODE_PRIVATE);
        // Without an explicit start request, only refresh the config of an already running monitor.
        if (!start) {
            // With start false and monitoring off, the call succeeds but stores nothing.
            if (!prefs.getBoolean("enabled", false)) {
                call.resolve();
                return;
            }
        }
        try {
            final var existing = new JSONObject(prefs.getString("config", "{}"));
            // The whole request payload becomes the stored config, and only its "locations" entry
            // is replaced below.
            final var config = new JSONObject(call.getData().toString());
            // The old "enabled" value is read here, before the edit below sets it to true, so the
            // helper sees whether monitoring was on before this call.
            final var subscribedLocations = HookScanHelpers.applyMonitorSubscribedAt(locations, existing.optJSONArray("locations"), prefs.getBoolean("enabled", false), System.currentTimeMillis());
            config.put("locations", subscribedLocations);
            prefs.edit().putString("config", config.toString()).putBoolean("enabled", true).apply();
            final var context = getContext();
            final var serviceIntent = new Intent(getContext(), HookScanAlertMonitorService.class);
            // From Android O onward, a service started this way must call startForeground soon
            // after it starts, which onStartCommand does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) androidx.core.content.ContextCompat.startForegroundService(context, serviceIntent);
            else context.startService(serviceIntent);
            call.resolve();
        } catch (Exception err) {
            // Any failure leaves monitoring marked off, so a service that did start stops on its
            // next command.
            prefs.edit().putBoolean("enabled", false).apply();
            call.reject("Android could not start background alerts. Open HookScan and enable alerts again.", err);
        }
    }
}
