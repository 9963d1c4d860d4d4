/*
 * Runs one widget refresh pass in a fixed order. It redraws radar and forecast widgets, refreshes
 * the radar image through RadarWidgetRefresher, and calls HookScanHelpers.refreshRadarLoop. It
 * then repeats both radar calls for the saved-radar context, fetches forecasts, redraws everything
 * and posts a JobFinisher to the service's handler. Each redraw and widget count is wrapped, so a
 * RuntimeException there skips only that step. The thread's interrupt flag is checked between
 * stages, so a cancelled job skips the remaining fetches and the final redraw but still posts the
 * finisher.
 */
package com.pelbenia.hookscan;

import android.app.job.JobParameters;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;

/**
 * Job body for the widget refresh service. It redraws widgets from stored data, fetches new radar
 * and forecast data, then redraws again. A JobFinisher is always posted to the service's handler,
 * even when something throws.
 */
public final class RefreshJobTask implements Runnable {
    public final HookScanWidgetRefreshJobService refreshService;
    /**
     * Passed down as manualRefresh, which shortens the radar attempt throttle and skips the
     * eight-minute freshness check in refreshRadarWidget.
     */
    public final boolean forced;
    public final JobParameters jobParams;
    /**
     * Handed unchanged to JobFinisher together with the job parameters.
     */
    public final FutureHolder pendingTask;

    public RefreshJobTask(HookScanWidgetRefreshJobService refreshService, boolean forced, JobParameters jobParams, FutureHolder pendingTask) {
        this.refreshService = refreshService;
        this.forced = forced;
        this.jobParams = jobParams;
        this.pendingTask = pendingTask;
    }

    @Override
    public final void run() {
        // Fields are copied to locals first so that the catch block can build the same
        // JobFinisher.
        JobParameters capturedParams = this.jobParams;
        FutureHolder capturedPendingTask = this.pendingTask;
        HookScanWidgetRefreshJobService widgetRefreshJobService = this.refreshService;
        Handler handler = widgetRefreshJobService.handler;
        try {
            boolean hasRadarWidgets;
            Context applicationContext = widgetRefreshJobService.getApplicationContext();
            // The first draw happens before any network call, using whatever data is already
            // stored.
            try {
                HookScanRadarWidgetProvider.refreshAllWidgets(applicationContext);
            }
            catch (RuntimeException ignored) {
            }
            try {
                AppWidgetManager manager = AppWidgetManager.getInstance(applicationContext);
                ComponentName target = new ComponentName(applicationContext, HookScanForecastWidgetProvider.class);
                int[] appWidgetIds = manager.getAppWidgetIds(target);
                int count = appWidgetIds.length;
                int index = 0;
                while (index < count) {
                    int appWidgetId = appWidgetIds[index];
                    HookScanForecastWidgetProvider.updateWidget(applicationContext, manager, appWidgetId);
                    ++index;
                }
            }
            catch (RuntimeException ignored) {
            }
            // Radar refresh is skipped when no radar widget is active. refreshRadarWidget is not
            // wrapped here, so any exception it lets escape reaches the outer catch.
            boolean refreshRadar = RadarWidgetUtil.isRadarWidgetActive(widgetRefreshJobService);
            boolean manualRefresh = this.forced;
            if (refreshRadar) {
                RadarWidgetRefresher.refreshRadarWidget(widgetRefreshJobService, manualRefresh);
            }
            // Counts both the small and the large radar widget providers; a failing count is
            // treated as no widgets, so the loop step is skipped.
            if (!Thread.currentThread().isInterrupted()) {
                try {
                    AppWidgetManager manager = AppWidgetManager.getInstance(widgetRefreshJobService);
                    hasRadarWidgets = RadarWidgetUtil.countWidgets(manager, widgetRefreshJobService, HookScanRadarWidgetProvider.class) > 0 || RadarWidgetUtil.countWidgets(manager, widgetRefreshJobService, HookScanRadarLargeWidgetProvider.class) > 0;
                }
                catch (RuntimeException ignored) {
                    hasRadarWidgets = false;
                }
                if (hasRadarWidgets) {
                    HookScanHelpers.refreshRadarLoop(widgetRefreshJobService, manualRefresh);
                }
            }
            // Repeats the radar refresh and the loop with the context from SavedRadarContext.from,
            // but only when not interrupted and a saved radar widget exists.
            if (!(Thread.currentThread().isInterrupted() || !RadarWidgetUtil.hasSavedRadarWidget(widgetRefreshJobService))) {
                RadarWidgetRefresher.refreshRadarWidget(SavedRadarContext.from(widgetRefreshJobService), manualRefresh);
                HookScanHelpers.refreshRadarLoop(SavedRadarContext.from(widgetRefreshJobService), manualRefresh);
            }
            if (!Thread.currentThread().isInterrupted()) {
                Context applicationContext2 = widgetRefreshJobService.getApplicationContext();
                boolean hasForecastWidgets = false;
                try {
                    AppWidgetManager manager = AppWidgetManager.getInstance(applicationContext2);
                    hasForecastWidgets = RadarWidgetUtil.countWidgets(manager, applicationContext2, HookScanForecastWidgetProvider.class) > 0;
                }
                catch (RuntimeException ignored) {
                }
                // Forecast data is fetched only when at least one forecast widget exists.
                if (hasForecastWidgets) {
                    HookScanHelpers.refreshForecast(widgetRefreshJobService, manualRefresh);
                }
            }
            // The final redraw shows whatever the fetches above stored, and it is skipped when the
            // thread is interrupted.
            if (!Thread.currentThread().isInterrupted()) {
                Context applicationContext3 = widgetRefreshJobService.getApplicationContext();
                try {
                    HookScanRadarWidgetProvider.refreshAllWidgets(applicationContext3);
                }
                catch (RuntimeException ignored) {
                }
                try {
                    AppWidgetManager manager = AppWidgetManager.getInstance(applicationContext3);
                    ComponentName target = new ComponentName(applicationContext3, HookScanForecastWidgetProvider.class);
                    int[] appWidgetIds = manager.getAppWidgetIds(target);
                    int count = appWidgetIds.length;
                    int index = 0;
                    while (index < count) {
                        int appWidgetId = appWidgetIds[index];
                        HookScanForecastWidgetProvider.updateWidget(applicationContext3, manager, appWidgetId);
                        ++index;
                    }
                }
                catch (RuntimeException ignored) {
                }
            }
            // Completion is handed back by posting to the service's handler instead of running the
            // finisher on this worker thread.
            JobFinisher task = new JobFinisher(widgetRefreshJobService, capturedParams, capturedPendingTask);
            handler.post(task);
        }
        catch (Throwable error) {
            // Catching Throwable means even Errors post the finisher; the error is then rethrown
            // to whatever runs this task.
            JobFinisher task = new JobFinisher(widgetRefreshJobService, capturedParams, capturedPendingTask);
            handler.post(task);
            throw error;
        }
    }
}
