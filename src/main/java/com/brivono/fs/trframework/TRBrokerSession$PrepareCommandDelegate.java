package com.brivono.fs.trframework;

import androidx.annotation.Nullable;

/**
 * A delegate that receives the result of preparing a command.
 *
 */
public interface TRBrokerSession$PrepareCommandDelegate {
    /**
     * Called when a command has been prepared.
     * @param returnCode the result code of the preparation
     * @param packet the prepared packet, or null
     */
    void onComplete(int returnCode, @Nullable PacketBuilder packet);
}
