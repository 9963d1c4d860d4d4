package com.pelbenia.hookscan;

/**
 * Runs one spotter plugin action for a call. Codes 0 to 5 pick the cases below, and any other
 * value falls back to runState.
 */
public final class PluginActionTask implements Runnable {
  public final HookScanSpotterPlugin plugin;
  public final com.getcapacitor.PluginCall call;
  public final int action;

  public PluginActionTask(HookScanSpotterPlugin plugin, com.getcapacitor.PluginCall call, int action) {
    this.plugin = plugin;
    this.call = call;
    this.action = action;
  }

  @Override
  public final void run() {
    switch (action) {
      case 0 -> HookScanSpotterPlugin.runStop(plugin, call);
      case 1 -> HookScanSpotterPlugin.runStart(plugin, call);
      case 2 -> HookScanSpotterPlugin.runConfigure(plugin, call);
      case 3 -> HookScanSpotterPlugin.runSignOut(plugin, call);
      case 4 -> HookScanSpotterPlugin.runOpenSettings(plugin, call);
      case 5 -> HookScanSpotterPlugin.runRequestPermission(plugin, call);
      default -> HookScanSpotterPlugin.runState(plugin, call);
    }
  }
}
