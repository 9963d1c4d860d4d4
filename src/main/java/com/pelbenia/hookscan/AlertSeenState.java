package com.pelbenia.hookscan;

import java.util.LinkedHashSet;

import org.json.JSONObject;

/**
 * What one alert check has seen: the stored seen times and threat ranks per alert id, the alerts a
 * place's first (baseline) fetch found without notifying, and the places whose baseline is done.
 */
public final class AlertSeenState {
    public final JSONObject seen;
    public final JSONObject ranks;
    public final JSONObject liveSeen = new JSONObject();
    public final JSONObject liveRanks = new JSONObject();
    public final LinkedHashSet<String> baselinePlaces = new LinkedHashSet<>();

    public AlertSeenState(JSONObject seen, JSONObject ranks) {
        this.seen = seen;
        this.ranks = ranks;
    }
}
