package com.pelbenia.hookscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelbenia.hookscan.direct.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The refresh job against the stand-ins (run with stubs/run.sh): radar site KAMA, whose position
 * the stand-in echoes, and a forecast for the same point.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RenamingOsShadow.class)
public class WidgetRefreshTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    private final SharedPreferences prefs = context.getSharedPreferences("hookscan_widgets", Context.MODE_PRIVATE);

    /** What the page stores through HookScanWidgets.setRadarWidget and setForecastLocation. */
    private void storeSelection(double latitude, double longitude) {
        storeSelection(prefs, "KAMA", latitude, longitude);
    }

    private static void storeSelection(SharedPreferences prefs, String site, double latitude, double longitude) {
        prefs.edit()
            .putString("radarSite", site).putString("radarProduct", "reflectivity").putBoolean("radarHasEsriMap", false)
            .putLong("radarLatitude", Double.doubleToRawLongBits(latitude))
            .putLong("radarLongitude", Double.doubleToRawLongBits(longitude))
            .putLong("radarRangeKm", Double.doubleToRawLongBits(230d))
            .putLong("radarElevation", Double.doubleToRawLongBits(0.5d))
            .putLong("forecastLatitude", Double.doubleToRawLongBits(latitude))
            .putLong("forecastLongitude", Double.doubleToRawLongBits(longitude))
            .commit();
    }

    static JobParameters jobParameters(int jobId, boolean userInitiated) throws Exception {
        PersistableBundle extras = new PersistableBundle();
        extras.putBoolean("userInitiated", userInitiated);
        Constructor<?> constructor = JobParameters.class.getDeclaredConstructors()[0];
        for (Constructor<?> candidate : JobParameters.class.getDeclaredConstructors()) {
            if (candidate.getParameterCount() > constructor.getParameterCount()) constructor = candidate;
        }
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        boolean idSet = false;
        for (int index = 0; index < types.length; index++) {
            if (types[index] == int.class && !idSet) { args[index] = jobId; idSet = true; }
            else if (types[index] == int.class) args[index] = 0;
            else if (types[index] == boolean.class) args[index] = false;
            else if (types[index] == PersistableBundle.class) args[index] = extras;
        }
        constructor.setAccessible(true);
        return (JobParameters) constructor.newInstance(args);
    }

    static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            input.transferTo(body);
            return body.toString(StandardCharsets.UTF_8);
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void refreshJobStoresAndDrawsWhatTheStandInServes() throws Exception {
        int radarId = widgets.createWidget(HookScanRadarLargeWidgetProvider.class, R.layout.hookscan_widget_radar_large);
        int forecastId = widgets.createWidget(HookScanForecastWidgetProvider.class, R.layout.hookscan_widget_forecast);
        storeSelection(35.2333, -101.7092);
        HookScanWidgetRefreshJobService service = Robolectric.buildService(HookScanWidgetRefreshJobService.class).create().get();
        JobParameters params = jobParameters(7, true);

        assertTrue(service.onStartJob(params));
        Future<?> task = service.pendingJobs.get(7).future;
        // A second start for the same job id runs no second task.
        assertTrue(service.onStartJob(params));
        assertEquals(1, service.pendingJobs.size());
        task.get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).getIsJobFinished());
        assertTrue(service.pendingJobs.isEmpty());

        // Radar: the newest KAMA scan, its key and time stored, drawn as the loop of the last frames.
        String key = prefs.getString("radarFrameIdentity", "");
        assertTrue(key, key.matches("AMA_N0B_\\d{4}(_\\d{2}){5}"));
        long scan = prefs.getLong("radarTimestamp", 0L);
        assertTrue(scan + " " + System.currentTimeMillis(), System.currentTimeMillis() - scan < 6L * 60_000L);
        assertTrue(HookScanWidgetsPlugin.isStoredRadarPng(new java.io.File(context.getFilesDir(), "widgets/radar-widget.png")));
        View radar = widgets.getViewFor(radarId);
        assertEquals("KAMA", text(radar, R.id.hookscan_radar_widget_site));
        assertEquals(View.GONE, radar.findViewById(R.id.hookscan_radar_widget_empty).getVisibility());
        assertEquals(context.getString(R.string.widget_updated_recently), text(radar, R.id.hookscan_radar_widget_freshness));
        ViewGroup loop = radar.findViewById(R.id.hookscan_widget_loop);
        assertEquals(View.VISIBLE, loop.getVisibility());
        assertEquals(4, loop.getChildCount());

        // Forecast: the stand-in's periods for this point, day periods only after the first.
        JSONObject point = new JSONObject(get("https://api.weather.gov/points/35.2333,-101.7092")).getJSONObject("properties");
        JSONObject first = new JSONObject(get(point.getString("forecast"))).getJSONObject("properties")
            .getJSONArray("periods").getJSONObject(0);
        View forecast = widgets.getViewFor(forecastId);
        JSONObject place = point.getJSONObject("relativeLocation").getJSONObject("properties");
        assertEquals(place.getString("city") + ", " + place.getString("state"), text(forecast, R.id.hookscan_forecast_location));
        assertEquals(first.getString("name"), text(forecast, R.id.hookscan_forecast_name_1));
        assertEquals(first.getInt("temperature") + "°F", text(forecast, R.id.hookscan_forecast_temp_1));
        assertEquals(View.GONE, forecast.findViewById(R.id.hookscan_forecast_empty).getVisibility());
        assertEquals(point.getString("forecast"), prefs.getString("forecastEndpoint", ""));
    }

    @Test
    public void loneSavedRadarWidgetGetsItsFrameFromTheJob() throws Exception {
        int savedId = widgets.createWidget(HookScanSavedRadarWidgetProvider.class, R.layout.hookscan_widget_radar);
        Context saved = SavedRadarContext.from(context);
        SharedPreferences savedPrefs = saved.getSharedPreferences("hookscan_widgets", Context.MODE_PRIVATE);
        storeSelection(savedPrefs, "KMAF", 31.9433, -102.1894);
        HookScanWidgetRefreshJobService service = Robolectric.buildService(HookScanWidgetRefreshJobService.class).create().get();

        assertTrue(service.onStartJob(jobParameters(8, true)));
        service.pendingJobs.get(8).future.get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        String key = savedPrefs.getString("radarFrameIdentity", "");
        assertTrue(key, key.matches("MAF_N0B_\\d{4}(_\\d{2}){5}"));
        assertTrue(HookScanWidgetsPlugin.isStoredRadarPng(new java.io.File(saved.getFilesDir(), "widgets/radar-widget.png")));
        assertEquals("", prefs.getString("radarFrameIdentity", ""));
        View radar = widgets.getViewFor(savedId);
        assertEquals("KMAF", text(radar, R.id.hookscan_radar_widget_site));
        assertEquals(View.GONE, radar.findViewById(R.id.hookscan_radar_widget_empty).getVisibility());
    }

    @Test
    public void aFrameShownWithoutAMapIsReplacedByANewerScan() throws Exception {
        widgets.createWidget(HookScanRadarWidgetProvider.class, R.layout.hookscan_widget_radar);
        storeSelection(35.2333, -101.7092);
        RadarWidgetRefresher.refreshRadarWidget(context, true);
        long scan = prefs.getLong("radarTimestamp", 0L);
        assertTrue(scan > 0L);
        // The shown frame ten minutes older, and no recent attempt to throttle the next one.
        prefs.edit().putLong("radarTimestamp", scan - 600_000L).putLong("radarWidgetLastNetworkAttempt", 0L).commit();

        RadarWidgetRefresher.refreshRadarWidget(context, true);

        assertEquals(scan, prefs.getLong("radarTimestamp", 0L));
    }

    @Test
    public void frameOfTheWrongSizeIsNotStored() throws Exception {
        widgets.createWidget(HookScanRadarWidgetProvider.class, R.layout.hookscan_widget_radar);
        storeSelection(35.2333, -101.7092);
        StandIn.fault("widgets-api.example", "body", "/");
        RadarWidgetRefresher.refreshRadarWidget(context, true);
        assertEquals(0L, prefs.getLong("radarTimestamp", 0L));
        assertFalse(new java.io.File(context.getFilesDir(), "widgets/radar-widget.png").exists());
    }

    @Test
    public void frameForOtherCoordinatesIsRejected() throws Exception {
        widgets.createWidget(HookScanRadarWidgetProvider.class, R.layout.hookscan_widget_radar);
        storeSelection(35.2333, -101.7092);
        StandIn.fault("widgets-api.example", "coords", "/");
        RadarWidgetRefresher.refreshRadarWidget(context, true);
        assertEquals(0L, prefs.getLong("radarTimestamp", 0L));
        assertEquals("", prefs.getString("radarFrameIdentity", ""));
    }
}
