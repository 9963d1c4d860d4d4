package com.pelbenia.hookscan;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Spotter Network reporting from the page. In progress: registered under its name; its methods
 * (state, configure, start, stop, sign out, settings, permission) and changed() join
 * HookScanSpotterService, SpotterTask and PluginActionTask in the next step (issue 4).
 */
@CapacitorPlugin(name = "HookScanSpotter")
public class HookScanSpotterPlugin extends Plugin {}
