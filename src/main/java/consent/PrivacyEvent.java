package consent;

/**
 * Shows (visible) the privacy button that reopens the consent form.
 */
public class PrivacyEvent {

    public final boolean visible;

    public PrivacyEvent(boolean visible) {
        this.visible = visible;
    }
}
