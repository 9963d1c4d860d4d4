package com.pelbenia.hookscan;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registered by MainActivity under the name the page uses. Nothing in the app calls a method of
 * it, so it has none.
 */
@CapacitorPlugin(name = "HookScanSpeech")
public class HookScanSpeechPlugin extends Plugin {}
