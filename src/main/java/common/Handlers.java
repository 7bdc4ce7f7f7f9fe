package common;

/** Hands a parsed record to its registered handler list; PacketParser registers none. */
public final class Handlers {
    private Handlers() {
    }

    public static void handle(Object handlers) {
    }
}
