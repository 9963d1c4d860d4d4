package com.pelbenia.hookscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device, permissions, app check and update plugins, each called through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
  @Test
  public void deviceInfoDescribesThisDevice() {
    Bridge bridge = BridgeTestSupport.startActivity().getBridge();
    BridgeTestSupport.Reply info = BridgeTestSupport.call(bridge, "HookScanDevice", "getDeviceInfo", new JSObject()).await();
    assertTrue(info.resolved);
    assertEquals("Android", info.data.getString("systemName"));
    assertEquals(35, info.data.getInteger("apiLevel").intValue());
    assertTrue(BridgeTestSupport.call(bridge, "HookScanDevice", "getAccessibilityPreferences", new JSObject()).await().resolved);
  }

  @Test
  public void permissionsReportRequestAndOpenSettings() throws Exception {
    MainActivity activity = BridgeTestSupport.startActivity();
    Bridge bridge = activity.getBridge();
    shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(true);
    // Android 13 and later keep the app's notification switch off until the permission is granted.
    shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    JSObject status = BridgeTestSupport.call(bridge, "HookScanPermissions", "getStatus", new JSObject()).await().data;
    assertEquals("prompt", status.getString("location"));
    assertEquals("unavailable", status.getString("camera"));
    assertEquals("prompt", status.getString("notifications"));
    assertTrue(status.getBoolean("notificationsCanRequest"));
    assertFalse(status.getBoolean("notificationsBlocked"));

    // Granted location skips the dialog and reports the new state (the "location" alias).
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    status = BridgeTestSupport.call(bridge, "HookScanPermissions", "requestLocation", new JSObject()).await().data;
    assertEquals("granted", status.getString("location"));

    // A dialog that is open makes a second request busy.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    BridgeTestSupport.Reply camera = BridgeTestSupport.call(bridge, "HookScanPermissions", "requestCamera", new JSObject());
    BridgeTestSupport.Reply busy = BridgeTestSupport.call(bridge, "HookScanPermissions", "requestNotifications", new JSObject()).await();
    assertFalse(busy.resolved);
    assertEquals("PERMISSION_BUSY", busy.code);
    assertFalse(camera.done);

    BridgeTestSupport.Reply settings = BridgeTestSupport.call(bridge, "HookScanPermissions", "openAppSettings", new JSObject()).await();
    assertTrue(settings.data.getBoolean("opened"));
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
  }

  @Test
  public void appCheckIsUnsupportedAndRefusesTokens() throws Exception {
    Bridge bridge = BridgeTestSupport.startActivity().getBridge();
    BridgeTestSupport.Reply supported = BridgeTestSupport.call(bridge, "HookScanAppCheck", "isSupported", new JSObject()).await();
    assertFalse(supported.data.getBoolean("supported"));
    assertFalse(BridgeTestSupport.call(bridge, "HookScanAppCheck", "getToken", new JSObject()).await().resolved);
  }

  @Test
  public void updateDownloadsAndVerifiesButTheStandInArchiveFailsTheSignerPin() throws Exception {
    Bridge bridge = BridgeTestSupport.startActivity().getBridge();
    BridgeTestSupport.call(bridge, "HookScanApkUpdate", "addListener", new JSObject().put("eventName", "updateProgress"));
    BridgeTestSupport.Reply download = BridgeTestSupport.call(bridge, "HookScanApkUpdate", "download", new JSObject()).await();
    assertFalse(download.resolved);
    assertTrue(download.message.startsWith("The update could not be downloaded or verified."));
    // All bytes arrived and matched the manifest; only the signing check refused the archive.
    assertTrue(ScriptLog.count("\"percent\":100") > 0);
    JSObject state = BridgeTestSupport.call(bridge, "HookScanApkUpdate", "getState", new JSObject()).await().data;
    assertEquals("idle", state.getString("status"));
    BridgeTestSupport.Reply install = BridgeTestSupport.call(bridge, "HookScanApkUpdate", "install", new JSObject()).await();
    assertFalse(install.resolved);

    // A broken manifest stops before any download.
    ScriptLog.clear();
    StandIn.fault("updates.example", "body", "/downloads/android-beta.json");
    download = BridgeTestSupport.call(bridge, "HookScanApkUpdate", "download", new JSObject()).await();
    assertFalse(download.resolved);
    assertEquals(0, ScriptLog.count("\"percent\":100"));
  }

  @Test
  public void updateBytesMustMatchTheManifestSizeAndChecksum() throws Exception {
    byte[] apk = "not quite an apk".getBytes();
    JSONObject manifest = new JSONObject()
        .put("packageId", "com.pelbenia.hookscan.direct").put("channel", "public-beta-direct")
        .put("signingCertificateSha256", "643148b92d917f18ae9efe8db5054f618bb667db79e8e393beff00113eec4fe6")
        .put("countries", new org.json.JSONArray().put("US")).put("build", 2).put("version", "1.2.2")
        .put("filename", "HookScan-1.2.2.apk").put("sizeBytes", apk.length).put("minimumAndroidApi", 24)
        .put("sha256", HookScanHelpers.toHex(java.security.MessageDigest.getInstance("SHA-256").digest(apk)));
    ReleaseInfo release = new ReleaseInfo(manifest);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    HookScanHelpers.copyVerified(new ByteArrayInputStream(apk), out, release, () -> false, written -> {});
    assertEquals(apk.length, out.size());

    byte[] changed = apk.clone();
    changed[0] ^= 1;
    IOException mismatch = assertThrows(IOException.class, () -> HookScanHelpers.copyVerified(
        new ByteArrayInputStream(changed), new ByteArrayOutputStream(), release, () -> false, written -> {}));
    assertEquals("Update checksum mismatch", mismatch.getMessage());
    assertThrows(IOException.class, () -> new ReleaseInfo(new JSONObject(manifest.toString()).put("countries", new org.json.JSONArray().put("CA"))));
  }
}
