package com.pelbenia.hookscan;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Widget counts and the scheduling of HookScanWidgetRefreshJobService.
 */
public abstract class RadarWidgetUtil {
    public static final int IMMEDIATE_JOB_ID = 4100;
    public static final int PERIODIC_JOB_ID = 4101;
    /** Car screens currently showing radar. While any is open, widget refreshes fall back to base reflectivity. */
    public static final CarRadarSessions carRadarSessions = new CarRadarSessions();

    public static final class CarRadarSessions {
        public final Set<Object> sessions = Collections.newSetFromMap(new IdentityHashMap<>());

        public synchronized boolean hasEntries() {
            return !sessions.isEmpty();
        }
    }

    public static int countWidgets(AppWidgetManager manager, Context context, Class<?> provider) {
        int[] ids = manager == null ? null : manager.getAppWidgetIds(new ComponentName(context, provider));
        return ids == null ? 0 : ids.length;
    }

    public static boolean isRadarWidgetActive(Context context) {
        if (context instanceof SavedRadarContext) return hasSavedRadarWidget(context);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        return countWidgets(manager, context, HookScanRadarWidgetProvider.class) > 0
            || countWidgets(manager, context, HookScanRadarLargeWidgetProvider.class) > 0;
    }

    public static boolean hasSavedRadarWidget(Context context) {
        return countWidgets(AppWidgetManager.getInstance(context), context, HookScanSavedRadarWidgetProvider.class) > 0;
    }

    public static boolean hasAnyWidget(Context context) {
        return isRadarWidgetActive(context) || hasSavedRadarWidget(context)
            || countWidgets(AppWidgetManager.getInstance(context), context, HookScanForecastWidgetProvider.class) > 0;
    }

    /** Runs one refresh job now; manual marks it user initiated. */
    public static void requestImmediateRefresh(Context context, boolean manual) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        PersistableBundle extras = new PersistableBundle();
        extras.putBoolean("userInitiated", manual);
        scheduler.schedule(new JobInfo.Builder(IMMEDIATE_JOB_ID,
            new ComponentName(context, HookScanWidgetRefreshJobService.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setExtras(extras)
            .build());
        scheduleWidgetRefresh(context);
    }

    /** Keeps a 30-minute refresh job while any widget is placed, and cancels it otherwise. */
    public static void scheduleWidgetRefresh(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        if (!hasAnyWidget(context)) {
            scheduler.cancel(PERIODIC_JOB_ID);
            return;
        }
        scheduler.schedule(new JobInfo.Builder(PERIODIC_JOB_ID,
            new ComponentName(context, HookScanWidgetRefreshJobService.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(30L * 60_000L)
            .setPersisted(false)
            .build());
    }
}
