package com.pelbenia.hookscan.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import com.pelbenia.hookscan.StandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The watch radar against the radar-tiles.example stand-in (run with stubs/run.sh), site KAMA. */
@RunWith(RobolectricTestRunner.class)
public class RadarActivityTest {
    private static final String FRAMES = "/api/radar/watch/KAMA/reflectivity/";

    /**
     * Idles the main looper while the worker works, until the text neither ends with "…" (still
     * loading) nor equals the text shown before.
     */
    static String settle(TextView view, String before) throws Exception {
        for (int i = 0; i < 400 && (view.getText().toString().endsWith("…")
            || view.getText().toString().equals(before)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return view.getText().toString();
    }

    /** The status line in the player sheet over the map. */
    private static TextView status(RadarActivity activity) {
        ViewGroup map = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (TextView) ((ViewGroup) map.getChildAt(1)).getChildAt(0);
    }

    /** The first button under the view whose text is the given one. */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) return (Button) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The sheet shown last (the newest dialog). */
    private static View sheet() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Opens the options sheet from the map's site button. */
    private static View options(RadarActivity activity) {
        button(activity.getWindow().getDecorView(), "Radar · KAMA").performClick();
        return sheet();
    }

    /** Every text under the view, one per line. */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    @Test
    public void startShowsTheNewestOfFiveFramesAndPlaysTheLoop() throws Exception {
        RadarActivity activity = Robolectric.buildActivity(RadarActivity.class).setup().get();

        String text = settle(status(activity), "");
        assertTrue(text, text.matches("(?s).+ · 5/5"));

        button(activity.getWindow().getDecorView(), "▶").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        assertTrue(status(activity).getText().toString().endsWith(" · 1/5"));
    }

    @Test
    public void anotherSiteChosenInTheSettingsLoadsItsLoopAndIsKept() throws Exception {
        RadarActivity activity = Robolectric.buildActivity(RadarActivity.class).setup().get();
        settle(status(activity), "");

        button(options(activity), "Radar").performClick();
        button(sheet(), "Lubbock, TX · KLBB").performClick();

        String text = settle(status(activity), "");
        assertTrue(text, text.matches("(?s).+ · 5/5"));
        assertEquals("KLBB", activity.getPreferences(Context.MODE_PRIVATE).getString("site", ""));
    }

    @Test
    public void aFrameOfTheWrongSizeIsRejected() throws Exception {
        StandIn.fault("radar-tiles.example", "body", FRAMES + "frame.png");
        RadarActivity activity = Robolectric.buildActivity(RadarActivity.class).setup().get();

        assertEquals("Radar unavailable. Tap Refresh.", settle(status(activity), ""));
    }

    @Test
    public void aFailedRefreshKeepsThePreviousScans() throws Exception {
        ActivityController<RadarActivity> controller = Robolectric.buildActivity(RadarActivity.class).setup();
        String shown = settle(status(controller.get()), "");
        StandIn.fault("radar-tiles.example", "status", FRAMES + "frames");

        controller.pause().resume();

        String text = settle(status(controller.get()), shown);
        assertTrue(text, text.startsWith("Refresh failed. Showing previous scans.\nScan "));
    }

    @Test
    public void theWarningsListShowsTheLoadedWarningsAndOneOpensItsDetails() throws Exception {
        RadarActivity activity = Robolectric.buildActivity(RadarActivity.class).setup().get();
        settle(status(activity), "");
        JSONArray loaded = ReflectionHelpers.getField(activity, "warnings");

        button(options(activity), "Warnings on map").performClick();
        View sheet = sheet();
        if (loaded.length() == 0) {
            // The stand-in's alerts come from the time: now and then none is a warning.
            assertTrue(texts(sheet).contains("No active warning polygons in this map area."));
            return;
        }
        for (int i = 0; i < loaded.length(); i++)
            assertTrue(texts(sheet).contains(loaded.getJSONObject(i).getString("event") + "\n"));

        JSONObject first = loaded.getJSONObject(0);
        button(sheet, first.getString("event")).performClick();
        String details = texts(sheet());
        assertTrue(details, details.contains(first.getString("headline") + "\nExpires "));
    }

    @Test
    public void zoomStepsByAQuarterWithinOneToFourResetsAndADragMayStartLowInTheSquare() {
        RadarActivity activity = Robolectric.buildActivity(RadarActivity.class).setup().get();
        View screen = options(activity);
        Object radar = ReflectionHelpers.getField(activity, "radar");

        for (int i = 0; i < 8; i++) button(screen, "+").performClick();
        assertEquals(4f, (float) ReflectionHelpers.getField(radar, "zoom"), 0f);
        button(screen, "−").performClick();
        assertEquals(3.2f, (float) ReflectionHelpers.getField(radar, "zoom"), 1e-4f);
        button(screen, "↺").performClick();
        assertEquals(1f, (float) ReflectionHelpers.getField(radar, "zoom"), 0f);

        // On a tall map the square spans y 100 to 300, so a drag may start low in it.
        View map = (View) radar;
        map.layout(0, 0, 200, 400);
        assertTrue(map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 250, 0)));
    }
}
