/*
 * Runs one of four static plugin operations on whatever thread executes it, chosen by an action
 * code fixed at construction.
 */
package com.pelbenia.hookscan;

public final class PluginActionRunner implements Runnable {
    public final int action;

    public final HookScanApkUpdatePlugin plugin;

    public final com.getcapacitor.PluginCall call;

    public PluginActionRunner(HookScanApkUpdatePlugin plugin, com.getcapacitor.PluginCall call, int action) {
        this.action = action;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public void run() {
        int action = this.action;
        HookScanApkUpdatePlugin plugin = this.plugin;
        com.getcapacitor.PluginCall call = this.call;
        // Codes 0, 1 and 2 select the install prompt, the install checks and the state lookup; any
        // other value, negative included, starts a download.
        switch (action) {
            case 0: HookScanApkUpdatePlugin.launchInstallPrompt(plugin, call); break;
            case 1: HookScanApkUpdatePlugin.runInstallChecks(plugin, call); break;
            case 2: HookScanApkUpdatePlugin.runGetStateTask(plugin, call); break;
            default: HookScanApkUpdatePlugin.runDownloadTask(plugin, call); break;
        }
    }
}
