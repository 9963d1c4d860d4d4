package com.pelbenia.hookscan;

/**
 * Result of HookScanHelpers.fetchForecast: the parsed body (null when not modified) and the
 * response ETag.
 */
public final class ForecastResponse {
    public final Object json;
    public final String etag;
    public final boolean notModified;

    public ForecastResponse(Object json, String etag, boolean notModified) {
        this.json = json;
        this.etag = etag;
        this.notModified = notModified;
    }
}
