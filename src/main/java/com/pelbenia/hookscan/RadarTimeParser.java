/*
 * Validates cached radar entries and parses the ISO-8601 timestamps that radar responses carry,
 * using 0 as the shared failure value. parseIsoTimestamp turns a seconds-precision time with an
 * optional fraction and a Z or numeric offset into epoch milliseconds. isFreshCacheEntry requires
 * both stored times to be positive, so an entry whose time failed to parse is never fresh. The
 * freshness check also hands the file, range, elevation and key checks to the widget plugin and to
 * RadarWidgetRefresher.
 */
package com.pelbenia.hookscan;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class RadarTimeParser implements AutoCloseable {
    /**
     * Group 1 is the date and time to the second, group 2 the optional fraction of 1 to 9 digits,
     * and group 3 either Z or an offset with an optional colon, such as +05:30 or -0800.
     */
    public static final Pattern isoTimestampPattern = Pattern.compile("^(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d{1,9}))?(Z|[+-]\\d{2}:?\\d{2})$");

    /**
     * Allows up to five minutes of clock skew into the future and at most 360 minutes of age, for
     * both the fetch time and the observed time. For example, with now at 10,000,000 ms a fetch
     * time of 10,200,000 passes but 10,400,000 fails. Only keys for the N0B product count as valid
     * here.
     */
    public static boolean isFreshCacheEntry(RadarCacheEntry entry, long now) {
        return entry != null
                && now > 0
                && HookScanWidgetsPlugin.isStoredRadarPng(entry.file)
                && isValidCoordinates(entry.latitude, entry.longitude)
                && HookScanWidgetsPlugin.isCanonicalRadarRangeKm(entry.rangeKm)
                && RadarWidgetRefresher.isElevationInRange(entry.elevation)
                && RadarWidgetRefresher.isValidRadarKey(entry.key, entry.site, "N0B")
                && entry.fetchTime > 0
                && entry.observedTime > 0
                && entry.fetchTime <= now + 300_000L
                && entry.observedTime <= now + 300_000L
                && (now - entry.fetchTime) <= 360L * 60_000L
                && (now - entry.observedTime) <= 360L * 60_000L;
    }

    public static boolean isValidCoordinates(double latitude, double longitude) {
        return Double.isFinite(latitude)
                && Double.isFinite(longitude)
                && latitude >= -90d
                && latitude <= 90d
                && longitude >= -180d
                && longitude <= 180d;
    }

    /**
     * Returns epoch milliseconds, or 0 for input that is null, empty, longer than 64 characters,
     * non-matching or unparseable, so callers treat 0 as failure.
     */
    public static long parseIsoTimestamp(String timestamp) {
        if (timestamp == null || timestamp.isEmpty() || timestamp.length() > 64) return 0L;
        try {
            Matcher matcher = isoTimestampPattern.matcher(timestamp);
            if (!matcher.matches()) return 0L;
            String fraction = matcher.group(2);
            // Cuts the fraction to exactly three digits by truncation, not rounding: "5" becomes
            // "5000" and then "500", and "123456" becomes "123".
            if (fraction == null) {
                fraction = "000";
            } else if (fraction.length() < 3) {
                fraction += "000";
                fraction = fraction.substring(0, 3);
            } else {
                fraction = fraction.substring(0, 3);
            }
            String offset = matcher.group(3);
            // The Z pattern of SimpleDateFormat expects an offset without a colon, so Z becomes
            // +0000 and +05:30 becomes +0530.
            if ("Z".equals(offset)) offset = "+0000";
            else offset = offset.replace(":", "");
            String normalized = matcher.group(1) + "." + fraction + offset;
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            // Non-lenient parsing rejects out-of-range fields the regex lets through, such as
            // month 13, and the position check below rejects trailing text that was not parsed.
            parser.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date parsed = parser.parse(normalized, position);
            return parsed == null || position.getIndex() != normalized.length()
                    ? 0L
                    : parsed.getTime();
        } catch (Exception ignored) {
            return 0L;
        }
    }
}
