package events;

/**
 * An event handed to BrokerSession.handleEvent; code 15 means the session timed out.
 */
public final class SessionEvent {
    public final int code;

    public SessionEvent(int code) {
        this.code = code;
    }
}
