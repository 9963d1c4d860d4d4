package com.pelbenia.hookscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.os.Looper;

import java.time.Duration;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** HookScanSpotterService against the reports.example stand-in, led by the encrypted record. */
@RunWith(RobolectricTestRunner.class)
public class SpotterServiceTest {
  private final String token = "token-" + UUID.randomUUID();
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void allow() {
    TestKeyStore.install();
    shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
  }

  private void writeRecord(boolean enabled) throws Exception {
    HookScanHelpers.writeReportingRecord(app, new JSONObject().put("token", token).put("revision", 3)
        .put("enabled", enabled).put("activated", enabled).put("endsAt", 0)
        .put("expiresAt", System.currentTimeMillis() + 3_600_000L));
  }

  private HookScanSpotterService startService() {
    HookScanSpotterService service = Robolectric.buildService(HookScanSpotterService.class).create().get();
    service.onStartCommand(null, 0, 1);
    return service;
  }

  private static Location fix() {
    Location location = new Location("gps");
    location.setLatitude(35.2);
    location.setLongitude(-101.8);
    location.setAccuracy(12f);
    location.setTime(System.currentTimeMillis());
    return location;
  }

  private void idleUntilUploadEnds(HookScanSpotterService service) {
    BridgeTestSupport.idleUntil(() -> !service.reportInFlight);
  }

  @Test
  public void aFixIsReportedWhileTheRecordAllowsIt() throws Exception {
    writeRecord(true);
    HookScanSpotterService service = startService();
    assertNotNull(shadowOf(service).getLastForegroundNotification());
    service.onLocationChanged(fix());
    idleUntilUploadEnds(service);
    JSONObject record = HookScanHelpers.readReportingRecord(app);
    assertTrue(record.getLong("acceptedAt") > 0);
    assertTrue(record.getLong("expiresAt") > System.currentTimeMillis() + 7_000_000L);
    assertEquals("Reporting to Spotter Network in the background.", HookScanSpotterService.statusText);
  }

  @Test
  public void aFixRefusedBecauseReportingWasTurnedOffStopsReporting() throws Exception {
    writeRecord(true);
    HookScanSpotterService.postSpotterRequest("/reporting", token,
        new JSONObject().put("enabled", false).put("revision", 3));
    HookScanSpotterService service = startService();
    service.onLocationChanged(fix());
    idleUntilUploadEnds(service);
    BridgeTestSupport.idleUntil(() -> !HookScanHelpers.isReportingActive(app, token, 3));
    JSONObject record = HookScanHelpers.readReportingRecord(app);
    assertFalse(record.getBoolean("enabled"));
    assertEquals(4, record.getLong("revision"));
    assertEquals("Location reporting is off.", HookScanSpotterService.statusText);
  }

  @Test
  public void aFixTheServerFailsIsNotConfirmedAndReportingStays() throws Exception {
    writeRecord(true);
    StandIn.fault("reports.example", "status", "/api/spotter-network/location");
    HookScanSpotterService service = startService();
    service.onLocationChanged(fix());
    idleUntilUploadEnds(service);
    JSONObject record = HookScanHelpers.readReportingRecord(app);
    assertEquals(0, record.getLong("acceptedAt"));
    assertTrue(record.getBoolean("enabled"));
    assertEquals("Not confirmed · waiting for connection or GPS.", HookScanSpotterService.statusText);
  }

  @Test
  public void aStartWithReportingOffOrEndedStopsTheService() throws Exception {
    writeRecord(false);
    HookScanSpotterService service = startService();
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertEquals(null, shadowOf(service).getLastForegroundNotification());

    // A record whose chosen duration has ended is turned off as well.
    HookScanHelpers.writeReportingRecord(app, HookScanHelpers.readReportingRecord(app)
        .put("enabled", true).put("activated", true).put("endsAt", System.currentTimeMillis() - 1));
    assertTrue(shadowOf(startService()).isStoppedBySelf());
    assertFalse(HookScanHelpers.readReportingRecord(app).getBoolean("enabled"));
  }

  @Test
  public void theRefreshStopsTheServiceOnceTheRecordIsTurnedOff() throws Exception {
    writeRecord(true);
    HookScanSpotterService service = startService();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(shadowOf(service).isStoppedBySelf());
    writeRecord(false);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    assertTrue(shadowOf(service).isStoppedBySelf());
  }
}
