/*
 * Builds tint color lists and tinted drawables for a fixed set of abc_ drawable resources.
 * getTintList maps a resource id to a ColorStateList, drawn from a color resource, from theme
 * attributes, or from createButtonTint, and returns null for ids it does not know. The id arrays
 * it consults must be assigned before it is called. createRatingStar assembles a three-layer star
 * drawable sized by a dimension resource, and applyTintFilter puts a color filter on a mutated
 * drawable.
 */
package com.pelbenia.hookscan;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.pelbenia.hookscan.direct.R;

import java.io.Serializable;

import m.c2_2;
import m.g2_2;

public final class TintManager {
    public Object tintCache;

    /**
     * controlNormalIds, defaultIds and checkableIds are typed Serializable, but getTintList casts
     * each to int[], so each must hold an int array. A null one throws when searched.
     */
    public Serializable checkableIds;

    public Serializable controlNormalIds;

    public Serializable defaultIds;

    public Serializable switchTrackIds;

    public Serializable textfieldIds;

    /**
     * Linear scan: an empty array gives false, and a null array throws NullPointerException.
     */
    public static boolean containsState(int[] ids, int resId) {
        for (int id : ids) {
            if (id == resId) {
                return true;
            }
        }
        return false;
    }

    /**
     * ColorStateList returns the color of the first state set that matches, so the order of these
     * four entries decides which color wins when several states apply.
     */
    public static ColorStateList createButtonTint(Context context, int tintColor) {
        int[][] states = new int[4][];
        int selectedColor = g2_2.c(context, R.attr.colorControlHighlight);
        int[] colors = new int[4];
        colors[0] = g2_2.b(context, R.attr.colorButtonNormal);
        colors[1] = p0.a_2.b(selectedColor, tintColor);
        colors[2] = p0.a_2.b(selectedColor, tintColor);
        colors[3] = tintColor;
        states[0] = g2_2.b;
        states[1] = g2_2.d;
        states[2] = g2_2.c;
        states[3] = g2_2.f;
        return new ColorStateList(states, colors);
    }

    public static LayerDrawable createRatingStar(c2_2 drawableManager, Context context, int sizeResId) {
        BitmapDrawable lowerBmp;
        BitmapDrawable upperBmp;
        BitmapDrawable progressBmp;
        int size = context.getResources().getDimensionPixelSize(sizeResId);
        Drawable lowerDrawable = drawableManager.c(context, R.drawable.abc_star_black_48dp);
        Drawable upperDrawable = drawableManager.c(context, R.drawable.abc_star_half_black_48dp);
        // A drawable that is not already a BitmapDrawable of exactly size by size pixels is drawn
        // into a new ARGB_8888 bitmap. lowerDrawable must not be null, since null fails instanceof
        // and then throws at setBounds.
        if (!(lowerDrawable instanceof BitmapDrawable) || lowerDrawable.getIntrinsicWidth() != size || lowerDrawable.getIntrinsicHeight() != size) {
            Bitmap starBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(starBitmap);
            lowerDrawable.setBounds(0, 0, size, size);
            lowerDrawable.draw(canvas);
            lowerBmp = new BitmapDrawable(starBitmap);
            // Background and progress layers share one bitmap, but separate BitmapDrawable
            // wrappers let only the progress one tile.
            progressBmp = new BitmapDrawable(starBitmap);
        } else {
            lowerBmp = (BitmapDrawable) lowerDrawable;
            progressBmp = new BitmapDrawable(lowerBmp.getBitmap());
        }

        // Horizontal repeat lets the progress layer draw the star once per star width across its
        // bounds.
        progressBmp.setTileModeX(Shader.TileMode.REPEAT);
        if (!(upperDrawable instanceof BitmapDrawable) || upperDrawable.getIntrinsicWidth() != size || upperDrawable.getIntrinsicHeight() != size) {
            Bitmap bmp1 = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas1 = new Canvas(bmp1);
            upperDrawable.setBounds(0, 0, size, size);
            upperDrawable.draw(canvas1);
            upperBmp = new BitmapDrawable(bmp1);
        } else {
            upperBmp = (BitmapDrawable) upperDrawable;
        }

        // Layer order and ids follow the ProgressBar convention: background, secondaryProgress,
        // then progress on top. A rating bar finds each layer by these ids.
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{lowerBmp, upperBmp, progressBmp});
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.secondaryProgress);
        layerDrawable.setId(2, android.R.id.progress);
        return layerDrawable;
    }

    public static void applyTintFilter(Drawable drawable, int tintColor, PorterDuff.Mode filterMode) {
        // mutate() keeps the filter from spreading to other drawables that share this one's
        // constant state; a null mode is replaced by a default.
        drawable.mutate().setColorFilter(m.v_2.c(tintColor, filterMode == null ? m.v_2.b : filterMode));
    }

    public ColorStateList getTintList(Context context, int resId) {
        if (resId == R.drawable.abc_edit_text_material) {
            return l0.d_2.b(context, R.color.abc_tint_edittext);
        }
        if (resId == R.drawable.abc_switch_track_mtrl_alpha) {
            return l0.d_2.b(context, R.color.abc_tint_switch_track);
        }
        if (resId == R.drawable.abc_switch_thumb_material) {
            // The switch thumb gets three states. When the themed thumb color is stateful, its own
            // colors fill the first and last entries; otherwise all three come from theme
            // attributes.
            int[][] states = new int[3][];
            int[] colors = new int[3];
            ColorStateList thumbColor = g2_2.d(context, R.attr.colorSwitchThumbNormal);
            if (thumbColor == null || !thumbColor.isStateful()) {
                states[0] = g2_2.b;
                colors[0] = g2_2.b(context, R.attr.colorSwitchThumbNormal);
                states[1] = g2_2.e;
                colors[1] = g2_2.c(context, R.attr.colorControlActivated);
                states[2] = g2_2.f;
                colors[2] = g2_2.c(context, R.attr.colorSwitchThumbNormal);
            } else {
                states[0] = g2_2.b;
                colors[0] = thumbColor.getColorForState(states[0], 0);
                states[1] = g2_2.e;
                colors[1] = g2_2.c(context, R.attr.colorControlActivated);
                states[2] = g2_2.f;
                colors[2] = thumbColor.getDefaultColor();
            }
            return new ColorStateList(states, colors);
        }
        if (resId == R.drawable.abc_btn_default_mtrl_shape) {
            // These three button shapes share createButtonTint and differ only in the last-state
            // color: the normal button color, 0, or the accent color.
            return createButtonTint(context, g2_2.c(context, R.attr.colorButtonNormal));
        }
        if (resId == R.drawable.abc_btn_borderless_material) {
            return createButtonTint(context, 0);
        }
        if (resId == R.drawable.abc_btn_colored_material) {
            return createButtonTint(context, g2_2.c(context, R.attr.colorAccent));
        }
        // The inverted test sends both spinner drawables to the final return, and every other id
        // goes on to the array lookups.
        if (resId != R.drawable.abc_spinner_mtrl_am_alpha && resId != R.drawable.abc_spinner_textfield_background_material) {
            if (containsState((int[]) controlNormalIds, resId)) {
                return g2_2.d(context, R.attr.colorControlNormal);
            }
            if (containsState((int[]) defaultIds, resId)) {
                return l0.d_2.b(context, R.color.abc_tint_default);
            }
            if (containsState((int[]) checkableIds, resId)) {
                return l0.d_2.b(context, R.color.abc_tint_btn_checkable);
            }
            if (resId == R.drawable.abc_seekbar_thumb_material) {
                return l0.d_2.b(context, R.color.abc_tint_seek_thumb);
            }
            // Ids matched by none of the checks get null.
            return null;
        }
        return l0.d_2.b(context, R.color.abc_tint_spinner);
    }
}
