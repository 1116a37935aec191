/*
 * Formats playback times, and checks whether ForegroundService is among the services the system
 * reports as running.
 */
package common;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Locale;

import rooh.apps.naaz.com.offline.mediaplayer.ForegroundService;

public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on.
     */
    public static String format(long millis) {
        // Integer division drops partial seconds: 3723999 ms gives 3723 s, which is 1 hour and is
        // shown as 1:02:03.
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        // Below an hour the minutes are not padded: 65000 ms gives 1:05.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches each reported service by its full class name.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ForegroundService.class.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
