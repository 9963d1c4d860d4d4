/*
 * Runs one of three WebView feature checks chosen by mode, each combined with the inherited
 * versioned check created with level 2. Mode 0 also requires the current WebView package version
 * code to reach 636700000. Mode 1 reports whether multi-process is enabled in WebView. Any other
 * mode needs the MULTI_PROFILE boundary feature.
 */
package app.webview.feature;

import android.content.pm.PackageInfo;
import android.os.Build;

import boundary.BoundaryUtil;
import versions.VersionCodes;
import webviewinfo.WebViewPackages;

public final class MultiFeatureFlag extends VersionedFeature {
    public final int mode;

    public MultiFeatureFlag(int mode, String featureBoundaryFieldName, String publicFeatureName) {
        super(2, featureBoundaryFieldName, publicFeatureName);
        this.mode = mode;
    }

    @Override
    public final boolean isSupported() {
        switch (mode) {
            case 0:
                if (super.isSupported()) {
                    PackageInfo info = WebViewPackages.currentPackage();
                    // API 28 and later read the long version code, earlier levels the int
                    // versionCode; a missing package gives false.
                    if (info != null && (Build.VERSION.SDK_INT >= 28 ? VersionCodes.longVersionCode(info) : info.versionCode) >= 636700000L) {
                        return true;
                    }
                }
                return false;
            case 1:
                if (super.isSupported() && BoundaryUtil.isFeatureSupported("MULTI_PROCESS")) {
                    if (!Features.multiProcess.isSupported()) {
                        throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                    }
                    return GlueHolder.factory.getStatics().isMultiProcessEnabled();
                }
                return false;
            default:
                // The boundary check runs first, so the inherited check is skipped when
                // MULTI_PROFILE is absent.
                return BoundaryUtil.isFeatureSupported("MULTI_PROFILE") && super.isSupported();
        }
    }
}
