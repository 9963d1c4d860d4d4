package com.pelbenia.hookscan;

import android.app.job.JobParameters;

/**
 * Posted to the main thread by RefreshJobTask when its work ends, to finish the job.
 */
public final class JobFinisher implements Runnable {
    public final HookScanWidgetRefreshJobService service;
    public final JobParameters params;
    public final FutureHolder holder;

    public JobFinisher(HookScanWidgetRefreshJobService service, JobParameters params, FutureHolder holder) {
        this.service = service;
        this.params = params;
        this.holder = holder;
    }

    @Override
    public void run() {
        HookScanWidgetRefreshJobService.completeJob(service, params, holder);
    }
}
