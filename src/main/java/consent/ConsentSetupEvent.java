package consent;

/**
 * Posted once the user has agreed: ad setup may start.
 */
public class ConsentSetupEvent {
}
