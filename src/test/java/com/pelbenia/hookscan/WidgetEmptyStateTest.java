package com.pelbenia.hookscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelbenia.hookscan.direct.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** A widget placed before the page stored anything shows its empty state; its refresh button starts a refresh job. */
@RunWith(RobolectricTestRunner.class)
public class WidgetEmptyStateTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    @Test
    public void radarWidgetWithoutDataShowsPrompt() {
        View view = widgets.getViewFor(widgets.createWidget(HookScanRadarWidgetProvider.class, R.layout.hookscan_widget_radar));
        assertEquals(View.VISIBLE, view.findViewById(R.id.hookscan_radar_widget_empty).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.hookscan_radar_widget_attribution).getVisibility());
        assertEquals(context.getString(R.string.radar_widget_update_prompt),
            ((TextView) view.findViewById(R.id.hookscan_radar_widget_time)).getText().toString());
    }

    @Test
    public void refreshButtonSchedulesAUserInitiatedJob() {
        View view = widgets.getViewFor(widgets.createWidget(HookScanForecastWidgetProvider.class, R.layout.hookscan_widget_forecast));
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.cancelAll();

        view.findViewById(R.id.hookscan_widget_refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        JobInfo job = scheduler.getPendingJob(RadarWidgetUtil.IMMEDIATE_JOB_ID);
        assertEquals(HookScanWidgetRefreshJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.getExtras().getBoolean("userInitiated"));
    }

    @Test
    public void forecastWidgetWithoutDataShowsEmptyRows() {
        View view = widgets.getViewFor(widgets.createWidget(HookScanForecastWidgetProvider.class, R.layout.hookscan_widget_forecast));
        assertEquals(View.VISIBLE, view.findViewById(R.id.hookscan_forecast_empty).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.hookscan_forecast_row_1).getVisibility());
        assertEquals("Local forecast", ((TextView) view.findViewById(R.id.hookscan_forecast_location)).getText().toString());
        assertEquals(context.getString(R.string.widget_open_to_update),
            ((TextView) view.findViewById(R.id.hookscan_forecast_freshness)).getText().toString());
    }
}
