package com.pelbenia.hookscan;

import android.view.View;
import android.webkit.WebView;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Hands each inset change of the bridge web view to MainActivity.applyWindowInsets.
 */
public final class WindowInsetsListener implements OnApplyWindowInsetsListener {
  public final MainActivity host;
  public final WebView bridgeWebView;

  public WindowInsetsListener(MainActivity host, WebView bridgeWebView) {
    this.host = host;
    this.bridgeWebView = bridgeWebView;
  }

  @Override
  public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
    MainActivity.applyWindowInsets(host, bridgeWebView, view, insets);
    return insets;
  }
}
