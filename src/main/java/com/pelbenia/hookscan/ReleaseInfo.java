package com.pelbenia.hookscan;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed release manifest. The constructor throws unless the identity fields match exactly and
 * every other field is in range.
 */
public final class ReleaseInfo {
  public final long build;
  public final long sizeBytes;
  public final int minimumAndroidApi;
  public final String version;
  public final String filename;
  public final String sha256;

  public ReleaseInfo(JSONObject manifest) throws IOException, JSONException {
    // countries must be exactly ["US"].
    if (!"com.pelbenia.hookscan.direct".equals(
            manifest.optString("packageId"))
        || !"public-beta-direct".equals(manifest.optString("channel"))
        || !"643148b92d917f18ae9efe8db5054f618bb667db79e8e393beff00113eec4fe6"
            .equals(manifest.optString("signingCertificateSha256"))
        || manifest.optJSONArray("countries") == null
        || manifest.getJSONArray("countries").length() != 1
        || !"US".equals(manifest.getJSONArray("countries").getString(0))) {
      throw new IOException("Invalid release identity");
    }
    // Bounds passed: build 1 to 2,100,000,000, size up to 512 MiB (536,870,912 bytes), minimum API
    // 24 to 100.
    build = HookScanHelpers.optBoundedLong(manifest, "build", 1, 2_100_000_000L);
    sizeBytes = HookScanHelpers.optBoundedLong(manifest, "sizeBytes", 1, 512L * 1024L * 1024L);
    minimumAndroidApi =
        (int) HookScanHelpers.optBoundedLong(manifest, "minimumAndroidApi", 24, 100);
    version = manifest.getString("version");
    filename = manifest.getString("filename");
    sha256 = manifest.getString("sha256");
    // matches tests the whole string. sha256 must be 64 lowercase hex characters.
    if (!version.matches("[0-9A-Za-z.+-]{1,64}")
        || !filename.matches("HookScan-[0-9A-Za-z.+-]{1,96}\\.apk")
        || !sha256.matches("[a-f0-9]{64}")) {
      throw new IOException("Invalid release metadata");
    }
  }
}
