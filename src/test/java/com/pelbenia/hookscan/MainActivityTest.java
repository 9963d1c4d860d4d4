package com.pelbenia.hookscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String[] PLUGINS = {
    "HookScanApkUpdate", "HookScanAlertMonitor", "HookScanSpeech", "HookScanDevice", "HookScanPermissions",
    "HookScanWidgets", "HookScanAppCheck", "HookScanSecureSession", "HookScanSpotter"
  };

  private static long count(String event) {
    return ScriptLog.count("'" + event + "'");
  }

  @Test
  public void startLoadsTheBridgeWithNinePluginsAndLockedDownSettings() {
    MainActivity activity = BridgeTestSupport.startActivity();
    WebView webView = activity.getBridge().getWebView();
    for (String plugin : PLUGINS) assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
    assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://localhost"));
    WebSettings settings = webView.getSettings();
    assertEquals(100, settings.getTextZoom());
    assertFalse(settings.getAllowFileAccess());
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
    assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(webView));
  }

  @Test
  public void lifecycleAndMemoryChangesReachThePage() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    ScriptLog.clear();
    controller.setup();
    assertEquals(1, count("hookscan:native-foreground"));
    assertEquals(1, count("hookscan:native-active"));
    controller.pause().stop();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, count("hookscan:native-inactive"));
    assertEquals(1, count("hookscan:native-background"));

    MainActivity activity = controller.get();
    activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
    assertEquals(0, count("hookscan:native-memory-warning"));
    activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
    activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
    activity.onLowMemory();
    assertEquals(3, count("hookscan:native-memory-warning"));
    activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
    assertEquals(1, count("hookscan:text-size-changed"));
  }

  @Test
  public void thermalStateIsSentOnResumeAndOnEachChange() {
    PowerManager power = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(PowerManager.class);
    shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
    MainActivity activity = BridgeTestSupport.startActivity();
    assertTrue(ScriptLog.scripts().contains(
        "document.dispatchEvent(new CustomEvent('hookscan:native-thermal-state',{detail:{state:'serious'}}));"));
    activity.thermalMonitor.listener.onThermalStatusChanged(PowerManager.THERMAL_STATUS_CRITICAL);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(ScriptLog.scripts().contains(
        "document.dispatchEvent(new CustomEvent('hookscan:native-thermal-state',{detail:{state:'critical'}}));"));
    activity.thermalMonitor.stop();
    activity.thermalMonitor.stop();
    assertTrue(activity.thermalMonitor.stopped);
  }

  @Test
  @Config(qualifiers = "xxhdpi")
  public void insetsBecomeCssPixelsAndAKeyboardEvent() {
    MainActivity activity = BridgeTestSupport.startActivity();
    WebView webView = activity.getBridge().getWebView();
    WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(30, 96, 0, 48))
        .build();
    ViewCompat.dispatchApplyWindowInsets(webView, insets);
    shadowOf(Looper.getMainLooper()).idle();
    String script = ScriptLog.scripts().get(ScriptLog.scripts().size() - 1);
    assertTrue(script, script.contains("'--hs-android-safe-top','32px'"));
    assertTrue(script.contains("'--hs-android-safe-left','10px'"));
    assertTrue(script.contains("'--hs-android-safe-bottom','16px'"));
    assertTrue(script.contains("'hookscan:keyboard-insets',{detail:{visible:false,heightPx:"));
  }

  @Test
  public void backPressGoesToThePageAndFinishesOnlyWhenThePageLeavesIt() {
    MainActivity activity = BridgeTestSupport.startActivity();
    ShadowWebView web = shadowOf(activity.getBridge().getWebView());
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(web.getLastEvaluatedJavascript().contains("hookscan:native-back"));
    ValueCallback<String> taken = web.getLastEvaluatedJavascriptCallback();
    taken.onReceiveValue("true");
    assertFalse(activity.isFinishing());
    // An answer for an older press is ignored.
    taken.onReceiveValue("false");
    assertFalse(activity.isFinishing());

    activity.getOnBackPressedDispatcher().onBackPressed();
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void carHandoffWaitsForThePageRetriesSixTimesAndDropsOlderGenerations() {
    Intent intent = new Intent("com.pelbenia.hookscan.action.OPEN_WEATHER_REPORT")
        .putExtra("hookscan.report.category", "road");
    ScriptLog.clear();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    ShadowWebView web = shadowOf(activity.getBridge().getWebView());
    assertEquals(0, count("hookscan:car-handoff"));
    web.getWebViewClient().onPageFinished(activity.getBridge().getWebView(), web.getLastLoadedUrl());
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(web.getLastEvaluatedJavascript().contains("{detail:{\"type\":\"report\",\"reportCategory\":\"road\"}}"));
    // The page is not ready: each "false" answer retries after 150 ms, six dispatches in all.
    for (int i = 0; i < 10; i++) {
      web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }
    assertEquals(6, count("hookscan:car-handoff"));

    // A new intent starts over; the old generation's answer changes nothing.
    ValueCallback<String> stale = web.getLastEvaluatedJavascriptCallback();
    activity.onNewIntent(new Intent("com.pelbenia.hookscan.action.OPEN_WEATHER_REPORT"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(7, count("hookscan:car-handoff"));
    stale.onReceiveValue("true");
    assertNotNull(activity.pendingHandoffPayload);
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertEquals(null, activity.pendingHandoffPayload);
    List<String> scripts = ScriptLog.scripts();
    assertTrue(scripts.get(scripts.size() - 1).contains("\"reportCategory\":\"weather\""));

    // Each handoff intent reaches MainActivity without naming it.
    for (Intent handoff : new Intent[] {
        new Intent("com.pelbenia.hookscan.action.OPEN_WEATHER_REPORT"),
        new Intent("com.pelbenia.hookscan.action.OPEN_WEATHER_ALERT"),
        new Intent(Intent.ACTION_VIEW, Uri.parse("geo:35.2,-97.4")),
        new Intent("androidx.car.app.action.NAVIGATE", Uri.parse("geo:0,0?q=Norman, OK"))}) {
      ResolveInfo resolved = activity.getPackageManager().resolveActivity(handoff, PackageManager.MATCH_DEFAULT_ONLY);
      assertEquals(handoff.toString(), MainActivity.class.getName(), resolved.activityInfo.name);
    }
  }
}
