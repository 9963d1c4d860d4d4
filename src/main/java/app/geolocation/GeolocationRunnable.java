/*
 * Runs one of three static GeolocationPlugin methods on the plugin given at construction, chosen
 * by the action code, so that the call can be posted as a Runnable.
 */
package app.geolocation;

import com.capacitorjs.plugins.geolocation.GeolocationPlugin;

public final class GeolocationRunnable implements Runnable {
    public final int action;

    public final GeolocationPlugin plugin;

    public GeolocationRunnable(GeolocationPlugin geolocationPlugin, int i) {
        this.action = i;
        this.plugin = geolocationPlugin;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.action;
        GeolocationPlugin geolocationPlugin = this.plugin;
        // Action 0 calls g and action 1 calls c; any other value, including a negative one, falls
        // through to f.
        switch (i) {
            case 0:
                GeolocationPlugin.g(geolocationPlugin);
                return;
            case 1:
                GeolocationPlugin.c(geolocationPlugin);
                return;
            default:
                GeolocationPlugin.f(geolocationPlugin);
                return;
        }
    }
}
