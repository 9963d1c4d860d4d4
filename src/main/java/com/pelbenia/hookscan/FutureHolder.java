package com.pelbenia.hookscan;

import java.util.concurrent.Future;

/**
 * Holds the currently running refresh task.
 */
public final class FutureHolder {
    /**
     * Starts null, so readers must handle a missing task.
     */
    public Future<?> future;
}
