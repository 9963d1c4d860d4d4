package com.pelbenia.hookscan;

import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * Takes the handoff script's answer. "true" means the page got the event and the payload is
 * cleared; anything else schedules a retry. Answers for an older generation are ignored.
 */
public final class HandoffResultCallback implements ValueCallback<String> {
  public final MainActivity host;
  public final int generation;
  public final String payload;
  public final WebView bridgeWebView;

  public HandoffResultCallback(MainActivity host, int generation, String payload, WebView bridgeWebView) {
    this.host = host;
    this.generation = generation;
    this.payload = payload;
    this.bridgeWebView = bridgeWebView;
  }

  @Override
  public void onReceiveValue(String result) {
    if (generation != host.handoffGeneration) return;
    host.handoffPending = false;
    if ("true".equals(result)) {
      if (payload.equals(host.pendingHandoffPayload)) {
        host.pendingHandoffPayload = null;
      }
      host.handoffRetries = 0;
      return;
    }
    host.scheduleHandoffRetry(bridgeWebView, generation);
  }
}
