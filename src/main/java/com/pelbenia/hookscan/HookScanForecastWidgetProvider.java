/*
 * Draws a home-screen forecast widget from values kept in the "hookscan_widgets" shared
 * preferences: a location label, a JSON array of forecast periods and a capture time. updateWidget
 * is the single rendering path. It parses and filters up to seven periods, classifies the first
 * one into a condition category that picks the background and artwork, and decides whether the
 * data is stale and whether ambient motion runs. It then sizes the row count from the widget's
 * height and font scale, fills the rows, and attaches an open-app intent and a refresh broadcast.
 * The lifecycle callbacks render through updateWidget or hand off to RadarWidgetUtil.
 */
package com.pelbenia.hookscan;

import android.animation.ValueAnimator;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import com.pelbenia.hookscan.direct.R;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class HookScanForecastWidgetProvider extends AppWidgetProvider {
    /**
     * The four id arrays are parallel: index i addresses the row container, name, temperature and
     * summary views of row i + 1. The row loop in updateWidget reads indexes 0 through 6, so each
     * array needs all seven entries.
     */
    public static final int[] forecastRowIds = {
        R.id.hookscan_forecast_row_1,
        R.id.hookscan_forecast_row_2,
        R.id.hookscan_forecast_row_3,
        R.id.hookscan_forecast_row_4,
        R.id.hookscan_forecast_row_5,
        R.id.hookscan_forecast_row_6,
        R.id.hookscan_forecast_row_7
    };

    public static final int[] forecastNameIds = {
        R.id.hookscan_forecast_name_1,
        R.id.hookscan_forecast_name_2,
        R.id.hookscan_forecast_name_3,
        R.id.hookscan_forecast_name_4,
        R.id.hookscan_forecast_name_5,
        R.id.hookscan_forecast_name_6,
        R.id.hookscan_forecast_name_7
    };

    public static final int[] forecastTempIds = {
        R.id.hookscan_forecast_temp_1,
        R.id.hookscan_forecast_temp_2,
        R.id.hookscan_forecast_temp_3,
        R.id.hookscan_forecast_temp_4,
        R.id.hookscan_forecast_temp_5,
        R.id.hookscan_forecast_temp_6,
        R.id.hookscan_forecast_temp_7
    };

    public static final int[] forecastSummaryIds = {
        R.id.hookscan_forecast_summary_1,
        R.id.hookscan_forecast_summary_2,
        R.id.hookscan_forecast_summary_3,
        R.id.hookscan_forecast_summary_4,
        R.id.hookscan_forecast_summary_5,
        R.id.hookscan_forecast_summary_6,
        R.id.hookscan_forecast_summary_7
    };

    @Override
    public final void onEnabled(Context context) {
        RadarWidgetUtil.requestImmediateRefresh(context, false);
    }

    @Override
    public final void onDisabled(Context context) {
        RadarWidgetUtil.scheduleWidgetRefresh(context);
    }

    /**
     * Each widget is drawn from what is already stored before the refresh request is made.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }

        RadarWidgetUtil.requestImmediateRefresh(context, false);
    }

    @Override
    public final void onAppWidgetOptionsChanged(
        Context context,
        AppWidgetManager appWidgetManager,
        int appWidgetId,
        Bundle newOptions
    ) {
        // A resize changes the minimum height, and that height decides how many rows are visible,
        // so the widget is redrawn.
        updateWidget(context, appWidgetManager, appWidgetId);
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences("hookscan_widgets", Context.MODE_PRIVATE);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.hookscan_widget_forecast);
        // An empty stored value falls back to "Local forecast". Anything else is trimmed and cut
        // to 80 characters.
        String location = HookScanWidgetsPlugin.readStoredString(prefs, "forecastLocation", "Local forecast");
        String locationLabel = TextUtils.isEmpty(location) ? "Local forecast" : truncate(location, 80);
        views.setTextViewText(R.id.hookscan_forecast_location, locationLabel);

        JSONArray forecast = null;

        try {
            String forecastJson = HookScanWidgetsPlugin.readStoredString(prefs, "forecastJson", "[]");

            // Payloads over 64000 UTF-8 bytes are not parsed. Like a parse failure, this leaves
            // forecast null and produces the empty-state widget.
            if (forecastJson.getBytes(StandardCharsets.UTF_8).length <= 64000) {
                forecast = new JSONArray(forecastJson);
            }
        } catch (Exception ignored) {}

        JSONArray reportPeriods = new JSONArray();

        if (forecast != null) {
            // Keeps at most seven periods and skips entries that are not JSON objects.
            for (int i = 0; i < forecast.length() && reportPeriods.length() < 7; i++) {
                JSONObject period = forecast.optJSONObject(i);
                if (period == null) continue;

                // Night periods are skipped after the first entry.
                if (i != 0) {
                    String periodName = period.optString("name", "");
                    String normalizedName = periodName == null ? "" : periodName.toLowerCase(Locale.ROOT);

                    // The match is on whole words of the lowercased name, so "Thursday Night" is
                    // skipped. The test uses the source index, so the period at index 0 is kept
                    // even when it is "Tonight".
                    if (normalizedName.matches(".*\\b(tonight|overnight|night)\\b.*")) continue;
                }

                reportPeriods.put(period);
            }
        }

        // The first kept period drives the condition, the artwork and the accessibility text.
        JSONObject currentPeriod = reportPeriods.optJSONObject(0);
        boolean hasReport = currentPeriod != null;

        int condition;

        if (currentPeriod == null) {
            condition = ConditionCategory.OTHER;
        } else {
            String nameValue = currentPeriod.optString("name", "");
            String summaryValue = currentPeriod.optString("summary", "");
            String name = nameValue == null ? "" : nameValue.toLowerCase(Locale.ROOT);
            String summary = summaryValue == null ? "" : summaryValue.toLowerCase(Locale.ROOT);
            String combined = name + " " + summary;

            // Checks run in priority order and the first match wins. For example, "Rain and Snow"
            // becomes WINTER because the winter keywords are tested before the rain keywords.
            if (containsAny(combined, "thunder", "t-storm", "tstorm", "severe")) {
                condition = ConditionCategory.STORM;
            }

            else if (containsAny(combined, "snow", "sleet", "freezing", "ice", "wintry")) {
                condition = ConditionCategory.WINTER;
            }

            else if (containsAny(combined, "rain", "shower", "drizzle")) {
                condition = ConditionCategory.RAIN;
            }

            else if (containsAny(combined, "fog", "mist", "haze", "smoke")) {
                condition = ConditionCategory.FOG;
            }

            else if (containsAny(combined, "cloud", "overcast")) {
                condition = ConditionCategory.CLOUDS;
            }

            else if (containsAny(combined, "clear", "sunny", "fair")) {
                // Night versus day is decided from the period name alone, so "Tonight" with
                // "Clear" gives CLEAR_NIGHT.
                condition = containsAny(name, "tonight", "overnight", "night")
                    ? ConditionCategory.CLEAR_NIGHT
                    : ConditionCategory.CLEAR_DAY;
            }

            else {
                condition = ConditionCategory.OTHER;
            }
        }

        views.setInt(
            R.id.hookscan_forecast_widget_root,
            "setBackgroundResource",
            conditionBackground(condition)
        );

        views.setImageViewResource(R.id.hookscan_forecast_condition_art, conditionDrawable(condition));

        long capturedAt = HookScanWidgetsPlugin.readStoredLong(prefs, "forecastCapturedAt", 0);

        long now = System.currentTimeMillis();

        // Data older than three hours, or more than five minutes in the future, counts as stale.
        boolean stale =
            !hasReport ||
            capturedAt <= 0 ||
            now <= 0 ||
            capturedAt > now + 300_000 ||
            now - capturedAt > 3 * 60 * 60 * 1000;

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // Motion needs fresh data, a known condition, API 26 or later (where areAnimatorsEnabled
        // exists), system animations on and no battery saver. A missing PowerManager counts as not
        // saving.
        boolean ambientMotion =
            !stale &&
            condition != ConditionCategory.OTHER &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            ValueAnimator.areAnimatorsEnabled() &&
            (powerManager == null || !powerManager.isPowerSaveMode());

        // Both ambience layers get the same art. The animated group and the static image are shown
        // alternately, never together.
        views.setImageViewResource(R.id.hookscan_forecast_art_a, conditionDrawable(condition));
        views.setImageViewResource(R.id.hookscan_forecast_art_b, conditionDrawable(condition));
        views.setViewVisibility(R.id.hookscan_forecast_ambience, ambientMotion ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.hookscan_forecast_condition_art, ambientMotion ? View.GONE : View.VISIBLE);

        // Without a report or a capture time, the text prompts the user to open the app. Otherwise
        // the capture time is formatted with the device's 12- or 24-hour setting into either the
        // updated or the out-of-date string.
        String freshness = !hasReport
            ? context.getString(R.string.widget_open_to_update)
            : capturedAt <= 0
                ? context.getString(R.string.widget_open_to_update)
                : context.getString(
                    stale ? R.string.widget_out_of_date_at : R.string.widget_updated_at,
                    DateFormat.getTimeFormat(context).format(new Date(capturedAt)));

        views.setTextViewText(R.id.hookscan_forecast_freshness, freshness);

        views.setTextColor(
            R.id.hookscan_forecast_freshness,
            context.getColor(
                stale ? R.color.hookscan_widget_stale : R.color.hookscan_widget_text
            )
        );

        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);

        int minHeightDp = 0;

        if (options != null) {
            minHeightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
        }

        // Scales below 1 count as 1, so only enlarged text reduces the usable height.
        float fontScale = Math.max(1.0f, context.getResources().getConfiguration().fontScale);
        int scaledMinHeightDp = (int) (minHeightDp / fontScale);

        // Thresholds in dp: ≥380 gives 7 rows, ≥332 gives 6, ≥284 gives 5, ≥236 or an unknown
        // height of 0 gives 4, ≥190 gives 3, ≥144 gives 2, and anything else gives 1. For example,
        // 400 dp at font scale 1.3 becomes 307, which yields 5 rows.
        int visibleRows = scaledMinHeightDp >= 380 ? 7 : scaledMinHeightDp >= 332 ? 6 : scaledMinHeightDp >= 284 ? 5 : scaledMinHeightDp <= 0 || scaledMinHeightDp >= 236 ? 4 : scaledMinHeightDp >= 190 ? 3 : scaledMinHeightDp >= 144 ? 2 : 1;

        int visibleRowCount = 0;

        // Rows beyond the size limit or beyond the kept periods are hidden, so fewer than seven
        // periods never show blank rows.
        for (int i = 0; i < 7; i++) {
            JSONObject period = reportPeriods.optJSONObject(i);

            if (period == null || i >= visibleRows) {
                views.setViewVisibility(forecastRowIds[i], View.GONE);
                continue;
            }

            visibleRowCount++;
            views.setViewVisibility(forecastRowIds[i], View.VISIBLE);
            views.setTextViewText(forecastNameIds[i], truncate(period.optString("name", "Forecast"), 32));
            views.setTextViewText(forecastTempIds[i], formatTemperature(period));
            String periodSummary = truncate(normalizeSummary(period.optString("summary", "")), 80);
            views.setTextViewText(forecastSummaryIds[i], TextUtils.isEmpty(periodSummary) ? "Official forecast" : periodSummary);
        }

        // The empty placeholder appears only when no row was filled.
        views.setViewVisibility(R.id.hookscan_forecast_empty, visibleRowCount == 0 ? View.VISIBLE : View.GONE);

        Intent openIntent = new Intent(context, MainActivity.class)
            .setAction(Intent.ACTION_VIEW)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        // The request code is 6100 plus the low 10 bits of the widget id, which keeps it within
        // 6100 to 7123.
        views.setOnClickPendingIntent(
            R.id.hookscan_forecast_widget_root,
            PendingIntent.getActivity(context, 6100 + (appWidgetId & 0x3FF), openIntent, flags)
        );

        String currentSummary = currentPeriod == null
            ? context.getString(R.string.open_hookscan_for_forecast)
            : truncate(normalizeSummary(
                currentPeriod.optString("summary", "")
            ), 80);

        // Indentation aside, only this assignment is governed by the if. The statements that
        // follow always run.
        if (TextUtils.isEmpty(currentSummary)) currentSummary = "Official forecast";
            String currentTemperature = currentPeriod == null ? "" : formatTemperature(currentPeriod);

            views.setContentDescription(
                R.id.hookscan_forecast_widget_root,
                currentPeriod == null
                    ? context.getString(R.string.forecast_widget_accessibility_empty, locationLabel)
                    : context.getString(
                        R.string.forecast_widget_accessibility,
                        locationLabel,
                        currentSummary,
                        currentTemperature,
                        freshness)
                );

        Intent refreshIntent = new Intent(context, HookScanWidgetRefreshReceiver.class)
            .setAction("com.pelbenia.hookscan.REFRESH_WIDGETS");

        // A fixed request code means every widget shares this single broadcast PendingIntent.
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(
            context,
            1213421362,
            refreshIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        views.setOnClickPendingIntent(R.id.hookscan_widget_refresh, refreshPendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Maps a category to its artwork. OTHER and any unlisted value fall back to the app's status
     * icon.
     */
    public static int conditionDrawable(int condition) {
        switch (
            condition) {
            case ConditionCategory.FOG:
                return R.drawable.hookscan_condition_fog;

            case ConditionCategory.WINTER:
                return R.drawable.hookscan_condition_winter;

            case ConditionCategory.STORM:
                return R.drawable.hookscan_condition_storm;

            case ConditionCategory.RAIN:
                return R.drawable.hookscan_condition_rain;

            case ConditionCategory.CLOUDS:
                return R.drawable.hookscan_condition_clouds;

            case ConditionCategory.CLEAR_NIGHT:
                return R.drawable.hookscan_condition_clear_night;

            case ConditionCategory.CLEAR_DAY:
                return R.drawable.hookscan_condition_clear_day;

            default:
                return R.drawable.ic_stat_hookscan;
        }
    }

    /**
     * Same mapping as conditionDrawable, but for the widget background. OTHER uses the default
     * background.
     */
    private static int conditionBackground(int condition) {
        switch (
            condition) {
            case ConditionCategory.FOG:
                return R.drawable.hookscan_widget_forecast_fog;

            case ConditionCategory.WINTER:
                return R.drawable.hookscan_widget_forecast_winter;

            case ConditionCategory.STORM:
                return R.drawable.hookscan_widget_forecast_storm;

            case ConditionCategory.RAIN:
                return R.drawable.hookscan_widget_forecast_rain;

            case ConditionCategory.CLOUDS:
                return R.drawable.hookscan_widget_forecast_clouds;

            case ConditionCategory.CLEAR_NIGHT:
                return R.drawable.hookscan_widget_forecast_clear_night;

            case ConditionCategory.CLEAR_DAY:
                return R.drawable.hookscan_widget_forecast_clear_day;

            default:
                return R.drawable.hookscan_widget_forecast_default;
        }
    }

    /**
     * Plain case-sensitive substring test. Callers lowercase the text first, and every keyword
     * they pass is lowercase.
     */
    public static boolean containsAny(String value, String... keywords) {
        for (String keyword : keywords) {
            if (value.contains(keyword)) return true;
        }

        return false;
    }

    /**
     * Null becomes an empty string. The value is trimmed, then cut to maxLength characters.
     */
    public static String truncate(String value, int maxLength) {
        String text = value == null ? "" : value.trim();
        return text.length() <= maxLength ? text : text.substring(0, maxLength);
    }

    /**
     * Expands forecast abbreviations case-insensitively, collapses whitespace and capitalizes the
     * first character. For example, " chc  precip " becomes "Chance rain or snow". The early
     * return on empty text keeps substring(0, 1) from failing.
     */
    public static String normalizeSummary(String summary) {
        String text = summary == null ? "" : summary.trim();
        if (text.isEmpty()) return text;

        text = text
            .replaceAll("(?i)\\bt-?storms?\\b", "thunderstorms")
            .replaceAll("(?i)\\bslight chc\\b", "slight chance")
            .replaceAll("(?i)\\bchc\\b", "chance")
            .replaceAll("(?i)\\bprecip\\b", "rain or snow")
            .replaceAll("\\s+", " ")
            .trim();

        return text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1);
    }

    /**
     * A missing or JSON-null temperature, or one that optDouble cannot turn into a finite number,
     * shows "—". Otherwise the value is rounded and given a unit of up to two uppercased
     * characters, defaulting to F. For example, 71.6 with unit "f" becomes "72°F".
     */
    public static String formatTemperature(JSONObject period) {
        if (period.isNull("temperature")) return "—";
        double temperatureValue = period.optDouble("temperature", Double.NaN);
        if (!Double.isFinite(temperatureValue)) return "—";
        String unit = truncate(period.optString("unit", "F"), 2).toUpperCase(Locale.ROOT);
        return Math.round(temperatureValue) + "°" + unit;
    }

    // Weather categories used to pick the widget artwork.
    private static final class ConditionCategory {
        static final int CLEAR_DAY = 1;
        static final int CLEAR_NIGHT = 2;
        static final int CLOUDS = 3;
        static final int RAIN = 4;
        static final int STORM = 5;
        static final int WINTER = 6;
        static final int FOG = 7;
        /**
         * OTHER selects the default artwork and background, and it also turns off ambient motion.
         */
        static final int OTHER = 8;
    }
}
