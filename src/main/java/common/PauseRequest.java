package common;

/**
 * Asks the player to pause.
 */
public class PauseRequest {
}
