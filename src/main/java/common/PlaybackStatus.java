package common;

/**
 * Posted (sticky) by the player and the service: state 0 stopped, 1 paused, 2 playing, for the surah key.
 */
public class PlaybackStatus {

    public final int state;
    public final String key;

    public PlaybackStatus(int state, String key) {
        this.state = state;
        this.key = key;
    }
}
