package com.pelbenia.hookscan;

import org.json.JSONObject;

/**
 * Best-effort server notice: either log out, or disable reporting for the given revision. Failures
 * are swallowed and nothing is returned.
 */
public final class ReportingToggleTask implements Runnable {
  public final boolean disconnect;
  public final String token;
  public final long revision;

  public ReportingToggleTask(boolean disconnect, String token, long revision) {
    this.disconnect = disconnect;
    this.token = token;
    this.revision = revision;
  }

  @Override
  public final void run() {
    try {
      HookScanSpotterService.postSpotterRequest(
          disconnect ? "/logout" : "/reporting",
          token,
          disconnect
              ? new JSONObject()
              : new JSONObject().put("enabled", false).put("revision", revision));
    } catch (Exception ignored) {
    }
  }
}
