/*
 * Immutable holder pairing a place with the alert features fetched for it and whether that fetch
 * counted as monitored.
 */
package com.pelbenia.hookscan;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AlertFetchResult {
    public final JSONObject place;

    public final JSONArray features;

    public final boolean monitored;

    public AlertFetchResult(JSONObject place, JSONArray features, boolean monitored) {
        this.place = place;
        this.features = features;
        this.monitored = monitored;
    }
}
