package com.pelbenia.hookscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** The HookScanSpotter plugin through the bridge, against the reports.example stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RenamingOsShadow.class)
public class SpotterPluginTest {
  private final String token = "token-" + UUID.randomUUID();
  private MainActivity activity;

  @Before
  public void start() {
    TestKeyStore.install();
    activity = BridgeTestSupport.startActivity();
  }

  private BridgeTestSupport.Reply call(String method, JSObject options) {
    return BridgeTestSupport.call(activity.getBridge(), "HookScanSpotter", method, options).await();
  }

  private void grantLocation() {
    shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
  }

  private JSONObject record() throws Exception {
    return HookScanHelpers.readReportingRecord(activity);
  }

  @Test
  public void configureSignsInAndGetStateShowsIt() {
    assertFalse(call("getState", new JSObject()).data.getBool("signedIn"));
    BridgeTestSupport.Reply reply = call("configure", new JSObject().put("token", token));
    assertTrue(reply.message, reply.resolved);
    JSObject state = call("getState", new JSObject()).data;
    assertTrue(state.getBool("signedIn"));
    assertFalse(state.getBool("enabled"));
  }

  @Test
  public void configureWithoutTokenIsRejected() {
    BridgeTestSupport.Reply reply = call("configure", new JSObject().put("token", " "));
    assertFalse(reply.resolved);
    assertEquals("TOKEN_REQUIRED", reply.code);
  }

  @Test
  public void startActivatesReportingWithTheServersEndTime() throws Exception {
    grantLocation();
    call("configure", new JSObject().put("token", token));
    long before = System.currentTimeMillis();
    BridgeTestSupport.Reply reply = call("start", new JSObject().put("duration", "1h"));
    assertTrue(reply.message, reply.resolved);
    assertTrue(reply.data.getBool("enabled"));
    Intent started = shadowOf(activity.getApplication()).getNextStartedService();
    assertEquals(HookScanSpotterService.class.getName(), started.getComponent().getClassName());
    BridgeTestSupport.idleUntil(() -> {
      try {
        return record().optBoolean("activated");
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
    long endsAt = record().getLong("endsAt");
    assertTrue(endsAt >= before + 3_600_000L && endsAt <= System.currentTimeMillis() + 3_600_000L);
    assertEquals("Reporting in the background · waiting for GPS.", HookScanSpotterService.statusText);
  }

  @Test
  public void startWithoutBackgroundLocationIsRejected() throws Exception {
    shadowOf((Application) RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    call("configure", new JSObject().put("token", token));
    BridgeTestSupport.Reply reply = call("start", new JSObject().put("duration", "1h"));
    assertEquals("PERMISSION_REQUIRED", reply.code);
    assertFalse(record().optBoolean("enabled"));
  }

  @Test
  public void startWithUnknownDurationIsRejected() throws Exception {
    grantLocation();
    call("configure", new JSObject().put("token", token));
    BridgeTestSupport.Reply reply = call("start", new JSObject().put("duration", "2h"));
    assertEquals("Choose a reporting duration.", reply.message);
    assertFalse(record().optBoolean("enabled"));
  }

  @Test
  public void startBeforeSignInIsRejected() {
    grantLocation();
    BridgeTestSupport.Reply reply = call("start", new JSObject().put("duration", "24h"));
    assertEquals("Sign in to report your location.", reply.message);
  }

  @Test
  public void stopTurnsReportingOffWithANewRevision() throws Exception {
    grantLocation();
    call("configure", new JSObject().put("token", token));
    call("start", new JSObject().put("duration", "until-off"));
    long revision = record().getLong("revision");
    BridgeTestSupport.Reply reply = call("stop", new JSObject());
    assertTrue(reply.message, reply.resolved);
    assertFalse(reply.data.getBool("enabled"));
    assertEquals(revision + 1, record().getLong("revision"));
    assertTrue(reply.data.getBool("signedIn"));
    // The disable notice runs first on the single thread: the server then refuses fixes.
    TypedHolder after = HookScanSpotterService.executor.submit(() ->
        HookScanSpotterService.postSpotterRequest("/location", token, new JSONObject().put("lat", 35.2)
            .put("lon", -101.8).put("accuracy", 10).put("at", System.currentTimeMillis())
            .put("revision", revision + 1))).get();
    assertEquals(409, after.code);
  }

  @Test
  public void signOutDeletesTheRecordAndLogsTheTokenOut() throws Exception {
    call("configure", new JSObject().put("token", token));
    BridgeTestSupport.Reply reply = call("signOut", new JSObject());
    assertTrue(reply.message, reply.resolved);
    assertFalse(reply.data.getBool("signedIn"));
    assertFalse(HookScanHelpers.reportingStore(activity).getBaseFile().exists());
    // The logout notice runs on the same single thread, so this request queues behind it.
    TypedHolder after = HookScanSpotterService.executor.submit(() ->
        HookScanSpotterService.postSpotterRequest("/reporting", token,
            new JSONObject().put("enabled", false).put("revision", 1))).get();
    assertEquals(401, after.code);
  }

  @Test
  public void openSettingsOpensTheAppsDetails() {
    BridgeTestSupport.Reply reply = call("openSettings", new JSObject());
    assertTrue(reply.message, reply.resolved);
    Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
    assertEquals(activity.getPackageName(), opened.getData().getSchemeSpecificPart());
  }

  @Test
  public void requestPermissionAsksForLocationThenBackgroundAndSkipsTheDialogOnceAllowed() {
    BridgeTestSupport.Reply reply =
        BridgeTestSupport.call(activity.getBridge(), "HookScanSpotter", "requestPermission", new JSObject());
    answerDialog(Manifest.permission.ACCESS_FINE_LOCATION);
    answerDialog(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    reply.await();
    assertTrue(reply.message, reply.resolved);
    assertTrue(reply.data.getBool("hasPermission"));

    ShadowActivity.PermissionsRequest last = shadowOf(activity).getLastRequestedPermission();
    assertTrue(call("requestPermission", new JSObject()).data.getBool("hasPermission"));
    assertSame(last, shadowOf(activity).getLastRequestedPermission());
  }

  /** Waits for the permission dialog that asks for {@code permission} and allows all it asks. */
  private void answerDialog(String permission) {
    BridgeTestSupport.idleUntil(() -> {
      ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
      return request != null && java.util.Arrays.asList(request.requestedPermissions).contains(permission);
    });
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
    Intent answer = new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[request.requestedPermissions.length]);
    // As the system answers: the request ends before the activity hears the result.
    ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
        ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
        ReflectionHelpers.ClassParameter.from(Intent.class, answer));
  }
}
