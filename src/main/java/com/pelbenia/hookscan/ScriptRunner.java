package com.pelbenia.hookscan;

import android.webkit.WebView;

/**
 * Runs a script in a web view. Mode 5 takes the activity and uses its bridge web view, mode 6 takes
 * the web view itself. A missing web view skips the script.
 */
public final class ScriptRunner implements Runnable {
  public final Object target;
  public final String script;
  public final int mode;

  public ScriptRunner(Object target, String script, int mode) {
    this.target = target;
    this.script = script;
    this.mode = mode;
  }

  @Override
  public void run() {
    WebView webView;
    if (mode == 5) {
      com.getcapacitor.Bridge bridge = ((MainActivity) target).getBridge();
      webView = bridge == null ? null : bridge.getWebView();
    } else {
      webView = (WebView) target;
    }
    if (webView != null) {
      webView.evaluateJavascript(script, null);
    }
  }
}
