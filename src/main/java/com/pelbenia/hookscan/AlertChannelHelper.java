package com.pelbenia.hookscan;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.os.Build;

/** Owns HookScan's weather-alert notification channel lifecycle. */
public abstract class AlertChannelHelper {

  /**
   * Creates the v2 alert channel once, copying the user's v1 settings when v1 exists. An app
   * cannot change a channel's sound after creation, so a new id carries the new default.
   */
  public static void ensureAlertChannel(NotificationManager manager,
      HookScanAlertMonitorService service) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    // Already created: whatever the user has set is kept.
    if (manager.getNotificationChannel("hookscan_monitor_alerts_v2") != null) return;
    NotificationChannel previous =
        manager.getNotificationChannel("hookscan_monitor_alerts_v1");
    int importance = previous == null ? NotificationManager.IMPORTANCE_HIGH
        : previous.getImportance();
    NotificationChannel channel = new NotificationChannel(
        "hookscan_monitor_alerts_v2",
        "Monitored weather alerts",
        importance);
    // getIdentifier returns 0 when the resource is missing, and the system default sound is used
    // then.
    int soundResource = service.getResources().getIdentifier(
        "hookscan_weather", "raw", service.getPackageName());
    android.net.Uri monitorSound = soundResource == 0
        ? android.provider.Settings.System.DEFAULT_NOTIFICATION_URI
        : android.net.Uri.parse("android.resource://"
            + service.getPackageName()
            + "/" + soundResource);
    int warningSoundResource = service.getResources().getIdentifier(
        "hookscan_weather_warning", "raw", service.getPackageName());
    android.net.Uri updatedWarningSound = android.net.Uri.parse(
        "android.resource://" + service.getPackageName()
        + "/" + warningSoundResource);
    // The v1 sound is kept if it was silenced, or if the user changed it. On R+ that uses
    // hasUserSetSound; before R, any sound other than the warning sound counts as the user's
    // choice.
    boolean preserveUserSound = previous != null
        && (previous.getSound() == null
            || (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                ? !updatedWarningSound.equals(previous.getSound())
                : previous.hasUserSetSound()));
    channel.setSound(
        preserveUserSound ? previous.getSound() : monitorSound,
        previous != null && previous.getAudioAttributes() != null
            ? previous.getAudioAttributes()
            : new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
    if (previous != null) {
      channel.setVibrationPattern(previous.getVibrationPattern());
      channel.enableVibration(previous.shouldVibrate());
      channel.enableLights(previous.shouldShowLights());
      channel.setLightColor(previous.getLightColor());
      channel.setShowBadge(previous.canShowBadge());
      channel.setLockscreenVisibility(previous.getLockscreenVisibility());
    }
    manager.createNotificationChannel(channel);
  }

}
