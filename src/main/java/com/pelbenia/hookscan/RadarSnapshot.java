package com.pelbenia.hookscan;

import java.io.File;

/**
 * The radar selection and frame the page stored for the widgets, as read by
 * HookScanWidgetsPlugin.readRadarSnapshot.
 */
public final class RadarSnapshot {
    public String site;
    public String product;
    public String audience;
    public double latitude;
    public double longitude;
    public double rangeKm;
    public double elevation;
    public long timestamp;
    public long capturedAt;
    public String frameIdentity;
    /** The stored widget image, or null when none is stored. */
    public File imageFile;
    /** The stored map layer, or null when none is stored. */
    public File mapFile;
    public String mapKey;
    public boolean hasMapLayer;
    /** True when the range is canonical and a product is set, so a refresh may fetch. */
    public boolean complete;
}
