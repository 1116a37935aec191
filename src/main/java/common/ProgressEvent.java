package common;

/**
 * Posted (sticky) by the player each second while playing: duration and position in ms of the surah key.
 */
public class ProgressEvent {

    public final int duration;
    public final int progress;
    public final String key;

    public ProgressEvent(int duration, int progress, String key) {
        this.duration = duration;
        this.progress = progress;
        this.key = key;
    }
}
