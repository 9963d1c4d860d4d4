package com.pelbenia.hookscan;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.io.File;

/**
 * The saved radar widget's view of the app: its "hookscan_widgets" preferences and files are kept
 * apart from the main radar widget's, so the same refresh and drawing code serves both.
 */
public final class SavedRadarContext extends ContextWrapper {
    public SavedRadarContext(Context base) {
        super(base);
    }

    public static SavedRadarContext from(Context context) {
        return context instanceof SavedRadarContext
            ? (SavedRadarContext) context
            : new SavedRadarContext(context.getApplicationContext());
    }

    @Override
    public Context getApplicationContext() {
        return this;
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return super.getSharedPreferences("hookscan_widgets".equals(name) ? "hookscan_saved_radar_widget" : name, mode);
    }

    @Override
    public File getFilesDir() {
        File directory = new File(super.getFilesDir(), "saved-radar");
        //noinspection ResultOfMethodCallIgnored
        directory.mkdirs();
        return directory;
    }
}
