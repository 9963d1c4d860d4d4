/*
 * Decides whether algorithmic darkening is available: the framework check needs API 33. Below API
 * 29, a positive result from the inherited check also requires the current WebView package's
 * version name to start with a number of at least 105. No package found means unsupported.
 */
package app.webview.feature;

import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import webviewinfo.WebViewPackages;

public final class AlgorithmicDarkeningFeature extends WebFeature {
    /**
     * \A anchors the match at the start of the version name, so a name like "105.0.5195" yields
     * 105, while a name that starts with a letter fails find().
     */
    public final Pattern versionPattern = Pattern.compile("\\A\\d+");

    public AlgorithmicDarkeningFeature() {
        super("ALGORITHMIC_DARKENING", "ALGORITHMIC_DARKENING");
    }

    @Override
    public final boolean isFrameworkSupported() {
        return Build.VERSION.SDK_INT >= 33;
    }

    @Override
    public final boolean isSupported() {
        boolean supported = super.isSupported();
        // Below API 29 the WebView major version must be at least 105
        if (supported && Build.VERSION.SDK_INT < 29) {
            PackageInfo info = WebViewPackages.currentPackage();
            if (info == null) {
                return false;
            }
            Matcher matcher = this.versionPattern.matcher(info.versionName);
            return matcher.find() && Integer.parseInt(info.versionName.substring(matcher.start(), matcher.end())) >= 105;
        }
        return supported;
    }
}
