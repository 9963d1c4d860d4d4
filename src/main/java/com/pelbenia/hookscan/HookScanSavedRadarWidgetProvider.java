package com.pelbenia.hookscan;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

/**
 * A radar widget drawn from the saved radar selection (SavedRadarContext) instead of the current
 * one.
 */
public class HookScanSavedRadarWidgetProvider extends AppWidgetProvider {

	public static void refreshWidgets(Context context) {
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		int[] ids = mgr.getAppWidgetIds(new ComponentName(context, HookScanSavedRadarWidgetProvider.class));
		for (int appWidgetId : ids) {
			HookScanRadarWidgetProvider.updateWidget(SavedRadarContext.from(context), mgr, appWidgetId, false);
		}
	}

	@Override
	public final void onUpdate(Context context, AppWidgetManager mgr, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds)
			HookScanRadarWidgetProvider.updateWidget(SavedRadarContext.from(context), mgr, appWidgetId, false);
		RadarWidgetUtil.requestImmediateRefresh(context, false);
	}

	@Override
	public final void onDisabled(Context context) {
		RadarWidgetUtil.scheduleWidgetRefresh(context);
	}

	@Override
	public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager mgr, int appWidgetId, Bundle newOptions) {
		HookScanRadarWidgetProvider.updateWidget(SavedRadarContext.from(context), mgr, appWidgetId, false);
	}
}
