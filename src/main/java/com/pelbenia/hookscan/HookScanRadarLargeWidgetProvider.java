/*
 * Redraws large radar widgets by calling HookScanRadarWidgetProvider.updateWidget with largeWidget
 * true, so both sizes share one rendering path. Update and enable events also ask RadarWidgetUtil
 * for an immediate data refresh.
 */
package com.pelbenia.hookscan;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

public class HookScanRadarLargeWidgetProvider extends AppWidgetProvider {

	@Override
	public final void onUpdate(Context context, AppWidgetManager mgr, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds)
			HookScanRadarWidgetProvider.updateWidget(context, mgr, appWidgetId, true);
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
		HookScanRadarWidgetProvider.updateWidget(context, mgr, appWidgetId, true);
	}
}
