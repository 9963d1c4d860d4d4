package com.pelbenia.hookscan;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.ArrayList;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewFeature;
import androidx.webkit.internal.ApiFeature;
import androidx.webkit.internal.ApiHelperForO;
import androidx.webkit.internal.WebSettingsAdapter;
import androidx.webkit.internal.WebSettingsNoOpAdapter;
import androidx.webkit.internal.WebViewFeatureInternal;
import androidx.webkit.internal.WebViewGlueCommunicator;
import androidx.webkit.internal.WebkitToCompatConverter;

/**
 * Hosts the app's web view and turns lifecycle, inset, thermal, memory and handoff changes into
 * DOM events on the page.
 */
public class MainActivity extends com.getcapacitor.BridgeActivity {
  public static final int INITIAL_STATE = 0;
  public ThermalMonitor thermalMonitor;
  public BackPressCallback backCallback;
  public boolean pendingDismiss;
  public int dismissGeneration;
  public int safeTop;
  public int safeRight;
  public int safeBottom;
  public int safeLeft;
  public boolean keyboardVisible;
  public int keyboardHeightPx;
  public boolean initialized;
  public boolean isResumed;
  public boolean handoffEnabled;
  public boolean handoffPending;
  public int handoffGeneration;
  public int handoffRetries;
  public String pendingHandoffPayload;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    pendingHandoffPayload = HookScanHelpers.handoffPayload(getIntent());
    registerPlugin(HookScanApkUpdatePlugin.class);
    registerPlugin(HookScanAlertMonitorPlugin.class);
    registerPlugin(HookScanSpeechPlugin.class);
    registerPlugin(HookScanDevicePlugin.class);
    registerPlugin(HookScanPermissionsPlugin.class);
    registerPlugin(HookScanWidgetsPlugin.class);
    registerPlugin(HookScanAppCheckPlugin.class);
    registerPlugin(HookScanSecureSessionPlugin.class);
    registerPlugin(HookScanSpotterPlugin.class);
    HookScanAppCheckPlugin.initializeFirebase(this);
    bridgeBuilder.addWebViewListener(new MainActivityHolder(this));
    super.onCreate(savedInstanceState);
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    // The bridge or its web view may be absent. In that case every web view step below is skipped.
    WebView bridgeWebView = bridge == null ? null : bridge.getWebView();
    if (bridgeWebView != null) {
      bridgeWebView.setBackgroundColor(android.graphics.Color.rgb(4, 9, 13));
      WebSettings webViewSettings = bridgeWebView.getSettings();
      // Fixed at 100% so the system font scale does not resize page text. onConfigurationChanged
      // applies it again.
      webViewSettings.setTextZoom(100);
      webViewSettings.setAllowFileAccess(false);
      webViewSettings.setMixedContentMode(
          WebSettings.MIXED_CONTENT_NEVER_ALLOW);
      if (WebViewFeature.isFeatureSupported("SAFE_BROWSING_ENABLE")) {
        ApiFeature safeBrowsingFeature = WebViewFeatureInternal.SAFE_BROWSING_ENABLE;
        // If this check and the next one both fail, the throw ends onCreate and the back handler
        // and thermal setup after it never run.
        if (safeBrowsingFeature.isSupportedByFramework()) {
          ApiHelperForO.setSafeBrowsingEnabled(webViewSettings, true);
        } else {
          if (!safeBrowsingFeature.isSupportedByWebView()) {
            throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
          }
          WebSettingsAdapter compatSettings;
          try {
            WebkitToCompatConverter converter = WebViewGlueCommunicator.getCompatConverter();
            compatSettings = converter.convertSettings(webViewSettings);
          } catch (ClassCastException error) {
            // A failed conversion is tolerated only on API 30 for
            // android.webkit.WebSettingsWrapper. There a do-nothing settings object is used
            // instead. Any other ClassCastException is rethrown.
            if (Build.VERSION.SDK_INT != 30
                || !"android.webkit.WebSettingsWrapper".equals(webViewSettings.getClass().getCanonicalName())) {
              throw error;
            }
            Log.e("WebSettingsCompat",
                "Error converting WebSettings to Chrome implementation. All AndroidX method calls on this WebSettings instance will be no-op calls. See https://crbug.com/388824130 for more info.",
                error);
            compatSettings = new WebSettingsNoOpAdapter();
          }
          compatSettings.setSafeBrowsingEnabled(true);
        }
      }
      // Third-party cookies are refused for this web view only, not app-wide.
      CookieManager.getInstance().setAcceptThirdPartyCookies(bridgeWebView, false);
      ViewCompat.setOnApplyWindowInsetsListener(
          bridgeWebView, new WindowInsetsListener(this, bridgeWebView));
      ViewCompat.requestApplyInsets(bridgeWebView);
    }

    backCallback = new BackPressCallback(this);
    getOnBackPressedDispatcher().addCallback(this, backCallback);
    ThermalMonitor monitor = null;
    // Thermal state needs API 29. Below that, or if PowerManager is missing or throws,
    // thermalMonitor stays null and onResume reports "nominal".
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      try {
        android.os.PowerManager powerManager = getSystemService(android.os.PowerManager.class);
        if (powerManager != null) {
          monitor = new ThermalMonitor(powerManager, this);
        }
      } catch (RuntimeException ignored) {
        // Thermal state stays unavailable.
      }
    }
    thermalMonitor = monitor;
  }

  /**
   * Converts system insets from device pixels to CSS pixels and measures the keyboard, then pushes
   * both to the page. Example: a 96 px top inset at density 3.0 gives safeTop 32.
   */
  public static void applyWindowInsets(
      MainActivity host,
      WebView bridgeWebView,
      android.view.View contentView,
      WindowInsetsCompat insets) {
    androidx.core.graphics.Insets systemInsets =
        insets.getInsets(647);
    // Density is floored at 1, so a zero density cannot divide by zero and a density below 1
    // cannot enlarge the insets.
    float density = Math.max(1f, host.getResources().getDisplayMetrics().density);
    host.safeTop = Math.round(systemInsets.top / density);
    host.safeRight = Math.round(systemInsets.right / density);
    host.safeBottom = Math.round(systemInsets.bottom / density);
    host.safeLeft = Math.round(systemInsets.left / density);
    // 8 is the IME inset type.
    host.keyboardVisible = insets.isVisible(8);
    // Without R+ window metrics, or with the keyboard hidden, the web view's full height is used.
    int keyboardHeight = bridgeWebView.getHeight();
    if (host.keyboardVisible && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      int[] location = new int[2];
      bridgeWebView.getLocationInWindow(location);
      int windowHeight = host.getWindowManager()
          .getCurrentWindowMetrics()
          .getBounds()
          .height();
      // Example: window 2400, IME bottom inset 900, web view top 100 gives 1400. A web view 2300
      // tall then yields 1400.
      keyboardHeight = Math.min(
          keyboardHeight,
          windowHeight - insets.getInsets(8).bottom - location[1]);
    }
    // Floored at 1, so the page never gets 0 or a negative height, such as before layout.
    host.keyboardHeightPx = Math.max(1, keyboardHeight);
    // Padding stays zero. The page applies the insets itself from the CSS variables.
    contentView.setPadding(0, 0, 0, 0);
    host.injectInsetsScript(bridgeWebView);
  }

  @Override
  public final void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    WebView bridgeWebView = bridge == null ? null : bridge.getWebView();
    if (bridgeWebView != null) {
      bridgeWebView.getSettings().setTextZoom(100);
      ViewCompat.requestApplyInsets(bridgeWebView);
    }
    // Sent on every configuration change, not only when the font scale changes.
    dispatchNativeEvent("hookscan:text-size-changed");
  }

  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    String payload = HookScanHelpers.handoffPayload(intent);
    // An empty payload keeps any earlier one. A new one replaces it, bumps the generation so the
    // old attempt's callbacks and retries are ignored, and resets the retry budget.
    if (!payload.isEmpty()) {
      pendingHandoffPayload = payload;
      handoffPending = false;
      handoffGeneration++;
      handoffRetries = 0;
    }
    dispatchPendingHandoff();
  }

  @Override
  public final void onStart() {
    super.onStart();
    dispatchNativeEvent("hookscan:native-foreground");
  }

  @Override
  public final void onStop() {
    dispatchNativeEvent("hookscan:native-background");
    super.onStop();
  }

  @Override
  public final void onResume() {
    super.onResume();
    isResumed = true;
    WebView view = bridge != null ? bridge.getWebView() : null;
    if (view != null) ViewCompat.requestApplyInsets(view);
    ThermalMonitor monitor = thermalMonitor;
    // The state is spliced into a single-quoted JS literal, so it must not contain quotes.
    String state = monitor == null ? "nominal" : monitor.thermalState();
    String script = "document.dispatchEvent(new CustomEvent('hookscan:native-thermal-state',{detail:{state:'"
      + state
      + "'}}));";
    runOnUiThread(new ScriptRunner(this, script, 5));
    dispatchNativeEvent("hookscan:native-active");
    dispatchPendingHandoff();
  }

  @Override
  public final void onPause() {
    isResumed = false;
    dispatchNativeEvent("hookscan:native-inactive");
    super.onPause();
  }

  @Override
  public final void onDestroy() {
    // Bumping both generations turns any dismiss or handoff callback still in flight into a no-op.
    pendingDismiss = false;
    dismissGeneration++;
    backCallback = null;
    isResumed = false;
    handoffEnabled = false;
    handoffPending = false;
    handoffGeneration++;
    handoffRetries = 0;
    pendingHandoffPayload = null;
    ThermalMonitor monitor = thermalMonitor;
    if (monitor != null) monitor.stop();
    thermalMonitor = null;
    super.onDestroy();
  }

  @Override
  public final void onTrimMemory(int level) {
    super.onTrimMemory(level);
    // Background-or-worse levels and the three running levels warn the page. UI_HIDDEN (20) is
    // below BACKGROUND (40) and sends nothing.
    if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND
        || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE
        || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
        || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
      dispatchNativeEvent("hookscan:native-memory-warning");
    }
  }

  @Override
  public final void onLowMemory() {
    dispatchNativeEvent("hookscan:native-memory-warning");
    super.onLowMemory();
  }

  /**
   * Sets the safe-area CSS variables in CSS pixels, marks the insets ready, then fires
   * hookscan:keyboard-insets. It is posted through the web view's queue.
   */
  public final void injectInsetsScript(WebView bridgeWebView) {
    String script =
        "(function(){var r=document.documentElement;if(!r)return;"
            + "r.style.setProperty('--hs-android-safe-top','"
            + safeTop
            + "px');"
            + "r.style.setProperty('--hs-android-safe-right','"
            + safeRight
            + "px');"
            + "r.style.setProperty('--hs-android-safe-bottom','"
            + safeBottom
            + "px');"
            + "r.style.setProperty('--hs-android-safe-left','"
            + safeLeft
            + "px');"
            + "r.dataset.androidInsets='ready';"
            + "window.dispatchEvent(new CustomEvent('hookscan:keyboard-insets',"
            + "{detail:{visible:"
            + keyboardVisible
            + ",heightPx:"
            + keyboardHeightPx
            + "}}));})();";
    bridgeWebView.post(new ScriptRunner(bridgeWebView, script, 6));
  }

  /**
   * Only the current dismiss generation is honored, and only once. If the page did not take the
   * press, backCallback is off during onBackPressed() so it cannot catch it again. With no callback, the
   * activity finishes.
   */
  public final void onBackDispatched(int generation, boolean backConsumedByRuntime) {
    if (!pendingDismiss || generation != dismissGeneration) return;
    pendingDismiss = false;
    if (backConsumedByRuntime) return;
    BackPressCallback suppressedBack = backCallback;
    if (suppressedBack == null) {
      finish();
      return;
    }
    suppressedBack.setEnabled(false);
    getOnBackPressedDispatcher().onBackPressed();
    backCallback.setEnabled(true);
  }

  public final void dispatchNativeEvent(String name) {
    // The name goes unescaped into a single-quoted JS string. Every caller here passes a fixed
    // literal.
    String script = "document.dispatchEvent(new CustomEvent('" + name + "'));";
    runOnUiThread(new ScriptRunner(this, script, 5));
  }

  public final void dispatchPendingHandoff() {
    // At most one handoff is in flight. handoffPending blocks re-entry until the result path or
    // the failure path clears it.
    if (!handoffEnabled || pendingHandoffPayload == null || pendingHandoffPayload.isEmpty() || handoffPending) return;
    WebView bridgeWebView = bridge == null ? null : bridge.getWebView();
    if (bridgeWebView == null || isFinishing() || isDestroyed()) return;
    String payload = pendingHandoffPayload;
    // Each attempt gets a fresh generation. Results or retries tagged with an older one are
    // dropped.
    int generation = ++handoffGeneration;
    handoffPending = true;
    handoffRetries++;
    // The script returns false until the page sets __HOOKSCAN_NATIVE_READY__, so the callback can
    // tell "not ready" from "delivered". The payload is inserted as a raw JS expression and must
    // already be an object literal.
    String script =
      "(function(){if(typeof window==='undefined'||window.__HOOKSCAN_NATIVE_READY__!==true||typeof document==='undefined'||typeof CustomEvent!=='function')return false;"
        + "document.dispatchEvent(new CustomEvent('hookscan:car-handoff',{detail:"
        + payload
        + "}));return true;})()";
    try {
      bridgeWebView.evaluateJavascript(script,
          new HandoffResultCallback(this, generation, payload, bridgeWebView));
    } catch (RuntimeException ignored) {
      // A newer attempt started meanwhile owns the state, so this one leaves it alone.
      if (generation != handoffGeneration) return;
      handoffPending = false;
      scheduleHandoffRetry(bridgeWebView, generation);
    }
  }

  public final void scheduleHandoffRetry(WebView bridgeWebView, int generation) {
    // No retry once six dispatches have been made for the current payload, while paused, or after
    // the payload is cleared. Each retry waits 150 ms.
    if (generation != handoffGeneration || !isResumed || handoffRetries >= 6 || pendingHandoffPayload == null) return;
    bridgeWebView.postDelayed(new HandoffRetryTask(this, generation, 0), 150);
  }

}
