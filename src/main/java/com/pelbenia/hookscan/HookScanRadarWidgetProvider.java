/*
 * Draws the regular and large radar home-screen widgets from the latest radar snapshot. When no
 * snapshot exists, it falls back to values kept in the "hookscan_widgets" preferences.
 * refreshAllWidgets redraws saved-radar widgets and then every regular and large instance through
 * updateWidget. updateWidget reads the data, judges staleness, fills the RemoteViews text, image,
 * attribution and click targets, and pushes them to the AppWidgetManager. Static helpers shorten
 * text, check frame identities, label products and format scan times. Bitmaps decoded during a
 * pass are recycled when it ends.
 */
package com.pelbenia.hookscan;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.pelbenia.hookscan.direct.R;

import java.io.File;

public class HookScanRadarWidgetProvider extends AppWidgetProvider {

	/**
	 * A null value becomes "". The value is trimmed first and then cut to maxLength characters, so
	 * ("  abcdef ", 3) gives "abc".
	 */
	public static String text(String value, int maxLength) {
		String trimmed = value == null ? "" : value.trim();
		return trimmed.length() <= maxLength ? trimmed : trimmed.substring(0, maxLength);
	}

	/**
	 * An identity that is blank or longer than 180 characters after trimming is invalid, and then
	 * updateWidget hides the image even when a bitmap decoded.
	 */
	public static boolean isValidFrameIdentity(String identity) {
		if (identity == null) return false;
		String normalized = identity.trim();
		return !normalized.isEmpty() && normalized.length() <= 180;
	}

	// Everyday audiences get plain-language product names; other audiences get the raw product code.
	public static String productLabel(String product, String audience, boolean detailed) {
		String raw = product == null ? "" : product.trim();
		// Lowercases and turns hyphens and spaces into underscores, so "Base-Velocity" becomes
		// "base_velocity" and matches the velocity branch.
		String key = raw.toLowerCase(java.util.Locale.ROOT).replace('-', '_').replace(' ', '_');
		// A null audience counts as everyday, and any value other than "everyday"
		// (case-insensitive) takes the expert path.
		boolean expert = audience != null && !"everyday".equalsIgnoreCase(audience.trim());
		String name;
		String description;
		if (!expert) {
			// "differential_reflectivity" also contains "reflect"; it is left to its own branch.
			if (key.equals("ref") || (key.contains("reflect") && !key.contains("differential_reflectivity"))) {
				// Branches are tried in order and the first match wins; "echo_tops" stops at the
				// echo branch and "hail_size" at the hail branch.
				name = "Rain and storm strength";
				description = "Reflectivity";
			} else if (key.equals("vel") || key.equals("velocity") || key.contains("base_velocity")) {
				name = "Wind toward or away from radar";
				description = "Velocity";
			} else if (key.equals("srv") || key.contains("storm_relative")) {
				name = "Wind compared with the storm";
				description = "Storm-relative velocity";
			} else if (key.equals("cc") || key.contains("correlation")) {
				name = "How similar the radar targets are";
				description = "Correlation coefficient";
			} else if (key.equals("zdr") || key.contains("differential_reflectivity")) {
				name = "Drop-shape and hail clue";
				description = "Differential reflectivity";
			} else if (key.equals("sw") || key.contains("spectrum_width")) {
				name = "How steady the wind signal is";
				description = "Spectrum width";
			} else if (key.equals("kdp") || key.contains("specific_differential_phase")) {
				name = "Heavy-rain clue";
				description = "Specific differential phase";
			} else if (key.contains("echo") || key.equals("et")) {
				name = "Storm height";
				description = "Echo tops";
			} else if (key.contains("hail")) {
				name = "Hail estimate";
				description = "Radar hail estimate";
			} else if (key.equals("vil") || key.contains("liquid")) {
				name = "Water and hail held in the storm";
				description = "Vertically integrated liquid";
			} else if (key.contains("hydro") || key.equals("hca")) {
				name = "What may be in the air";
				description = "Hydrometeor type";
			} else {
				// The fallback turns underscores into spaces and capitalizes only the first
				// letter, so "RAIN_RATE" becomes "Rain rate".
				String source = raw.isEmpty() ? "Radar" : raw.replace('_', ' ');
				name = source.isEmpty() ? "Radar" : source.substring(0, 1).toUpperCase(java.util.Locale.ROOT)
					+ source.substring(1).toLowerCase(java.util.Locale.ROOT);
				description = "Radar product";
			}
		} else {
			// Expert labels are the raw code in upper case, so "zdr" gives "ZDR", and an empty
			// product gives "RADAR".
			return raw.isEmpty() ? "RADAR" : raw.toUpperCase(java.util.Locale.ROOT);
		}
		// Detailed labels add the technical name after a middle dot, as in "Rain and storm
		// strength · Reflectivity". Large widgets pass detailed true.
		return detailed ? name + " \u00b7 " + description : name;
	}

	public static String timeString(Context context, long scanTime, long now) {
		// A missing or non-positive scan time yields "".
		if (scanTime <= 0) return "";
		java.util.Date scan = new java.util.Date(scanTime);
		String time = android.text.format.DateFormat.getTimeFormat(context).format(scan);
		// Any scan within 20 hours of now, either way, shows the time alone, even across midnight.
		// A scan 21 hours old gets its medium date in front.
		boolean sameDay = Math.abs(now - scanTime) < 20L * 60L * 60L * 1000L;
		return sameDay ? time : android.text.format.DateFormat.getMediumDateFormat(context).format(scan) + " \u00b7 " + time;
	}

	public static void refreshAllWidgets(Context context) {
		// A SavedRadarContext refreshes only the saved-radar widgets.
		if (context instanceof SavedRadarContext) {
			HookScanSavedRadarWidgetProvider.refreshWidgets(context);
			return;
		}
		HookScanSavedRadarWidgetProvider.refreshWidgets(context);
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		int[] regularIds = mgr.getAppWidgetIds(new ComponentName(context, HookScanRadarWidgetProvider.class));
		for (int appWidgetId : regularIds) updateWidget(context, mgr, appWidgetId, false);
		int[] largeIds = mgr.getAppWidgetIds(new ComponentName(context, HookScanRadarLargeWidgetProvider.class));
		for (int appWidgetId : largeIds) updateWidget(context, mgr, appWidgetId, true);
	}

	public static void updateWidget(Context context, AppWidgetManager mgr, int appWidgetId, boolean largeWidget) {
		android.content.SharedPreferences prefs = context.getSharedPreferences(
			"hookscan_widgets",
			Context.MODE_PRIVATE
		);
		RemoteViews views = new RemoteViews(context.getPackageName(), largeWidget ? R.layout.hookscan_widget_radar_large : R.layout.hookscan_widget_radar);
				// With a snapshot, every field comes from it. Otherwise each field is read from
				// preferences with a default, and the strings are capped at 16 characters for the
				// site, 80 for the product and 16 for the audience.
				RadarSnapshot snapshot = HookScanWidgetsPlugin.readRadarSnapshot(context);
				String site = snapshot != null
					? snapshot.site
					: text(HookScanWidgetsPlugin.readStoredString(prefs, "radarSite", "Radar"), 16);
				String product = snapshot != null
					? snapshot.product
					: text(HookScanWidgetsPlugin.readStoredString(prefs, "radarProduct", "reflectivity"), 80);
				String audience = snapshot != null
					? snapshot.audience
					: text(HookScanWidgetsPlugin.readStoredString(prefs, "radarAudience", "everyday"), 16);
				long scanTime = snapshot != null
					? snapshot.timestamp
					: HookScanWidgetsPlugin.readStoredLong(prefs, "radarTimestamp", 0);
				long capturedAt = snapshot != null
					? snapshot.capturedAt
					: HookScanWidgetsPlugin.readStoredLong(prefs, "radarCapturedAt", 0);
				String frameIdentity = snapshot != null
					? snapshot.frameIdentity
					: HookScanWidgetsPlugin.readStoredString(prefs, "radarFrameIdentity", "");
				long now = System.currentTimeMillis();
				File imageFile = snapshot != null
					? snapshot.imageFile
					: new File(new File(context.getFilesDir(), "widgets"), "radar-widget.png");
				Bitmap bitmap = HookScanWidgetsPlugin.decodeWidgetBitmap(imageFile);
				// An image counts only when a bitmap decoded and the frame identity is valid.
				boolean hasImage = bitmap != null && isValidFrameIdentity(frameIdentity);
				// Attribution applies only with an image; the preference defaults to true when
				// unset.
				boolean attributionRequired = hasImage
					&& (snapshot != null
						? snapshot.hasMapLayer
						: HookScanWidgetsPlugin.readStoredBoolean(prefs, "radarHasEsriMap", true));
				// Starts empty so the finally loop has nothing to recycle if an exception comes
				// before the loop frames are built.
				java.util.List<Bitmap> loopFrames = java.util.Collections.emptyList();
				Bitmap scaledBitmap = null;
				try {
					String siteText = site == null || site.trim().isEmpty()
						? "RADAR"
						: site.trim().toUpperCase(java.util.Locale.ROOT);
					String productText = productLabel(product, audience, largeWidget);
					// Stale when a time is missing, lies more than 5 minutes in the future, or is
					// too old. A scan 31 minutes old is stale by the 30-minute rule, and a capture
					// 46 minutes old by the 45-minute rule.
					boolean stale = !hasImage
						|| scanTime <= 0
						|| capturedAt <= 0
						|| now <= 0
						|| scanTime > now + 5L * 60L * 1000L
						|| capturedAt > now + 5L * 60L * 1000L
						|| now - scanTime > 30L * 60L * 1000L
						|| now - capturedAt > 45L * 60L * 1000L;
					String scanTimeText = hasImage ? timeString(context, scanTime, now) : "";
					// With no image or scan time the update prompt replaces any freshness wording.
					String freshnessText = !hasImage || scanTime <= 0
						? context.getString(R.string.radar_widget_update_prompt)
						: context.getString(stale
							? R.string.widget_out_of_date
							: R.string.widget_updated_recently);
					// Saved-radar contexts tell the user where to pick a site and product.
					if (!hasImage && context instanceof SavedRadarContext) {
						views.setTextViewText(R.id.hookscan_radar_widget_empty,
							"Choose a site and product in Settings \u2192 Home Screen Widgets");
					}
					views.setTextViewText(R.id.hookscan_radar_widget_site, siteText);
					views.setTextViewText(R.id.hookscan_radar_widget_product, productText);
					// A large widget shows the formatted scan time here and its freshness in a
					// separate view. A small widget joins "time · freshness". Without an image or
					// scan time, only the freshness text is shown.
					views.setTextViewText(R.id.hookscan_radar_widget_time, largeWidget && hasImage && scanTime > 0
						? context.getString(R.string.radar_widget_scan_time, scanTimeText)
						: hasImage && scanTime > 0
							? scanTimeText + " \u00b7 " + freshnessText
					: freshnessText);
					if (largeWidget) {
						views.setTextViewText(R.id.hookscan_radar_widget_freshness, freshnessText);
						// The freshness line is shown only with an image and scan time, colored
						// stale or green by the same stale test.
						views.setViewVisibility(R.id.hookscan_radar_widget_freshness, hasImage && scanTime > 0 ? View.VISIBLE : View.GONE);
						views.setTextColor(R.id.hookscan_radar_widget_freshness, context.getColor(
							stale ? R.color.hookscan_widget_stale : R.color.hookscan_widget_green
						));
					}
					String accessibilityText = hasImage && scanTime > 0
						? context.getString(R.string.radar_widget_accessibility, siteText, productText, scanTimeText, freshnessText)
						: context.getString(R.string.radar_widget_accessibility_empty);
					views.setContentDescription(R.id.hookscan_radar_widget_root,
					attributionRequired ? accessibilityText + " " + context.getString(R.string.radar_map_attribution) + "." : accessibilityText);
					views.setViewVisibility(R.id.hookscan_radar_widget_attribution, attributionRequired ? View.VISIBLE : View.GONE);
					if (hasImage) {
						// The longest side is capped at 448 pixels on large widgets and 384 on
						// small ones, keeping the aspect ratio. A 1024x768 image on a small widget
						// gets ratio 0.375 and becomes 384x288.
						int maxDimension = largeWidget ? 448 : 384;
						scaledBitmap = bitmap;
						if (bitmap != null) {
							int imageWidth = bitmap.getWidth();
							int imageHeight = bitmap.getHeight();
							int longestSide = Math.max(imageWidth, imageHeight);
							if (longestSide > maxDimension) {
								double ratio = maxDimension / (double) longestSide;
								scaledBitmap = Bitmap.createScaledBitmap(
									bitmap,
									Math.max(1, (int) Math.round(imageWidth * ratio)),
									Math.max(1, (int) Math.round(imageHeight * ratio)),
									true
								);
							}
						}
						views.setImageViewBitmap(R.id.hookscan_radar_widget_image, scaledBitmap);
						views.setViewVisibility(R.id.hookscan_radar_widget_empty, View.GONE);
					} else {
						// The launcher icon stands in for the radar image, and the empty-state
						// text is shown.
						views.setImageViewResource(R.id.hookscan_radar_widget_image, R.mipmap.ic_launcher);
						views.setViewVisibility(R.id.hookscan_radar_widget_empty, View.VISIBLE);
					}
					Intent openApp = new Intent(context, MainActivity.class).setAction(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// The request code is 4100 or 5100 plus the low 10 bits of the widget id, so
					// the two sizes get separate intents. Id 1030 gives 4106, which is the same
					// code as id 6.
					views.setOnClickPendingIntent(R.id.hookscan_radar_widget_root, PendingIntent.getActivity(context, (largeWidget ? 5100 : 4100) + (appWidgetId & 1023), openApp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
					// Every widget shares one fixed request code for the refresh button, which
					// broadcasts REFRESH_WIDGETS to HookScanWidgetRefreshReceiver.
					views.setOnClickPendingIntent(R.id.hookscan_widget_refresh, PendingIntent.getBroadcast(context, 1213421362, new Intent(context, HookScanWidgetRefreshReceiver.class).setAction("com.pelbenia.hookscan.REFRESH_WIDGETS"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
					// The loop frames are added after the ordinary click targets.
					if (hasImage) loopFrames = HookScanHelpers.updateLoopWidget(context, views, snapshot);
					mgr.updateAppWidget(appWidgetId, views);
				} finally {
					// Runs after updateAppWidget or on failure. The scaled copy is recycled only
					// when it is a separate bitmap from the decoded one.
					for (Bitmap frame : loopFrames) if (!frame.isRecycled()) frame.recycle();
					if (scaledBitmap != null && scaledBitmap != bitmap && !scaledBitmap.isRecycled()) scaledBitmap.recycle();
					if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
				}
	}

	@Override
	public final void onUpdate(Context context, AppWidgetManager mgr, int[] appWidgetIds) {
		// Regular instances use the small layout, and an immediate data refresh is requested after
		// they are drawn.
		for (int appWidgetId : appWidgetIds) updateWidget(context, mgr, appWidgetId, false);
		RadarWidgetUtil.requestImmediateRefresh(context, false);
	}

	@Override
	public final void onEnabled(Context context) {
		RadarWidgetUtil.requestImmediateRefresh(context, false);
	}

	@Override
	public final void onDisabled(Context context) {
		RadarWidgetUtil.scheduleWidgetRefresh(context);
	}

	@Override
	public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager mgr, int appWidgetId, Bundle newOptions) {
		// A resize or other options change only redraws this one instance, with no refresh
		// request.
		updateWidget(context, mgr, appWidgetId, false);
	}
}
