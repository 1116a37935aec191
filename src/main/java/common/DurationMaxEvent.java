package common;

/**
 * Posted (sticky) by the player once a surah is loaded: its length in ms, the seek bar's max.
 */
public class DurationMaxEvent {

    public final int max;
    public final String key;

    public DurationMaxEvent(int max, String key) {
        this.max = max;
        this.key = key;
    }
}
