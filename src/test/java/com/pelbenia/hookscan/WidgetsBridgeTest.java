package com.pelbenia.hookscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.pelbenia.hookscan.direct.R;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The page stores what the widgets show through the HookScanWidgets plugin. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RenamingOsShadow.class)
public class WidgetsBridgeTest {
    private static JSObject radar(String site) {
        Bitmap frame = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.PNG, 100, png);
        return new JSObject().put("site", site).put("product", "reflectivity").put("latitude", 35.3331)
            .put("longitude", -97.2778).put("rangeKm", 230).put("elevation", 0.5)
            .put("timestamp", System.currentTimeMillis()).put("frameIdentity", "TLX_N0B_2026_12_25_14_00_20")
            .put("hasEsriMap", false).put("image", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
    }

    @Test
    public void setRadarWidgetStoresAndDrawsTheFrame() {
        MainActivity activity = BridgeTestSupport.startActivity();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
        int id = widgets.createWidget(HookScanRadarWidgetProvider.class, R.layout.hookscan_widget_radar);

        BridgeTestSupport.Reply reply = BridgeTestSupport.call(activity.getBridge(), "HookScanWidgets", "setRadarWidget",
            radar("KTLX").put("product", "Differential Reflectivity")).await();

        assertTrue(reply.message, reply.resolved);
        View view = widgets.getViewFor(id);
        assertEquals("KTLX", ((TextView) view.findViewById(R.id.hookscan_radar_widget_site)).getText().toString());
        assertEquals("Drop-shape and hail clue", ((TextView) view.findViewById(R.id.hookscan_radar_widget_product)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.hookscan_radar_widget_empty).getVisibility());
        RadarSnapshot snapshot = HookScanWidgetsPlugin.readRadarSnapshot(activity);
        assertEquals("TLX_N0B_2026_12_25_14_00_20", snapshot.frameIdentity);
        assertTrue(HookScanWidgetsPlugin.isStoredRadarPng(snapshot.imageFile));
    }

    @Test
    public void aSavedSelectionDrawsOnlyTheSavedWidget() {
        MainActivity activity = BridgeTestSupport.startActivity();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
        int saved = widgets.createWidget(HookScanSavedRadarWidgetProvider.class, R.layout.hookscan_widget_radar);
        int current = widgets.createWidget(HookScanRadarWidgetProvider.class, R.layout.hookscan_widget_radar);

        BridgeTestSupport.Reply reply = BridgeTestSupport.call(activity.getBridge(), "HookScanWidgets", "setRadarWidget",
            radar("KTLX").put("saved", true)).await();

        assertTrue(reply.message, reply.resolved);
        assertEquals("KTLX", ((TextView) widgets.getViewFor(saved).findViewById(R.id.hookscan_radar_widget_site)).getText().toString());
        assertEquals(View.GONE, widgets.getViewFor(saved).findViewById(R.id.hookscan_radar_widget_empty).getVisibility());
        assertEquals(View.VISIBLE, widgets.getViewFor(current).findViewById(R.id.hookscan_radar_widget_empty).getVisibility());
        assertEquals(null, HookScanWidgetsPlugin.readRadarSnapshot(activity));
        assertEquals("KTLX", HookScanWidgetsPlugin.readRadarSnapshot(SavedRadarContext.from(activity)).site);
    }

    @Test
    public void setRadarWidgetRejectsAnInvalidSite() {
        MainActivity activity = BridgeTestSupport.startActivity();

        BridgeTestSupport.Reply reply = BridgeTestSupport.call(activity.getBridge(), "HookScanWidgets", "setRadarWidget", radar("TLX")).await();

        assertFalse(reply.resolved);
        assertEquals("Invalid radar selection", reply.message);
        assertEquals(null, HookScanWidgetsPlugin.readRadarSnapshot(activity));
    }

    @Test
    public void setForecastLocationStartsOverForTheNewPlace() {
        MainActivity activity = BridgeTestSupport.startActivity();
        SharedPreferences prefs = activity.getSharedPreferences("hookscan_widgets", Context.MODE_PRIVATE);
        prefs.edit().putString("forecastEndpoint", "https://api.weather.gov/gridpoints/AMA/1132,609/forecast")
            .putLong("forecastPublicationGeneration", 4L).commit();

        BridgeTestSupport.Reply reply = BridgeTestSupport.call(activity.getBridge(), "HookScanWidgets", "setForecastLocation",
            new JSObject().put("latitude", 35.3331).put("longitude", -97.2778).put("location", "Norman, OK")).await();

        assertTrue(reply.message, reply.resolved);
        ForecastRequest request = HookScanHelpers.readForecastState(prefs);
        assertEquals(35.3331, request.latitude, 0d);
        assertEquals(-97.2778, request.longitude, 0d);
        assertEquals("Norman, OK", request.location);
        assertEquals("", request.endpoint);
        assertEquals(5L, request.generation);
    }
}
