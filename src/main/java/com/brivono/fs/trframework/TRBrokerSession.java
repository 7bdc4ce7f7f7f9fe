package com.brivono.fs.trframework;

import androidx.annotation.Nullable;

/**
 * Holds the delegates of a broker session's command exchange.
 */
public final class TRBrokerSession {

    /**
     * A delegate that receives the result of preparing a command.
     *
     */
    public interface PrepareCommandDelegate {
        /**
         * Called when a command has been prepared.
         * @param returnCode the result code of the preparation
         * @param packet the prepared packet, or null
         */
        void onComplete(int returnCode, @Nullable PacketBuilder packet);
    }

    /**
     * Receives the status of a command and its parsed reply (bytes, or a protobuf message in ECC
     * mode).
     */
    public interface BrokerMessageResponseDelegate {
        void onComplete(int status, Object response);
    }
}
