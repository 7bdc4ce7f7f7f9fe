/*
 * Handles the status that beginSession reports when a tethering session is started for a command.
 * Variant 0 is used by prepareSessionCommand; variant 1, used by prepareCommand, sends the prepare
 * command with the context's command payload on success. Both pass a nonzero status to the
 * delegate with no packet; for example, beginSession with no tethering key reports 39425, which
 * reaches the delegate unchanged.
 */
package com.brivono.fs.trframework;

public final class StartCommandCallback implements StatusCallback {

    public final int variant;
    public final TetheringBrokerSession session;
    public final TRBrokerSession.PrepareCommandDelegate delegate;

    public StartCommandCallback(TetheringBrokerSession tetheringBrokerSession, BrokerCallback brokerCallback, int variant) {
        this.variant = variant;
        this.session = tetheringBrokerSession;
        this.delegate = brokerCallback;
    }

    @Override
    public final void onStatus(int status) {
        int variant = this.variant;
        TRBrokerSession.PrepareCommandDelegate prepareCommandDelegate = this.delegate;
        TetheringBrokerSession tetheringBrokerSession = this.session;
        switch (variant) {
            case 0:
                if (status == 0) {
                    TetheringManager.getInstance().getClass();
                    throw null;
                }
                prepareCommandDelegate.onComplete(status, null);
                return;
            default:
                if (status != 0) {
                    prepareCommandDelegate.onComplete(status, null);
                } else {
                    tetheringBrokerSession.sendPrepareCommand(prepareCommandDelegate, tetheringBrokerSession.context.commandPayload);
                }
                return;
        }
    }
}
