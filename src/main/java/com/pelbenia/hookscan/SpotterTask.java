package com.pelbenia.hookscan;

import android.content.Context;
import android.os.Handler;

import org.json.JSONObject;

/**
 * Actions 0 and 1 make the network request and post actions 2 and 3 with the result to the main
 * handler. token and revision tie each step to the session it began under.
 */
public final class SpotterTask implements Runnable {
  public final int action;
  public final Context context;
  public final String token;
  public final long revision;
  public final Object payload;

  public SpotterTask(Context context, String token, long revision, Object payload, int action) {
    this.action = action;
    this.context = context;
    this.token = token;
    this.revision = revision;
    this.payload = payload;
  }

  @Override
  public final void run() {
    switch (action) {
    case 0 -> uploadLocation();
    case 1 -> startRemoteReporting();
    case 2 -> finishLocationUpload();
    default -> finishRemoteStart();
    }
  }

  private void uploadLocation() {
    // For actions 0 and 2, context must be the HookScanSpotterService.
    HookScanSpotterService service = (HookScanSpotterService) context;
    JSONObject location = (JSONObject) payload;
    Handler handler = HookScanSpotterService.mainHandler;
    TypedHolder value;
    try {
      if (!HookScanHelpers.isReportingActive(
          service,
          token,
          revision)) {
       handler.post(
          new SpotterServiceTask(10, service));
       return;
      }
      // Any failure becomes code 0, so finishLocationUpload treats it as not accepted.
      value = HookScanSpotterService.postSpotterRequest("/location", token, location);
    } catch (Exception error) {
      value = new TypedHolder(0, new JSONObject());
    }
    handler.post(
        new SpotterTask(service, token, revision, value, 2));
  }

  private void startRemoteReporting() {
    String duration = (String) payload;
    JSONObject request;
    TypedHolder value;
    try {
      // A stale session returns without posting, so finishRemoteStart never runs for it.
      if (!HookScanHelpers.isReportingActive(context, token, revision)) return;
      request = new JSONObject()
          .put("enabled", true)
          .put("revision", revision)
          .put(
              "durationSeconds",
              duration.equals("until-off")
                  ? JSONObject.NULL
                  : Integer.valueOf(duration.equals("1h") ? 3600 : 86400));
      value = HookScanSpotterService.postSpotterRequest("/reporting", token, request);
    } catch (Exception error) {
      value = new TypedHolder(0, new JSONObject());
    }
    HookScanSpotterService.mainHandler.post(
        new SpotterTask(context, token, revision, value, 3));
  }

  private void finishLocationUpload() {
    HookScanSpotterService service = (HookScanSpotterService) context;
    TypedHolder result = (TypedHolder) payload;
    // Cleared first, even for a stale session, so later uploads are not blocked.
    service.reportInFlight = false;
    if (!HookScanHelpers.isReportingActive(
        service,
        token,
        revision)) {
      return;
    }
    try {
      if (HookScanSpotterService.isExpired(HookScanHelpers.readReportingRecord(service))) {
        HookScanSpotterService.stopReporting(service, false);
        return;
      }
      // 401 and 409 end reporting. Only 401 passes true.
      if (result.code == 401
          || result.code == 409) {
        HookScanSpotterService.stopReporting(
            service,
            result.code == 401);
        return;
      }
      boolean accepted = result.code == 200
          && ((JSONObject) result.content).optBoolean("success");
      String status;
      // Read-modify-write under the HookScanHelpers class lock, so writers sharing this lock do
      // not drop each other's fields.
      synchronized (HookScanHelpers.class) {
        JSONObject record = HookScanHelpers.readReportingRecord(service);
        // 0 marks an upload that was not confirmed.
        record.put("acceptedAt", accepted ? System.currentTimeMillis() : 0L);
        if (accepted && ((JSONObject) result.content).has("expiresAt")) {
          record.put("expiresAt", ((JSONObject) result.content).getLong("expiresAt"));
        }
        HookScanHelpers.writeReportingRecord(service, record);
        status = accepted
            ? "Reporting to Spotter Network in the background."
            : "Not confirmed · waiting for connection or GPS.";
      }
      HookScanSpotterService.statusText = status;
      HookScanSpotterPlugin.changed();
    } catch (Exception error) {
      HookScanSpotterService.stopReporting(service, false);
      HookScanSpotterService.statusText =
          "Reporting stopped because secure session storage is unavailable.";
      HookScanSpotterPlugin.changed();
    }
  }

  private void finishRemoteStart() {
    TypedHolder result = (TypedHolder) payload;
    if (!HookScanHelpers.isReportingActive(context, token, revision)) return;
    // Cleared before the result is checked, so they are reset on failure too.
    HookScanSpotterService.activeToken = "";
    HookScanSpotterService.activeRevision = 0L;
    try {
      // A 200 without endsAt also counts as failure and stops reporting.
      if (result.code != 200
          || !((JSONObject) result.content).has("endsAt")) {
        throw new Exception();
      }
      synchronized (HookScanHelpers.class) {
        JSONObject record = HookScanHelpers.readReportingRecord(context);
        record.put("endsAt", ((JSONObject) result.content).getLong("endsAt"));
        record.put("activated", true);
        HookScanHelpers.writeReportingRecord(context, record);
      }
      HookScanSpotterService.statusText = "Reporting in the background · waiting for GPS.";
      HookScanSpotterPlugin.changed();
    } catch (Exception error) {
      HookScanSpotterService.stopReporting(context, false);
      HookScanSpotterService.statusText =
          "Could not start reporting. Check your connection or sign in again.";
      HookScanSpotterPlugin.changed();
    }
  }
}
