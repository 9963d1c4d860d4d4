package com.pelbenia.hookscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** HookScanHelpers.refreshForecast against the api.weather.gov stand-in (run with stubs/run.sh). */
@RunWith(RobolectricTestRunner.class)
public class ForecastRefreshTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("hookscan_widgets", Context.MODE_PRIVATE);

    private void storeLocation() {
        prefs.edit()
            .putLong("forecastLatitude", Double.doubleToRawLongBits(35.2333))
            .putLong("forecastLongitude", Double.doubleToRawLongBits(-101.7092))
            .commit();
    }

    @Test
    public void notModifiedKeepsTheForecastAndMarksItChecked() throws Exception {
        storeLocation();
        HookScanHelpers.refreshForecast(context, true);
        long generation = prefs.getLong("forecastPublicationGeneration", 0L);
        assertFalse(prefs.getString("forecastEtag", "").isEmpty());
        // A stored forecast that a full answer would replace shows the 304 path was taken.
        String kept = "[{\"name\":\"Kept\"}]";
        prefs.edit().putLong("forecastCheckedAt", 1L).putString("forecastJson", kept).commit();

        HookScanHelpers.refreshForecast(context, true);

        assertEquals(kept, prefs.getString("forecastJson", ""));
        assertEquals(generation + 1, prefs.getLong("forecastPublicationGeneration", 0L));
        assertTrue(prefs.getLong("forecastCheckedAt", 0L) > 1L);
    }

    @Test
    public void failedFetchKeepsTheForecastButForgetsTheEndpoint() throws Exception {
        storeLocation();
        HookScanHelpers.refreshForecast(context, true);
        String forecast = prefs.getString("forecastJson", "");
        long generation = prefs.getLong("forecastPublicationGeneration", 0L);
        assertTrue(prefs.contains("forecastEndpoint"));
        StandIn.fault("api.weather.gov", "status", "/gridpoints");

        HookScanHelpers.refreshForecast(context, true);

        assertEquals(forecast, prefs.getString("forecastJson", ""));
        assertFalse(prefs.contains("forecastEndpoint"));
        assertFalse(prefs.contains("forecastEtag"));
        assertEquals(generation + 1, prefs.getLong("forecastPublicationGeneration", 0L));
    }
}
