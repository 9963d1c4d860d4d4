package com.pelbenia.hookscan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Exposed to the web layer as "HookScanWidgets". The page stores here what the radar and forecast
 * widgets show, in the "hookscan_widgets" preferences and files/widgets; the statics are the
 * shared reads and checks of that state.
 */
@CapacitorPlugin(name = "HookScanWidgets")
public class HookScanWidgetsPlugin extends Plugin {
    /** Guards the forecast publication generation and the values published with it. */
    public static final Object FORECAST_COMMIT_LOCK = new Object();
    /** Guards the radar snapshot and its files. Taken before HookScanHelpers.CACHE_LOCK. */
    public static final Object RADAR_COMMIT_LOCK = new Object();

    /**
     * Stores the radar selection and, when given, the frame the page shows (base64 PNG "image")
     * and the map layer under it ("map"). With "saved" the values go to the saved radar widget.
     */
    @PluginMethod
    public void setRadarWidget(PluginCall call) {
        Context context = call.getBoolean("saved", false) ? SavedRadarContext.from(getContext()) : getContext();
        String site = call.getString("site", "").trim().toUpperCase(Locale.ROOT);
        double latitude = call.getDouble("latitude", Double.NaN);
        double longitude = call.getDouble("longitude", Double.NaN);
        double rangeKm = call.getDouble("rangeKm", Double.NaN);
        boolean hasEsriMap = call.getBoolean("hasEsriMap", false);
        if (!site.matches("[A-Z0-9]{4}") || !HookScanHelpers.isValidCoordinate(latitude, longitude)
            || !isCanonicalRadarRangeKm(rangeKm)) {
            call.reject("Invalid radar selection");
            return;
        }
        byte[] image = decodeBase64(call.getString("image"));
        byte[] map = hasEsriMap ? decodeBase64(call.getString("map")) : null;
        if ((image != null && !isPng(image)) || (map != null && !isPng(map))) {
            call.reject("Invalid radar image");
            return;
        }
        File directory = new File(context.getFilesDir(), "widgets");
        try {
            synchronized (RADAR_COMMIT_LOCK) {
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("No widget directory");
                File imageFile = new File(directory, "radar-widget.png");
                File mapFile = new File(directory, "radar-map.png");
                // An image of an earlier selection must not stay under the new one.
                if (image != null) HookScanHelpers.writeFileAtomically(imageFile, image); else imageFile.delete();
                if (map != null) HookScanHelpers.writeFileAtomically(mapFile, map); else mapFile.delete();
                SharedPreferences.Editor editor = context.getSharedPreferences("hookscan_widgets", Context.MODE_PRIVATE).edit()
                    .putString("radarSite", site)
                    .putString("radarProduct", HookScanHelpers.limitText(80, call.getString("product"), "reflectivity"))
                    .putString("radarAudience", HookScanHelpers.limitText(16, call.getString("audience"), "everyday"))
                    .putLong("radarLatitude", Double.doubleToRawLongBits(latitude))
                    .putLong("radarLongitude", Double.doubleToRawLongBits(longitude))
                    .putLong("radarRangeKm", Double.doubleToRawLongBits(rangeKm))
                    .putLong("radarElevation", Double.doubleToRawLongBits(call.getDouble("elevation", Double.NaN)))
                    .putLong("radarTimestamp", image == null ? 0L : call.getLong("timestamp", 0L))
                    .putLong("radarCapturedAt", image == null ? 0L : System.currentTimeMillis())
                    .putString("radarFrameIdentity", image == null ? "" : HookScanHelpers.limitText(180, call.getString("frameIdentity"), ""))
                    .putBoolean("radarHasEsriMap", hasEsriMap)
                    .putString("radarMapKey", map == null ? "" : radarMapCacheKey(site, latitude, longitude, rangeKm));
                if (!editor.commit()) throw new IOException("Radar widget could not be saved");
            }
        } catch (Exception error) {
            call.reject("Radar widget could not be saved");
            return;
        }
        HookScanRadarWidgetProvider.refreshAllWidgets(context);
        RadarWidgetUtil.requestImmediateRefresh(getContext(), false);
        call.resolve();
    }

    /**
     * Stores the location the forecast widget shows. A new location drops the stored endpoint and
     * ETag and bumps the generation, so a refresh still in flight for the old one cannot save.
     */
    @PluginMethod
    public void setForecastLocation(PluginCall call) {
        double latitude = call.getDouble("latitude", Double.NaN);
        double longitude = call.getDouble("longitude", Double.NaN);
        if (!HookScanHelpers.isValidCoordinate(latitude, longitude)) {
            call.reject("Invalid forecast location");
            return;
        }
        SharedPreferences preferences = getContext().getSharedPreferences("hookscan_widgets", Context.MODE_PRIVATE);
        synchronized (FORECAST_COMMIT_LOCK) {
            long generation = readStoredLong(preferences, "forecastPublicationGeneration", 0L);
            preferences.edit()
                .putLong("forecastLatitude", Double.doubleToRawLongBits(latitude))
                .putLong("forecastLongitude", Double.doubleToRawLongBits(longitude))
                .putString("forecastLocation", HookScanHelpers.limitText(80, call.getString("location"), "Local forecast"))
                .remove("forecastEndpoint")
                .remove("forecastEtag")
                .remove("forecastCheckedAt")
                .putLong("forecastPublicationGeneration", nextForecastPublicationGeneration(generation))
                .commit();
        }
        RadarWidgetUtil.requestImmediateRefresh(getContext(), true);
        call.resolve();
    }

    public static byte[] decodeBase64(String value) {
        if (value == null || value.isEmpty()) return null;
        try {
            return Base64.decode(value, Base64.DEFAULT);
        } catch (IllegalArgumentException ignored) {
            return new byte[0];
        }
    }

    public static long readStoredLong(SharedPreferences preferences, String key, long fallback) {
        try {
            return preferences.getLong(key, fallback);
        } catch (ClassCastException ignored) {
            return fallback;
        }
    }

    public static String readStoredString(SharedPreferences preferences, String key, String fallback) {
        try {
            String value = preferences.getString(key, fallback);
            return value == null ? fallback : value;
        } catch (ClassCastException ignored) {
            return fallback;
        }
    }

    public static boolean readStoredBoolean(SharedPreferences preferences, String key, boolean fallback) {
        try {
            return preferences.getBoolean(key, fallback);
        } catch (ClassCastException ignored) {
            return fallback;
        }
    }

    /**
     * Null without a valid site or coordinates. Files are set only when they exist.
     */
    public static RadarSnapshot readRadarSnapshot(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("hookscan_widgets", Context.MODE_PRIVATE);
        RadarSnapshot snapshot = new RadarSnapshot();
        snapshot.site = readStoredString(preferences, "radarSite", "").trim().toUpperCase(Locale.ROOT);
        snapshot.latitude = HookScanHelpers.readStoredDouble(preferences, "radarLatitude");
        snapshot.longitude = HookScanHelpers.readStoredDouble(preferences, "radarLongitude");
        if (!snapshot.site.matches("[A-Z0-9]{4}")
            || !HookScanHelpers.isValidCoordinate(snapshot.latitude, snapshot.longitude)) return null;
        snapshot.product = HookScanHelpers.limitText(80, readStoredString(preferences, "radarProduct", ""), "");
        snapshot.audience = HookScanHelpers.limitText(16, readStoredString(preferences, "radarAudience", ""), "everyday");
        snapshot.rangeKm = HookScanHelpers.readStoredDouble(preferences, "radarRangeKm");
        snapshot.elevation = HookScanHelpers.readStoredDouble(preferences, "radarElevation");
        snapshot.timestamp = readStoredLong(preferences, "radarTimestamp", 0L);
        snapshot.capturedAt = readStoredLong(preferences, "radarCapturedAt", 0L);
        snapshot.frameIdentity = readStoredString(preferences, "radarFrameIdentity", "");
        snapshot.hasMapLayer = readStoredBoolean(preferences, "radarHasEsriMap", true);
        snapshot.mapKey = readStoredString(preferences, "radarMapKey", "");
        File directory = new File(context.getFilesDir(), "widgets");
        File imageFile = new File(directory, "radar-widget.png");
        File mapFile = new File(directory, "radar-map.png");
        snapshot.imageFile = imageFile.isFile() ? imageFile : null;
        snapshot.mapFile = mapFile.isFile() ? mapFile : null;
        snapshot.complete = isCanonicalRadarRangeKm(snapshot.rangeKm) && !snapshot.product.isEmpty();
        return snapshot;
    }

    /** Whole kilometres from 50 to 460, the ranges the radar services draw. */
    public static boolean isCanonicalRadarRangeKm(double rangeKm) {
        return Double.isFinite(rangeKm) && rangeKm == Math.rint(rangeKm) && rangeKm >= 50d && rangeKm <= 460d;
    }

    /** Width and height from the PNG signature and IHDR chunk, or null when it is no PNG. */
    public static int[] pngSize(byte[] header) {
        byte[] signature = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R'};
        if (header == null || header.length < 24) return null;
        for (int index = 0; index < signature.length; index++) {
            if (header[index] != signature[index]) return null;
        }
        int width = readInt(header, 16), height = readInt(header, 20);
        return width > 0 && height > 0 ? new int[]{width, height} : null;
    }

    public static int readInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
            | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }

    public static boolean isPng(byte[] bytes) {
        return bytes != null && bytes.length >= 100 && bytes.length <= 2_000_000 && pngSize(bytes) != null;
    }

    /** The widget service draws 512×512 frames; any other size is not a refresh of this widget. */
    public static boolean isExactRadarRefreshPng(byte[] bytes) {
        int[] size = isPng(bytes) ? pngSize(bytes) : null;
        return size != null && size[0] == 512 && size[1] == 512;
    }

    public static boolean isStoredRadarPng(File file) {
        if (file == null || !file.isFile() || file.length() < 100 || file.length() > 2_000_000) return false;
        byte[] header = new byte[24];
        try (FileInputStream input = new FileInputStream(file)) {
            int total = 0;
            for (int read; total < header.length && (read = input.read(header, total, header.length - total)) > 0;) total += read;
            return total == header.length && pngSize(header) != null;
        } catch (IOException ignored) {
            return false;
        }
    }

    /** One to fourteen periods, each an object with a name. */
    public static boolean isValidForecastArray(JSONArray forecast) {
        if (forecast == null || forecast.length() < 1 || forecast.length() > 14) return false;
        for (int index = 0; index < forecast.length(); index++) {
            JSONObject period = forecast.optJSONObject(index);
            if (period == null || period.optString("name", "").trim().isEmpty()) return false;
        }
        return true;
    }

    public static long nextForecastPublicationGeneration(long generation) {
        return generation < 0L || generation == Long.MAX_VALUE ? 1L : generation + 1L;
    }

    /** A response belongs to the stored radar when its site position is within 0.01°. */
    public static boolean radarResponseCoordinatesMatch(
        double latitude, double longitude, double responseLatitude, double responseLongitude
    ) {
        return HookScanHelpers.isValidCoordinate(latitude, longitude)
            && HookScanHelpers.isValidCoordinate(responseLatitude, responseLongitude)
            && Math.abs(latitude - responseLatitude) <= 0.01d
            && Math.abs(longitude - responseLongitude) <= 0.01d;
    }

    public static String radarMapCacheKey(String site, double latitude, double longitude, double rangeKm) {
        return String.format(Locale.US, "%s|%.5f|%.5f|%.0f",
            site == null ? "" : site.trim().toUpperCase(Locale.ROOT), latitude, longitude, rangeKm);
    }

    /**
     * Publishes a network frame for the selection it was fetched for. False when the selection
     * changed meanwhile, the frame is not newer or not a 512×512 PNG, or a write fails. With a map
     * layer the frame is drawn over the stored map.
     */
    public static boolean commitNetworkRadarRefresh(
        Context context, RadarSnapshot window, byte[] png, String key, long time,
        double elevation, double latitude, double longitude
    ) {
        if (!isExactRadarRefreshPng(png) || !RadarWidgetRefresher.isElevationInRange(elevation)) return false;
        synchronized (RADAR_COMMIT_LOCK) {
            RadarSnapshot current = readRadarSnapshot(context);
            if (current == null || window == null || !current.site.equals(window.site)
                || !current.product.equals(window.product)
                || current.latitude != window.latitude || current.longitude != window.longitude
                || current.rangeKm != window.rangeKm || time <= current.timestamp
                || !radarResponseCoordinatesMatch(current.latitude, current.longitude, latitude, longitude)) return false;
            try {
                byte[] image = png;
                if (current.hasMapLayer) {
                    Bitmap map = decodeWidgetBitmap(current.mapFile);
                    Bitmap radar = BitmapFactory.decodeByteArray(png, 0, png.length);
                    if (map == null || radar == null) return false;
                    Bitmap combined = map.copy(Bitmap.Config.ARGB_8888, true);
                    new Canvas(combined).drawBitmap(radar, null, new Rect(0, 0, combined.getWidth(), combined.getHeight()), null);
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    combined.compress(Bitmap.CompressFormat.PNG, 100, output);
                    image = output.toByteArray();
                    combined.recycle();
                    radar.recycle();
                    map.recycle();
                }
                File directory = new File(context.getFilesDir(), "widgets");
                if (!directory.isDirectory() && !directory.mkdirs()) return false;
                HookScanHelpers.writeFileAtomically(new File(directory, "radar-widget.png"), image);
                return context.getSharedPreferences("hookscan_widgets", Context.MODE_PRIVATE).edit()
                    .putLong("radarTimestamp", time)
                    .putLong("radarCapturedAt", System.currentTimeMillis())
                    .putString("radarFrameIdentity", key)
                    .commit();
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    /** Null unless the file is a stored PNG; large images are sampled down to at most 1024 px. */
    public static Bitmap decodeWidgetBitmap(File file) {
        if (!isStoredRadarPng(file)) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > 1024) sample *= 2;
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
