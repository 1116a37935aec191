package common;

/**
 * Asks the player to start posting progress.
 */
public class ProgressStartRequest {
}
