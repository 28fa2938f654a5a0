/*
 * Reads and writes the platform URL under "pref_platform_url" in the app's shared preferences;
 * reading gives null until a URL is set.
 */
package com.rentevio.smartclass.student;

import android.content.SharedPreferences;

public class PlatformPrefs {
  static String getPlatformUrl() {
    return getPrefs().getString("pref_platform_url", null);
  }

  static void setPlatformUrl(String url) {
    getPrefs().edit().putString("pref_platform_url", url).apply();
  }

  private static SharedPreferences getPrefs() {
    return App.getPrefs();
  }
}
