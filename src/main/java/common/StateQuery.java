package common;

/**
 * Asks the player to report its state as a PlaybackStatus.
 */
public class StateQuery {
}
