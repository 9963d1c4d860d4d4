/*
 * Runs widget refresh jobs one at a time on a background executor and keeps each job id's future
 * in pendingJobs. A start for a job id that is already pending is ignored; otherwise a
 * RefreshJobTask is submitted, and the userInitiated extra is passed along. completeJob finishes a
 * job only while its holder is still the one mapped, and onStopJob and onDestroy cancel futures.
 * Every access to the map is synchronized on the service instance.
 */
package com.pelbenia.hookscan;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HookScanWidgetRefreshJobService extends JobService {
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  public final Handler handler = new Handler(Looper.getMainLooper());
  public final HashMap<Integer, FutureHolder> pendingJobs = new HashMap<>();

  @Override
  public synchronized boolean onStartJob(final JobParameters params) {
    final int jobId = params.getJobId();
    // Returning true tells the system that work is still running; a repeated start submits no
    // second task.
    if (pendingJobs.containsKey(jobId)) return true;
    final FutureHolder holder = new FutureHolder();
    pendingJobs.put(jobId, holder);
    boolean demand = params.getExtras().getBoolean("userInitiated", false);
    // The future is assigned while the lock is still held, so completeJob, which takes the same
    // lock, always sees the holder with its future set.
    holder.future = executor.submit(new RefreshJobTask(this, demand, params, holder));
    return true;
  }

  @Override
  public synchronized boolean onStopJob(JobParameters params) {
    FutureHolder holder = pendingJobs.remove(params.getJobId());
    if (holder != null && holder.future != null) holder.future.cancel(true);
    // Returning true asks the system to reschedule the stopped job.
    return true;
  }

  public static void completeJob(
      HookScanWidgetRefreshJobService service, JobParameters params, FutureHolder holder) {
    synchronized (service) {
      // A stop or replacement request can remove this future first; matching the holder avoids
      // late cleanup from changing that newer task's safe stop handle.
      if (service.pendingJobs.get(params.getJobId()) != holder) return;
      service.pendingJobs.remove(params.getJobId());
      // false means a finished job is not rescheduled.
      service.jobFinished(params, false);
    }
  }

  @Override
  public synchronized void onDestroy() {
    for (FutureHolder holder : pendingJobs.values()) {
      if (holder.future != null) holder.future.cancel(true);
    }
    pendingJobs.clear();
    // shutdownNow interrupts a running task and drops queued ones; the executor cannot take work
    // afterwards.
    executor.shutdownNow();
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }
}
