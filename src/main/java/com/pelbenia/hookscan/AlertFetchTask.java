/*
 * Fetches the active weather alerts for one coordinate pair from the public weather.gov alerts
 * endpoint and returns them wrapped with the place they belong to. One deadline, anchored when
 * call() starts, caps the connect timeout and every read. The body is buffered up to a size cap,
 * decoded once, and parsed for its GeoJSON feature list.
 */
package com.pelbenia.hookscan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AlertFetchTask implements Callable<Object> {
    public final JSONObject place;

    public final double latitude;

    public final double longitude;

    public final boolean trackSeen;

    public AlertFetchTask(HookScanAlertMonitorService service, JSONObject place, double latitude, double longitude, boolean trackSeen) {
        this.place = place;
        this.latitude = latitude;
        this.longitude = longitude;
        this.trackSeen = trackSeen;
    }

    @Override
    public Object call() throws IOException, JSONException {
        String url = "https://api.weather.gov/alerts/active?point=" + latitude + "," + longitude;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        MillisClock monotonicMillis = new MillisClock();
        final long startedAt = monotonicMillis.getAsLong();
        String body;
        try {
            int remainingAlertTimeout = HookScanHelpers.remainingAlertTimeout(startedAt, monotonicMillis);
            // Redirects are not followed, so any 3xx answer fails the status check below and
            // counts as unavailable.
            connection.setInstanceFollowRedirects(false);
            // Each timeout is the smaller of ten seconds and what is left of the task's budget. It
            // is refreshed before every read, so later reads get less time.
            connection.setConnectTimeout(Math.min(10000, remainingAlertTimeout));
            connection.setReadTimeout(Math.min(10000, remainingAlertTimeout));
            connection.setRequestProperty("User-Agent", "HookScan/1.2 (contact@mail.example)");
            connection.setRequestProperty("Accept", "application/geo+json");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Weather service unavailable");
            }
            connection.setReadTimeout(Math.min(10000, HookScanHelpers.remainingAlertTimeout(startedAt, monotonicMillis)));
            try (
                InputStream inputStream = connection.getInputStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
            ) {
                byte[] buffer = new byte[8192];
                while (true) {
                    connection.setReadTimeout(Math.min(10000, HookScanHelpers.remainingAlertTimeout(startedAt, monotonicMillis)));
                    int len = inputStream.read(buffer);
                    HookScanHelpers.remainingAlertTimeout(startedAt, monotonicMillis);
                    if (len == -1) {
                        break;
                    }
                    // Caps the buffered body at 4,000,000 bytes. With 3,999,000 bytes already
                    // stored, a full 8192-byte read makes 4,007,192 and aborts the whole fetch.
                    if (output.size() + len > 4_000_000) {
                        throw new IOException("Response too large");
                    }
                    output.write(buffer, 0, len);
                }
                // Decoding happens once, after the full body is collected, so multibyte UTF-8
                // characters split across buffer reads stay intact.
                body = output.toString("UTF-8");
            }
        } finally {
            // Runs on success and on every thrown error, releasing the connection either way.
            connection.disconnect();
        }
        // A body without a features array makes this throw JSONException out of call().
        JSONArray features = new JSONObject(body).getJSONArray("features");
        return new AlertFetchResult(place, features, trackSeen);
    }
}
