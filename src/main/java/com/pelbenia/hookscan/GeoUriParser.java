package com.pelbenia.hookscan;

import android.content.Intent;
import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a navigation target from an intent carrying a geo: URI, such as
 * "geo:35.2,-97.4", "geo:0,0?q=35.2,-97.4(Home)" or "geo:0,0?q=Norman, OK".
 */
public abstract class GeoUriParser {
    public static final Pattern coordinatesPattern =
        Pattern.compile("^\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*(?:\\((.*)\\))?\\s*$");

    /**
     * Returns null when the intent has no geo: URI, or when it names neither coordinates nor a
     * query. "geo:0,0" stands for no coordinates, as the geo URI convention has it.
     */
    public static GeoTarget parseGeoIntent(Intent intent) {
        Uri data = intent.getData();
        if (data == null || !"geo".equalsIgnoreCase(data.getScheme())) return null;
        String part = data.getSchemeSpecificPart();
        if (part == null) return null;
        int queryStart = part.indexOf('?');
        String path = queryStart < 0 ? part : part.substring(0, queryStart);
        String query = "";
        if (queryStart >= 0) {
            for (String parameter : part.substring(queryStart + 1).split("&")) {
                if (parameter.startsWith("q=")) query = parameter.substring(2).replace('+', ' ').trim();
            }
        }
        int parametersStart = path.indexOf(';');
        Double[] point = coordinates(parametersStart < 0 ? path : path.substring(0, parametersStart));
        String label = "";
        Matcher inQuery = coordinatesPattern.matcher(query);
        if (inQuery.matches()) {
            // Coordinates in the query win over the path, and the bracketed text is the label.
            Double[] queried = coordinates(inQuery.group(1) + "," + inQuery.group(2));
            if (queried != null) point = queried;
            label = inQuery.group(3) == null ? "" : inQuery.group(3).trim();
            query = inQuery.group(1) + "," + inQuery.group(2);
        } else {
            label = query;
        }
        if (point == null && query.isEmpty()) return null;
        if (query.isEmpty()) query = point[0] + "," + point[1];
        return new GeoTarget(point == null ? null : point[0], point == null ? null : point[1],
            label.isEmpty() ? query : label, query);
    }

    public static Double[] coordinates(String value) {
        Matcher matcher = coordinatesPattern.matcher(value);
        if (!matcher.matches() || matcher.group(3) != null) return null;
        double latitude = Double.parseDouble(matcher.group(1));
        double longitude = Double.parseDouble(matcher.group(2));
        if ((latitude == 0d && longitude == 0d) || !HookScanHelpers.isValidCoordinate(latitude, longitude)) return null;
        return new Double[]{latitude, longitude};
    }
}
