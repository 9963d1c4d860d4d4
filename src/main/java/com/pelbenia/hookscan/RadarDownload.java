package com.pelbenia.hookscan;

/**
 * Body and identity headers of one download from HookScanHelpers.downloadRadarFrame.
 */
public final class RadarDownload {
    public byte[] body;
    public String contentType;
    public String site;
    public String product;
    public String volumeTime;
    public String radarTime;
}
