/*
 * Answers the web layer's App Check and push requests in the direct build with fixed negative
 * results. isSupported always resolves as unsupported with provider unavailable, and getToken
 * always rejects. initializeFirebase always returns false without using its context.
 */
package com.pelbenia.hookscan;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Direct-distribution stand-in for the App Check/push plugin: it reports
 * no support and issues no tokens.
 */
@CapacitorPlugin(name = "HookScanAppCheck")
public class HookScanAppCheckPlugin extends Plugin {
  public static boolean initializeFirebase(Context ignored) {
    return false;
  }

  @PluginMethod public void isSupported(PluginCall call) {
    JSObject data = new JSObject();
    data.put("supported", false);
    data.put("provider", "unavailable");
    call.resolve(data);
  }

  @PluginMethod public void getToken(PluginCall call) {
    call.reject("Remote push alerts are unavailable in the direct APK beta");
  }
}
