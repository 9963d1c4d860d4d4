/*
 * Builds a snapshot of device facts for the JavaScript side of a Capacitor app and resolves the
 * call with it. getDeviceInfo reads the build constants, the resource configuration, the display
 * metrics, memory info and the current WebView package, then writes them into one JSObject. Each
 * free-text value passes through bounded, so a null becomes "unknown" and long strings are capped.
 * getAccessibilityPreferences reports only the current font scale.
 */
package com.pelbenia.hookscan;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import androidx.webkit.WebViewCompat;

@CapacitorPlugin(name = "HookScanDevice")
public class HookScanDevicePlugin extends Plugin {
    @PluginMethod
    public void getDeviceInfo(PluginCall call) {
        Context context = getContext();
        Configuration configuration = context.getResources().getConfiguration();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

        // getMemoryInfo fills memoryInfo in place. Without an ActivityManager, totalMem keeps its
        // default of 0, so both memory fields end up null.
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
        }

        // Takes the first locale of the configuration's list and uses the JVM default only when
        // that list is empty.
        Locale locale = configuration.getLocales().isEmpty() ? Locale.getDefault() : configuration.getLocales().get(0);

        String abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "unknown";
        String webViewVersion = null;
        // Converts bytes to GiB and rounds to one decimal. For example, 3_900_000_000 /
        // 1_073_741_824 ≈ 3.632, then 36.32 rounds to 36, giving 3.6.
        double ramGB = memoryInfo.totalMem > 0 ? Math.round((memoryInfo.totalMem / 1_073_741_824.0) * 10.0) / 10.0 : 0.0;

        PackageInfo webViewPackage = WebViewCompat.getCurrentWebViewPackage(context);

        if (webViewPackage == null) {
            // Fall back to asking the WebView update service for the provider package.
            try {
                Class<?> providerClass = Class.forName("android.webkit.WebViewUpdateService");
                String packageName =
                    (String) providerClass.getMethod("getCurrentWebViewPackageName").invoke(null);

                // Each listed reflection or lookup failure is swallowed, which leaves
                // webViewPackage null and drops the webViewVersion key.
                if (packageName != null) {
                    webViewPackage = context.getPackageManager().getPackageInfo(packageName, 0);
                }
            } catch (
                ClassNotFoundException
                | IllegalAccessException
                | InvocationTargetException
                | NoSuchMethodException
                | PackageManager.NameNotFoundException ignored
            ) {}
        }

        if (webViewPackage != null) webViewVersion = webViewPackage.versionName;

        JSObject info = new JSObject();
        // Manufacturer and model are joined with a space before the 80-character cap.
        info.put("model", bounded(Build.MANUFACTURER + " " + Build.MODEL, 80));
        info.put("hardwareIdentifier", bounded(Build.DEVICE, 80));
        info.put("systemName", "Android");
        info.put("systemVersion", bounded(Build.VERSION.RELEASE, 32));
        info.put("apiLevel", Build.VERSION.SDK_INT);
        info.put("architecture", bounded(abi, 32));
        info.put("screenWidthPoints", configuration.screenWidthDp);
        info.put("screenHeightPoints", configuration.screenHeightDp);
        // Rounds density to two decimals, so 2.625 becomes 262.5, rounds to 263, and gives 2.63.
        info.put("screenScale", Math.round(displayMetrics.density * 100.0) / 100.0);
        // A total of zero is reported as null rather than 0.
        info.put("physicalMemoryGB", ramGB > 0 ? ramGB : null);
        info.put("performanceMemoryGB", ramGB > 0 ? ramGB : null);
        info.put("lowMemoryDevice", activityManager != null && activityManager.isLowRamDevice());
        info.put("locale", locale != null ? locale.toLanguageTag() : "unknown");

        // The key is present only when a package was found. A package with a null versionName
        // yields "unknown" through bounded.
        if (webViewPackage != null) {
            info.put("webViewVersion", bounded(webViewVersion, 80));
        }

        call.resolve(info);
    }

    @PluginMethod
    public void getAccessibilityPreferences(PluginCall call) {
        JSObject response = new JSObject();
        // Reported as is, for example 1.3 when text is enlarged. It is not clamped here.
        float fontScale = getContext().getResources().getConfiguration().fontScale;

        response.put("textScale", fontScale);
        call.resolve(response);
    }

    /**
     * Turns null into "unknown", trims whitespace and keeps the first limit characters. An empty
     * or all-blank value stays empty.
     */
    private static String bounded(String value, int limit) {
        String text = value == null ? "unknown" : value.trim();

        if (text.length() <= limit) return text;

        return text.substring(0, limit);
    }
}
