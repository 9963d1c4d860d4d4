package com.pelbenia.hookscan;

import android.webkit.WebView;

import com.getcapacitor.WebViewListener;

/**
 * Enables the car handoff once the bridge has loaded the page, and sends any handoff waiting for it.
 */
public final class MainActivityHolder extends WebViewListener {
  public final MainActivity host;

  public MainActivityHolder(MainActivity host) {
    this.host = host;
  }

  @Override
  public void onPageLoaded(WebView webView) {
    host.handoffEnabled = true;
    host.dispatchPendingHandoff();
  }
}
