package com.pelbenia.hookscan;

import org.json.JSONObject;

/**
 * The change startReporting makes to the reporting record under the HookScanHelpers lock: a new
 * revision that is enabled but not yet activated, with the chosen duration. The end time and the
 * activation come from the server's answer (SpotterTask action 3); until the first upload is
 * confirmed the record holds a two-hour lease, the same as the server gives.
 */
public final class ReportingStartEdit {
  private static final long LEASE_MS = 2 * 60 * 60 * 1000L;
  public final String duration;

  public ReportingStartEdit(String duration) {
    this.duration = duration;
  }

  /** A record without a token is refused before anything is written. */
  public final void apply(JSONObject record) throws Exception {
    if (record.optString("token").isEmpty()) throw new Exception("Sign in to report your location.");
    record.put("enabled", true);
    record.put("activated", false);
    record.put("acceptedAt", 0L);
    record.put("endsAt", 0L);
    record.put("duration", duration);
    record.put("revision", record.optLong("revision") + 1);
    record.put("expiresAt", System.currentTimeMillis() + LEASE_MS);
  }
}
