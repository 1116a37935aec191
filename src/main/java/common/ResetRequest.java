package common;

/**
 * Asks the player to reload the surah from its start.
 */
public class ResetRequest {
}
