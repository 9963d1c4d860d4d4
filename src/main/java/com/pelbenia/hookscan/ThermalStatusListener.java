package com.pelbenia.hookscan;

import android.app.Activity;
import android.os.PowerManager;

import androidx.activity.k_2;

/**
 * Forwards each thermal status change to the page as a 'hookscan:native-thermal-state' DOM event.
 */
public final class ThermalStatusListener implements PowerManager.OnThermalStatusChangedListener {
    public final a1.d_2 owner;

    public ThermalStatusListener(a1.d_2 owner) {
        this.owner = owner;
    }

    @Override
    public void onThermalStatusChanged(int status) {
        a1.d_2 owner = this.owner;
        try {
            String level;
            // Same mapping as ThermalMonitor.thermalState: statuses below MODERATE report
            // "nominal" and SEVERE reports "serious".
            if (status >= PowerManager.THERMAL_STATUS_CRITICAL) {
                level = "critical";
            } else if (status >= PowerManager.THERMAL_STATUS_SEVERE) {
                level = "serious";
            } else if (status >= PowerManager.THERMAL_STATUS_MODERATE) {
                level = "fair";
            } else {
                level = "nominal";
            }
            Activity activity = (MainActivity) owner.a;
            String script = "document.dispatchEvent(new CustomEvent('hookscan:native-thermal-state',{detail:{state:'" + level
                    + "'}}));";
            // The script runs on the UI thread. Runtime exceptions are swallowed so the callback
            // never throws.
            activity.runOnUiThread(new k_2(activity, script, 5));
        } catch (RuntimeException ignored) {
        }
    }
}
