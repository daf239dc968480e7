package fr.welmevio.connectedpool.com.events;

/**
 * EventBus event of a push message: its type (e.g. "updateModule") and its text.
 */
public class GCMEvent {
    public final String type;
    public final String message;

    public GCMEvent(String type, String message) {
        this.type = type;
        this.message = message;
    }
}
