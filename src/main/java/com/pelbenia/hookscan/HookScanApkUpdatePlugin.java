/*
 * Finds, downloads, verifies and hands to the Android installer a newer build of the
 * direct-distribution app, as calls from the web layer. getState, download and install put their
 * network and file work on one single-thread worker. The busy flag and awaitingInstaller stop
 * downloads and installs from overlapping. A download reads a JSON manifest and streams the APK
 * into download.part. It then checks the archive's package, version and signer, and renames the
 * APK and manifest to pending.apk and pending.json. Install checks that pair again and asks for
 * the unknown-sources permission if needed, and progress goes out as updateProgress events.
 */
package com.pelbenia.hookscan;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Direct-beta APK update bridge. It talks only to fixed HTTPS hosts and
 * verifies the downloaded bytes and the APK signing certificate before
 * prompting the system installer.
 */
@CapacitorPlugin(name = "HookScanApkUpdate")
public class HookScanApkUpdatePlugin extends Plugin {
  private static final String ENDPOINT = "https://updates.example/downloads/android-beta.json";
  private static final String BASE = "https://updates.example/downloads/";
  /**
   * Hex SHA-256 digest of the single signing certificate that both the installed app and the
   * downloaded archive must carry. It is compared by exact string equality with signers() output,
   * so its format must match HookScanHelpers.toHex.
   */
  private static final String OWNER_CERT = "643148b92d917f18ae9efe8db5054f618bb667db79e8e393beff00113eec4fe6";
  /**
   * One thread runs every background task in submission order, so pending-file reads and writes
   * from different calls never run at the same time.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Claimed by download and install through compareAndSet and cleared when their work ends or
   * fails; while set, getState answers from lastState.
   */
  private final AtomicBoolean busy = new AtomicBoolean();
  /**
   * The open HTTPS connection, kept so cancel and handleOnDestroy can disconnect it from another
   * thread and break a blocked read.
   */
  private volatile HttpsURLConnection connection;
  private volatile boolean cancelled;
  /**
   * True from just before a settings or installer Activity starts until its result callback runs;
   * new downloads and installs are refused meanwhile.
   */
  private volatile boolean awaitingInstaller;
  private volatile boolean destroyed;
  private volatile JSObject lastState = state("idle", null, 0);

  @PluginMethod
  public void getState(PluginCall call) {
    // During work or an installer handoff the last published state is returned at once instead of
    // queuing a file check.
    if (busy.get() || awaitingInstaller) { call.resolve(lastState); return; }
    // Clears a cancel left from an earlier download, which would otherwise abort pending()'s
    // verification.
    cancelled = false;
    worker.execute(() -> getStateTask(call));
  }

  private void getStateTask(PluginCall call) {
    try {
      requireDirect(); ReleaseInfo pending = pending();
      // A verified pending pair reports ready at 100 with its build and version; any failure,
      // including a non-direct package, resolves as idle, never as a rejection.
      call.resolve(state(pending == null ? "idle" : "ready", pending, 100));
    } catch (Exception ignored) { call.resolve(state("idle", null, 0)); }
  }

  @PluginMethod
  public void cancel(PluginCall call) {
    // Only sets the flag and drops the connection; the running task sees the flag or a failed
    // read, then publishes idle and rejects its own call.
    cancelled = true; HttpURLConnection active = connection; if (active != null) active.disconnect();
    call.resolve();
  }

  @PluginMethod
  public void download(PluginCall call) {
    // compareAndSet checks and claims busy in one atomic step, so two download calls cannot both
    // start.
    if (awaitingInstaller || !busy.compareAndSet(false, true)) { call.reject("An update is already in progress."); return; }
    cancelled = false;
    publish(state("downloading", null, 0));
    worker.execute(() -> downloadTask(call));
  }

  private void downloadTask(PluginCall call) {
    ReleaseInfo release;
    File part = null;
    HttpsURLConnection downloadConnection = null;
    try {
      requireDirect();
      JSONObject manifest = fetchManifest(); release = new ReleaseInfo(manifest);
      long installedBuild = version(installed());
      // The manifest build must exceed the installed version code: installed 41 with manifest 41
      // fails here.
      if (release.build <= installedBuild) throw new IOException("No newer update");
      if (release.minimumAndroidApi > Build.VERSION.SDK_INT) throw new IOException("Android version unsupported");
      ReleaseInfo pending = null;
      // A damaged or stale pending pair just means the APK is fetched again.
      try { pending = pending(); } catch (Exception ignored) {}
      // The transfer is skipped when the verified pending file already has this manifest's build
      // and hash.
      if (pending == null || pending.build != release.build || !pending.sha256.equals(release.sha256)) {
        // Needs twice the APK size plus 10 MiB free: a 50,000,000-byte APK needs 110,485,760
        // bytes.
        if (directory().getUsableSpace() < (release.sizeBytes * 2) + 10_485_760L) throw new IOException("Free some phone storage, then try the update again.");
        part = new File(directory(), "download.part");
        downloadConnection = open(BASE + release.filename);
        long contentLength = downloadConnection.getContentLengthLong();
        // A negative length means the server sent none, so only a known length that differs from
        // the manifest is rejected here.
        if (contentLength >= 0 && contentLength != release.sizeBytes) throw new IOException("Update size mismatch");
        long started = SystemClock.elapsedRealtime(); long[] lastPercent = {-1};
        try (InputStream input = downloadConnection.getInputStream();
            FileOutputStream output = new FileOutputStream(part)) {
          // The stop condition covers cancel, destroy, or more than 600,000 ms since the transfer
          // began.
          HookScanHelpers.copyVerified(input, output, release,
            () -> cancelled || destroyed || SystemClock.elapsedRealtime() - started > 600_000,
            written -> {
              // Whole percent of sizeBytes written, e.g. 2,500,000 of 10,000,000 bytes gives 25;
              // an event goes out only when this number changes.
              int percentage = (int)(written * 100 / release.sizeBytes);
              if (percentage != lastPercent[0]) { lastPercent[0] = percentage; publish(state("downloading", release, percentage)); }
            });
          // Forces the bytes to storage before the file is parsed and renamed.
          output.getFD().sync();
        }
        // The archive is checked before it can replace pending.apk.
        verifyArchive(part, release);
        // A cancel that arrives after the copy still keeps the file from being saved.
        if (cancelled || destroyed) throw new IOException("Cancelled");
        if (!part.renameTo(apk())) throw new IOException("Could not save the update");
        // pending.json is written only after pending.apk is in place, through its own temporary
        // file and rename.
        File metadataPart = new File(directory(), "metadata.part");
        try (FileOutputStream output = new FileOutputStream(metadataPart)) {
          output.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
          output.getFD().sync();
        }
        if (!metadataPart.renameTo(metadata())) throw new IOException("Could not save update details");
      }
      // The ready state goes out as an event, and the call is resolved only while the plugin is
      // alive.
      JSObject result = state("ready", release, 100); publish(result); if (!destroyed) call.resolve(result);
    } catch (Exception e) {
      // A user cancel is reported as idle, any other failure as error.
      publish(state(cancelled ? "idle" : "error", null, 0));
      if (!destroyed) call.reject(cancelled ? "Download cancelled. You can try again." :
        "The update could not be downloaded or verified. Check your connection and phone storage, then try again.");
    } finally {
      // Removes a leftover partial file; after a successful rename this path no longer exists.
      if (part != null) part.delete();
      if (downloadConnection != null) downloadConnection.disconnect();
      // Clearing busy last lets another download or install start.
      connection = null; busy.set(false);
    }
  }

  @PluginMethod
  public void install(PluginCall call) {
    // busy stays set until the UI-thread step finishes or the checks fail.
    if (awaitingInstaller || !busy.compareAndSet(false, true)) { call.reject("An update is already in progress."); return; }
    cancelled = false; worker.execute(() -> installChecksTask(call));
  }

  private void installChecksTask(PluginCall call) {
    try {
      requireDirect();
      // pending() reads the stored APK through copyVerified and verifyArchive again before it is
      // offered.
      if (pending() == null) throw new IOException("Download an update first");
      // Checks run on the serialized worker; the installer handoff runs on the
      // Activity thread.
      getActivity().runOnUiThread(() -> launchInstallPromptTask(call));
    } catch (Exception e) {
      busy.set(false);
      call.reject("Download and verify the update before installing.");
    }
  }

  private void launchInstallPromptTask(PluginCall call) {
    try {
      // Guard the Activity state right before launching an external Activity.
      if (destroyed || getActivity().isFinishing() || getActivity().isDestroyed())
        throw new IOException("Open HookScan to update");
      // Set before any Activity starts so that calls made meanwhile are refused; cleared by either
      // result callback or by a failed launch.
      awaitingInstaller = true;
      // From API 26 the app needs the per-app unknown-sources permission; without it the settings
      // screen opens and permissionResult continues the flow.
      if (Build.VERSION.SDK_INT >= 26 &&
        !getContext().getPackageManager().canRequestPackageInstalls()) {
        startActivityForResult(call,
          new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:com.pelbenia.hookscan.direct")), "permissionResult");
      } else launchInstaller(call);
    } catch (Exception e) {
      awaitingInstaller = false;
      call.reject("Android could not open the update prompt. Try again.");
    } finally { busy.set(false); }
  }

  private void launchInstaller(PluginCall call) throws IOException {
    // The authority is the package name plus .updates and must match a FileProvider configured for
    // the cache folder holding pending.apk.
    Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".updates", apk());
    Intent intent = new Intent(Intent.ACTION_VIEW)
      .setDataAndType(uri, "application/vnd.android.package-archive");
    // The clip data and the read-grant flag let the installer read the content URI.
    intent.setClipData(ClipData.newRawUri("HookScan update", uri));
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // Asks the installer to return a result so that installerResult runs when it closes.
    intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
    startActivityForResult(call, intent, "installerResult");
  }

  @com.getcapacitor.annotation.ActivityCallback
  private void permissionResult(PluginCall call, androidx.activity.result.ActivityResult result) {
    // A lost call still clears the waiting flag.
    if (call == null) { awaitingInstaller = false; return; }
    awaitingInstaller = false;
    if (Build.VERSION.SDK_INT >= 26 &&
      !getContext().getPackageManager().canRequestPackageInstalls()) {
      call.reject("Allow updates from HookScan Beta in Android settings, then tap Install update again.");
      return;
    }
    // With permission granted, the whole install path runs again, including the busy claim and
    // pending checks.
    install(call);
  }

  @com.getcapacitor.annotation.ActivityCallback
  private void installerResult(PluginCall call, androidx.activity.result.ActivityResult result) {
    awaitingInstaller = false;
    // Report the current state once the installer returns.
    if (call != null) getState(call);
  }

  @Override
  public void handleOnDestroy() {
    // Stops events and call replies, aborts any open transfer and interrupts the worker.
    destroyed = true; cancelled = true; HttpURLConnection active = connection;
    if (active != null) active.disconnect(); worker.shutdownNow(); super.handleOnDestroy();
  }

  private void requireDirect() throws IOException {
    // All update work needs the direct-distribution package name; other builds fail here.
    if (!"com.pelbenia.hookscan.direct".equals(getContext().getPackageName())) throw new IOException("Unsupported distribution");
  }

  private HttpsURLConnection open(String url) throws IOException {
    if (cancelled || destroyed) throw new IOException("Cancelled");
    HttpsURLConnection opened = (HttpsURLConnection) new URL(url).openConnection();
    // Redirects are not followed, so only a 200 from the fixed URL is accepted.
    connection = opened; opened.setInstanceFollowRedirects(false);
    opened.setConnectTimeout(15_000); opened.setReadTimeout(30_000);
    // Identity encoding keeps the received byte count equal to Content-Length and the manifest
    // size.
    opened.setUseCaches(false); opened.setRequestProperty("Accept-Encoding", "identity");
    opened.setRequestProperty("User-Agent", "HookScanBetaUpdater/1.0 (Android)");
    // Checked again because a cancel may have come after the first check but before connection was
    // stored.
    if (cancelled || destroyed) { opened.disconnect(); throw new IOException("Cancelled"); }
    int responseCode = opened.getResponseCode();
    if (responseCode != 200) {
      opened.disconnect();
      // 403 is shown as a regional limit; any other non-200 code as server unavailable.
      throw new IOException(responseCode == 403 ? "Updates are currently available in the United States only."
        : "The update server is unavailable. Try again.");
    }
    return opened;
  }

  @SuppressWarnings("deprecation")
  private PackageInfo installed() throws PackageManager.NameNotFoundException {
    // GET_SIGNING_CERTIFICATES on API 28+, the legacy GET_SIGNATURES before.
    int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES
      : PackageManager.GET_SIGNATURES;
    return getContext().getPackageManager()
      .getPackageInfo(getContext().getPackageName(), flags);
  }

  @SuppressWarnings("deprecation")
  private static long version(PackageInfo info) {
    // From API 28 the long version code includes the major bits; older releases only have the int
    // versionCode.
    if (Build.VERSION.SDK_INT >= 28) return info.getLongVersionCode();
    return info.versionCode;
  }

  @SuppressWarnings("deprecation")
  private static String[] signers(PackageInfo info)
    throws NoSuchAlgorithmException {
    // Takes the current signers from signingInfo when available, else the legacy array; each
    // certificate becomes a SHA-256 hex digest.
    Signature[] signatures = Build.VERSION.SDK_INT >= 28 && info.signingInfo != null
      ? info.signingInfo.getApkContentsSigners() : info.signatures;
    // No signatures yields an empty array, which verifyArchive rejects through its length check.
    if (signatures == null) return new String[0];
    String[] digests = new String[signatures.length];
    for (int i = 0; i < signatures.length; i++)
      digests[i] = HookScanHelpers.toHex(MessageDigest.getInstance("SHA-256")
        .digest(signatures[i].toByteArray()));
    return digests;
  }

  private void verifyArchive(File file, ReleaseInfo release) throws PackageManager.NameNotFoundException, IOException,
    NoSuchAlgorithmException {
    PackageInfo installed = installed();
    PackageInfo archive = getContext().getPackageManager()
      .getPackageArchiveInfo(file.getAbsolutePath(),
        Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES
          : PackageManager.GET_SIGNATURES);
    // getPackageArchiveInfo returns null when the file cannot be parsed as a package.
    if (archive == null || archive.applicationInfo == null) throw new IOException("Invalid update package");
    long installedBuild = version(installed);
    String packageName = archive.packageName;
    long archiveVersion = version(archive);
    String versionName = archive.versionName;
    int minimumApi = archive.applicationInfo.minSdkVersion;
    boolean debuggable = (archive.applicationInfo.flags &
      ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    String[] archiveSigners = signers(archive);
    String[] installedSigners = signers(installed);
    // Repeated here because pending() reaches this without downloadTask's API check.
    if (release.build <= installedBuild) throw new IOException("No newer update");
    if (release.minimumAndroidApi > Build.VERSION.SDK_INT) throw new IOException("Android version unsupported");
    // Package, version code, version name and minimum SDK must match the manifest exactly, and the
    // archive must not be debuggable. Archive and installed app must each have one signer equal to
    // OWNER_CERT.
    if (!"com.pelbenia.hookscan.direct".equals(packageName) ||
      archiveVersion != release.build ||
      !release.version.equals(versionName) || minimumApi != release.minimumAndroidApi ||
      debuggable ||
      archiveSigners == null || installedSigners == null || archiveSigners.length != 1 ||
      installedSigners.length != 1 || !OWNER_CERT.equals(archiveSigners[0]) || !OWNER_CERT.equals(installedSigners[0]))
      throw new IOException("Unexpected update package");
  }

  private JSONObject fetchManifest() throws IOException, JSONException {
    HttpsURLConnection manifestConnection = open(ENDPOINT);
    try (InputStream input = manifestConnection.getInputStream()) {
      // The manifest is capped at 16,384 bytes and decoded as UTF-8.
      return new JSONObject(new String(bounded(input, 16_384), StandardCharsets.UTF_8));
    } finally { manifestConnection.disconnect(); connection = null; }
  }

  private ReleaseInfo pending() throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException,
    JSONException {
    // There is no pending update unless both files exist.
    if (!metadata().isFile() || !apk().isFile()) return null;
    ReleaseInfo release;
    try (InputStream input = new FileInputStream(metadata())) {
      release = new ReleaseInfo(new JSONObject(new String(bounded(input, 16_384), StandardCharsets.UTF_8)));
    }
    long installedBuild = version(installed());
    // A stored build at or below the installed one is deleted: after build 42 is installed, a
    // pending 42 is removed.
    if (release.build <= installedBuild) { apk().delete(); metadata().delete(); return null; }
    try (InputStream input = new FileInputStream(apk())) {
      // Reruns the verified copy into a NullOutputStream, discarding both the bytes and the
      // progress.
      HookScanHelpers.copyVerified(input, new NullOutputStream(), release, () -> cancelled || destroyed,
        value -> {});
    }
    verifyArchive(apk(), release); return release;
  }

  private void publish(JSObject value) {
    // lastState still updates after destroy; only the event is suppressed.
    lastState = value; if (!destroyed) notifyListeners("updateProgress", value);
  }

  private static JSObject state(String status, ReleaseInfo release, int percentage) {
    JSObject value = new JSObject(); value.put("status", status); value.put("percent", percentage);
    if (release != null) { value.put("build", release.build); value.put("version", release.version); }
    return value;
  }

  private File directory() throws IOException {
    File root = new File(getContext().getCacheDir(), "hookscan-updates");
    // Created on first use under the app's cache directory.
    if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Update storage unavailable");
    return root;
  }

  private File apk() throws IOException { return new File(directory(), "pending.apk"); }
  private File metadata() throws IOException { return new File(directory(), "pending.json"); }

  private byte[] bounded(InputStream input, int maximum) throws IOException {
    // Reads at most maximum bytes within 60 seconds, failing on cancellation.
    long started = SystemClock.elapsedRealtime(); ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[4_096];
    int count; while ((count = input.read(buffer)) != -1) {
      // Size is checked before writing, so exactly maximum bytes pass and one more fails. The time
      // limit is checked only after each read returns.
      if (cancelled || destroyed || SystemClock.elapsedRealtime() - started > 60_000 ||
          output.size() + count > maximum) throw new IOException("Invalid update metadata");
      output.write(buffer, 0, count);
    }
    return output.toByteArray();
  }

  // TimestampConsumer hands each timestamp here; nothing is done with it.
  static void noopTick(long timestampMillis) {}
}
