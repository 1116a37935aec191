/*
 * Wraps one SharedPreferences file named app_prefs in static getters and setters. An instance must
 * be constructed first, because every accessor uses the static prefs field that the constructor
 * sets. Setters write with apply, so a value is readable at once and saved to disk later. Getters
 * supply a default for a missing key, such as surah "1", position 0 or an empty name.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings, read and written statically once an instance has been made with a
 * context.
 */
public class AppPrefs {

    /**
     * Shared by all instances, and each new instance replaces it. It is taken from the application
     * context, so no activity is held.
     */
    private static SharedPreferences prefs;

    public AppPrefs(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public static boolean isShuffle() {
        return prefs.getBoolean("shuffle", false);
    }

    public static void setShuffle(boolean shuffle) {
        prefs.edit().putBoolean("shuffle", shuffle).apply();
    }

    public static boolean isRepeat() {
        return prefs.getBoolean("repeat", false);
    }

    public static void setRepeat(boolean repeat) {
        prefs.edit().putBoolean("repeat", repeat).apply();
    }

    public static String getSurahNumber() {
        // Stored as text because the adapter compares it directly with its row numbers.
        return prefs.getString("surah_number", "1");
    }

    public static void setSurahNumber(String surahNumber) {
        prefs.edit().putString("surah_number", surahNumber).apply();
    }

    /**
     * The name of the surah shown in the player.
     */
    public static String getDisplayName() {
        return prefs.getString("display_name", "");
    }

    public static void setDisplayName(String displayName) {
        prefs.edit().putString("display_name", displayName).apply();
    }

    public static String getDuration() {
        return prefs.getString("duration", "");
    }

    public static void setDuration(String duration) {
        prefs.edit().putString("duration", duration).apply();
    }

    public static int getLastPosition() {
        return prefs.getInt("last_position", 0);
    }

    public static void setLastPosition(int position) {
        prefs.edit().putInt("last_position", position).apply();
    }

    public static long getAdLoadTime() {
        // Zero until a time has been stored.
        return prefs.getLong("ad_load_time", 0);
    }

    public static void setAdLoadTime(long time) {
        prefs.edit().putLong("ad_load_time", time).apply();
    }
}
