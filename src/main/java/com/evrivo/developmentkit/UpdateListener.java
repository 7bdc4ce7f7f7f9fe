package com.evrivo.developmentkit;

/**
 * Callbacks for the end of the update and check steps.
 *
 */
public interface UpdateListener {

    /**
     * Sent when the transferable check has ended.
     */
    void onTransferableCheckEnded();

    /**
     * Sent when a partial update has ended.
     *
     */
    void onPartUpdationEnded();

    /**
     * Sent when the complete update has ended.
     *
     */
    void onCompleteUpdationEnded();

    /**
     * Sent when the revoke check has ended.
     *
     */
    void onRevokeCheckEnded();

}
