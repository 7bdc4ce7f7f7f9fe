/*
 * Runs a two-stage operation chain on a broker session: stage 0, on success, asks the session to
 * prepare the operation with a stage-1 callback; stage 1 then either sends the read command for
 * backreads or finishes the operation. Any nonzero status at either stage ends in failOperation.
 */
package com.brivono.fs.trframework;

public final class OperationCallback implements StatusCallback {

    public final int variant;
    public final BrokerSession session;
    public final DKOperationRequest request;

    public OperationCallback(BrokerSession brokerSession, DKOperationRequest dKOperationRequest, int variant) {
        this.variant = variant;
        this.session = brokerSession;
        this.request = dKOperationRequest;
    }

    @Override
    public final void onStatus(int status) {
        int variant = this.variant;
        DKOperationRequest dKOperationRequest = this.request;
        BrokerSession brokerSession = this.session;
        switch (variant) {
            case 0:
                if (status != 0) {
                    brokerSession.failOperation(status);
                    return;
                } else {
                    // TetheringBrokerSession.prepareOperation reports 0 at once, so for that
                    // session stage 1 runs synchronously inside this call.
                    brokerSession.prepareOperation(new OperationCallback(brokerSession, dKOperationRequest, 1));
                    return;
                }
            default:
                if (status != 0) {
                    brokerSession.failOperation(status);
                    return;
                }
                if (dKOperationRequest.shouldDoBackreads) {
                    brokerSession.sendCommand(brokerSession.context.readCommand, 0, null, new TimerCallback(brokerSession, 9));
                    return;
                } else {
                    brokerSession.finishOperation();
                    return;
                }
        }
    }
}
