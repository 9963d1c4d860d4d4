package com.pelbenia.hookscan;

import java.util.function.LongSupplier;

/**
 * Monotonic milliseconds from nanoTime. Only differences are meaningful; this is not wall-clock
 * time.
 */
public final class MillisClock implements LongSupplier {
  @Override
  public final long getAsLong() {
    return System.nanoTime() / 1_000_000L;
  }
}
