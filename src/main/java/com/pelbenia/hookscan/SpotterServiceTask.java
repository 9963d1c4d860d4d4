package com.pelbenia.hookscan;

import org.json.JSONObject;

/**
 * Main-thread steps of HookScanSpotterService. Action 10 ends an upload that SpotterTask skipped
 * because its session is no longer active, so later fixes are not blocked. Any other action (4) is
 * the service's refresh: once a minute it re-reads the record and stops reporting when the record
 * is off, past its end time or its lease, or cannot be read.
 */
public final class SpotterServiceTask implements Runnable {
  private static final long REFRESH_MS = 60 * 1000L;
  public final int action;
  public final HookScanSpotterService service;

  public SpotterServiceTask(int action, HookScanSpotterService service) {
    this.action = action;
    this.service = service;
  }

  @Override
  public final void run() {
    if (action == 10) {
      service.reportInFlight = false;
      return;
    }
    boolean allowed;
    try {
      JSONObject record = HookScanHelpers.readReportingRecord(service);
      allowed = record.optBoolean("enabled")
          && !HookScanSpotterService.isExpired(record)
          && record.optLong("expiresAt") > System.currentTimeMillis();
    } catch (Exception error) {
      allowed = false;
    }
    if (!allowed) {
      HookScanSpotterService.stopReporting(service, false);
      service.stopSelf();
      return;
    }
    service.handler.postDelayed(this, REFRESH_MS);
  }
}
