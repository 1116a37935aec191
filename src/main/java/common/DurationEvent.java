package common;

/**
 * Posted (sticky) by the player once a surah is loaded: its length in ms.
 */
public class DurationEvent {

    public final long duration;

    public DurationEvent(long duration) {
        this.duration = duration;
    }
}
