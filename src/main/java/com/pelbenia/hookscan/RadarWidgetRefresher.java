/*
 * Fetches a fresh radar PNG for the saved widget snapshot and commits it, behind snapshot checks,
 * a per-target network throttle and strict response validation. refreshRadarWidget reads the
 * snapshot and chooses between the configured product and a default-product fallback. It then
 * records the attempt in shared preferences under commitLock and calls fetchRadarImage. That
 * method rebuilds and re-checks the endpoint URL, checks the identity and metadata headers, and
 * reads the body through readImageBytes, all under one 18-second deadline that
 * remainingTimeoutMillis turns into per-read timeouts. parseProduct, isElevationInRange,
 * isValidRadarKey and parseFiniteDouble are shared validators, and the cache freshness check uses
 * them too.
 */
package com.pelbenia.hookscan;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public abstract class RadarWidgetRefresher {
    /**
     * Keeps the read, compare and write of the network-attempt throttle together, so two
     * concurrent refreshes in this process cannot both pass it.
     */
    public static final Object commitLock = new Object();
    /**
     * Exactly four uppercase letters or digits; callers upper-case the site before matching.
     */
    public static final Pattern siteIdPattern = Pattern.compile("^[A-Z0-9]{4}$");
    /**
     * The fallback path fetches this product whatever product was saved.
     */
    public static final RadarProduct defaultProduct = new RadarProduct("reflectivity", "N0B");

    /**
     * Trims header values and maps a missing header to "", so comparisons against expected values
     * fail instead of throwing.
     */
    public static String getHeaderOrEmpty(HttpURLConnection connection, String headerName) {
        String value = connection.getHeaderField(headerName);
        return value == null ? "" : value.trim();
    }

    /**
     * Either returns a fully validated image with its metadata or throws IOException at the first
     * failed check. The observed time must be strictly newer than previousObservedTime, so an
     * unparsed time (0) fails whenever previousObservedTime is 0 or more. requireFidelity chooses
     * between matching the snapshot elevation and only range-checking the elevation the server
     * stamped.
     */
    public static RadarImageResult fetchRadarImage(RadarSnapshot snapshot,
                                                   RadarProduct product,
                                                   long now,
                                                   boolean requireFidelity,
                                                   long previousObservedTime)
            throws IOException {
        String site = snapshot.site.trim().toUpperCase(Locale.ROOT);
        // Rounds once and uses the same value in both the URL and the response check; for example,
        // 59.6 becomes 60.
        int rangeKm = (int) Math.round(snapshot.rangeKm);
        String safeProduct = product.name;
        String sourceProduct = product.code;
        String path = "/api/radar/widget/" + site + "/" + safeProduct
                + ".png?range=" + rangeKm + "&projection=web-mercator";
        URL url = new URL("https", "widgets-api.example", path);
        // Parses the built URL back and compares every part with what was intended. A site or
        // product containing '/', '?' or '#' would shift the path, query or fragment and fail
        // here, before any connection is made.
        if (site == null
                || !"https".equals(url.getProtocol())
                || !"widgets-api.example".equalsIgnoreCase(url.getHost())
                || url.getPort() != -1
                || url.getUserInfo() != null
                || !(("/api/radar/widget/" + site + "/" + safeProduct + ".png").equals(url.getPath()))
                || !("range=" + rangeKm + "&projection=web-mercator").equals(url.getQuery())
                || url.getRef() != null) {
            throw new IOException("Radar widget endpoint is invalid");
        }
        // One 18-second budget covers the connect, the headers and the body; the 12-second socket
        // timeouts alone would allow much longer in total.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(18_000);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(12_000);
        // Redirects are not followed and the final URL is compared below, so the image can only
        // come from the exact URL built above.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "image/png");
        connection.setRequestProperty("User-Agent", "HookScan/1.2.0 (+https://widgets-api.example/support)");
        try {
            connection.connect();
            if (System.nanoTime() >= deadline) {
                throw new IOException("Radar widget request timed out");
            }
            // Cuts the read timeout to what is left of the budget before the headers are read.
            connection.setReadTimeout(remainingTimeoutMillis(deadline));
            // Besides a 200 status and a PNG content type, the response headers must echo the
            // requested site, product name, source product code and projection.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || !url.equals(connection.getURL())
                    || !"image/png".equalsIgnoreCase(getHeaderOrEmpty(connection, "Content-Type"))
                    || !site.equals(getHeaderOrEmpty(connection, "X-HookScan-Radar-Site"))
                    || !safeProduct.equals(getHeaderOrEmpty(connection, "X-HookScan-Radar-Product"))
                    || !sourceProduct.equals(getHeaderOrEmpty(connection, "X-HookScan-Radar-Source-Product"))
                    || !"web-mercator".equals(getHeaderOrEmpty(connection, "X-HookScan-Radar-Projection"))
                    || !"false".equals(getHeaderOrEmpty(connection, "X-HookScan-Has-Esri-Map"))) {
                throw new IOException("Radar widget response identity is invalid");
            }
            double responseRange = parseFiniteDouble(getHeaderOrEmpty(connection, "X-HookScan-Radar-Range-Km"));
            double sourceLatitude = parseFiniteDouble(getHeaderOrEmpty(connection, "X-HookScan-Radar-Latitude"));
            double sourceLongitude = parseFiniteDouble(getHeaderOrEmpty(connection, "X-HookScan-Radar-Longitude"));
            double stampedElevation = parseFiniteDouble(getHeaderOrEmpty(connection, "X-HookScan-Radar-Elevation"));
            String frameKey = getHeaderOrEmpty(connection, "X-HookScan-Radar-Key");
            long observedTime = RadarTimeParser.parseIsoTimestamp(getHeaderOrEmpty(connection, "X-HookScan-Radar-Time"));
            // The range must match within 0.01, so a requested 60 accepts 60.005 but not 60.01.
            // The observed time must be newer than previousObservedTime, no more than 30 minutes
            // old and no more than 5 minutes ahead of now.
            if (!Double.isFinite(responseRange)
                    || Math.abs(responseRange - rangeKm) >= 0.01
                    || !Double.isFinite(sourceLatitude)
                    || sourceLatitude < -90d
                    || sourceLatitude > 90d
                    || !Double.isFinite(sourceLongitude)
                    || sourceLongitude < -180d
                    || sourceLongitude > 180d
                    || !HookScanWidgetsPlugin.radarResponseCoordinatesMatch(
                    snapshot.latitude,
                    snapshot.longitude,
                    sourceLatitude,
                    sourceLongitude)
                    || (requireFidelity
                    ? (!isElevationInRange(snapshot.elevation)
                    || !Double.isFinite(stampedElevation)
                    || Math.abs(snapshot.elevation - stampedElevation) > 0.15d)
                    : !isElevationInRange(stampedElevation))
                    || !isValidRadarKey(frameKey, site, sourceProduct)
                    || observedTime <= previousObservedTime
                    || observedTime < now - 1_800_000L
                    || observedTime > now + 300_000L) {
                throw new IOException("Radar widget response metadata is invalid");
            }
            // getContentLengthLong returns -1 when the length is unknown, so this only rejects a
            // declared oversized body; readImageBytes enforces the same 2,000,000-byte cap while
            // reading.
            long contentLength = connection.getContentLengthLong();
            if (contentLength > 2_000_000L) {
                throw new IOException("Radar widget response is too large");
            }
            connection.setReadTimeout(remainingTimeoutMillis(deadline));
            InputStream input = connection.getInputStream();
            byte[] png = readImageBytes(connection, input, deadline, contentLength);
            // The content-type header is not enough on its own; the bytes themselves must pass the
            // PNG check.
            if (!HookScanWidgetsPlugin.isPng(png)) {
                throw new IOException("Radar widget image is invalid");
            }
            return new RadarImageResult(png, frameKey, observedTime, stampedElevation, sourceLatitude, sourceLongitude);
        } finally {
            // Runs on success and after every failed check.
            connection.disconnect();
        }
    }

    /**
     * Inclusive range of 0.2 to 0.8; NaN and infinities are rejected before the comparisons.
     */
    public static boolean isElevationInRange(double value) {
        return Double.isFinite(value) && value >= 0.2d && value <= 0.8d;
    }

    /**
     * Lower-cases the input and strips everything except ASCII letters and digits before matching,
     * so "Base Reflectivity" becomes "basereflectivity" and "N0-G" becomes "n0g". Returns a new
     * product with its display name and source code, or null for null or unknown input, which
     * callers treat as an unusable product.
     */
    public static RadarProduct parseProduct(String rawProduct) {
        String normalized = rawProduct == null
                ? ""
                : rawProduct.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        if (normalized.equals("reflectivity")
                || normalized.equals("ref")
                || normalized.equals("basereflectivity")
                || normalized.equals("n0b")) {
            return new RadarProduct("reflectivity", "N0B");
        }
        if (normalized.equals("velocity")
                || normalized.equals("vel")
                || normalized.equals("basevelocity")
                || normalized.equals("n0g")) {
            return new RadarProduct("velocity", "N0G");
        }
        if (normalized.equals("zdr")
                || normalized.equals("differentialreflectivity")
                || normalized.equals("n0x")) {
            return new RadarProduct("zdr", "N0X");
        }
        if (normalized.equals("cc")
                || normalized.equals("correlationcoefficient")
                || normalized.equals("n0c")) {
            return new RadarProduct("cc", "N0C");
        }
        if (normalized.equals("kdp")
                || normalized.equals("specificdifferentialphase")
                || normalized.equals("n0k")) {
            return new RadarProduct("kdp", "N0K");
        }
        return null;
    }

    // Reads the whole body before the deadline and closes the given stream.
    public static byte[] readImageBytes(HttpURLConnection connection,
                                       InputStream input,
                                       long deadline,
                                       long declaredLength)
            throws IOException {
        // Pre-sizes the output from the declared length, capped at 2,000,000, or uses 32 KiB when
        // the length is unknown (-1) or 0.
        int capacity = declaredLength > 0
                ? (int) Math.min(declaredLength, 2_000_000L)
                : 32 * 1024;
        try (InputStream stream = input;
             ByteArrayOutputStream output = new ByteArrayOutputStream(capacity)) {
            byte[] buffer = new byte[32 * 1024];
            int total = 0;
            while (true) {
                // Checks the deadline and interruption before every read, so a slow trickle of
                // small chunks cannot outlast the overall budget and a cancelled job stops between
                // reads.
                if (System.nanoTime() >= deadline) {
                    throw new IOException("Radar widget request timed out");
                }
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException("Radar refresh interrupted");
                }
                // Gives each read only the time that is left, clamped by remainingTimeoutMillis.
                connection.setReadTimeout(remainingTimeoutMillis(deadline));
                int count = stream.read(buffer);
                if (count < 0) {
                    break;
                }
                // Retries after a zero-byte read; the deadline check above bounds how many retries
                // can happen.
                if (count == 0) {
                    continue;
                }
                total += count;
                // Checks the cap before writing, so no more than 2,000,000 bytes are ever
                // buffered, and total stops growing well before an int could overflow.
                if (total > 2_000_000) {
                    throw new IOException("Radar widget response is too large");
                }
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * Runs on the caller's thread and returns silently on every skip or failure; exceptions from
     * the fetch and the commit are swallowed, so callers get no result. manualRefresh bypasses the
     * eight-minute freshness skip on the regular path and shortens the attempt throttle from five
     * minutes to thirty seconds.
     */
    public static void refreshRadarWidget(Context context, boolean manualRefresh) {
        if (Thread.currentThread().isInterrupted() || !RadarWidgetUtil.isRadarWidgetActive(context)) {
            return;
        }
        final Context refreshContext = context.getApplicationContext();
        RadarSnapshot window;
        // Takes the plugin's RADAR_COMMIT_LOCK, not commitLock, so this read is serialized with
        // other code that holds that lock.
        synchronized (HookScanWidgetsPlugin.RADAR_COMMIT_LOCK) {
            window = HookScanWidgetsPlugin.readRadarSnapshot(refreshContext);
        }
        final RadarProduct configuredProduct =
                window == null ? null : parseProduct(window.product);
        // The fallback applies only when carRadarSessions has entries and the saved product or elevation
        // is unusable. It then fetches the default product and tags the attempt as "base".
        boolean usesCarFallback = RadarWidgetUtil.carRadarSessions.hasEntries() && needsFallbackRefresh(window);
        final RadarProduct product =
                usesCarFallback ? defaultProduct : configuredProduct;
        long now = System.currentTimeMillis();
        // On the fallback path the snapshot needs only a valid site and the complete flag, because
        // its product or elevation is the part found unusable.
        if (usesCarFallback) {
            if (window == null
                    || now <= 0
                    || !siteIdPattern.matcher(window.site.toUpperCase(Locale.ROOT)).matches()
                    || !window.complete) {
                return;
            }
            String storedMapKey = window.mapKey;
            File widgetFile = window.imageFile;
            File mapFile = window.mapFile;
            // The map-layer state must be consistent. Without a map layer, any leftover widget
            // file, map file or map key aborts. With one, both files must be stored PNGs and the
            // map key must equal the key recomputed from the site, coordinates and range.
            if (!window.hasMapLayer) {
                if (widgetFile != null || mapFile != null
                        || (storedMapKey != null && !storedMapKey.isEmpty())) {
                    return;
                }
            } else {
                String expectedMapKey = HookScanWidgetsPlugin.radarMapCacheKey(
                        window.site, window.latitude, window.longitude, window.rangeKm);
                if (widgetFile == null || mapFile == null
                        || !HookScanWidgetsPlugin.isStoredRadarPng(widgetFile)
                        || !HookScanWidgetsPlugin.isStoredRadarPng(mapFile)
                        || storedMapKey == null
                        || !storedMapKey.equals(expectedMapKey)) {
                    return;
                }
            }
            // Skips the network when the cached frame is still fresh and was fetched less than
            // eight minutes ago.
            RadarCacheEntry fallbackEntry = HookScanHelpers.loadCurrentRadar(refreshContext, window);
            if (RadarTimeParser.isFreshCacheEntry(fallbackEntry, now)
                    && now - fallbackEntry.fetchTime < 8 * 60_000L) {
                return;
            }
        } else {
            if (window == null) {
                return;
            }
            final File widgetFile = window.imageFile;
            final File mapFile = window.mapFile;
            // The regular path needs a product that parses, a valid site, an elevation in range
            // and a complete snapshot.
            if (product == null || now <= 0
                    || !siteIdPattern.matcher(window.site.toUpperCase(Locale.ROOT)).matches()
                    || !isElevationInRange(window.elevation)
                    || !window.complete) {
                return;
            }
            // Automatic refreshes skip a snapshot less than eight minutes old: a 5-minute-old
            // snapshot is skipped and a 9-minute-old one is fetched. A timestamp in the future
            // gives a negative age and does not cause a skip.
            if (!manualRefresh
                    && (now - window.timestamp) >= 0
                    && now - window.timestamp < 8 * 60_000L) {
                return;
            }
            // Without a map layer only a stray map file stops the refresh; the widget image is
            // the one each refresh replaces.
            if (!window.hasMapLayer) {
                if (mapFile != null) {
                    return;
                }
            } else {
                // With a map layer, both files must exist and be 100 to 2,000,000 bytes long, and
                // the map key must match the recomputed key.
                String expectedMapKey = HookScanWidgetsPlugin.radarMapCacheKey(
                        window.site, window.latitude, window.longitude, window.rangeKm);
                if (widgetFile == null || mapFile == null
                        || !widgetFile.isFile() || !mapFile.isFile()
                        || widgetFile.length() < 100 || widgetFile.length() > 2_000_000
                        || mapFile.length() < 100 || mapFile.length() > 2_000_000
                        || window.mapKey == null
                        || !window.mapKey.equals(expectedMapKey)) {
                    return;
                }
            }
        }
        // Each path keeps its own last-attempt time and target, so fallback attempts do not
        // throttle regular ones.
        SharedPreferences networkPreferences =
                refreshContext.getSharedPreferences("hookscan_widgets", Context.MODE_PRIVATE);
        String networkKey = usesCarFallback
                ? "radarCarLastNetworkAttempt"
                : "radarWidgetLastNetworkAttempt";
        String attemptTarget;
        if (window == null || product == null) {
            attemptTarget = "";
        } else {
            String elevationTarget = usesCarFallback
                    ? "base"
                    : Double.toHexString(window.elevation);
            // The target string identifies what is being fetched. For example, site KXYZ, range
            // 60, product N0B and elevation 0.5 give "KXYZ|60|N0B|0x1.0p-1|web-mercator". The hex
            // form keeps the elevation exact, and the fallback uses "base" instead.
            attemptTarget = window.site.trim().toUpperCase(Locale.ROOT)
                    + "|" + Math.round(window.rangeKm)
                    + "|" + product.code
                    + "|" + elevationTarget
                    + "|web-mercator";
        }
        // Holding commitLock across the read, the compare and the write stops two refreshes in
        // this process from both passing the throttle.
        synchronized (commitLock) {
            long lastAttempt = HookScanWidgetsPlugin.readStoredLong(networkPreferences, networkKey, 0L);
            String lastTarget = HookScanWidgetsPlugin.readStoredString(
                    networkPreferences, networkKey + "Target", "");
            // A negative elapsed time, from a clock set back, never throttles. Otherwise the
            // window is 30 seconds for manual and five minutes for automatic refreshes, and it
            // applies only to the same target.
            long elapsed = now - lastAttempt;
            // Throttle repeated attempts at the same target.
            if (attemptTarget.equals(lastTarget)
                    && elapsed >= 0
                    && elapsed < (manualRefresh ? 30_000L : 5 * 60_000L)) {
                return;
            }
            // Records the attempt synchronously with commit before any network call, so a failed
            // fetch still counts toward the throttle; if the write fails, no fetch is made.
            if (!networkPreferences.edit()
                    .putLong(networkKey, now)
                    .putString(networkKey + "Target", attemptTarget)
                    .commit()) {
                return;
            }
        }
        // Any exception, including every IOException from the validation, ends the refresh
        // silently, and the attempt already recorded still throttles the next try.
        try {
            final RadarCacheEntry fallbackEntry = usesCarFallback
                    ? HookScanHelpers.loadCurrentRadar(refreshContext, window)
                    : null;
            // The fallback must beat the stored frame's observed time, or 0 when none is stored.
            // The regular path must beat the snapshot's time.
            final RadarImageResult result = fetchRadarImage(
                    window,
                    product,
                    now,
                    !usesCarFallback,
                    usesCarFallback ? fallbackEntry == null ? 0L : fallbackEntry.observedTime : window.timestamp);
            // An interrupt during the fetch discards the image without storing it.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            // Fallback frames go to the radar frame store. Regular results redraw all radar
            // widgets only when the commit reports success.
            if (usesCarFallback) {
                HookScanHelpers.storeRadarFrame(
                        refreshContext,
                        window,
                        result.imageBytes,
                        result.key,
                        result.timeMillis,
                        result.elevation,
                        result.latitude,
                        result.longitude);
            } else if (HookScanWidgetsPlugin.commitNetworkRadarRefresh(
                    refreshContext,
                    window,
                    result.imageBytes,
                    result.key,
                    result.timeMillis,
                    result.elevation,
                    result.latitude,
                    result.longitude)) {
                HookScanRadarWidgetProvider.refreshAllWidgets(refreshContext);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Turns the remaining budget into a read timeout clamped to 1 to 12,000 ms, and throws once
     * the budget is spent. The floor of 1 matters because HttpURLConnection treats a timeout of 0
     * as infinite: 0.4 ms left rounds down to 0 and becomes 1, while 20 seconds left becomes
     * 12,000.
     */
    public static int remainingTimeoutMillis(long deadline) throws IOException {
        long remaining = deadline - System.nanoTime();
        if (remaining <= 0) {
            throw new IOException("Radar widget request timed out");
        }
        return (int) Math.min(12_000, Math.max(1, TimeUnit.NANOSECONDS.toMillis(remaining)));
    }

    /**
     * True only for a non-null snapshot whose product does not parse or whose elevation is outside
     * 0.2 to 0.8. refreshRadarWidget also requires entries in carRadarSessions before it uses the
     * fallback.
     */
    public static boolean needsFallbackRefresh(RadarSnapshot window) {
        return window != null
                && (parseProduct(window.product) == null || !isElevationInRange(window.elevation));
    }

    /**
     * Returns NaN for input that is null, empty, longer than 64 characters, unparseable, infinite
     * or NaN, so callers need only check Double.isFinite. Double.parseDouble also accepts
     * surrounding whitespace, exponents and hex forms.
     */
    public static double parseFiniteDouble(String value) {
        if (value == null || value.isEmpty() || value.length() > 64) return Double.NaN;
        try {
            double parsed = Double.parseDouble(value);
            return Double.isFinite(parsed) ? parsed : Double.NaN;
        } catch (NumberFormatException ignored) {
            return Double.NaN;
        }
    }

    // Expects eight underscore-separated parts: the site without its first letter,
    // the product, then six numeric date and time fields.
    public static boolean isValidRadarKey(String key, String site, String expectedProduct) {
        // The site must have four characters; for example, site KXYZ with product N0B requires a
        // key that starts with "XYZ_N0B_".
        if (key == null || site == null || site.length() != 4) return false;
        // The -1 limit keeps trailing empty parts, so a key ending in "_" splits into nine parts
        // and fails.
        String[] parts = key.split("_", -1);
        if (parts.length != 8
                || !parts[0].equals(site.substring(1))
                || !parts[1].equals(expectedProduct)) {
            return false;
        }
        // Expected part lengths: 3 for the site part and 3 for the product, then 4 followed by
        // five parts of 2.
        int[] lengths = {3, 3, 4, 2, 2, 2, 2, 2};
        for (int index = 0; index < parts.length; index++) {
            if (parts[index].length() != lengths[index]) return false;
            // The first two parts were already compared exactly, so only the numeric fields are
            // checked digit by digit. Character.isDigit also accepts non-ASCII Unicode digits.
            if (index < 2) continue;
            for (int digit = 0; digit < parts[index].length(); digit++) {
                if (!Character.isDigit(parts[index].charAt(digit))) return false;
            }
        }
        return true;
    }
}
