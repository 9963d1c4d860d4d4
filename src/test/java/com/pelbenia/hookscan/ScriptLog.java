package com.pelbenia.hookscan;

import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test shadow: keeps every script a web view evaluates, in order (ShadowWebView keeps only the
 * last), reports an installed WebView provider, as a device has, for Capacitor's version check,
 * and a page that loads fully (progress 100), which Capacitor waits for before onPageLoaded.
 */
@Implements(WebView.class)
public class ScriptLog extends ShadowWebView {
  public static final List<String> SCRIPTS = new ArrayList<>();

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    synchronized (SCRIPTS) {
      SCRIPTS.add(script);
    }
  }

  @Implementation
  protected int getProgress() {
    return 100;
  }

  @Implementation
  protected static PackageInfo getCurrentWebViewPackage() {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.google.android.webview";
    info.versionName = "120.0.6099.230";
    return info;
  }

  public static List<String> scripts() {
    synchronized (SCRIPTS) {
      return new ArrayList<>(SCRIPTS);
    }
  }

  public static long count(String text) {
    return scripts().stream().filter(script -> script.contains(text)).count();
  }

  public static void clear() {
    synchronized (SCRIPTS) {
      SCRIPTS.clear();
    }
  }
}
