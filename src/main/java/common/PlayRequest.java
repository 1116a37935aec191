package common;

/**
 * Asks the player to play the loaded surah.
 */
public class PlayRequest {
}
