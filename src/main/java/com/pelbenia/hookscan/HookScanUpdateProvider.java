/*
 * Subclass of FileProvider that adds no behavior of its own.
 */
package com.pelbenia.hookscan;

import androidx.core.content.FileProvider;

public class HookScanUpdateProvider extends FileProvider {}
