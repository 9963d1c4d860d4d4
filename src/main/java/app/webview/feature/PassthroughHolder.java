/*
 * Holder subclass that passes the object to Holder and whose release step does nothing.
 */
package app.webview.feature;

import ref.Holder;

public final class PassthroughHolder extends Holder {
    @Override
    public final void release() {
    }

    public PassthroughHolder(Object obj) {
        super(obj);
    }
}
