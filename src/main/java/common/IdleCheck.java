package common;

/**
 * Asks the service to stop if nothing plays.
 */
public class IdleCheck {
}
