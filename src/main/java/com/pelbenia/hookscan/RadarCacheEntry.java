package com.pelbenia.hookscan;

import java.io.File;

/**
 * A car radar frame stored by HookScanHelpers.storeRadarFrame and read back by loadCurrentRadar.
 */
public final class RadarCacheEntry {
    public final File file;
    public final String site;
    public final String key;
    public final long observedTime;
    public final long fetchTime;
    public final double elevation;
    public final double latitude;
    public final double longitude;
    public final double rangeKm;

    public RadarCacheEntry(File file, String site, String key, long observedTime, long fetchTime,
                           double elevation, double latitude, double longitude, double rangeKm) {
        this.file = file;
        this.site = site;
        this.key = key;
        this.observedTime = observedTime;
        this.fetchTime = fetchTime;
        this.elevation = elevation;
        this.latitude = latitude;
        this.longitude = longitude;
        this.rangeKm = rangeKm;
    }
}
