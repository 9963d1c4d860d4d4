/*
 * Static helpers behind the app's widgets and background work. They cache radar frames for a
 * fallback still image and for a multi-frame loop widget, and refresh the forecast from
 * api.weather.gov with ETag revalidation. They also keep a reporting record encrypted under an
 * Android Keystore AES key, filter and categorize alerts, turn launch intents into JSON handoff
 * payloads, and copy update downloads while verifying them. Network fetches (fetchForecast,
 * downloadRadarFrame) feed validation and then SharedPreferences or files in the app's storage,
 * and each reader checks that data again before use. Shared state is guarded by CACHE_LOCK, the
 * plugin's RADAR_COMMIT_LOCK and FORECAST_COMMIT_LOCK, and the class monitor for the reporting
 * record; forecast writes also compare a publication generation.
 */
package com.pelbenia.hookscan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.system.ErrnoException;
import android.system.Os;
import android.util.AtomicFile;
import android.util.Base64;
import android.widget.RemoteViews;

import com.pelbenia.hookscan.direct.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract with only static members, so it cannot be instantiated directly and is used
 * only through its static methods.
 */
public abstract class HookScanHelpers {

    /**
     * Guards every read and write of radar-loop.json. refreshRadarLoop takes it while already
     * holding RADAR_COMMIT_LOCK, so any new code needing both must take them in that same order to
     * avoid deadlock.
     */
    public static final Object CACHE_LOCK = new Object();

    /**
     * Returns the stored fallback radar frame only when current.json parses, every field agrees
     * with the snapshot, and the PNG it names passes isStoredRadarPng. Every failure, including
     * unreadable files and parse errors, yields null instead of an exception.
     */
    public static RadarCacheEntry loadCurrentRadar(Context context, RadarSnapshot snapshot) {
        if (context == null || snapshot == null || !RadarWidgetRefresher.needsFallbackRefresh(snapshot)) return null;
        File directory = new File(context.getApplicationContext().getFilesDir(), "car-radar");
        File metadataFile = new File(directory, "current.json");
        byte[] metadata = null;
        // The 4096-byte ceiling matches the limit storeRadarFrame enforces when it writes this
        // file, so anything larger was not produced by that writer.
        if (metadataFile.isFile() && metadataFile.length() > 0L && metadataFile.length() <= 4096) {
            try {
                byte[] contents = null;
                try (FileInputStream input = new FileInputStream(metadataFile);
                     ByteArrayOutputStream buffer = new ByteArrayOutputStream((int) metadataFile.length())) {
                    // The size is checked again while reading because the file can grow between
                    // length() and the reads; passing 4096 bytes leaves contents null and the
                    // method returns null.
                    byte[] chunk = new byte[16384];
                    int total = 0;
                    boolean oversized = false;
                    for (int read; (read = input.read(chunk)) >= 0;) {
                        if (read == 0) continue;
                        total += read;
                        if (total > 4096) {
                            oversized = true;
                            break;
                        }
                        buffer.write(chunk, 0, read);
                    }
                    if (!oversized) contents = buffer.toByteArray();
                }
                metadata = contents;
            } catch (Exception ignored) {}
        }
        if (metadata == null) return null;
        try {
            JSONObject object = new JSONObject(new String(metadata, StandardCharsets.UTF_8));
            // Schema 1 and the web-mercator projection are exactly what storeRadarFrame writes;
            // other layouts are rejected rather than interpreted.
            if (object.optInt("schema", 0) != 1
                || !"web-mercator".equals(object.optString("rasterProjection", ""))) return null;
            // Lowercasing matches the lowercase UUID that storeRadarFrame uses, so the image name
            // check below compares like with like.
            String revision = object.optString("revision", "").trim().toLowerCase(Locale.ROOT);
            // Rejects revisions that are not UUIDs.
            UUID.fromString(revision);
            String imageFile = object.optString("imageFile", "").trim();
            // The image name must be derived exactly from the revision, so metadata can only point
            // at a reflectivity file for its own revision inside this directory, never at another
            // file name.
            if (!imageFile.equals("reflectivity-" + revision + ".png")) return null;
            String site = object.optString("site", "").trim().toUpperCase(Locale.ROOT);
            String frameIdentity = object.optString("frameIdentity", "").trim();
            long timestamp = object.optLong("timestamp", 0L);
            long capturedAt = object.optLong("capturedAt", 0L);
            // Missing numbers default to NaN. A NaN rangeKm, for instance, makes the absolute
            // difference in radarMatches NaN, and NaN < 0.01 is false, so the entry is rejected.
            double elevation = object.optDouble("elevationDegrees", Double.NaN);
            double latitude = object.optDouble("latitude", Double.NaN);
            double longitude = object.optDouble("longitude", Double.NaN);
            double rangeKm = object.optDouble("rangeKm", Double.NaN);
            // Every check must pass: canonical range, same site, coordinates and range as the
            // snapshot, a valid N0B frame key, positive timestamps and an elevation in range.
            if (HookScanWidgetsPlugin.isCanonicalRadarRangeKm(rangeKm)
                && radarMatches(snapshot, site, latitude, longitude, rangeKm)
                && RadarWidgetRefresher.isValidRadarKey(frameIdentity, site, "N0B")
                && timestamp > 0L && capturedAt > 0L
                && RadarWidgetRefresher.isElevationInRange(elevation)) {
                File image = new File(directory, imageFile);
                if (HookScanWidgetsPlugin.isStoredRadarPng(image)) {
                    return new RadarCacheEntry(image, site, frameIdentity, timestamp, capturedAt, elevation,
                        latitude, longitude, rangeKm);
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * A missing file yields an empty record rather than an error. The stored layout is a 12-byte
     * IV followed by AES-GCM ciphertext with its 16-byte tag, so 29 bytes is the smallest record
     * holding one byte of plaintext.
     */
    public static synchronized JSONObject readReportingRecord(Context context) throws Exception {
        if (!reportingStore(context).getBaseFile().exists()) return new JSONObject();
        byte[] encoded = reportingStore(context).readFully();
        // The upper bound leaves room above the largest record the writer can produce: 15000
        // plaintext bytes plus 28 bytes of IV and tag.
        if (encoded.length < 29 || encoded.length > 16_384) throw new Exception("Invalid reporting record");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, reportingKey(), new GCMParameterSpec(128, Arrays.copyOfRange(encoded, 0, 12)));
        // The associated data must match the writer's exactly; any difference, or any change to
        // the bytes on disk, makes doFinal throw instead of returning plaintext.
        cipher.updateAAD("hookscan_spotter_reporting_v1".getBytes(StandardCharsets.UTF_8));
        byte[] plain = cipher.doFinal(Arrays.copyOfRange(encoded, 12, encoded.length));
        return new JSONObject(new String(plain, StandardCharsets.UTF_8));
    }

    /**
     * Reads the loop cache under CACHE_LOCK so that a concurrent writer's replacement is never
     * seen half-done. A missing file makes readFully throw, and callers treat that as no cache.
     */
    public static JSONObject readRadarLoopCache(Context context) throws IOException, JSONException {
        synchronized (CACHE_LOCK) {
            AtomicFile store = new AtomicFile(new File(context.getFilesDir(), "radar-loop.json"));
            // This 1.2 MB ceiling is the same one refreshRadarLoop applies before writing, so an
            // oversized file is refused before it is loaded into memory.
            if (store.getBaseFile().length() > 1_200_000L) throw new IOException("Oversized cache");
            return new JSONObject(new String(store.readFully(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Refreshes the stored forecast at most every 30 minutes unless forced. It reuses a stored
     * trusted endpoint with its ETag, or first discovers the endpoint through the points lookup,
     * then saves a summarized forecast. Failures are swallowed.
     */
    public static void refreshForecast(Context context, boolean force) {
        if (Thread.currentThread().isInterrupted()) return;
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("hookscan_widgets", Context.MODE_PRIVATE);
        ForecastRequest request;
        // Stored fields are read together under the commit lock, so the coordinates, endpoint,
        // ETag and generation all come from one consistent state.
        synchronized (HookScanWidgetsPlugin.FORECAST_COMMIT_LOCK) { request = readForecastState(preferences); }
        if (!isValidCoordinate(request.latitude, request.longitude)) return;
        long checkedAt = HookScanWidgetsPlugin.readStoredLong(preferences, "forecastCheckedAt", 0L), age = System.currentTimeMillis() - checkedAt;
        // Example: a check 10 minutes ago gives age 600000 < 1800000, so the refresh is skipped
        // unless forced. A checkedAt in the future gives a negative age and does not skip.
        if (!force && checkedAt > 0L && age >= 0L && age < 30L * 60_000L) return;

        String refreshEndpoint = request.endpoint;
        // One 20-second deadline covers both the points lookup and the forecast request, through
        // remainingForecastTimeout.
        long deadline = System.currentTimeMillis() + 20_000L;
        try {
            String refreshLocation = request.location;
            boolean knownForecast = isTrustedForecastUrl(refreshEndpoint);
            String endpoint = refreshEndpoint;
            if (!knownForecast) {
                // Locale.US keeps the decimal separator a dot, and four decimals keep the
                // coordinate path to a fixed precision.
                ForecastResponse points = fetchForecast(String.format(
                    Locale.US,
                    "https://api.weather.gov/points/%.4f,%.4f",
                    request.latitude,
                    request.longitude
                ), deadline, null);
                JSONObject pointProperties = ((JSONObject) points.json).optJSONObject("properties");
                endpoint = pointProperties == null ? "" : pointProperties.optString("forecast", "");
                // The forecast URL from the points response is checked against the same host rule
                // before it is ever requested; otherwise the refresh stops without changing state.
                if (!isTrustedForecastUrl(endpoint)) return;
                refreshLocation = forecastLocationName(refreshLocation, pointProperties);
            }
            ForecastResponse result = fetchForecast(endpoint, deadline, request.etag);
            long capturedAt = System.currentTimeMillis();
            // A 304 means the stored forecast is still current, so only its timestamps are
            // advanced through touchForecast.
            if (result.notModified) {
                touchForecast(preferences, request.generation, capturedAt);
                return;
            }
            JSONObject properties = ((JSONObject) result.json).optJSONObject("properties");
            JSONArray periods = summarizeForecastPeriods(properties == null ? null : properties.optJSONArray("periods"));
            // An empty or invalid summary leaves the previously stored forecast in place.
            if (!HookScanWidgetsPlugin.isValidForecastArray(periods)) return;
            saveForecast(preferences, request.generation, periods, refreshLocation, endpoint, request.latitude, request.longitude, result.etag, capturedAt);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } catch (Exception ignored) {
            // If the stored endpoint was not trusted, nothing came from it and there is nothing to
            // clear. Otherwise the clean-up runs only if no other writer has published since this
            // request read its generation.
            if (!isTrustedForecastUrl(refreshEndpoint)) return;
            long requestGeneration = request.generation;
            synchronized (HookScanWidgetsPlugin.FORECAST_COMMIT_LOCK) {
                if (requestGeneration != HookScanWidgetsPlugin.readStoredLong(
                    preferences,
                    "forecastPublicationGeneration",
                    0L
                )) return;
                preferences.edit()
                    .remove("forecastEndpoint")
                    .remove("forecastEtag")
                    // Keep the last valid forecast but force endpoint re-discovery.
                    .putLong(
                        "forecastPublicationGeneration",
                        HookScanWidgetsPlugin.nextForecastPublicationGeneration(requestGeneration)
                    )
                    .commit();
            }
        }
    }

    /**
     * Builds the radar loop cache. It downloads a manifest, checks it against the current
     * snapshot, fetches up to the last four frames, downsizes each to a 224-pixel PNG stored as
     * base64, and writes radar-loop.json. Any failure leaves the existing cache untouched.
     */
    public static void refreshRadarLoop(Context context, boolean urgent) {
        RadarSnapshot snapshot = HookScanWidgetsPlugin.readRadarSnapshot(context);
        if (snapshot == null || !RadarWidgetRefresher.isElevationInRange(snapshot.elevation)) return;
        RadarProduct product = RadarWidgetRefresher.parseProduct(snapshot.product);
        // The site goes straight into the URL path, so only four uppercase letters or digits are
        // accepted.
        if (product == null || !snapshot.site.matches("[A-Z0-9]{4}")) return;
        long now = System.currentTimeMillis();
        try {
            // Skips the download when the cache already holds this selection and was checked less
            // than 30 seconds ago (urgent) or 5 minutes ago. A missing or corrupt cache throws, is
            // ignored, and lets the download proceed.
            JSONObject cached = readRadarLoopCache(context);
            long cacheAge = now - cached.getLong("checked");
            if (radarSelectionKey(snapshot).equals(cached.getString("selection")) &&
                cacheAge >= 0L &&
                cacheAge < (urgent ? 30_000L : 5L * 60_000L)) return;
        } catch (Exception ignored) {}

        try {
            // The range must be a whole number of kilometres from 50 to 460. Example: 230.0
            // passes, while 230.5 casts to 230, which differs from 230.5, so the method returns.
            int requestedRange = (int) snapshot.rangeKm;
            if (requestedRange != snapshot.rangeKm || requestedRange < 50 || requestedRange > 460) return;
            String base = "/api/radar/watch/" + snapshot.site + "/" + product.name;
            JSONObject manifest = new JSONObject(new String(
                downloadRadarFrame(
                    new URL("https://radar-service.example" + base + "/frames?range=" + requestedRange),
                    1_000_000
                ).body,
                StandardCharsets.UTF_8
            ));
            long generated = Instant.parse(manifest.getString("generated")).toEpochMilli();
            // The manifest must echo the requested site, product, range and projection, and must
            // have been generated no more than 3 minutes ago and no more than 5 minutes in the
            // future.
            if (!snapshot.site.equals(manifest.getString("site")) ||
                !product.name.equals(manifest.getString("product")) ||
                requestedRange != manifest.getInt("range") ||
                !"web-mercator".equals(manifest.getString("projection")) ||
                now - generated > 3L * 60_000L || generated - now > 5L * 60_000L) throw new IOException("Mismatched manifest");

            JSONArray source = manifest.getJSONArray("frames"), frames = new JSONArray();
            // One to six frames are accepted, but only the newest four are fetched. Example: with
            // 6 frames the loop starts at index 2, and with 3 frames it starts at 0.
            if (source.length() < 1 || source.length() > 6) throw new IOException("Frame count");
            long previous = 0L;
            for (int index = Math.max(0, source.length() - 4); index < source.length(); index++) {
                JSONObject frame = source.getJSONObject(index);
                long time = Instant.parse(frame.getString("time")).toEpochMilli();
                // Frame times must strictly increase. Because previous starts at 0, the first
                // frame only needs a positive time, and every frame must be within 30 minutes past
                // or 5 minutes future.
                if (time <= previous || now - time > 30L * 60_000L || time - now > 5L * 60_000L) {
                    throw new IOException("Frame time");
                }
                // The frame path is rebuilt from already validated values and must equal the
                // manifest's url, so the manifest cannot direct the download elsewhere.
                String frameUrl = base + "/frame.png?range=" + requestedRange + "&time=" + time;
                if (!frameUrl.equals(frame.getString("url"))) throw new IOException("Frame URL");
                RadarDownload download = downloadRadarFrame(new URL("https://radar-service.example" + frameUrl), 2_000_000);
                // The response headers must confirm the frame. volumeTime is epoch milliseconds
                // equal to the manifest time, and radarTime is an ISO instant from 5 seconds
                // before to 3 minutes after it. The stored frame time is this radar time.
                long volume = Instant.parse(download.radarTime).toEpochMilli();
                if (!"image/png".equals(download.contentType) || !snapshot.site.equals(download.site) ||
                    !product.name.equals(download.product) || Long.parseLong(download.volumeTime) != time ||
                    volume - time < -5_000L || volume - time > 3L * 60_000L) throw new IOException("Frame headers");
                byte[] body = download.body;
                // A bounds-only decode reads just the dimensions, so images other than 512x512 are
                // rejected before a full bitmap is allocated.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(body, 0, body.length, bounds);
                if (bounds.outWidth != 512 || bounds.outHeight != 512) throw new IOException("Frame size");
                Bitmap full = BitmapFactory.decodeByteArray(body, 0, body.length);
                if (full == null) throw new IOException("Frame decode");
                Bitmap small = Bitmap.createScaledBitmap(full, 224, 224, true);
                // createScaledBitmap can return the source bitmap itself, so the source is
                // recycled only when a separate scaled copy exists.
                if (small != full) full.recycle();
                ByteArrayOutputStream scaled = new ByteArrayOutputStream();
                small.compress(Bitmap.CompressFormat.PNG, 100, scaled);
                small.recycle();
                frames.put(new JSONObject().put("time", volume).put("png", Base64.encodeToString(scaled.toByteArray(), Base64.NO_WRAP)));
                previous = time;
            }
            // Map and warning data are copied as given for updateLoopWidget. When the manifest
            // lacks them, org.json treats a null put as removal, so the key is simply absent.
            byte[] serialized = new JSONObject()
                .put("selection", radarSelectionKey(snapshot))
                .put("checked", now)
                .put("frames", frames)
                .put("map", manifest.optJSONObject("map"))
                .put("warnings", manifest.optJSONArray("warnings"))
                .put("warningsAvailable", manifest.optBoolean("warningsAvailable", false))
                .toString()
                .getBytes(StandardCharsets.UTF_8);
            // Matches the limit readRadarLoopCache enforces, so the reader never refuses a cache
            // this writer produced.
            if (serialized.length > 1_200_000) throw new IOException("Cache limit");
            synchronized (HookScanWidgetsPlugin.RADAR_COMMIT_LOCK) {
                // The snapshot is read again under the commit lock, and the result is discarded if
                // the selection changed during the download or the thread was interrupted.
                RadarSnapshot current = HookScanWidgetsPlugin.readRadarSnapshot(context);
                if (Thread.currentThread().isInterrupted() || current == null ||
                    !radarSelectionKey(snapshot).equals(radarSelectionKey(current))) return;
                synchronized (CACHE_LOCK) {
                    context.getFilesDir().mkdirs();
                    AtomicFile store = new AtomicFile(new File(context.getFilesDir(), "radar-loop.json"));
                    FileOutputStream writer = store.startWrite();
                    // On failure, failWrite abandons the new data and the previous radar-loop.json
                    // stays as it was.
                    try { writer.write(serialized); store.finishWrite(writer); } catch (Exception error) { store.failWrite(writer); throw error; }
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Converts a 20-second total budget measured from start into a per-call timeout. Example:
     * start 0 and clock 15000 gives 5000. An exhausted budget throws SocketTimeoutException, which
     * is itself an InterruptedIOException.
     */
    public static int remainingAlertTimeout(long start, MillisClock clock)
        throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Alert check cancelled");
        }
        long remaining = 20_000L - (clock.getAsLong() - start);
        if (remaining <= 0L) {
            throw new SocketTimeoutException("Alert download exceeded total time limit");
        }
        return (int) Math.min(20_000L, remaining);
    }

    /**
     * Returns the smaller of maximum and the time left before deadline, but at least 1 ms, because
     * a timeout of 0 means no timeout to URLConnection. Example: 3000 ms left with maximum 8000
     * gives 3000.
     */
    public static int remainingForecastTimeout(long deadline, int maximum)
        throws InterruptedException, SocketTimeoutException {
        checkForecastCancelled();
        long remaining = deadline - System.currentTimeMillis();
        if (remaining <= 0L) throw new SocketTimeoutException("Forecast refresh timed out");
        return (int) Math.max(1L, Math.min(maximum, remaining));
    }

    public static void checkForecastCancelled() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException("Forecast refresh cancelled");
    }

    /**
     * The site is compared case-insensitively after trimming, and the range must agree within 0.01
     * km; a NaN range never matches.
     */
    public static boolean radarMatches(
        RadarSnapshot snapshot, String site, double latitude, double longitude, double range
    ) {
        return snapshot != null && site != null
            && snapshot.site.equalsIgnoreCase(site.trim())
            && HookScanWidgetsPlugin.radarResponseCoordinatesMatch(snapshot.latitude, snapshot.longitude, latitude, longitude)
            && Math.abs(snapshot.rangeKm - range) < 0.01;
    }

    /**
     * Runs each Callable in tasks on the executor and passes every outcome to the notifier in
     * completion order. Task failures and cancellations are wrapped in TaskResult rather than
     * thrown, so one failing task does not stop the reporting of the others.
     */
    public static void completeAll(
        ArrayList tasks,
        ExecutorService executor,
        AlertNotifier notifier
    ) throws InterruptedException {
        ExecutorCompletionService completion = new ExecutorCompletionService(executor);
        ArrayList futures = new ArrayList();
        try {
            for (Object task : tasks) {
                futures.add(completion.submit((Callable) task));
            }
            // take() is called once per task, so with an empty list the loop does nothing. An
            // interrupt while waiting propagates as InterruptedException.
            for (int index = 0; index < tasks.size(); index++) {
                Future future = completion.take();
                TaskResult result;
                try {
                    result = new TaskResult(future.get(), null);
                } catch (ExecutionException | CancellationException error) {
                    result = new TaskResult(null, error);
                }
                notifier.accept(result);
            }
        } finally {
            // Cancelling every future here has no effect on finished tasks, but it stops the rest
            // when take() is interrupted or the notifier throws.
            for (Object future : futures) {
                ((Future) future).cancel(true);
            }
        }
    }

    /**
     * Encrypts the record under the Keystore key and replaces the stored file atomically, writing
     * the cipher's IV followed by the ciphertext and tag, which is the layout readReportingRecord
     * expects.
     */
    public static synchronized void writeReportingRecord(Context context, JSONObject record) throws Exception {
        byte[] plain = record.toString().getBytes(StandardCharsets.UTF_8);
        // The 15000-byte plaintext cap keeps the encrypted file, at 28 bytes larger, below the
        // reader's 16384-byte limit.
        if (plain.length > 15_000) throw new Exception("Reporting record too large");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher generates one; getIV() must then be written first so
        // the reader can rebuild the GCMParameterSpec.
        cipher.init(Cipher.ENCRYPT_MODE, reportingKey());
        cipher.updateAAD("hookscan_spotter_reporting_v1".getBytes(StandardCharsets.UTF_8));
        AtomicFile store = reportingStore(context);
        FileOutputStream output = null;
        try {
            output = store.startWrite();
            output.write(cipher.getIV());
            output.write(cipher.doFinal(plain));
            store.finishWrite(output);
        } catch (Exception error) {
            // failWrite discards the partial file, so a failed write leaves the previous record
            // readable.
            if (output != null) store.failWrite(output);
            throw error;
        }
    }

    /**
     * Decides whether an alert should produce a notification. It needs an unseen non-empty id, an
     * actual Alert or Update message, a sent time no more than 1 minute in the future, and an end
     * time still ahead. Its ends field wins over expires.
     */
    public static boolean isNewAlert(JSONObject alert, JSONObject seen, boolean initializing, long now, long sessionStart) {
        String id = alert.optString("id");
        long sent = 0L;
        // Unparseable or missing timestamps stay 0, which fails the sent > 0 test, or the
        // effectiveEnd > now test when neither end field parses.
        try { sent = OffsetDateTime.parse(alert.optString("sent")).toInstant().toEpochMilli(); } catch (Exception ignored) {}
        long expires = 0L;
        try { expires = OffsetDateTime.parse(alert.optString("expires")).toInstant().toEpochMilli(); } catch (Exception ignored) {}
        long ends = 0L;
        try { ends = OffsetDateTime.parse(alert.optString("ends")).toInstant().toEpochMilli(); } catch (Exception ignored) {}
        long effectiveEnd = ends > 0L ? ends : expires;
        // With a session start, only alerts sent since then count. Without one, none count while
        // initializing, and otherwise an alert counts if sent within 10 minutes: now 1000000 and
        // sent 500000 give 500000 <= 600000.
        boolean sentInWindow = sessionStart > 0L
            ? sent >= sessionStart
            : !initializing && now - sent <= 600_000L;
        return sentInWindow && !id.isEmpty() && !seen.has(id) && sent > 0L &&
            sent <= now + 60_000L && effectiveEnd > now &&
            "Actual".equals(alert.optString("status")) &&
            !"Cancel".equals(alert.optString("messageType")) &&
            ("Alert".equals(alert.optString("messageType")) || "Update".equals(alert.optString("messageType")));
    }

    /**
     * Doubles are stored as raw long bits, as saveForecast writes them. A missing key gives NaN,
     * and the Long.MAX_VALUE fallback is mapped to NaN as well, which is also what those bits
     * decode to.
     */
    public static double readStoredDouble(SharedPreferences preferences, String key) {
        if (!preferences.contains(key)) return Double.NaN;
        long serialized = HookScanWidgetsPlugin.readStoredLong(preferences, key, Long.MAX_VALUE);
        return serialized == Long.MAX_VALUE ? Double.NaN : Double.longBitsToDouble(serialized);
    }

    /**
     * Deep-copies each snapshot entry and stamps it with monitorSubscribedAt. The value is the
     * positive time from the previous entry with the same baselineKey when preservePrevious is
     * set, and monitorRevision otherwise. Null entries are dropped, and if previous repeats a key
     * the last one wins.
     */
    public static JSONArray applyMonitorSubscribedAt(
        com.getcapacitor.JSArray snapshot,
        JSONArray previous,
        boolean preservePrevious,
        long monitorRevision
    ) throws JSONException {
        HashMap baselineTimes = new HashMap();
        if (preservePrevious && previous != null) {
            for (int index = 0; index < previous.length(); index++) {
                JSONObject item = previous.optJSONObject(index);
                if (item != null && item.optLong("monitorSubscribedAt") > 0L) {
                    baselineTimes.put(baselineKey(item), item.optLong("monitorSubscribedAt"));
                }
            }
        }
        JSONArray copy = new JSONArray();
        for (int index = 0; index < snapshot.length(); index++) {
            JSONObject item = snapshot.optJSONObject(index);
            if (item != null) {
                // Re-parsing the entry's JSON text gives an independent copy, so adding the field
                // does not change the caller's snapshot objects.
                JSONObject sanitized = new JSONObject(item.toString());
                sanitized.put("monitorSubscribedAt", baselineTimes.getOrDefault(baselineKey(item), monitorRevision));
                copy.put(sanitized);
            }
        }
        return copy;
    }

    /**
     * NaN and infinite values fail the isFinite checks, so unset coordinates read as NaN are never
     * accepted.
     */
    public static boolean isValidCoordinate(double latitude, double longitude) {
        return Double.isFinite(latitude) && Double.isFinite(longitude) &&
            latitude >= -90.0 && latitude <= 90.0 && longitude >= -180.0 && longitude <= 180.0;
    }

    /**
     * Requires the key to be present, since get throws JSONException when it is absent. The value
     * must be a Number holding an exact integer within the bounds; 3.5 fails because its long
     * value 3 differs from 3.5.
     */
    public static long optBoundedLong(JSONObject object, String key, long minimum, long maximum)
        throws IOException, JSONException {
        Object value = object.get(key);
        if (!(value instanceof Number)) throw new IOException("Invalid numeric metadata");
        Number number = (Number) value;
        double decimal = number.doubleValue();
        long integer = number.longValue();
        if (!Double.isFinite(decimal) || decimal != integer || integer < minimum || integer > maximum) {
            throw new IOException("Invalid numeric metadata");
        }
        return integer;
    }

    /**
     * Fills the loop container with one frame view per cached frame and returns the bitmaps it
     * created, so the caller can recycle them after the update is pushed. Any failure recycles
     * them and returns an empty list.
     */
    public static ArrayList updateLoopWidget(Context context, RemoteViews views, RadarSnapshot snapshot) {
        ArrayList bitmaps = new ArrayList();
        if (snapshot == null) return bitmaps;
        try {
            JSONObject loop = readRadarLoopCache(context);
            long now = System.currentTimeMillis(), checked = loop.getLong("checked");
            JSONArray frames = loop.getJSONArray("frames");
            // The cache must belong to the current selection, have been checked within 10 minutes
            // and no more than 5 minutes in the future, and hold 2 to 4 frames; a single frame is
            // not shown as a loop.
            if (!radarSelectionKey(snapshot).equals(loop.getString("selection")) ||
                now - checked > 10L * 60_000L || checked > now + 5L * 60_000L ||
                frames.length() < 2 || frames.length() > 4) return bitmaps;
            // The newest loop frame may be at most 1 second older than the snapshot, so the loop
            // never shows older radar than the still image it replaces.
            if (frames.getJSONObject(frames.length() - 1).getLong("time") < snapshot.timestamp - 1_000L) return bitmaps;
            ArrayList loopViews = new ArrayList();
            for (int index = 0; index < frames.length(); index++) {
                JSONObject item = frames.getJSONObject(index);
                long frameTime = item.getLong("time");
                // One stale or undecodable frame abandons the whole loop rather than showing a
                // partial one.
                if (now - frameTime > 30L * 60_000L || frameTime > now + 5L * 60_000L) throw new IOException("Stale");
                byte[] raw = Base64.decode(item.getString("png"), Base64.NO_WRAP);
                Bitmap png = BitmapFactory.decodeByteArray(raw, 0, raw.length);
                if (png == null) throw new IOException("Image");
                // Each frame is drawn onto a fresh dark 224x224 canvas. Map outlines go on top in
                // grey at 0.8 px, then unexpired warnings in their own color at 1.7 px.
                Bitmap rendered = Bitmap.createBitmap(224, 224, Bitmap.Config.ARGB_8888);
                bitmaps.add(rendered);
                Canvas canvas = new Canvas(rendered);
                canvas.drawColor(Color.rgb(6, 12, 16));
                canvas.drawBitmap(png, null, new Rect(0, 0, 224, 224), null);
                png.recycle();
                JSONObject map = loop.optJSONObject("map");
                if (map != null) drawPaths(canvas, map.optJSONArray("paths"), 0xff71808b, .8f);
                JSONArray warnings = loop.optJSONArray("warnings");
                boolean showWarnings = loop.optBoolean("warningsAvailable", false);
                if (showWarnings && warnings != null) {
                    for (int warningIndex = 0; warningIndex < warnings.length(); warningIndex++) {
                        JSONObject warning = warnings.getJSONObject(warningIndex);
                        if (Instant.parse(warning.getString("expires")).toEpochMilli() > now) {
                            // A malformed color string makes parseColor throw, and that is handled
                            // like any other failure: the loop is dropped.
                            drawPaths(canvas, warning.optJSONArray("paths"), Color.parseColor(warning.getString("color")), 1.7f);
                        }
                    }
                }
                RemoteViews frame = new RemoteViews(context.getPackageName(), R.layout.hookscan_widget_loop_frame);
                frame.setImageViewBitmap(R.id.hookscan_loop_image, rendered);
                DateFormat formatter = android.text.format.DateFormat.getTimeFormat(context);
                frame.setTextViewText(R.id.hookscan_loop_time, "Scan " + formatter.format(new Date(frameTime)) + " \u00b7 " +
                    (showWarnings ? "Warnings checked " + formatter.format(new Date(checked)) : "Warnings unavailable"));
                loopViews.add(frame);
            }
            // The views are changed only after every frame has been built, so a failure earlier
            // leaves the existing widget layout untouched.
            views.removeAllViews(R.id.hookscan_widget_loop);
            for (Object frame : loopViews) views.addView(R.id.hookscan_widget_loop, (RemoteViews) frame);
            views.setViewVisibility(R.id.hookscan_widget_loop, android.view.View.VISIBLE);
            views.setViewVisibility(R.id.hookscan_radar_widget_image, android.view.View.GONE);
            views.setViewVisibility(R.id.hookscan_radar_widget_attribution, android.view.View.GONE);
            return bitmaps;
        } catch (Exception ignored) {
            for (Object bitmap : bitmaps) ((Bitmap) bitmap).recycle();
            bitmaps.clear();
            return bitmaps;
        }
    }

    /**
     * Writes to a sibling .tmp file, forces it to storage with sync, then renames it over the
     * destination. Readers therefore see either the old or the new contents, provided both files
     * are on the same file system as rename requires.
     */
    public static void writeFileAtomically(File destination, byte[] contents)
        throws ErrnoException, IOException {
        File temporary = new File(destination.getParentFile(), destination.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(contents);
            output.flush();
            output.getFD().sync();
        }
        try {
            // If the rename fails, the temporary file is deleted and the destination keeps its
            // previous contents.
            Os.rename(temporary.getAbsolutePath(), destination.getAbsolutePath());
        } catch (Exception error) {
            //noinspection ResultOfMethodCallIgnored
            temporary.delete();
            throw error;
        }
    }

    /**
     * Collapses each run of whitespace to one space and trims, so "  a \n b " becomes "a b". Empty
     * input takes the fallback, and the result is cut to maximumLength characters.
     */
    public static String limitText(int maximumLength, String value, String fallback) {
        String normalized = value == null ? "" : value.replaceAll("\\s+", " ").trim();
        if (normalized.isEmpty()) normalized = fallback == null ? "" : fallback;
        return normalized.length() <= maximumLength
            ? normalized
            : normalized.substring(0, maximumLength);
    }

    /**
     * Collects the forecast inputs from preferences. When the saved forecast coordinates are
     * missing or invalid, the radar coordinates are used instead, so a forecast can start before
     * one has ever been saved.
     */
    public static ForecastRequest readForecastState(SharedPreferences preferences) {
        double latitude = readStoredDouble(preferences, "forecastLatitude");
        double longitude = readStoredDouble(preferences, "forecastLongitude");
        if (!isValidCoordinate(latitude, longitude)) {
            latitude = readStoredDouble(preferences, "radarLatitude");
            longitude = readStoredDouble(preferences, "radarLongitude");
        }
        return new ForecastRequest(
            latitude,
            longitude,
            HookScanWidgetsPlugin.readStoredString(preferences, "forecastEndpoint", ""),
            HookScanWidgetsPlugin.readStoredString(preferences, "forecastEtag", ""),
            HookScanWidgetsPlugin.readStoredString(preferences, "forecastLocation", "Local forecast"),
            HookScanWidgetsPlugin.readStoredLong(preferences, "forecastPublicationGeneration", 0L)
        );
    }

    /**
     * Saves a new fallback radar frame and its metadata under car-radar. It runs only if the frame
     * still matches the current snapshot, is newer than any fresh cached frame, and was observed
     * between 30 minutes ago and 5 minutes ahead.
     */
    public static void storeRadarFrame(
        Context context,
        RadarSnapshot snapshot,
        byte[] png,
        String frameIdentity,
        long sourceTime,
        double radarElevation,
        double latitude,
        double longitude
    )
        throws ErrnoException, IOException, JSONException {
        // Cheap checks run before the lock is taken; the snapshot itself is checked again once the
        // lock is held.
        if (png == null || !RadarWidgetRefresher.needsFallbackRefresh(snapshot)
            || !HookScanWidgetsPlugin.isExactRadarRefreshPng(png)) return;
        Context application = context.getApplicationContext();
        synchronized (HookScanWidgetsPlugin.RADAR_COMMIT_LOCK) {
            RadarSnapshot current = HookScanWidgetsPlugin.readRadarSnapshot(application);
            // The snapshot is read again under the lock, and the frame is dropped if the site,
            // position (within 1e-6 degrees) or range (within 0.001 km) changed meanwhile. The
            // negated < tests also reject a NaN difference.
            if (current == null || !RadarWidgetRefresher.needsFallbackRefresh(current)
                || !current.site.equalsIgnoreCase(snapshot.site)
                || !(Math.abs(current.latitude - snapshot.latitude) < .000001)
                || !(Math.abs(current.longitude - snapshot.longitude) < .000001)
                || !(Math.abs(current.rangeKm - snapshot.rangeKm) < .001)
                || !radarMatches(current, current.site, latitude, longitude, current.rangeKm)
                || !RadarWidgetRefresher.isValidRadarKey(
                    frameIdentity,
                    current.site.toUpperCase(Locale.ROOT),
                    "N0B"
                ) || !RadarWidgetRefresher.isElevationInRange(radarElevation)) return;
            RadarCacheEntry existing = loadCurrentRadar(application, current);
            long now = System.currentTimeMillis(), cachedTime = RadarTimeParser.isFreshCacheEntry(existing, now)
                ? existing.observedTime : 0L;
            // Example: if the fresh cached frame was observed at 1000, a source time of 1000 or
            // less is refused, so a frame is only ever replaced by a newer one.
            if (sourceTime <= cachedTime || sourceTime < now - 30L * 60_000L
                || sourceTime > now + 5L * 60_000L) return;

            File directory = new File(application.getFilesDir(), "car-radar");
            if (!directory.isDirectory() && !directory.mkdirs()) return;
            // A new random revision per frame gives each image a unique file name, so the image
            // being written never overwrites the one current.json still points at.
            String revision = UUID.randomUUID().toString().toLowerCase(Locale.ROOT);
            String fileName = "reflectivity-" + revision + ".png";
            File image = new File(directory, fileName);
            byte[] metadata = new JSONObject()
                .put("schema", 1)
                .put("revision", revision)
                .put("imageFile", fileName)
                .put("site", current.site.toUpperCase(Locale.ROOT))
                .put("frameIdentity", frameIdentity)
                .put("timestamp", sourceTime)
                .put("capturedAt", now)
                .put("rasterProjection", "web-mercator")
                .put("elevationDegrees", radarElevation)
                .put("latitude", current.latitude)
                .put("longitude", current.longitude)
                .put("rangeKm", current.rangeKm)
                .toString()
                .getBytes(StandardCharsets.UTF_8);
            if (metadata.length > 4096) return;
            try {
                // The image is written before current.json, so the metadata switches to the new
                // revision only after its image is in place.
                writeFileAtomically(image, png);
                writeFileAtomically(new File(directory, "current.json"), metadata);
            } catch (Exception error) {
                //noinspection ResultOfMethodCallIgnored
                image.delete();
                throw error;
            }
            File[] frames = directory.listFiles((parent, name) -> name.startsWith("reflectivity-") && name.endsWith(".png"));
            if (frames != null && frames.length > 2) {
                Arrays.sort(
                    frames,
                    Comparator.comparingLong(File::lastModified).reversed()
                );
                // Keep the new frame and the most recent older one.
                int retained = 0;
                for (File frame : frames) {
                    // retained counts only images other than the new one. The first of those in
                    // newest-first order sees 0 and is kept, and each later one is deleted.
                    // Example: new, A, B, C sorted keeps new and A.
                    if (!frame.getName().equals(fileName) && retained++ != 0) {
                        //noinspection ResultOfMethodCallIgnored
                        frame.delete();
                    }
                }
            }
            // The revision is published only after both files are committed; apply() stores it in
            // the background.
            application.getSharedPreferences("hookscan_widgets", Context.MODE_PRIVATE)
                .edit()
                .putString("radarCarRevision", revision)
                .apply();
        }
    }

    /**
     * Stores a forecast only if the publication generation still equals the one the request read,
     * then advances it, all under the commit lock. It returns false for a stale request, or the
     * result of the synchronous commit.
     */
    public static boolean saveForecast(
        SharedPreferences preferences,
        long expectedGeneration,
        JSONArray forecast,
        String location,
        String endpoint,
        double latitude,
        double longitude,
        String eTag,
        long capturedAt
    ) {
        synchronized (HookScanWidgetsPlugin.FORECAST_COMMIT_LOCK) {
            if (expectedGeneration != HookScanWidgetsPlugin.readStoredLong(
                preferences,
                "forecastPublicationGeneration",
                0L
            )) return false;
            SharedPreferences.Editor editor = preferences.edit()
                .putString("forecastJson", forecast.toString())
                .putString("forecastLocation", limitText(80, location, "Local forecast"))
                .putString("forecastEndpoint", endpoint)
                .putLong("forecastLatitude", Double.doubleToRawLongBits(latitude))
                .putLong("forecastLongitude", Double.doubleToRawLongBits(longitude))
                .putLong("forecastCapturedAt", capturedAt)
                .putLong("forecastCheckedAt", capturedAt)
                .putLong(
                    "forecastPublicationGeneration",
                    HookScanWidgetsPlugin.nextForecastPublicationGeneration(expectedGeneration)
                );
            // An empty ETag removes the stored one, so a validator from an earlier response is
            // never sent along with the new endpoint.
            if (eTag != null && !eTag.isEmpty()) editor.putString("forecastEtag", eTag);
            else editor.remove("forecastEtag");
            return editor.commit();
        }
    }

    /**
     * Handles a 304 response. It advances the timestamps and generation only if the generation is
     * unchanged and the stored forecast is still valid, so a not-modified reply cannot extend a
     * forecast that is missing or corrupt.
     */
    public static boolean touchForecast(
        SharedPreferences preferences,
        long expectedGeneration,
        long checkedAt
    ) {
        synchronized (HookScanWidgetsPlugin.FORECAST_COMMIT_LOCK) {
            if (expectedGeneration != HookScanWidgetsPlugin.readStoredLong(
                preferences,
                "forecastPublicationGeneration",
                0L
            )) return false;
            JSONArray stored;
            try {
                // Unparseable stored JSON is treated as an empty array, which then fails the
                // validity check.
                stored = new JSONArray(HookScanWidgetsPlugin.readStoredString(preferences, "forecastJson", "[]"));
            } catch (Exception ignored) {
                stored = new JSONArray();
            }
            if (!HookScanWidgetsPlugin.isValidForecastArray(stored)) return false;
            return preferences.edit()
                .putLong("forecastCapturedAt", checkedAt)
                .putLong("forecastCheckedAt", checkedAt)
                .putLong(
                    "forecastPublicationGeneration",
                    HookScanWidgetsPlugin.nextForecastPublicationGeneration(expectedGeneration)
                )
                .commit();
        }
    }

    /**
     * Streams an update artifact to output while hashing it with SHA-256. It fails on
     * cancellation, as soon as more bytes arrive than expected, or when the final size or digest
     * differs. Nothing here removes bytes already written to output.
     */
    public static void copyVerified(
        InputStream input,
        OutputStream output,
        ReleaseInfo artifact,
        BooleanSupplier cancelled,
        LongConsumer progress
    ) throws IOException, NoSuchAlgorithmException {
        long expectedSize = artifact.sizeBytes;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65_536];
        long total = 0L;
        for (int read; (read = input.read(buffer)) != -1;) {
            if (cancelled.getAsBoolean()) throw new IOException("Cancelled");
            total += read;
            if (total > expectedSize) throw new IOException("Oversized update");
            digest.update(buffer, 0, read);
            output.write(buffer, 0, read);
            progress.accept(total);
        }
        // toHex produces lowercase hex and equals is case-sensitive, so artifact.sha256 must also
        // be lowercase.
        if (cancelled.getAsBoolean() || total != expectedSize || !artifact.sha256.equals(toHex(digest.digest()))) {
            throw new IOException("Update checksum mismatch");
        }
    }

    /**
     * Reporting counts as active only when the decrypted record is enabled and its token and
     * revision both match. Read or decrypt failures return false, and so does a missing file,
     * whose empty record has no enabled flag.
     */
    public static synchronized boolean isReportingActive(Context context, String token, long revision) {
        try {
            JSONObject record = readReportingRecord(context);
            return record.optBoolean("enabled") && record.optString("token").equals(token)
                && record.optLong("revision") == revision;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Reorders at most the first 20 baselines: subscribed ones first, then the rest, each group
     * keeping its original order. Example: A(sub), B, C(sub) gives A, C, B.
     */
    public static JSONArray subscribedFirst(JSONArray baselines, Set subscribedKeys) {
        JSONArray ordered = new JSONArray();
        boolean[] passes = {true, false};
        for (boolean subscribed : passes) {
            for (int index = 0; index < Math.min(20, baselines.length()); index++) {
                JSONObject item = baselines.optJSONObject(index);
                if (item != null && subscribedKeys.contains(baselineKey(item)) == subscribed) {
                    ordered.put(item);
                }
            }
        }
        return ordered;
    }

    /**
     * Cleans a text extra. Control characters other than newline and tab become spaces, whitespace
     * collapses, and a literal "null" becomes empty. Over-long text is cut by code points so that,
     * with the ellipsis, it has exactly maximumCodePoints: "abcdefg" with 5 gives "abcd…".
     */
    public static String readIntentText(Intent intent, String key, int maximumCodePoints) {
        String extra = intent.getStringExtra(key);
        String text = extra == null
            ? ""
            : extra.replaceAll("[\\p{Cc}&&[^\\n\\t]]", " ").replaceAll("\\s+", " ").trim();
        if ("null".equalsIgnoreCase(text)) text = "";
        if (text.codePointCount(0, text.length()) <= maximumCodePoints) return text;
        if (maximumCodePoints <= 0) return "";
        if (maximumCodePoints == 1) return new String(Character.toChars(text.codePointAt(0)));
        return text.substring(0, text.offsetByCodePoints(0, maximumCodePoints - 1)).trim() + "\u2026";
    }

    /**
     * Fetches JSON from a trusted forecast URL within the shared deadline. A 304 returns
     * notModified with no body. Any status other than 200 or 304 throws, and because redirects are
     * not followed a redirect counts as a failure.
     */
    public static ForecastResponse fetchForecast(String endpoint, long deadline, String eTag)
        throws IOException, InterruptedException, JSONException {
        if (!isTrustedForecastUrl(endpoint)) throw new IllegalArgumentException("Untrusted forecast endpoint");
        checkForecastCancelled();
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        connection.setConnectTimeout(remainingForecastTimeout(deadline, 5_000));
        connection.setReadTimeout(remainingForecastTimeout(deadline, 8_000));
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/geo+json, application/json");
        connection.setRequestProperty("User-Agent", "HookScan/1.2.0 (+https://radar-service.example/support)");
        // The stored ETag is sent only when present, so the server can answer 304 instead of
        // sending the body again.
        if (eTag != null && !eTag.trim().isEmpty()) {
            connection.setRequestProperty("If-None-Match", limitText(256, eTag, ""));
        }
        try {
            connection.connect();
            int responseCode = connection.getResponseCode();
            if (responseCode == 304) {
                return new ForecastResponse(null, limitText(256, connection.getHeaderField("ETag"), ""), true);
            }
            if (responseCode != 200) throw new IllegalArgumentException("Forecast service rejected the request");
            int contentLength = connection.getContentLength();
            // A declared length of -1 means unknown and passes this check; the running total in
            // the read loop still enforces the 768000-byte cap.
            if (contentLength > 768_000) throw new IllegalArgumentException("Forecast response is too large");
            byte[] body;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(16_384, contentLength))) {
                byte[] chunk = new byte[16_384];
                int total = 0;
                while (true) {
                    checkForecastCancelled();
                    // The read timeout is reset before every read so that the remaining time
                    // shrinks toward the shared deadline instead of resetting to 8 seconds each
                    // chunk.
                    connection.setReadTimeout(remainingForecastTimeout(deadline, 8_000));
                    int read = input.read(chunk);
                    if (read < 0) break;
                    if (read == 0) continue;
                    total += read;
                    if (total > 768_000) throw new IllegalArgumentException("Forecast response is too large");
                    buffer.write(chunk, 0, read);
                }
                body = buffer.toByteArray();
            }
            // A body shorter than two bytes cannot be a JSON object, so it is refused before
            // parsing.
            if (body.length < 2) throw new IllegalArgumentException("Forecast response is empty");
            return new ForecastResponse(new JSONObject(new String(body, StandardCharsets.UTF_8)), limitText(256, connection.getHeaderField("ETag"), ""), false);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The record lives in the no-backup directory, so it is left out of automatic backups.
     */
    public static AtomicFile reportingStore(Context context) {
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "spotter-reporting.enc"));
    }

    /**
     * Downloads from the radar service only over HTTPS on the default port with no user info, and
     * without following redirects. The size limit is checked against the declared length and again
     * while streaming, and an interrupt aborts the download.
     */
    public static RadarDownload downloadRadarFrame(URL source, int maximumBytes) throws IOException {
        if (!"https".equals(source.getProtocol()) ||
            !"radar-service.example".equals(source.getHost()) ||
            source.getPort() != -1 || source.getUserInfo() != null) {
            throw new IOException("Invalid host");
        }
        HttpURLConnection connection = (HttpURLConnection) source.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(7_000);
        connection.setReadTimeout(9_000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK ||
                connection.getContentLengthLong() > maximumBytes) throw new IOException("Unavailable");
            RadarDownload result = new RadarDownload();
            result.contentType = connection.getContentType();
            result.site = connection.getHeaderField("X-HookScan-Radar-Site");
            result.product = connection.getHeaderField("X-HookScan-Radar-Product");
            result.volumeTime = connection.getHeaderField("X-HookScan-Radar-Volume-Time");
            result.radarTime = connection.getHeaderField("X-HookScan-Radar-Time");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8_192];
                for (int read; (read = input.read(buffer)) != -1;) {
                    if (Thread.currentThread().isInterrupted() || bytes.size() + read > maximumBytes) {
                        throw new IOException("Cancelled or oversized");
                    }
                    bytes.write(buffer, 0, read);
                }
            }
            result.body = bytes.toByteArray();
            return result;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Maps an alert event name to a category by case-insensitive substring rules in which the
     * first match wins; event must not be null.
     */
    public static String mapAlertCategory(String event) {
        String normalized = event.trim().toLowerCase(Locale.US);
        // Exact marine names are caught first because the ordered rules would misfile them.
        // Hurricane force wind warning would match tropical, freezing spray winter, and brisk wind
        // advisory windDustFog.
        if (normalized.matches("^(storm (warning|watch)|hurricane force wind (warning|watch)|brisk wind advisory|(heavy )?freezing spray (warning|watch|advisory)|hazardous seas (warning|watch))$")) return "marineCoastal";
        String[][] rules = {
            {"tornado|funnel cloud", "tornado"},{"severe thunderstorm", "severeStorm"},
            {"flood|hydrologic|river", "flood"},{"fire|red flag", "fireWeather"},
            {"hurricane|tropical|storm surge|typhoon", "tropical"},
            {"winter|blizzard|snow|ice|freeze|freezing|avalanche", "winter"},
            {"heat|cold|wind chill", "heatCold"},{"wind|dust|fog|ashfall", "windDustFog"},
            {"special weather statement|hazardous weather outlook", "specialWeather"},
            {"marine|coastal|surf|rip current|small craft|gale", "marineCoastal"},
            {"air quality", "airQuality"},
            {"civil|evacuation|shelter in place|local area emergency|law enforcement|911", "civilEmergency"}
        };
        // Rule order decides overlaps: Wind Chill Warning becomes heatCold because that rule comes
        // before the wind rule.
        for (String[] rule : rules) if (normalized.matches(".*(" + rule[0] + ").*")) return rule[1];
        return "other";
    }

    /**
     * Each byte is masked to 0..255 and written as two lowercase hex digits, so the result is
     * twice the input length.
     */
    public static String toHex(byte[] value) {
        StringBuilder builder = new StringBuilder();
        for (byte item : value) builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return builder.toString();
    }

    /**
     * Two snapshots share a key only when site, product, range and elevation all format the same;
     * the cache and loop code use this to tell whether data belongs to the current selection.
     */
    public static String radarSelectionKey(RadarSnapshot snapshot) {
        return snapshot.site + ":" + snapshot.product + ":" + snapshot.rangeKm + ":" + snapshot.elevation;
    }

    /**
     * Accepts only an absolute HTTPS URI on api.weather.gov with the default port, no user info,
     * no fragment, and a path starting with a slash; query strings are allowed. A null or
     * malformed value gives false.
     */
    public static boolean isTrustedForecastUrl(String value) {
        try {
            URI uri = URI.create(value == null ? "" : value.trim());
            return "https".equalsIgnoreCase(uri.getScheme()) &&
                "api.weather.gov".equalsIgnoreCase(uri.getHost()) &&
                uri.getRawUserInfo() == null && uri.getPort() == -1 &&
                uri.getRawFragment() == null && uri.getRawPath() != null &&
                uri.getRawPath().startsWith("/");
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Returns the AES key from Android Keystore, creating it on first use and limiting it to GCM
     * without padding, which matches the cipher the record methods request.
     */
    public static SecretKey reportingKey() throws IOException, InvalidAlgorithmParameterException,
        KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
        UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias("hookscan_spotter_reporting_v1")) {
            KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
            );
            generator.init(new KeyGenParameterSpec.Builder(
                "hookscan_spotter_reporting_v1",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
            generator.generateKey();
        }
        return (SecretKey) keyStore.getKey("hookscan_spotter_reporting_v1", null);
    }

    /**
     * Items are identified by their lat and lon values. Items missing both fall back to NaN and
     * share the key baseline:NaN,NaN.
     */
    public static String baselineKey(JSONObject baseline) {
        return "baseline:" + baseline.optDouble("lat", Double.NaN) + "," +
            baseline.optDouble("lon", Double.NaN);
    }

    /**
     * Reduces at most 14 forecast periods to short summaries with clipped text. Temperature is
     * null when non-finite, and rain chance is rounded and clamped to 0..100, so 104.6 becomes 100
     * and -3 becomes 0. Null periods are skipped.
     */
    public static JSONArray summarizeForecastPeriods(JSONArray source) throws JSONException {
        JSONArray copy = new JSONArray();
        if (source == null) return copy;
        for (int index = 0; index < Math.min(14, source.length()); index += 1) {
            JSONObject period = source.optJSONObject(index);
            if (period == null) continue;
            JSONObject summary = new JSONObject();
            summary.put("name", limitText(32, period.optString("name", "Forecast"), "Forecast"));
            double temp = period.optDouble("temperature", Double.NaN);
            summary.put("temperature", Double.isFinite(temp) ? temp : JSONObject.NULL);
            summary.put("unit", limitText(2, period.optString("temperatureUnit", "F"), "F"));
            String forecast = period.optString("shortForecast", "");
            // An empty short forecast falls back to the detailed one, and then to the generic text
            // passed to limitText.
            if (forecast.trim().isEmpty()) forecast = period.optString("detailedForecast", "");
            summary.put("summary", limitText(120, forecast, "Official forecast"));
            JSONObject probability = period.optJSONObject("probabilityOfPrecipitation");
            double precipitation = probability == null ? Double.NaN : probability.optDouble("value", Double.NaN);
            summary.put(
                "precipitation",
                Double.isFinite(precipitation) ? Math.max(0L, Math.min(100L, Math.round(precipitation))) : JSONObject.NULL
            );
            copy.put(summary);
        }
        return copy;
    }

    /**
     * Strokes polylines whose points are fractions of the tile, multiplied by 224 to give canvas
     * pixels. Paths beyond 3000 and points beyond 20000 per path are ignored, and a non-finite
     * coordinate aborts drawing with an IOException.
     */
    public static void drawPaths(Canvas canvas, JSONArray paths, int color, float width) throws IOException, JSONException {
        if (paths == null) return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        for (int pathIndex = 0; pathIndex < Math.min(paths.length(), 3_000); pathIndex++) {
            JSONArray points = paths.getJSONArray(pathIndex);
            Path path = new Path();
            for (int pointIndex = 0; pointIndex < Math.min(points.length(), 20_000); pointIndex++) {
                JSONArray point = points.getJSONArray(pointIndex);
                double rawX = point.getDouble(0), rawY = point.getDouble(1);
                if (!Double.isFinite(rawX) || !Double.isFinite(rawY)) throw new IOException("Geometry");
                float x = (float) rawX * 224f, y = (float) rawY * 224f;
                if (pointIndex == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Builds the JSON handoff for a launch intent. A geographic target is checked first, then the
     * report action, then the alert action. Intents marked consumed, unrecognized actions and
     * errors all give an empty string, so a handled intent is not replayed.
     */
    public static String handoffPayload(Intent intent) {
        if (intent == null || intent.getBooleanExtra("hookscan.handoff.consumed", false)) return "";
        String action = intent.getAction();
        try {
            JSONObject payload = new JSONObject();
            GeoTarget target = GeoUriParser.parseGeoIntent(intent);
            if (target != null) {
                payload.put("type", "navigation");
                payload.put("startRequested", "androidx.car.app.action.NAVIGATE".equals(action));
                payload.put("label", target.label);
                payload.put("query", target.query);
                if (target.hasCoordinates()) {
                    payload.put("latitude", target.latitude);
                    payload.put("longitude", target.longitude);
                }
                return payload.toString();
            }
            if ("com.pelbenia.hookscan.action.OPEN_WEATHER_REPORT".equals(action)) {
                // Any category other than road is reported as weather, so only those two values
                // reach the payload.
                String category = readIntentText(intent, "hookscan.report.category", 16);
                payload.put("type", "report");
                payload.put(
                    "reportCategory",
                    "road".equals(category) ? "road" : "weather"
                );
                return payload.toString();
            }
            if ("com.pelbenia.hookscan.action.OPEN_WEATHER_ALERT".equals(action)) {
                JSONObject alert = new JSONObject();
                alert.put("id", readIntentText(intent, "hookscan.alert.id", 160));
                alert.put("event", readIntentText(intent, "hookscan.alert.event", 64));
                alert.put("headline", readIntentText(intent, "hookscan.alert.headline", 180));
                alert.put("area", readIntentText(intent, "hookscan.alert.area", 140));
                // The same area extra fills both area and areaDesc, and the expiry millis fill
                // both ends and expires, so consumers reading either field get a value.
                alert.put("areaDesc", readIntentText(intent, "hookscan.alert.area", 140));
                alert.put("severity", readIntentText(intent, "hookscan.alert.severity", 24));
                alert.put("urgency", readIntentText(intent, "hookscan.alert.urgency", 24));
                alert.put("certainty", readIntentText(intent, "hookscan.alert.certainty", 24));
                alert.put("instruction", readIntentText(intent, "hookscan.alert.instruction", 480));
                long expires = intent.getLongExtra("hookscan.alert.expires", 0L);
                if (expires > 0L) {
                    alert.put("ends", expires);
                    alert.put("expires", expires);
                }
                payload.put("type", "alert");
                payload.put("alert", alert);
                return payload.toString();
            }
        } catch (JSONException | RuntimeException ignored) {}
        return "";
    }

    /**
     * Builds a City, ST label from the points response, or just the city when the state is
     * missing. Example: city Norman with state ok gives Norman, OK. Without a city it keeps the
     * previous label or Local forecast, limited to 80 characters.
     */
    public static String forecastLocationName(String previous, JSONObject properties) {
        JSONObject relative = properties == null ? null : properties.optJSONObject("relativeLocation");
        JSONObject location = relative == null ? null : relative.optJSONObject("properties");
        if (location == null) return limitText(80, previous, "Local forecast");
        String city = limitText(60, location.optString("city", ""), "");
        String state = limitText(3, location.optString("state", ""), "");
        String value = city.isEmpty() || state.isEmpty()
            ? city
            : city + ", " + state.toUpperCase(Locale.ROOT);
        return limitText(80, value, limitText(80, previous, "Local forecast"));
    }

    /**
     * Ranks the storm threat. A catastrophic damage threat gives 3, considerable or destructive
     * gives 2, an observed tornado gives 1, and otherwise 0. Array parameters are matched through
     * their text form, which optString returns.
     */
    public static int stormThreatLevel(JSONObject alert) {
        JSONObject parameters = alert.optJSONObject("parameters");
        if (parameters == null) return 0;
        String hazard = parameters.optString("tornadoDamageThreat") +
            parameters.optString("thunderstormDamageThreat") +
            parameters.optString("flashFloodDamageThreat");
        if (hazard.contains("CATASTROPHIC")) return 3;
        if (hazard.contains("CONSIDERABLE") || hazard.contains("DESTRUCTIVE")) return 2;
        return parameters.optString("tornadoDetection").contains("OBSERVED") ? 1 : 0;
    }

}
