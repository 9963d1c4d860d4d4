package com.pelbenia.hookscan;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric leaves libcore's rename(2) a no-op, so Os.rename (HookScanHelpers.writeFileAtomically)
 * would keep the ".tmp" file. This shadow renames for tests that read written files back.
 */
@Implements(Os.class)
public class RenamingOsShadow {
    @Implementation
    protected static void rename(String oldPath, String newPath) throws ErrnoException {
        if (!new File(oldPath).renameTo(new File(newPath))) throw new ErrnoException("rename", OsConstants.EIO);
    }
}
