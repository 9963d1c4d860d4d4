package com.pelbenia.hookscan.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelbenia.hookscan.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** The watch weather screen against the api.weather.gov stand-in (run with stubs/run.sh). */
@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager locations =
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE));

    /** The result text under the title. */
    private static TextView result(WeatherActivity activity) {
        ViewGroup scroll = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (TextView) ((ViewGroup) scroll.getChildAt(0)).getChildAt(2);
    }

    /** Starts the screen with location granted and hands it a fresh network fix near Amarillo. */
    private String forecastAtAmarillo() throws Exception {
        shadowOf(application).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(35.2);
        fix.setLongitude(-101.8);
        fix.setAccuracy(20f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(fix);
        return RadarActivityTest.settle(result(activity), "");
    }

    @Test
    public void showsSixHourlyPeriodsForTheFix() throws Exception {
        String text = forecastAtAmarillo();

        assertTrue(text, text.startsWith("Amarillo, TX\nLocal NWS forecast\n"));
        assertEquals(text, 6, text.split("\nWind ").length - 1);
    }

    @Test
    public void aFailedForecastFetchShowsUnavailable() throws Exception {
        StandIn.fault("api.weather.gov", "status", "/gridpoints");

        assertEquals("Your local NWS forecast is unavailable. Check connectivity and try again.", forecastAtAmarillo());
    }

    @Test
    public void aPermissionDenialAsksForSettings() {
        WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;

        activity.onRequestPermissionsResult(71, asked,
            new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        assertEquals("Allow location access in watch Settings to see weather where you are.", result(activity).getText().toString());
    }
}
