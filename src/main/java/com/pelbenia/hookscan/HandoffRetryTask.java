package com.pelbenia.hookscan;

/**
 * Dispatches the pending handoff again unless a newer generation has started.
 */
public final class HandoffRetryTask implements Runnable {
  public final MainActivity host;
  public final int generation;
  public final int mode;

  public HandoffRetryTask(MainActivity host, int generation, int mode) {
    this.host = host;
    this.generation = generation;
    this.mode = mode;
  }

  @Override
  public void run() {
    if (generation != host.handoffGeneration) return;
    host.dispatchPendingHandoff();
  }
}
