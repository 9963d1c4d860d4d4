/*
 * Registers a thermal status listener with the power manager as soon as it is constructed. It
 * offers a one-shot stop and an on-demand reading of the current thermal state as one of four
 * labels.
 */
package com.pelbenia.hookscan;

import android.os.PowerManager;

public final class ThermalMonitor {
    public final PowerManager powerManager;

    public final ThermalStatusListener listener;

    public boolean stopped;

    public ThermalMonitor(PowerManager powerManager, MainActivity owner) {
        this.powerManager = powerManager;
        listener = new ThermalStatusListener(owner);
        powerManager.addThermalStatusListener(listener);
    }

    /**
     * Idempotent: the stopped flag makes later calls return early, and a failure while
     * unregistering is swallowed.
     */
    public final void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        try {
            powerManager.removeThermalStatusListener(listener);
        } catch (RuntimeException ignored) {
        }
    }

    public final String thermalState() {
        try {
            int status = powerManager.getCurrentThermalStatus();
            // Checks run from hottest down, so anything at or above critical reads critical and
            // anything below moderate reads nominal. A runtime failure also yields nominal.
            if (status >= PowerManager.THERMAL_STATUS_CRITICAL) {
                return "critical";
            }
            if (status >= PowerManager.THERMAL_STATUS_SEVERE) {
                return "serious";
            }
            return status >= PowerManager.THERMAL_STATUS_MODERATE ? "fair" : "nominal";
        } catch (RuntimeException ignored) {
            return "nominal";
        }
    }

}
