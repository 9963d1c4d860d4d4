/*
 * Shows a full-screen, north-up radar map. It downloads a short loop of radar frames for the
 * chosen site, product and range, checks every manifest field, header and image before using it,
 * and animates the frames under a state, city and warning-polygon overlay. onCreate builds a
 * settings panel, moves the radar view, status line and frame buttons onto a full-screen map, and
 * opens the rest of the panel in a dialog from the top button. refresh runs one download job on a
 * single worker thread and posts results back to the main thread, where they are applied only if
 * their generation token is still current. present and scheduleAnimation keep the controls, the
 * canvas and one pending timed callback in step, and complete re-arms a 30-second poll that
 * onPause stops.
 */
package com.pelbenia.hookscan.watch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RadarActivity extends Activity {
    /**
     * The host is used both as the base for the manifest URL and as the only host a frame URL may
     * name.
     */
    private static final String HOST = "radar-tiles.example";
    /**
     * PRODUCTS, LABELS and SCALES are parallel arrays indexed by product. PRODUCTS entries also go
     * into request paths, must match the manifest and image headers, and are the keys looked up in
     * the palette asset.
     */
    private static final String[] PRODUCTS = {
        "reflectivity", "velocity", "cc", "zdr", "kdp"
    };
    private static final String[] LABELS = {
        "Rain & storms", "Wind velocity", "Correlation coefficient",
        "Differential reflectivity", "Specific differential phase"
    };
    private static final String[] SCALES = {
        "5–95 dBZ", "Toward radar → Away", "0.20–1.05", "−8–8 dB", "−2–7 °/km"
    };
    /**
     * Every state change from the worker is posted through this handler, so fields such as frames
     * and index are only touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final DateFormat scanClock =
        DateFormat.getTimeInstance(DateFormat.MEDIUM);
    /**
     * A single thread means at most one download job runs at a time; onDestroy shuts it down.
     */
    private final ExecutorService worker =
        Executors.newSingleThreadExecutor();
    /**
     * sites and names are filled together from the same sorted catalogue, so the index picked in
     * the Radar dialog is valid in both lists.
     */
    private final ArrayList<String> sites = new ArrayList<>();
    private final ArrayList<String> names = new ArrayList<>();
    private String site;
    private int product;
    /**
     * Always one of 50, 100, 230 or 460 km after onCreate; it is sent as a query parameter and
     * must be echoed by the manifest and every frame URL.
     */
    private int range;
    /**
     * Position in frames of the scan on screen; present clamps it when the list shrinks.
     */
    private int index;
    /**
     * Delay between animation steps in milliseconds: 350, 750 or 1200.
     */
    private int speed = 750;
    /**
     * Incremented by every refresh and every cancel. Worker results carry the value they started
     * with and are dropped on the main thread when it no longer matches.
     */
    private int generation;
    private boolean active;
    /**
     * Set from the start of a refresh until complete runs for the current token or cancel clears
     * it, so a second refresh cannot overlap the first.
     */
    private boolean loading;
    private boolean playing;
    /**
     * The speed the pending playback callback was posted with, so that a speed change forces it to
     * be rescheduled.
     */
    private int scheduledFrameSpeed;
    /**
     * True only while a playback step is posted, not while an expiry wake-up is waiting.
     */
    private boolean frameCallbackPending;
    /**
     * Held oldest first and always replaced with a new list rather than changed in place, so the
     * snapshot the worker copied stays consistent.
     */
    private ArrayList<Frame> frames = new ArrayList<>();
    /**
     * geography and warnings come from the last accepted manifest; the canvas compares them by
     * identity to decide when to rebuild its cached overlay.
     */
    private JSONObject geography = new JSONObject();
    private JSONObject palettes = new JSONObject();
    private JSONArray warnings = new JSONArray();
    /**
     * Reported by the manifest; when false, neither the warning polygons nor the warnings list are
     * shown. A failed refresh clears it.
     */
    private boolean warningsAvailable;
    /**
     * Appended to the status line while non-empty; cleared by the next successful refresh and by
     * changed.
     */
    private String refreshError = "";
    private RadarCanvas radar;
    private TextView title;
    private TextView status;
    private TextView legend;
    private View legendBar;
    private Button play;
    private SeekBar scrub;
    /**
     * The current download job, kept so that cancel can interrupt it.
     */
    private Future<?> pending;
    /**
     * Volatile because the worker writes it in get while cancel reads it on the main thread to
     * disconnect a blocked read.
     */
    private volatile HttpURLConnection connection;
    /**
     * Created anew each time the top radar button is pressed; it is null until the first time.
     */
    private Dialog options;

    /**
     * Invalid saved values fall back to defaults: product is clamped, a range outside the four
     * allowed values becomes 230, and a site not in the catalogue becomes KAMA.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        var prefs = getPreferences(MODE_PRIVATE);
        site = prefs.getString("site", "KAMA");
        // Clamping keeps product inside the five-entry parallel arrays; for example, a stored 7
        // becomes 4 and a stored -1 becomes 0.
        product = Math.max(0, Math.min(4, prefs.getInt("product", 0)));
        range = prefs.getInt("range", 230);
        if (!java.util.List.of(50, 100, 230, 460).contains(range)) range = 230;
        // Load errors here are swallowed. An empty catalogue leaves sites empty, and the worker
        // then rejects every site as unknown, so the status reads "Radar unavailable".
        try (InputStream asset = getAssets().open("radar_sites.json")) {
            var catalogue = new JSONArray(new String(
                readAsset(asset), StandardCharsets.UTF_8));
            // Sorting by the "name · id" label lists stations alphabetically by name; if two
            // stations share a label, the later id wins.
            var catalogueSites = new java.util.TreeMap<String, String>();
            for (int i = 0; i < catalogue.length(); i++) {
                var station = catalogue.getJSONObject(i);
                catalogueSites.put(station.getString("name") + " · "
                    + station.getString("id"), station.getString("id"));
            }
            for (var station : catalogueSites.entrySet()) {
                names.add(station.getKey());
                sites.add(station.getValue());
            }
        } catch (Exception ignored) {}
        // If the palettes fail to load, the object stays empty and the legend bar draws nothing.
        try (InputStream paletteAsset = getAssets().open("palettes.json")) {
            palettes = new JSONObject(new String(
                readAsset(paletteAsset), StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
        if (!sites.contains(site)) site = "KAMA";

        var scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        var panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        // Round screens get wider side padding so the content clears the curved edge.
        boolean round = getResources().getConfiguration().isScreenRound();
        int pad = dp(round ? 30 : 12);
        panel.setPadding(pad, dp(28), pad, dp(34));
        scroll.addView(panel);
        setContentView(scroll);

        // This button sits in the panel that is later shown inside the options dialog, so by the
        // time it can be tapped, options has been set.
        button(panel, "Back to map", () -> {
            if (options != null) options.dismiss();
        });
        title = label(panel, "HookScan", 16);
        radar = new RadarCanvas();
        // The square size is only a first layout; the radar is moved into a full-screen
        // FrameLayout further down.
        int radarSize = getResources().getDisplayMetrics().widthPixels - (pad * 2);
        panel.addView(radar, new LinearLayout.LayoutParams(
            radarSize, radarSize + dp(28)));
        radar.setContentDescription(
            "North-up radar with state boundaries, cities, and current warning polygons"
        );
        status = label(panel, "Loading radar…", 12);

        var frameControls = new LinearLayout(this);
        frameControls.setGravity(Gravity.CENTER);
        panel.addView(frameControls);
        button(frameControls, "‹", () -> step(-1))
            .setContentDescription("Previous scan");
        // Play toggles only when there are at least two frames to cycle through.
        play = button(frameControls, "▶", () -> {
            if (frames.size() > 1) {
                playing = !playing;
                present();
            }
        });
        play.setContentDescription("Play or pause radar");
        button(frameControls, "›", () -> step(1))
            .setContentDescription("Next scan");
        scrub = new SeekBar(this);
        scrub.setProgressTintList(
            android.content.res.ColorStateList.valueOf(0xFF9BDD86));
        scrub.setThumbTintList(
            android.content.res.ColorStateList.valueOf(0xFF9BDD86));
        scrub.setContentDescription("Radar frame");
        panel.addView(scrub, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(44)));
        // Only user drags change the frame. When present calls setProgress, fromUser is false, so
        // there is no feedback loop, and the size check ignores a max that is stale.
        scrub.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(
                SeekBar ignored, int value, boolean fromUser) {
                if (fromUser && value < frames.size()) {
                    index = value; present();
                }
            }
            // Touching the seek bar stops playback so the chosen frame stays put.
            @Override public void onStartTrackingTouch(SeekBar ignored) {
                playing = false; present();
            }
            @Override public void onStopTrackingTouch(SeekBar ignored) {}
        });
        var zoomControls = new LinearLayout(this);
        zoomControls.setGravity(Gravity.CENTER);
        panel.addView(zoomControls);
        // Each tap scales the zoom by 1.25, and setZoom clamps the result to 1–4; for example, 4 ×
        // 1.25 = 5 becomes 4.
        button(zoomControls, "−", () -> radar.setZoom(radar.zoom / 1.25f))
            .setContentDescription("Zoom out");
        button(zoomControls, "↺", () -> radar.reset())
            .setContentDescription("Reset map");
        button(zoomControls, "+", () -> radar.setZoom(radar.zoom * 1.25f))
            .setContentDescription("Zoom in");

        speed = getPreferences(MODE_PRIVATE).getInt("speed", 750);
        // Any stored speed other than the three offered ones resets to 750 ms.
        if (speed != 350 && speed != 750 && speed != 1200) speed = 750;
        // Choice 0, 1 or 2 maps to 1200, 750 or 350 ms, so Slow is the longest delay. The check
        // mark maps back the same way, and scheduleAnimation applies the new speed at once.
        button(panel, "Playback speed", () -> choose(
            "Playback speed", new String[]{"Slow", "Normal", "Fast"},
            speed == 1200 ? 0 : speed == 750 ? 1 : 2, selected -> {
            speed = new int[]{1200, 750, 350}[selected];
            getPreferences(MODE_PRIVATE).edit().putInt("speed", speed).apply();
            scheduleAnimation();
        }));
        button(panel, "Local weather", () -> startActivity(
            new Intent(this, WeatherActivity.class)));
        button(panel, "Warnings on map", this::showWarnings);
        button(panel, "Refresh", this::refresh);
        // indexOf gives -1 when the current site is not listed, so no entry is marked.
        button(panel, "Radar", () -> choose("Radar site",
            names.toArray(new String[0]), sites.indexOf(site), selected -> {
                site = sites.get(selected);
                changed();
        }));
        button(panel, "Product", () -> choose("Radar product", LABELS,
            product, selected -> { product = selected; changed(); }));
        // The range list and the int array must keep the same order so that the chosen index maps
        // to the matching kilometre value.
        button(panel, "Range", () -> choose("Radar range",
            new String[]{"50 km", "100 km", "230 km", "460 km"},
            java.util.List.of(50, 100, 230, 460).indexOf(range), selected -> {
            range = new int[]{50, 100, 230, 460}[selected];
            changed();
        }));

        // The map fills the screen; the settings panel moves into a dialog.
        panel.removeView(radar);
        // The status line and the frame buttons also leave the panel so they can sit over the map;
        // the remaining panel becomes the settings sheet.
        panel.removeView(status);
        panel.removeView(frameControls);
        var map = new FrameLayout(this);
        map.setBackgroundColor(Color.BLACK);
        map.addView(radar, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        var playerSheet = new LinearLayout(this);
        playerSheet.setOrientation(LinearLayout.VERTICAL);
        playerSheet.setGravity(Gravity.CENTER);
        playerSheet.setPadding(dp(28), 0, dp(28), dp(20));
        playerSheet.setBackgroundColor(0x99090E14);
        status.setTextSize(10);
        status.setLines(2);
        playerSheet.addView(status, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        playerSheet.addView(frameControls);
        // The translucent player sheet is pinned to the bottom edge over the radar.
        map.addView(playerSheet, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        var radarButton = new Button(this);
        radarButton.setText("Radar · " + site);
        radarButton.setTextSize(12);
        radarButton.setTextColor(0xFF9BDD86);
        radarButton.setContentDescription("Radar settings");
        // Opening settings pauses playback. The scroll view is detached from its previous dialog
        // first, because a view can have only one parent. On dismiss, the label is refreshed to
        // show any new site.
        radarButton.setOnClickListener(ignored -> {
            playing = false; present();
            if (scroll.getParent() != null)
                ((ViewGroup) scroll.getParent()).removeView(scroll);
            options = new Dialog(this);
            options.setContentView(scroll);
            options.setOnDismissListener(done ->
                radarButton.setText("Radar · " + site));
            options.show();
            options.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        });
        var radarButtonLayout = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, dp(48), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        radarButtonLayout.topMargin = dp(8);
        map.addView(radarButton, radarButtonLayout);
        // The text legend and gradient bar are added to the panel, so they appear at the end of
        // the settings sheet rather than on the map.
        legend = label(panel, SCALES[product], 12);
        // The gradient bar rebuilds its shader only when the product or width changes. Each
        // palette stop is [value, r, g, b], and its position is (value − first) / (last − first);
        // for example, stops at 5 and 95 put a value of 50 at (50 − 5) / 90 = 0.5.
        panel.addView(legendBar = new View(this) {
            private final Paint legendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private int cachedProduct = -1;
            private int cachedLegendWidth = -1;
            @Override protected void onDraw(Canvas canvas) {
                if (cachedProduct != product || cachedLegendWidth != getWidth()
                    || legendPaint.getShader() == null) {
                    var stops = palettes.optJSONArray(PRODUCTS[product]);
                    // A gradient needs at least two stops; with fewer, nothing is drawn.
                    if (stops == null || stops.length() < 2) return;
                    try {
                        double lower = stops.getJSONArray(0).getDouble(0);
                        double upper = stops.getJSONArray(
                            stops.length() - 1).getDouble(0);
                        int[] colors = new int[stops.length()];
                        float[] positions = new float[stops.length()];
                        for (int i = 0; i < stops.length(); i++) {
                            var stop = stops.getJSONArray(i);
                            colors[i] = Color.rgb(stop.getInt(1),
                                stop.getInt(2), stop.getInt(3));
                            positions[i] = (float) ((stop.getDouble(0) - lower)
                                / (upper - lower));
                        }
                        legendPaint.setShader(new LinearGradient(
                            0, 0, getWidth(), 0, colors, positions,
                            android.graphics.Shader.TileMode.CLAMP));
                        cachedProduct = product;
                        cachedLegendWidth = getWidth();
                    } catch (Exception ignored) {
                        return;
                    }
                }
                canvas.drawRect(0, 0, getWidth(), getHeight(), legendPaint);
            }
        }, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(12)));
        // The map replaces the scroll view as the window content; from here on, the scroll view
        // appears only inside the options dialog.
        setContentView(map);
    }

    /**
     * Builds and shows a full-screen scrollable dialog with a Back button and a heading, then
     * returns its panel; callers add their rows after the dialog is already showing.
     */
    private LinearLayout sheetContent(Dialog dialog, String heading) {
        var sheet = new ScrollView(this);
        var panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        boolean round = getResources().getConfiguration().isScreenRound();
        int pad = dp(round ? 28 : 12);
        panel.setPadding(pad, dp(28), pad, dp(34));
        sheet.addView(panel);
        button(panel, "Back", dialog::dismiss);
        label(panel, heading, 14);
        dialog.setContentView(sheet);
        dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        return panel;
    }

    /**
     * One button per choice. A tap passes its index to the consumer and then dismisses the dialog.
     * A selected value of -1 marks no row, as the warnings list uses.
     */
    private void choose(String question, String[] choices, int selected,
                        IntConsumer consumer) {
        var dialog = new Dialog(this);
        var panel = sheetContent(dialog, question);
        for (int i = 0; i < choices.length; i++) {
            int choice = i;
            var option = button(panel,
                (i == selected ? "✓ " : "") + choices[i],
                () -> { consumer.accept(choice); dialog.dismiss(); });
            option.setAllCaps(false);
            option.setTextSize(14);
            option.setMaxLines(3);
            option.setContentDescription(choices[i]
                + (i == selected ? ", selected" : ""));
        }
    }

    /**
     * Shows a read-only sheet with a heading and one block of text.
     */
    private void message(String heading, String detail) {
        var dialog = new Dialog(this);
        label(sheetContent(dialog, heading), detail, 14);
    }

    /**
     * Reads the whole stream into memory and throws as soon as the total would pass 2,000,000
     * bytes.
     */
    private static byte[] readAsset(InputStream input)
        throws java.io.IOException {
        var output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (output.size() + count > 2_000_000)
                throw new java.io.IOException("Asset too large");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }
    /**
     * Converts density-independent pixels to rounded device pixels.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
    private TextView label(LinearLayout parent, String text, int size) {
        var view = new TextView(this);
        view.setText(text); view.setTextSize(size);
        view.setGravity(Gravity.CENTER); parent.addView(view); return view;
    }
    /**
     * In a horizontal row, buttons get zero width with weight 1 so they share the row equally; in
     * vertical panels, they wrap their content.
     */
    private Button button(LinearLayout parent, String text, Runnable action) {
        var view = new Button(this);
        view.setText(text); view.setTextColor(0xFF9BDD86);
        view.setMinHeight(dp(48)); view.setMinWidth(0);
        view.setMinimumWidth(0);
        view.setOnClickListener(ignored -> action.run());
        if (parent.getOrientation() == LinearLayout.HORIZONTAL)
            parent.addView(view, new LinearLayout.LayoutParams(
                0, dp(48), 1));
        else parent.addView(view);
        return view;
    }

    /**
     * Bumping generation turns any already-posted worker result into a no-op. Interrupting the
     * future and disconnecting the connection break a blocked read, and clearing loading lets the
     * next refresh start right away.
     */
    private void cancel() {
        generation++;
        main.removeCallbacks(poll);
        if (pending != null) pending.cancel(true);
        var working = connection;
        if (working != null) working.disconnect();
        loading = false;
    }

    /**
     * Runs after the site, product or range changes: it drops everything that belongs to the old
     * selection, saves the new one, shows the empty state and fetches again.
     */
    private void changed() {
        cancel();
        radar.reset();
        frames = new ArrayList<>();
        geography = new JSONObject();
        warnings = new JSONArray(); warningsAvailable = false;
        refreshError = "";
        index = 0; playing = false;
        getPreferences(MODE_PRIVATE).edit()
            .putString("site", site)
            .putInt("product", product)
            .putInt("range", range).apply();
        present();
        refresh();
    }

    /**
     * Marking the activity active before refresh matters because refresh, poll and animation all
     * do nothing while it is inactive.
     */
    @Override protected void onResume() {
        super.onResume(); active = true; scheduleAnimation(); refresh();
    }
    @Override protected void onPause() {
        // Clearing the pending flag together with the callback lets scheduleAnimation post a fresh
        // one on resume instead of assuming one is still queued.
        active = false; main.removeCallbacks(animation); frameCallbackPending = false;
        cancel(); super.onPause();
    }
    @Override protected void onDestroy() {
        worker.shutdownNow(); super.onDestroy();
    }

    /**
     * Formats epoch milliseconds with the device's medium time style.
     */
    private String clock(long timeMilliseconds) {
        return scanClock.format(new java.util.Date(timeMilliseconds));
    }

    /**
     * The poll only refreshes while the activity is visible; complete posts it 30 seconds after
     * each finished load.
     */
    private final Runnable poll = () -> { if (active) refresh(); };
    /**
     * While playing with two or more frames, it advances cyclically and lets present reschedule;
     * for example, with 3 frames, index 2 goes to 0. Otherwise it is an expiry wake-up: it redraws
     * so the expired polygon drops out and waits for the next expiry.
     */
    private final Runnable animation = () -> {
        frameCallbackPending = false;
        if (!active) return;
        if (playing && frames.size() > 1) {
            index = (index + 1) % frames.size();
            present(); return;
        }
        radar.invalidate(); scheduleAnimation();
    };
    // While playing, advances frames at the chosen speed; otherwise wakes up
    // when the next warning expires so its polygon disappears from the map.
    private void scheduleAnimation() {
        // The block is skipped only when the activity is active, playing, has two or more frames,
        // and already has a step posted at the current speed. Then repeated present calls do not
        // keep pushing the next step back. In every other case, the old callback is removed and a
        // new one is posted.
        if (!active || !playing || frames.size() <= 1 || !frameCallbackPending
            || scheduledFrameSpeed != speed) {
            main.removeCallbacks(animation); frameCallbackPending = false;
            if (!active) return;
            if (playing && frames.size() > 1) {
                scheduledFrameSpeed = speed;
                frameCallbackPending = true;
                main.postDelayed(animation, speed);
                return;
            }
            // Waits for the earliest expiry still in the future. Unparsable entries are skipped,
            // nothing is posted if no expiry is ahead, and Math.max keeps the delay at least 1 ms.
            long earliestExpiry = Long.MAX_VALUE; long now = System.currentTimeMillis();
            if (warningsAvailable)
                for (int i = 0; i < warnings.length(); i++) try {
                long expiry = java.time.Instant.parse(
                    warnings.getJSONObject(i).getString("expires")
                ).toEpochMilli();
                    if (expiry > now) earliestExpiry = Math.min(earliestExpiry, expiry);
                    } catch (Exception ignored) {}
            if (earliestExpiry != Long.MAX_VALUE)
                main.postDelayed(animation, Math.max(1, earliestExpiry - now));
        }
    }
    /**
     * Copies the product, play state, frame count and index into the legend, its gradient bar,
     * play button, seek bar and status text, updating text only when it differs, then redraws and
     * reschedules.
     */
    private void present() {
        if (legend != null && !legend.getText().toString().equals(SCALES[product])) {
            legend.setText(SCALES[product]); legendBar.invalidate();
        }
        String playLabel = playing ? "Ⅱ" : "▶";
        if (!play.getText().toString().equals(playLabel)) play.setText(playLabel);
        play.setEnabled(frames.size() > 1);
        if (scrub.getMax() != Math.max(0, frames.size() - 1))
            scrub.setMax(Math.max(0, frames.size() - 1));
        scrub.setEnabled(frames.size() > 1); scrub.setProgress(index);
        if (!frames.isEmpty()) {
            // The index is clamped here because a refresh can leave fewer frames than before.
            index = Math.min(index, frames.size() - 1);
            String text = clock(frames.get(index).scan()) + " · "
                + (index + 1) + "/" + frames.size();
            // The warning is added when the newest frame's scan time is more than 600,000 ms, or
            // 10 minutes, before now.
            if (System.currentTimeMillis() - frames.get(frames.size() - 1).scan()
                > 600_000) text += "\nLatest scan over 10 minutes old";
            // A stored refresh error stays under the frame info until the next successful refresh
            // clears it.
            if (!refreshError.isEmpty()) text += "\n" + refreshError;
            if (!status.getText().toString().equals(text)) status.setText(text);
        }
        radar.invalidate(); scheduleAnimation();
    }
    /**
     * Stepping wraps in both directions; for example, with 4 frames, index 0 stepping by -1 gives
     * (0 − 1 + 4) % 4 = 3.
     */
    private void step(int direction) {
        playing = false; if (!frames.isEmpty())
            index = (index + direction + frames.size()) % frames.size();
        present();
    }
    /**
     * A missing or unparsable expiry counts as expired, so that warning is neither listed nor
     * drawn.
     */
    private boolean current(JSONObject warning) {
        try {
            return java.time.Instant.parse(warning.getString("expires"))
                .toEpochMilli() > System.currentTimeMillis();
        } catch (Exception ignored) { return false; }
    }

    /**
     * Only current warnings are listed. events and names are filled together, so the chosen index
     * leads back to the matching warning object.
     */
    private void showWarnings() {
        if (!warningsAvailable) {
            message("Warnings", "Warnings unavailable. Check your local NWS office.");
            return;
        }
        var events = new ArrayList<JSONObject>(); var names = new ArrayList<String>();
        for (int i = 0; i < warnings.length(); i++) {
            var warning = warnings.optJSONObject(i);
            if (warning != null && current(warning)) {
                events.add(warning);
                names.add(warning.optString("event"));
            }
        }
        if (names.isEmpty()) {
            message("Warnings", "No active warning polygons in this map area.");
            return;
        }
        choose("Current warnings", names.toArray(new String[0]), -1, selected -> {
            var warning = events.get(selected);
            String expires;
            // An expiry that fails to parse shows as an empty time instead of aborting the details
            // sheet.
            try { expires = clock(java.time.Instant.parse(
                warning.getString("expires")).toEpochMilli());
            } catch (Exception ignored) { expires = ""; }
            message(warning.optString("event"), warning.optString("headline")
                + "\nExpires " + expires + "\n\n"
                + warning.optString("description") + "\n\n"
                + warning.optString("instruction"));
        });
    }

    /**
     * The request is published in connection so that cancel can disconnect it. Redirects are off,
     * so only the requested host can answer. Non-200 responses and declared lengths over the limit
     * fail, and only the listed headers are kept.
     */
    private Response get(URL url, int limit) throws Exception {
        var request = (HttpURLConnection) url.openConnection();
        connection = request;
        try {
        request.setConnectTimeout(15_000); request.setReadTimeout(15_000);
        request.setInstanceFollowRedirects(false); request.setUseCaches(false);
        if (request.getResponseCode() != HttpURLConnection.HTTP_OK
            || request.getContentLengthLong() > limit)
            throw new java.io.IOException("Unavailable");
        var headers = new HashMap<String, String>();
        for (var name : new String[]{"Content-Type", "X-HookScan-Radar-Site",
            "X-HookScan-Radar-Product", "X-HookScan-Radar-Time",
            "X-HookScan-Radar-Volume-Time"})
            headers.put(name, request.getHeaderField(name));
        var body = new ByteArrayOutputStream();
        try (InputStream input = request.getInputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // pending.cancel(true) interrupts this thread, so a cancelled job stops at the
                // next buffer instead of reading to the end.
                if (Thread.currentThread().isInterrupted() || body.size() + count > limit)
                    throw new java.io.IOException("Cancelled or oversized");
                body.write(buffer, 0, count);
            }
        }
        return new Response(body.toByteArray(), headers);
        } finally {
            request.disconnect();
            if (connection == request) connection = null;
        }
    }

    /**
     * Does nothing while inactive or while a load is running. Site, product, range and token are
     * captured so the worker uses the values from submission time even if the user changes them
     * meanwhile.
     */
    private void refresh() {
        if (!active || loading) return;
        main.removeCallbacks(poll); loading = true;
        int token = ++generation; int requestedProduct = product;
        int requestedRange = range; String requestedSite = site;
        title.setText(site + " · " + LABELS[product]);
        if (frames.isEmpty()) {
            status.setText("Loading radar…");
        }
        // A snapshot of the frames on screen lets the worker reuse already-decoded bitmaps for
        // matching volume times without reading the main-thread field.
        var existing = new ArrayList<>(frames);
        pending = worker.submit(() -> {
            var latest = new ArrayList<Frame>();
            try {
                if (!sites.contains(requestedSite))
                    throw new java.io.IOException("Unknown radar");
                var base = new URL("https://" + HOST);
                JSONArray frameList;
                // The manifest body is capped at 1,000,000 bytes.
                JSONObject response = new JSONObject(new String(get(new URL(base,
                    "/api/radar/watch/" + requestedSite + "/"
                    + PRODUCTS[requestedProduct] + "/frames?range="
                    + requestedRange), 1_000_000).data(), StandardCharsets.UTF_8));
                long manifestTime = java.time.Instant.parse(
                    response.getString("generated")).toEpochMilli();
                // now − generated must fall between -300,000 and 180,000 ms. A manifest may claim
                // to be up to 5 minutes in the future or up to 3 minutes old.
                long manifestAge = System.currentTimeMillis() - manifestTime;
                frameList = response.getJSONArray("frames");
                // Reject manifests for another request or with an implausible clock.
                if (!requestedSite.equals(response.getString("site"))
                    || !PRODUCTS[requestedProduct].equals(response.getString("product"))
                    || requestedRange != response.getInt("range")
                    || !"web-mercator".equals(response.getString("projection"))
                    || frameList.length() < 1 || frameList.length() > 6
                    || manifestAge < -300_000 || manifestAge > 180_000)
                    throw new java.io.IOException("Invalid manifest");
                // Newest frame first, so it can be shown before older scans arrive.
                for (int i = frameList.length() - 1; i >= 0; i--) {
                    // Frames are walked newest to oldest and each is inserted at position 0, so
                    // latest ends up oldest first, matching frames.
                    var descriptor = frameList.getJSONObject(i);
                    long volumeTime = java.time.Instant.parse(
                        descriptor.getString("time")).toEpochMilli();
                    // Each scan must be between 5 minutes ahead and 30 minutes old, and strictly
                    // older than the one accepted just before it. Duplicates or out-of-order times
                    // fail the whole refresh.
                    var age = System.currentTimeMillis() - volumeTime;
                    if (age < -300_000 || age > 1_800_000
                        || (!latest.isEmpty() && latest.get(0).volume() <= volumeTime))
                        throw new java.io.IOException("Invalid scan order");
                    // The URL is resolved against the base, so a relative path inherits https and
                    // the host. The checks below then require exactly that host, no port or user
                    // info, and the exact frame path.
                    var frameUrl = new URL(base, descriptor.getString("url"));
                    if (!frameUrl.getProtocol().equals("https")
                        || !HOST.equals(frameUrl.getHost())
                        || frameUrl.getUserInfo() != null
                        || frameUrl.getPort() != -1
                        || !frameUrl.getPath().equals("/api/radar/watch/"
                        + requestedSite + "/" + PRODUCTS[requestedProduct]
                        + "/frame.png"))
                        throw new java.io.IOException("Invalid frame URL");
                    // The query must match the string exactly, parameter order included; for
                    // example, range=230&time= followed by the volume time in milliseconds.
                    if (!("range=" + requestedRange + "&time=" + volumeTime)
                        .equals(frameUrl.getQuery()))
                        throw new java.io.IOException("Mismatched frame geometry");
                    Frame known = null;
                    for (var frame : existing)
                        if (frame.volume() == volumeTime) { known = frame; break; }
                    // A frame already shown with the same volume time is reused without
                    // downloading it again.
                    if (known != null) { latest.add(0, known); continue; }
                    Response image = get(frameUrl, 2_000_000);
                    var headers = image.headers();
                    // A missing or malformed time header throws, which fails the whole refresh.
                    long publishedTime = java.time.Instant.parse(
                        headers.get("X-HookScan-Radar-Time")).toEpochMilli();
                    // The headers must confirm the request, and the published time must fall
                    // between 5 seconds before and 3 minutes after the volume time.
                    if (!"image/png".equals(headers.get("Content-Type"))
                        || !requestedSite.equals(headers.get("X-HookScan-Radar-Site"))
                        || !PRODUCTS[requestedProduct].equals(
                            headers.get("X-HookScan-Radar-Product"))
                        || Long.parseLong(headers.get(
                            "X-HookScan-Radar-Volume-Time")) != volumeTime
                        || publishedTime - volumeTime < -5_000
                        || publishedTime - volumeTime > 180_000)
                        throw new java.io.IOException("Invalid scan");
                    var data = image.data();
                    // Decoding only the bounds checks for 512×512 before any pixel memory is
                    // allocated.
                    var bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                    if (bounds.outWidth != 512 || bounds.outHeight != 512)
                        throw new java.io.IOException("Invalid dimensions");
                    Bitmap bitmap = BitmapFactory.decodeByteArray(
                        data, 0, data.length);
                    if (bitmap == null)
                        throw new java.io.IOException("Invalid PNG");
                    // The bitmap is prepared on the worker so the first draw on the main thread
                    // has less to do.
                    bitmap.prepareToDraw();
                    var fresh = new Frame(bitmap, publishedTime, volumeTime);
                    latest.add(0, fresh);
                    // The newest frame is shown at once, with its map and warnings, only when
                    // nothing is on screen yet. The older scans keep downloading, and a loop
                    // already on screen is left in place.
                    if (i == frameList.length() - 1) main.post(() -> {
                        if (!active || generation != token || !frames.isEmpty()) return;
                        frames = new ArrayList<>(java.util.List.of(fresh));
                        index = 0; geography = response.optJSONObject("map");
                        warnings = response.optJSONArray("warnings");
                        if (warnings == null) warnings = new JSONArray();
                        warningsAvailable = response.optBoolean("warningsAvailable", false);
                        present();
                        if (frameList.length() > 1)
                            status.append("\nLoading earlier scans…");
                    });
                }
                // If the newest accepted scan is older than the newest one already shown, the
                // result is discarded and only the poll is re-armed, so the display never moves
                // back to older data.
                main.post(() -> {
                    if (!active || generation != token) return;
                    if (!frames.isEmpty() && latest.get(latest.size() - 1).volume()
                        < frames.get(frames.size() - 1).volume()) {
                        complete(token); return;
                    }
                    // A viewer paused on the newest frame, or with nothing shown, follows the new
                    // newest frame. Otherwise the same scan is looked up by volume time, and if it
                    // has dropped out, the index stays on the newest.
                    boolean followingLive = !playing
                        && (frames.isEmpty() || index == frames.size() - 1);
                    long selectedVolume = frames.isEmpty()
                        ? 0 : frames.get(index).volume();
                    frames = latest; index = latest.size() - 1;
                    if (!followingLive) {
                        for (int i = 0; i < frames.size(); i++)
                            if (frames.get(i).volume() == selectedVolume) index = i;
                    }
                    refreshError = "";
                    geography = response.optJSONObject("map");
                    warnings = response.optJSONArray("warnings");
                    if (warnings == null) warnings = new JSONArray();
                    warningsAvailable = response.optBoolean("warningsAvailable", false);
                    present(); complete(token);
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    if (!active || token != generation) return;
                    warningsAvailable = false;
                    refreshError = "Refresh failed. Showing previous scans.";
                    status.setText(frames.isEmpty()
                        ? "Radar unavailable. Tap Refresh."
                        : "Refresh failed. Showing previous scans."
                            + "\nScan " + clock(frames.get(index).scan()));
                    radar.invalidate(); scheduleAnimation(); complete(token);
                });
            }
        });
    }

    /**
     * Only the current token may clear loading and re-arm the poll; results from a stale job leave
     * both alone.
     */
    private void complete(int token) {
        if (generation != token) return;
        loading = false;
        main.postDelayed(poll, 30_000);
    }

    /**
     * Draws the current frame into a centred square under a pan and zoom transform, then draws a
     * cached overlay bitmap of map paths, warning polygons and city labels. Overlay coordinates
     * are fractions of the square's side; for example, (0.5, 0.5) is its centre.
     */
    private final class RadarCanvas extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect imageRect = new Rect();
        /**
         * Compiled paths are keyed by the identity of their JSON array, so each array is turned
         * into paths once per size. onDraw clears the cache when the size or the geography or
         * warnings objects change.
         */
        private final IdentityHashMap<JSONArray, ArrayList<Path>> pathCache =
            new IdentityHashMap<>();
        private int cachedWidth = -1;
        private JSONObject cachedGeography;
        private JSONArray cachedWarnings;
        /**
         * The overlay is reused until warning availability changes or the earliest warning expiry
         * recorded when it was drawn has passed.
         */
        Bitmap overlay;
        boolean overlayWarnings;
        long overlayExpiry;
        private LinearGradient legendGradient;
        private int cachedProduct = -1;
        RadarCanvas() {
            super(RadarActivity.this); setFocusable(true);
        }
        final ScaleGestureDetector scale = new ScaleGestureDetector(RadarActivity.this,
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScale(ScaleGestureDetector detector) {
                    setZoom(zoom * detector.getScaleFactor()); return true;
                }
            });
        float lastX, lastY;
        float zoom = 1f, panX, panY;
        boolean moved;

        void reset() { zoom = 1f; panX = 0; panY = 0; invalidate(); }
        /**
         * The pan limit is half the square's side times (zoom − 1); for example, 400 px at zoom 2
         * allows ±200, and zoom 1 allows no pan at all.
         */
        void clampPan() {
            float limit = Math.min(getWidth(), getHeight()) * (zoom - 1f) / 2f;
            panX = Math.max(-limit, Math.min(limit, panX));
            panY = Math.max(-limit, Math.min(limit, panY));
        }
        /**
         * Zoom is clamped to 1–4, and pan scales by the same ratio so the centred point stays put;
         * for example, zoom 2 with pan 100 becomes zoom 4 with pan 200, before clamping.
         */
        void setZoom(float requested) {
            float next = Math.max(1f, Math.min(4f, requested)), ratio = next / zoom;
            zoom = next; panX *= ratio; panY *= ratio;
            clampPan(); invalidate();
        }
        @Override public boolean onTouchEvent(MotionEvent event) {
            // A touch that starts below the centred square is not handled, so it is left to
            // other views.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && event.getY()
                > (getHeight() + Math.min(getWidth(), getHeight())) / 2f) return false;
            scale.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX(); lastY = event.getY(); moved = false;
                    // Stops the parent from taking over the gesture while the map is being
                    // dragged.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger counts as movement, so lifting it later never triggers a
                    // click.
                    moved = true; return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getX() - lastX, dy = event.getY() - lastY;
                    // Any movement over 2 px, with x and y added together, makes the gesture a
                    // drag rather than a tap.
                    if (Math.abs(dx) + Math.abs(dy) > 2) moved = true;
                    // Single-finger panning is skipped during a pinch so the two gestures do not
                    // fight.
                    if (!scale.isInProgress() && event.getPointerCount() == 1) {
                        float previousX = panX, previousY = panY;
                        panX += dx; panY += dy;
                        clampPan();
                        if (previousX != panX || previousY != panY) invalidate();
                    }
                    lastX = event.getX(); lastY = event.getY(); return true;
                case MotionEvent.ACTION_POINTER_UP:
                    // After one of two fingers lifts, tracking continues from the remaining finger
                    // so the pan does not jump.
                    int remaining = event.getActionIndex() == 0 ? 1 : 0;
                    lastX = event.getX(remaining); lastY = event.getY(remaining);
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!moved) performClick(); getParent()
                        .requestDisallowInterceptTouchEvent(false); return true;
                case MotionEvent.ACTION_CANCEL:
                    getParent().requestDisallowInterceptTouchEvent(false); return true;
                default: return true;
            }
        }
        @Override public boolean performClick() {
            super.performClick(); return true;
        }
        /**
         * Each group is a polyline of [x, y] fractions scaled to the square's side: the first
         * point starts the path and the rest extend it. The paths are stroked, not closed.
         */
        private void paths(Canvas canvas, JSONArray groups, int color, float width) {
            if (groups == null) return;
            paint.setColor(color); paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width);
            var compiled = pathCache.get(groups);
            if (compiled == null) { compiled = new ArrayList<>();
            for (int g = 0; g < groups.length(); g++) {
                var rings = groups.optJSONArray(g); if (rings == null) continue;
                var path = new Path();
                for (int p = 0; p < rings.length(); p++) {
                    var point = rings.optJSONArray(p); if (point == null) continue;
                    float x = (float) point.optDouble(0)
                        * Math.min(getWidth(), getHeight()), y = (float)
                        point.optDouble(1) * Math.min(getWidth(), getHeight());
                    if (p == 0) path.moveTo(x, y); else path.lineTo(x, y);
                }
                compiled.add(path);
            }
            pathCache.put(groups, compiled); }
            for (var path : compiled) canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        /**
         * The earliest future expiry is recorded before drawing, so the overlay is rebuilt just as
         * that warning drops out.
         */
        private Bitmap mapOverlay(int size) {
            long now = System.currentTimeMillis();
            if (overlay != null && overlayWarnings == warningsAvailable
                && now < overlayExpiry) return overlay;
            var bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            var canvas = new Canvas(bitmap);
            overlayExpiry = Long.MAX_VALUE; overlayWarnings = warningsAvailable;
            if (warningsAvailable)
                for (int i = 0; i < warnings.length(); i++) try {
                    long expiry = java.time.Instant.parse(
                        warnings.getJSONObject(i).getString("expires")).toEpochMilli();
                    if (expiry > now) overlayExpiry = Math.min(overlayExpiry, expiry);
                } catch (Exception ignored) {}
            if (geography != null) paths(canvas,
                geography.optJSONArray("paths"), 0xFF9FAAB4, dp(1));
            if (warningsAvailable)
                for (int i = 0; i < warnings.length(); i++) {
                    var warning = warnings.optJSONObject(i);
                    // Expired warnings are skipped, and an unreadable color string makes
                    // parseColor throw, which skips only that warning.
                    if (warning == null || !current(warning)) continue;
                    try {
                        paths(canvas, warning.optJSONArray("paths"),
                            Color.parseColor(warning.optString("color")), dp(2));
                    } catch (Exception ignored) {}
                }
            if (geography != null) {
                var cities = geography.optJSONArray("cities");
                if (cities != null) {
                    paint.setTextSize(dp(9)); paint.setColor(Color.WHITE);
                    paint.setTextAlign(Paint.Align.CENTER);
                    // The shadow keeps white labels readable over the radar colors; it is cleared
                    // afterwards so it does not affect later path strokes.
                    paint.setShadowLayer(dp(2), 0, 0, Color.BLACK);
                    for (int i = 0; i < cities.length(); i++) {
                        var city = cities.optJSONObject(i); if (city == null) continue;
                        var point = city.optJSONArray("point"); if (point == null) continue;
                        canvas.drawText(city.optString("name"),
                            (float) point.optDouble(0) * size,
                            (float) point.optDouble(1) * size, paint);
                    }
                    paint.clearShadowLayer();
                }
            }
            overlay = bitmap; return bitmap;
        }
        /**
         * The transform moves to the square, clips to it, moves to its centre plus the pan, scales
         * and moves back, so zoom pivots on the centre. For example, at size 400 and zoom 2, the
         * point (200, 200) stays fixed and (0, 0) maps to (-200, -200).
         */
        @Override protected void onDraw(Canvas canvas) {
            int size = Math.min(getWidth(), getHeight());
            if (size <= 0) return;
            if (cachedWidth != size || cachedGeography != geography
                || cachedWarnings != warnings) {
                pathCache.clear();
                overlay = null;
                cachedGeography = geography;
                cachedWarnings = warnings;
            }
            if (cachedWidth != size || cachedProduct != product) {
                legendGradient = null;
                cachedProduct = product;
            }
            cachedWidth = size;
            imageRect.set(0, 0, size, size);
            canvas.drawColor(0xFF090E14); canvas.save();
            canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
            canvas.clipRect(0, 0, size, size);
            canvas.translate(size / 2f + panX, size / 2f + panY);
            canvas.scale(zoom, zoom);
            canvas.translate(-size / 2f, -size / 2f);
            // The bounds check keeps a draw that arrives before present clamps the index from
            // reading past the list.
            if (!frames.isEmpty() && index < frames.size()) {
                paint.setFilterBitmap(true);
                canvas.drawBitmap(frames.get(index).image(), null, imageRect, paint);
            }
            // The overlay is drawn under the same transform as the frame, so the boundaries stay
            // aligned with the radar pixels.
            canvas.drawBitmap(mapOverlay(size), 0, 0, paint);
            canvas.restore();
        }
    }

    /**
     * Holds the body bytes and the few headers that get copies.
     */
    private record Response(byte[] data, Map<String, String> headers) {}
    /**
     * scan is the published time from the image header and is shown in the status line; volume is
     * the manifest's volume time and is used to order frames and match them for reuse.
     */
    private record Frame(Bitmap image, long scan, long volume) {}
}
