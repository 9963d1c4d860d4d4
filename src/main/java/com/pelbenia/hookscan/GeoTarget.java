package com.pelbenia.hookscan;

/**
 * A navigation target read from a geo: intent by GeoUriParser.
 */
public final class GeoTarget {
    public final Double latitude;
    public final Double longitude;
    public final String label;
    public final String query;

    public GeoTarget(Double latitude, Double longitude, String label, String query) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.label = label;
        this.query = query;
    }

    public boolean hasCoordinates() {
        return latitude != null && longitude != null;
    }
}
