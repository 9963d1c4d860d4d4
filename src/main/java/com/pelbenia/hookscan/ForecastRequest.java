package com.pelbenia.hookscan;

/**
 * The forecast location, endpoint, ETag and generation read together by
 * HookScanHelpers.readForecastState.
 */
public final class ForecastRequest {
    public final double latitude;
    public final double longitude;
    public final String endpoint;
    public final String etag;
    public final String location;
    public final long generation;

    public ForecastRequest(double latitude, double longitude, String endpoint, String etag,
                           String location, long generation) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.endpoint = endpoint;
        this.etag = etag;
        this.location = location;
        this.generation = generation;
    }
}
