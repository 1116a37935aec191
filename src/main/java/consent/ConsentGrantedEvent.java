package consent;

/**
 * Posted once the user has agreed to personalised ads.
 */
public class ConsentGrantedEvent {
}
