package com.pelbenia.hookscan;

/**
 * A widget radar frame that passed every check in RadarWidgetRefresher.fetchRadarImage.
 */
public final class RadarImageResult {
    public final byte[] imageBytes;
    public final String key;
    public final long timeMillis;
    public final double elevation;
    public final double latitude;
    public final double longitude;

    public RadarImageResult(byte[] imageBytes, String key, long timeMillis, double elevation,
                            double latitude, double longitude) {
        this.imageBytes = imageBytes;
        this.key = key;
        this.timeMillis = timeMillis;
        this.elevation = elevation;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
