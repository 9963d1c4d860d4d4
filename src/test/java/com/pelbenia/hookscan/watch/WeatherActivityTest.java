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
import org.robolectric.android.controller.ActivityController;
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

    /** Grants location with the network provider on. */
    private void allowLocation() {
        shadowOf(application).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** Hands the screen a fresh network fix near Amarillo and waits for what it shows. */
    private String fixNearAmarillo(WeatherActivity activity) throws Exception {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(35.2);
        fix.setLongitude(-101.8);
        fix.setAccuracy(20f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(fix);
        return RadarActivityTest.settle(result(activity), "");
    }

    /** Starts the screen with location granted and hands it a fresh network fix near Amarillo. */
    private String forecastAtAmarillo() throws Exception {
        allowLocation();
        return fixNearAmarillo(Robolectric.buildActivity(WeatherActivity.class).setup().get());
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
    public void aPermissionDenialAsksForSettingsAndAGrantThereLetsRefreshLoad() throws Exception {
        ActivityController<WeatherActivity> controller = Robolectric.buildActivity(WeatherActivity.class).setup();
        WeatherActivity activity = controller.get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;

        activity.onRequestPermissionsResult(71, asked,
            new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        assertEquals("Allow location access in watch Settings to see weather where you are.", result(activity).getText().toString());

        // Granted in Settings, Refresh loads; a pause during that load leaves the resume to load again.
        allowLocation();
        ((ViewGroup) result(activity).getParent()).getChildAt(3).performClick();
        controller.pause().resume();
        String text = fixNearAmarillo(activity);
        assertTrue(text, text.startsWith("Amarillo, TX\nLocal NWS forecast\n"));
    }
}
