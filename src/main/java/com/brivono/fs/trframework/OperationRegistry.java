package com.brivono.fs.trframework;

import java.util.HashMap;

// Keeps one broker session per advertisement packet key.
public abstract class OperationRegistry {
    public static final HashMap operations = new HashMap<>();

    /**
     * Returns the session stored under the packet's key. A null packet or an unknown key gives
     * null.
     */
    public static BrokerSession find(AdvertisementPacket packet) {
        if (packet != null && operations.containsKey(packet.getKey())) {
            return (BrokerSession) operations.get(packet.getKey());
        }

        return null;
    }

    /**
     * Reuses the session for this packet's key if one exists. Otherwise it builds one, sets its
     * protocol version and stores it. packet must be non-null when nothing is stored. One call
     * runs at a time, so callers for the same key share one session.
     */
    public static synchronized BrokerSession getOrCreate(AdvertisementPacket packet, DKOperationRequest request) {
        BrokerSession session = find(packet);
        if (session == null) {
            int connectionRequest = 0;
            if (request != null) {
                connectionRequest = request.connectionRequest;
            }

            // A requested type is used only if the packet allows it: 4 needs admin, 3 privileged,
            // 2 trusted, 1 secured. Anything else falls through to the choice below.
            if (connectionRequest != 0) {
                if (4 == connectionRequest && packet.isAdmin()) {
                    session = new EccSession(packet);
                } else if (3 == connectionRequest && packet.isPrivileged()) {
                    session = new TetheringBrokerSession(packet);
                } else if (2 == connectionRequest && packet.isTrusted()) {
                    session = new BrokerSession(packet);
                } else if (1 == connectionRequest && packet.isSecured()) {
                    session = new BrokerSession(packet);
                }
            }

            // The fallback checks admin first, then privileged, and otherwise gives a plain
            // BrokerSession.
            if (session == null) {
                if (packet.isAdmin()) {
                    session = new EccSession(packet);
                } else if (packet.isPrivileged()) {
                    session = new TetheringBrokerSession(packet);
                } else {
                    session = new BrokerSession(packet);
                }
            }

            // Only EccSession gets protocol version 4; all other sessions get 3.
            if (session instanceof EccSession) {
                session.context.protocolVersion = 4;
            } else {
                session.context.protocolVersion = 3;
            }

            // A failure while storing is swallowed, and the new session is still returned.
            try {
                synchronized (operations) {
                    operations.put(session.packet.getKey(), session);
                }
            } catch (Exception e) {
            }
        }

        return session;
    }
}
