/*
 * Consumes the result of one alert fetch for one place and counts it as a failure or a success. It
 * raises a notification for each alert that is new and passes the user's category and kind
 * filters, and records every alert with a non-empty id into the seen state. It first checks that
 * the service is alive, still enabled and still on this notifier's config key, and repeats that
 * check before each notification. The tally array, previous snapshot, prefs and seen state are
 * held by reference, so updates made here are visible to whoever passed them in.
 */
package com.pelbenia.hookscan;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.function.Consumer;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AlertNotifier implements Consumer<TaskResult> {
    public final HookScanAlertMonitorService service;

    public final String configKey;

    /**
     * Shared tally: index 0 counts failed places, index 1 counts places processed and saved.
     */
    public final int[] counts;

    public final JSONObject previous;

    public final JSONObject prefs;

    public final AlertSeenState state;

    public AlertNotifier(HookScanAlertMonitorService service, String configKey, int[] counts, JSONObject previous, JSONObject nextState, JSONObject prefs, AlertSeenState state) {
        this.service = service;
        this.configKey = configKey;
        this.counts = counts;
        this.previous = previous;
        this.prefs = prefs;
        this.state = state;
    }

    @Override
    public void accept(TaskResult result) {
        // A destroyed service, monitoring switched off, or a config key that no longer matches the
        // one this notifier was built with discards the result without touching counts or state.
        if (service.destroyed || !service.prefs.getBoolean("enabled", false) || !configKey.equals(service.prefs.getString("config", ""))) {
            // Stale runtime; skip callback body.
        } else {
            if (result.error != null) {
                counts[0] += 1;
            } else {
                // Only a successful task reaches here. Its value must be an AlertFetchResult, or
                // this cast throws outside the try below.
                AlertFetchResult fetchResult = (AlertFetchResult) result.value;
                JSONObject place = fetchResult.place;
                JSONArray features = fetchResult.features;
                boolean monitored = fetchResult.monitored;
                try {
                    for (int index = 0; index < features.length(); index += 1) {
                        JSONObject feature = features.getJSONObject(index);
                        JSONObject properties = feature.optJSONObject("properties");
                        if (properties == null) {
                            // Not an alert feature.
                        } else {
                            String alertId = properties.optString("id");
                            // Alerts without an id are neither notified nor recorded, since the id
                            // keys both the notification and the seen maps.
                            if (alertId.isEmpty()) {
                                // Alert has no id.
                            } else {
                                long now = System.currentTimeMillis();
                                // Newness is judged against the previous snapshot, the monitored
                                // flag, the current time and when the place was subscribed; a
                                // missing monitorSubscribedAt reads as 0.
                                boolean isNew = HookScanHelpers.isNewAlert(properties, previous, monitored, now, place.optLong("monitorSubscribedAt"));
                                String event = properties.optString("event", "Weather alert");
                                JSONObject alertGroups = prefs.optJSONObject("alertGroups");
                                JSONObject alertKinds = prefs.optJSONObject("alertKinds");
                                // Filters only exclude on an explicit false: a missing alertGroups
                                // object, or a category absent from it, both let the alert
                                // through.
                                boolean groupMatches = alertGroups == null || alertGroups.optBoolean(HookScanHelpers.mapAlertCategory(event), true);
                                boolean kindMatches = true;
                                if (alertKinds != null) {
                                    String lowered = event.toLowerCase(Locale.US);
                                    // The kind tests run in order, so the first hit wins. "Flood
                                    // Watch" gives watches, "Winter Weather Advisory" gives
                                    // advisories, and "Tornado Warning" gives warnings even if it
                                    // also said watch. "Special Weather Statement" falls through
                                    // to statements.
                                    String alertKind = lowered.matches(".*(warning|emergency|evacuation|shelter in place|civil danger).*")
                                        ? "warnings"
                                        : lowered.contains("watch")
                                        ? "watches"
                                        : lowered.contains("advisory")
                                        ? "advisories"
                                        : "statements";
                                    kindMatches = alertKinds.optBoolean(alertKind, true);
                                }
                                boolean notified = false;
                                if (isNew && groupMatches && kindMatches) {
                                    // Rechecked for every alert, so once the service is stopped or
                                    // reconfigured mid-loop no further notifications go out, while
                                    // recording below still continues.
                                    if (service.destroyed || !service.prefs.getBoolean("enabled", false) || !configKey.equals(service.prefs.getString("config", ""))) {
                                        // Stale runtime; skip notify.
                                    } else {
                                        // While the app is in the foreground alerts go to the silent channel.
                                        String channelId = !HookScanAlertMonitorService.appInForeground
                                            ? !prefs.optBoolean("sounds", true)
                                            ? "hookscan_monitor_silent_v1"
                                            : "hookscan_monitor_alerts_v2"
                                            : "hookscan_monitor_silent_v1";
                                        String title = properties.optString("headline", event);
                                        String contentText = title + " · " + place.optString("label", "Selected place");
                                        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, channelId);
                                        builder.setSmallIcon(android.R.drawable.ic_dialog_alert);
                                        String titleText = properties.optString("event", "Weather alert");
                                        if ("Update".equals(properties.optString("messageType"))) {
                                            titleText = "Updated: " + titleText;
                                        }
                                        builder.setContentTitle(titleText);
                                        builder.setContentText(contentText);
                                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                                        bigTextStyle.bigText(contentText);
                                        builder.setStyle(bigTextStyle);
                                        Intent launchIntent = service.getPackageManager().getLaunchIntentForPackage(service.getPackageName());
                                        // Every alert uses request code 0, so all notifications
                                        // share one PendingIntent that opens the app's launch
                                        // activity.
                                        builder.setContentIntent(PendingIntent.getActivity(
                                            service,
                                            0,
                                            launchIntent,
                                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                                        ));
                                        builder.setAutoCancel(true);
                                        builder.setPriority(Notification.PRIORITY_HIGH);
                                        // From Android O on, the channel chosen above governs
                                        // sound. Below O, sound is set per notification, and this
                                        // applies it only when sounds are on and the app is in the
                                        // background.
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !HookScanAlertMonitorService.appInForeground && prefs.optBoolean("sounds", true)) {
                                            int soundRes = service.getResources().getIdentifier("hookscan_weather", "raw", service.getPackageName());
                                            // getIdentifier returns 0 when the raw sound is not
                                            // packaged, which falls back to the system default
                                            // notification sound.
                                            Uri sound = soundRes == 0 ? Settings.System.DEFAULT_NOTIFICATION_URI : Uri.parse("android.resource://" + service.getPackageName() + "/" + soundRes);
                                            builder.setSound(sound, AudioManager.STREAM_NOTIFICATION);
                                                                                                                                }
                                        // Android keys notifications by tag and id together. With
                                        // a fixed id, each alert id keeps one notification, which
                                        // a repeat of the same alert replaces.
                                        service.notificationManager.notify(alertId, 74002, builder.build());
                                        notified = true;
                                    }
                                }
                                int threatLevel = HookScanHelpers.stormThreatLevel(properties);
                                // Alerts seen on a monitored fetch without a notification go to
                                // liveSeen/liveRanks, and all others to seen/ranks. Each pair stores the time
                                // and the threat level per alert id.
                                boolean baseline = monitored && !notified;
                                (baseline ? state.liveSeen : state.seen).put(alertId, now);
                                (baseline ? state.liveRanks : state.ranks).put(alertId, threatLevel);
                            }
                        }
                    }
                    // A monitored fetch marks the place as baselined after all its features are
                    // processed, whether or not any alert was present.
                    if (monitored) {
                        state.baselinePlaces.add(HookScanHelpers.baselineKey(place));
                    }
                    // State is saved once per place. An exception anywhere above skips this save
                    // and the success count, though entries already put into state stay in memory.
                    service.saveSeenState(state, false);
                    counts[1] += 1;
                } catch (Exception ignored) {
                    // Any failure while walking features, filtering, notifying or saving counts
                    // the place as failed instead of propagating.
                    counts[0] += 1;
                }
            }
        }
    }
}
