/*
 * Turns each thermal status change into the same four labels ThermalMonitor reports, and hands the
 * web page a custom DOM event carrying that label through the activity's UI thread.
 */
package com.pelbenia.hookscan;

import android.os.PowerManager;

public final class ThermalStatusListener implements PowerManager.OnThermalStatusChangedListener {
    public final MainActivity owner;

    public ThermalStatusListener(MainActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onThermalStatusChanged(int status) {
        try {
            String level;
            if (status >= PowerManager.THERMAL_STATUS_CRITICAL) {
                level = "critical";
            } else if (status >= PowerManager.THERMAL_STATUS_SEVERE) {
                level = "serious";
            } else if (status >= PowerManager.THERMAL_STATUS_MODERATE) {
                level = "fair";
            } else {
                level = "nominal";
            }
            String script = "document.dispatchEvent(new CustomEvent('hookscan:native-thermal-state',{detail:{state:'" + level
                    + "'}}));";
            // The script is posted to the UI thread rather than run on the callback's thread.
            // Runtime failures while building or posting it are dropped.
            owner.runOnUiThread(new ScriptRunner(owner, script, 5));
        } catch (RuntimeException ignored) {
        }
    }
}
