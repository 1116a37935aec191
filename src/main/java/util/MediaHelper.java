package util;

import android.app.Activity;
import android.media.AudioManager;

/**
 * While the screen is up, its volume keys drive the music stream.
 */
public class MediaHelper {

    private final Activity activity;

    public MediaHelper(Activity activity) {
        this.activity = activity;
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public void release() {
        activity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }
}
