/*
 * Serves one plugin call by getting a location fix from Android's LocationManager and then
 * resolving or rejecting that call. requestPosition stops any earlier updates and keeps whichever
 * of the gps and network providers are enabled. It may answer at once from a cached fix, then
 * registers this object for updates on the main looper, and posts the timeout runnable on the
 * plugin's handler when no cached fix was sent. onLocationChanged resolves the call. For a
 * one-shot request it first stops updates and removes the call's key c from GeolocationPlugin.j,
 * as reject also does. The active flag makes fixes that arrive after stopUpdates be ignored.
 */
package app.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.activity.n_2;

import com.capacitorjs.plugins.geolocation.GeolocationPlugin;
import com.getcapacitor.c0_2;

import java.util.ArrayList;
import java.util.Iterator;

import location.LocationUtils;
import permission.PermissionUtils;

public final class LocationUpdateListener implements LocationListener {
    /**
     * True from the start of a request until stopUpdates; while it is false, fixes and
     * provider-disabled events do nothing.
     */
    public boolean active;
    public final c0_2 call;

    public final GeolocationPlugin plugin;
    public final boolean watch;

    /**
     * The maximumAge option, clamped to zero or more; zero skips the cached-fix lookup.
     */
    public long maxAgeMillis;
    /**
     * Holds nanoseconds, not milliseconds, and onLocationChanged uses it to measure how long a
     * one-shot request has waited.
     */
    public long startElapsedRealtime;
    public final n_2 timeoutRunnable;

    public LocationUpdateListener(GeolocationPlugin geolocationPlugin, c0_2 call, boolean watch) {
        this.plugin = geolocationPlugin;
        // This is the runnable posted on the plugin's handler as the request timeout; stopUpdates
        // and each accepted fix cancel it.
        this.timeoutRunnable = new n_2(15, this);
        this.call = call;
        this.watch = watch;
    }

    public final void reject(String message, String code) {
        // Updates are stopped before the rejection, so a fix that is already queued cannot also
        // resolve the call.
        stopUpdates();
        GeolocationPlugin.j(plugin).remove(this.call.c);
        this.call.h(message, code, null);
    }

    public final void requestPosition() {
        int fineGranted;
        c0_2 call = this.call;
        // Clears any earlier registration and pending timeout, so calling this again restarts the
        // request instead of adding a second listener.
        stopUpdates();
        LocationManager locationManager = GeolocationPlugin.i(plugin);
        if (locationManager != null && LocationUtils.isLocationEnabled(locationManager)) {
            Context context = plugin.getContext();
            this.active = true;
            this.startElapsedRealtime = SystemClock.elapsedRealtimeNanos();
            ArrayList arrayList = new ArrayList();
            Integer num = 10000;
            // checkPermission returns zero when granted, which sets fineGranted to 1.
            if (PermissionUtils.checkPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0) {
                fineGranted = 1;
            } else {
                fineGranted = 0;
            }
            try {
                // GPS is only usable with precise location permission
                for (String provider : new String[]{"gps", "network"}) {
                    try {
                        // A provider whose check throws is skipped instead of failing the whole
                        // request.
                        if ((!"gps".equals(provider) || fineGranted != 0) && locationManager.isProviderEnabled(provider)) {
                            arrayList.add(provider);
                        }
                    } catch (RuntimeException ignored) {
                    }
                }
                if (arrayList.isEmpty()) {
                    reject(fineGranted != 0 ? "No location provider is available" : "Approximate location is unavailable on this device. Enable precise location to use GPS.", "POSITION_UNAVAILABLE");
                    return;
                }
                // Ages are in milliseconds; a negative maximumAge becomes 0.
                this.maxAgeMillis = Math.max(0, call.e("maximumAge", 0).intValue());
                boolean watch = this.watch;
                Location location = null;
                // Use the newest cached fix that is still fresh enough
                if (this.maxAgeMillis > 0) {
                    Iterator it = arrayList.iterator();
                    while (it.hasNext()) {
                        try {
                            Location lastKnownLocation = locationManager.getLastKnownLocation((String) it.next());
                            // Among the cached fixes that pass GeolocationPlugin.l against
                            // maxAgeMillis, keeps the one with the largest elapsed-realtime
                            // timestamp.
                            if (lastKnownLocation != null && GeolocationPlugin.l(lastKnownLocation, this.maxAgeMillis) && (location == null || lastKnownLocation.getElapsedRealtimeNanos() > location.getElapsedRealtimeNanos())) {
                                location = lastKnownLocation;
                            }
                        } catch (RuntimeException ignored) {
                        }
                    }
                }
                if (location != null) {
                    onLocationChanged(location);
                    // A one-shot request is answered by the cached fix and registers nothing; a
                    // watch goes on to register for further fixes.
                    if (!watch) {
                        return;
                    }
                }
                long interval = 0;
                if (watch) {
                    // The watch interval comes from minimumUpdateInterval, 5000 by default and at
                    // least 1000, so a value of 200 becomes 1000; one-shot requests pass 0.
                    interval = (long) Math.max(1000, call.e("minimumUpdateInterval", 5000).intValue());
                }
                Iterator it2 = arrayList.iterator();
                int started = 0;
                while (it2.hasNext()) {
                    try {
                        // Each provider is registered on its own, and one that throws is skipped;
                        // started counts the registrations that worked.
                        locationManager.requestLocationUpdates((String) it2.next(), interval, 0.0f, this, Looper.getMainLooper());
                        started++;
                    } catch (RuntimeException ignored) {
                    }
                }
                if (started == 0) {
                    reject("No usable location provider is available. Check location permissions and GPS settings.", "POSITION_UNAVAILABLE");
                } else if (location == null) {
                    Handler handler = GeolocationPlugin.h(this.plugin);
                    n_2 runnable = this.timeoutRunnable;
                    // Timeout is clamped to 1000..120000 ms, so 500 becomes 1000, 300000 becomes
                    // 120000, and a missing option gives 10000.
                    handler.postDelayed(runnable, (long) Math.max(1000, Math.min(120000, call.e("timeout", num).intValue())));
                }
            } catch (SecurityException ignored) {
                reject("Location permission was denied", "PERMISSION_DENIED");
            } catch (IllegalArgumentException ignored) {
                reject("Location provider is unavailable", "POSITION_UNAVAILABLE");
            }
        } else {
            // Reached when the plugin has no LocationManager or location services are off.
            reject("Location services are turned off", "POSITION_UNAVAILABLE");
        }
    }

    public final void stopUpdates() {
        // The flag is cleared first, so a fix already queued on the main looper is ignored; errors
        // from removeUpdates are swallowed.
        this.active = false;
        GeolocationPlugin.h(plugin).removeCallbacks(this.timeoutRunnable);
        LocationManager locationManager = GeolocationPlugin.i(plugin);
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(this);
            } catch (RuntimeException ignored) {
            }
        }
    }

    @Override
    public final void onLocationChanged(Location location) {
        long maxAge;
        // Milliseconds since the request began; the outer max guards against a negative
        // difference.
        long max = Math.max(0, (SystemClock.elapsedRealtimeNanos() - this.startElapsedRealtime) / 1000000);
        boolean watch = this.watch;
        if (watch) {
            maxAge = 120000L;
        } else {
            // The one-shot threshold is the time waited plus one second, or maxAgeMillis if that
            // is larger. After a 3200 ms wait with maxAgeMillis 0, it is 4200.
            maxAge = Math.max(this.maxAgeMillis, max + 1000);
        }
        if (this.active && GeolocationPlugin.l(location, maxAge)) {
            GeolocationPlugin.h(this.plugin).removeCallbacks(this.timeoutRunnable);
            c0_2 call = this.call;
            if (!watch) {
                // For a one-shot request, updates are stopped and the call's key removed before
                // resolving, so later fixes are dropped.
                stopUpdates();
                GeolocationPlugin.j(this.plugin).remove(call.c);
            }
            call.k(GeolocationPlugin.k(location));
        }
    }

    @Override
    public final void onProviderDisabled(String str) {
        // Re-arms the timeout with the same clamp, so an active request still ends if no fix
        // follows; for a watch this happens even after fixes have been delivered.
        if (this.active) {
            GeolocationPlugin.h(this.plugin).removeCallbacks(this.timeoutRunnable);
            GeolocationPlugin.h(this.plugin).postDelayed(this.timeoutRunnable, (long) Math.max(1000, Math.min(120000, this.call.e("timeout", 10000).intValue())));
        }
    }

    @Override
    public final void onProviderEnabled(String str) {
    }

    @Override
    public final void onStatusChanged(String str, int i, Bundle bundle) {
    }
}
