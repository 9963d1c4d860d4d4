/*
 * Discards every byte written to it, whether single bytes or buffer ranges.
 */
package com.pelbenia.hookscan;

import java.io.OutputStream;

public final class NullOutputStream extends OutputStream {
    @Override
    public final void write(int b) {
    }

    @Override
    public final void write(byte[] buffer, int offset, int count) {
    }
}
