/*
 * Shows a scrollable watch screen that finds the device's location and then shows an hourly
 * forecast from the NWS API. Each load cancels earlier work, increments the generation counter and
 * keeps its value. Every later callback (the timeout, the location result and the worker result)
 * checks current(), so only the newest load can update the views, and only while the activity is
 * resumed. The location fix is delivered on the main executor and has a 20-second limit. The
 * worker thread then fetches the points document and its hourly forecast through json(), and
 * forecast() formats the text. The permission flags stop onResume from starting a load while a
 * permission request is pending or after it was denied.
 */
package com.pelbenia.hookscan.watch;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WeatherActivity extends Activity {
    /**
     * Runs the timeout and carries worker results back to the views on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so network requests run one at a time; it is shut down in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private TextView result;
    private Button refresh;
    private CancellationSignal locationRequest;
    private Future<?> request;
    /**
     * Volatile because json() writes it on the worker thread and cancel() reads it on the main
     * thread, so a blocked read can be broken off by disconnecting.
     */
    private volatile HttpURLConnection connection;
    private Runnable timeout;
    // Bumped on every cancel so stale callbacks from earlier loads are ignored.
    private int generation;
    /**
     * True from onResume until onPause; current() requires it, so results that arrive while paused
     * are dropped.
     */
    private boolean active;
    /**
     * Pending is true while the permission dialog is open; denied is set from the result and,
     * until a load finds the permission granted, keeps onResume from asking again, which leaves
     * only the Refresh button to start a new attempt.
     */
    private boolean permissionPending;
    private boolean permissionDenied;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        boolean round = getResources().getConfiguration().isScreenRound();
        // Round screens get 28 dp of side padding instead of 12.
        int side = dp(round ? 28 : 12);
        content.setPadding(side, dp(28), side, dp(34));
        scroll.addView(content);
        setContentView(scroll);

        Button back = new Button(this);
        back.setText("Back");
        back.setTextColor(0xFF9BDD86);
        back.setOnClickListener(view -> finish());
        content.addView(back);

        TextView title = new TextView(this);
        title.setText("Local weather");
        title.setTextSize(18);
        content.addView(title);
        result = new TextView(this);
        result.setTextSize(15);
        result.setPadding(0, dp(12), 0, dp(12));
        content.addView(result, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        refresh = new Button(this);
        refresh.setText("Refresh weather");
        refresh.setTextColor(0xFF9BDD86);
        refresh.setOnClickListener(view -> load());
        content.addView(refresh);
    }

    /**
     * Converts dp to pixels and rounds; at a density of 2.0, dp(28) returns 56.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        if (!permissionPending && !permissionDenied) load();
    }

    @Override
    protected void onPause() {
        active = false;
        // Because active is already false, any callback that still runs after cancel() is ignored.
        cancel();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        cancel();
        // shutdownNow interrupts the worker thread, and json() checks for that between reads.
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Increments generation first, so callbacks already queued see a mismatch. It then stops the
     * location request, the timeout, the worker task (by interrupting it) and any open connection.
     * It does not reset the text or the button.
     */
    private void cancel() {
        generation++;
        if (locationRequest != null) {
            locationRequest.cancel();
            locationRequest = null;
        }
        if (timeout != null) main.removeCallbacks(timeout);
        if (request != null) request.cancel(true);
        // The worker may clear the field concurrently, so read it once.
        HttpURLConnection open = connection;
        if (open != null) open.disconnect();
    }

    /**
     * For example, if a load captured 3 and a cancel raised generation to 4, every callback of
     * that load returns here with false.
     */
    private boolean current(int load) {
        return active && generation == load;
    }

    private void failed(int load, String message) {
        if (current(load)) {
            result.setText(message);
            refresh.setEnabled(true);
        }
    }

    private void load() {
        // The generation is read after cancel(), so this load owns the value that cancel() just
        // produced.
        cancel();
        final int load = generation;
        refresh.setEnabled(false);
        result.setText("Finding your location…");
        boolean fine = checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        boolean coarse = checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        // With neither permission granted, both are requested with code 71 and the button stays
        // disabled until onRequestPermissionsResult runs.
        if (!fine && !coarse) {
            permissionPending = true;
            requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 71);
            return;
        }
        // A permission granted later in Settings ends the denial, so onResume loads again.
        permissionDenied = false;
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        String provider = null;
        // The provider is chosen in this order: network, then GPS (only with fine permission),
        // then fused; if location is off, or none of these is enabled, the load fails.
        if (manager != null && manager.isLocationEnabled()) {
            if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) provider = LocationManager.NETWORK_PROVIDER;
            else if (fine && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) provider = LocationManager.GPS_PROVIDER;
            else if (manager.isProviderEnabled(LocationManager.FUSED_PROVIDER)) provider = LocationManager.FUSED_PROVIDER;
        }
        if (provider == null) {
            failed(load, "Turn on watch location services to see your local NWS forecast.");
            return;
        }
        locationRequest = new CancellationSignal();
        // Gives up on the location fix after 20 seconds.
        timeout = () -> {
            if (current(load)) {
                locationRequest.cancel();
                generation++;
                result.setText("Your location could not be found. Check location settings and try again.");
                refresh.setEnabled(true);
            }
        };
        main.postDelayed(timeout, 20000);
        try {
            manager.getCurrentLocation(provider, locationRequest, getMainExecutor(), location -> {
                if (!current(load)) return;
                main.removeCallbacks(timeout);
                // Age is measured in nanoseconds on the elapsed-realtime clock; a null location
                // counts as infinitely old.
                long age = location == null ? Long.MAX_VALUE : SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
                // Rejects a fix that has no accuracy, a timestamp in the future (negative age), or
                // an age over 60 seconds (60,000,000,000 ns).
                if (location == null || !location.hasAccuracy() || age < 0 || age > TimeUnit.SECONDS.toNanos(60)) {
                    failed(load, "A current location is unavailable. Try again outside or near your phone.");
                    return;
                }
                result.setText("Loading your local NWS forecast…");
                // The network work runs on the worker thread, and the result is checked against
                // the load number again on the main thread, since a cancel may have happened
                // during the request.
                request = worker.submit(() -> {
                    try {
                        String text = forecast(location);
                        main.post(() -> {
                            if (current(load)) {
                                result.setText(text);
                                refresh.setEnabled(true);
                            }
                        });
                    } catch (Exception ex) {
                        // Every exception, including an interruption caused by cancel(), ends in
                        // this one message; failed() drops it if the load is stale.
                        main.post(() -> failed(load, "Your local NWS forecast is unavailable. Check connectivity and try again."));
                    }
                });
            });
        } catch (SecurityException | IllegalArgumentException ignored) {
            // Removes the timeout so it cannot overwrite this message 20 seconds later.
            main.removeCallbacks(timeout);
            failed(load, "Allow location access in watch Settings, then try again.");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        if (requestCode != 71) return;
        permissionPending = false;
        // Reads the current permission state instead of the grants array; either permission is
        // enough.
        boolean granted = checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        permissionDenied = !granted;
        if (!granted) {
            result.setText("Allow location access in watch Settings to see weather where you are.");
            refresh.setEnabled(true);
        } else if (active) {
            load();
        }
    }

    /**
     * Fetches a URL and parses the body as UTF-8 JSON. It fails with an exception on a wrong host,
     * on any status other than 200, on a 12-second connect or read timeout, on an interruption, or
     * when the body exceeds 1,000,000 bytes.
     */
    private JSONObject json(String value) throws Exception {
        URL url = new URL(value);
        // Only plain HTTPS requests to the NWS API host are allowed.
        if (!"https".equals(url.getProtocol()) || !"api.weather.gov".equals(url.getHost()) || url.getUserInfo() != null || url.getPort() != -1) {
            throw new IOException("Invalid NWS URL");
        }
        // A task cancelled before this point never opens a connection.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        HttpURLConnection open = (HttpURLConnection) url.openConnection();
        // Makes the connection visible to cancel() on the main thread.
        connection = open;
        // Redirects are not followed, so a 3xx response fails the 200 check instead of leaving the
        // checked host.
        open.setInstanceFollowRedirects(false);
        open.setConnectTimeout(12000);
        open.setReadTimeout(12000);
        open.setRequestProperty("User-Agent", "HookScanWatch (weather-client.example)");
        try {
            if (open.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("NWS response");
            try (InputStream stream = open.getInputStream(); ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = stream.read(chunk)) != -1) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                    // For example, a body of 995,000 bytes plus an 8,192-byte read gives
                    // 1,003,192, which throws before anything more is written.
                    if (body.size() + read > 1_000_000) throw new IOException("Response too large");
                    body.write(chunk, 0, read);
                }
                return new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            open.disconnect();
            // Clears the field only if it still holds this connection.
            if (connection == open) connection = null;
        }
    }

    private String forecast(Location location) throws Exception {
        // Locale.US keeps a dot as the decimal separator on any device, and %.4f rounds, so
        // 12.345678 becomes 12.3457.
        JSONObject points = json(String.format(Locale.US, "https://api.weather.gov/points/%.4f,%.4f",
                location.getLatitude(), location.getLongitude()));
        JSONObject props = points.getJSONObject("properties");
        JSONObject area = props.optJSONObject("relativeLocation");
        JSONObject areaProps = area == null ? null : area.optJSONObject("properties");
        // With no area properties the place is "Your location"; a blank city with state "XX" gives
        // "Your location, XX".
        String city = areaProps == null ? "Your location" : areaProps.optString("city", "");
        String state = areaProps == null ? "" : areaProps.optString("state", "");
        String place = city.isBlank() ? "Your location" : city;
        if (!state.isBlank()) place += ", " + state;
        // The hourly URL comes from the points response, and json() checks it against the same
        // host.
        JSONObject hourly = json(props.getString("forecastHourly"));
        JSONObject forecast = hourly.getJSONObject("properties");
        long now = System.currentTimeMillis();
        long updatedAt = OffsetDateTime.parse(forecast.getString("updateTime")).toInstant().toEpochMilli();
        // Rejects forecasts older than six hours or more than five minutes in the future.
        if (now - updatedAt > 21_600_000L || updatedAt - now > 300_000L) throw new IOException("Stale forecast");
        JSONArray periods = forecast.getJSONArray("periods");
        StringBuilder builder = new StringBuilder(place).append("\nLocal NWS forecast\n");
        int shown = 0;
        // Skips periods that have already ended, stops at the first one that starts more than six
        // hours from now, and shows at most six.
        for (int i = 0; i < periods.length() && shown < 6; i++) {
            JSONObject period = periods.getJSONObject(i);
            if (OffsetDateTime.parse(period.getString("endTime")).toInstant().toEpochMilli() <= now) continue;
            long starts = OffsetDateTime.parse(period.getString("startTime")).toInstant().toEpochMilli();
            if (starts > now + 21_600_000L) break;
            String unit = period.getString("temperatureUnit");
            // Any unit other than F or C fails the whole forecast.
            if (!unit.equals("F") && !unit.equals("C")) throw new IOException("Invalid temperature unit");
            builder.append("\n")
                    .append(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(starts)))
                    .append(" · ").append(period.getInt("temperature")).append("°").append(unit).append("\n")
                    .append(period.getString("shortForecast"))
                    .append("\nWind ").append(period.getString("windSpeed"));
            JSONObject precipitation = period.optJSONObject("probabilityOfPrecipitation");
            if (precipitation != null && !precipitation.isNull("value")) {
                int chance = precipitation.getInt("value");
                // A chance outside 0 to 100 is left out without an error.
                if (chance >= 0 && chance <= 100) builder.append(" · Precip ").append(chance).append("%");
            }
            builder.append("\n");
            shown++;
        }
        // An empty six-hour window is an error, so the caller shows the failure message and no
        // place-only text.
        if (shown == 0) throw new IOException("No current periods");
        return builder.toString();
    }
}
