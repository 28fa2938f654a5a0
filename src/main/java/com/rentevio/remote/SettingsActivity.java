package com.rentevio.remote;

import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;

/**
 * SMALLEST FORM, for issue 11 (remote display): only what DisplayFragment calls, so that it
 * compiles before the find-server and settings work (issue 12) brings back the whole screen of the
 * first commit (the settings dialog, its preference fragment and the server search it opens).
 */
public class SettingsActivity extends AppCompatActivity {

    // ================================================= Static Methods ================================================= //

    public static boolean isTabletMode() {
        SharedPreferences prefs = AppGlobals.getPrefs();
        // Defaults to true when never set.
        return prefs.getBoolean("tablet_mode", true);
    }

    public static boolean keepDisplayRatio() {
        SharedPreferences prefs = AppGlobals.getPrefs();
        // Defaults to true when never set.
        return prefs.getBoolean("keep_display_ratio", true);
    }

    public static boolean isLegacyMode() {
        // Always false.
        return false;
    }
}
