package com.pelbenia.hookscan.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import com.pelbenia.hookscan.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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

        button(activity.getWindow().getDecorView(), "Radar · KAMA").performClick();
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Radar").performClick();
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Lubbock, TX · KLBB").performClick();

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
}
