package com.pelbenia.hookscan;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

/**
 * Offers each back press to the page as a cancelable 'hookscan:native-back' event. The page takes
 * the press by calling preventDefault; MainActivity.onBackDispatched gets the answer for the
 * dismiss generation the press started.
 */
public final class BackPressCallback extends OnBackPressedCallback {
  public final MainActivity host;

  public BackPressCallback(MainActivity host) {
    super(true);
    this.host = host;
  }

  @Override
  public void handleOnBackPressed() {
    host.pendingDismiss = true;
    int generation = ++host.dismissGeneration;
    WebView webView = host.getBridge() == null ? null : host.getBridge().getWebView();
    if (webView == null) {
      host.onBackDispatched(generation, false);
      return;
    }
    webView.evaluateJavascript(
        "(function(){var e=new CustomEvent('hookscan:native-back',{cancelable:true});"
            + "return !document.dispatchEvent(e);})()",
        value -> host.onBackDispatched(generation, "true".equals(value)));
  }
}
