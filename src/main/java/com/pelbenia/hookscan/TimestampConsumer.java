/*
 * Forwards each timestamp it receives straight to HookScanApkUpdatePlugin.noopTick, doing nothing
 * else.
 */
package com.pelbenia.hookscan;

import java.util.function.LongConsumer;

public final class TimestampConsumer implements LongConsumer {
    @Override
    public void accept(long timestampMillis) {
        HookScanApkUpdatePlugin.noopTick(timestampMillis);
    }
}
