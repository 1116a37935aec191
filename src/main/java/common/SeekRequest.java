package common;

/**
 * Asks the player to seek to position, in ms.
 */
public class SeekRequest {

    public final int position;

    public SeekRequest(int position) {
        this.position = position;
    }
}
