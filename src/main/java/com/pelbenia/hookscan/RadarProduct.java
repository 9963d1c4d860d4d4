package com.pelbenia.hookscan;

/**
 * A radar product: the safe name used in request paths (e.g. "reflectivity") and the source
 * product code (e.g. "N0B").
 */
public final class RadarProduct {
    public final String name;
    public final String code;

    public RadarProduct(String name, String code) {
        this.name = name;
        this.code = code;
    }
}
