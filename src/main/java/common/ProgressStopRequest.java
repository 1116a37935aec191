package common;

/**
 * Asks the player to stop posting progress.
 */
public class ProgressStopRequest {
}
