package com.pelbenia.hookscan;

/**
 * Carries a task outcome: a value and an exception, as passed.
 */
public final class TaskResult {
  public final Object value;
  public final Exception error;

  public TaskResult(Object value, Exception error) {
    this.value = value;
    this.error = error;
  }
}
