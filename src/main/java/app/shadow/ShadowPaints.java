/*
 * Holds the path, paints and shades used to draw a shadow. The clear paint is transparent, the
 * outer paint takes the strongest shade, and the edge paint copies the dithered fill corner paint;
 * the static colour arrays start zero-filled next to fixed gradient stops.
 */
package app.shadow;

import android.graphics.Paint;
import android.graphics.Path;

import color.ColorHelper;

public final class ShadowPaints {
    public static final int[] SPOT_COLORS = new int[3];
    public static final float[] SPOT_STOPS = {0.0f, 0.5f, 1.0f};
    public static final int[] AMBIENT_COLORS = new int[4];
    public static final float[] AMBIENT_STOPS = {0.0f, 0.0f, 0.5f, 1.0f};
    public final Paint clearPaint;
    public final Paint cornerPaint;
    public final int clearShadowColor;
    public final Paint edgePaint;
    public final int mediumShadowColor;
    public final Paint outerPaint;
    public final Path path;
    public final int strongShadowColor;

    public ShadowPaints() {
        Path path = new Path();
        this.path = path;
        Paint paint = new Paint();
        this.clearPaint = paint;
        Paint paint2 = new Paint();
        this.outerPaint = paint2;
        // Opaque black (0xFF000000) with alpha 68, 20 and 0 gives the strong, medium and clear
        // shades; only the strong shade is set on a paint here.
        int d = ColorHelper.withAlpha(-16777216, 68);
        this.strongShadowColor = d;
        int d2 = ColorHelper.withAlpha(-16777216, 20);
        this.mediumShadowColor = d2;
        int d3 = ColorHelper.withAlpha(-16777216, 0);
        this.clearShadowColor = d3;
        paint2.setColor(d);
        paint.setColor(0);
        // Flag 4 is Paint.DITHER_FLAG.
        Paint paint3 = new Paint(4);
        this.cornerPaint = paint3;
        paint3.setStyle(Paint.Style.FILL);
        // The copy is made after setStyle, so the edge paint takes the fill style and the dither
        // flag.
        this.edgePaint = new Paint(paint3);
    }
}
