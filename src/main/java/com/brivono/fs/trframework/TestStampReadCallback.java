package com.brivono.fs.trframework;

/**
 * Stores the test stamp region read into the broker configuration, then hands the status to the
 * next step.
 */
public final class TestStampReadCallback implements ResponseDelegate {
    public final BrokerSession session;
    public final MemoryRegion region;
    public final TRBrokerConfig config;
    public final StatusCallback next;

    public TestStampReadCallback(BrokerSession session, MemoryRegion region, TRBrokerConfig config, StatusCallback next) {
        this.session = session;
        this.region = region;
        this.config = config;
        this.next = next;
    }

    @Override
    public final void onResponse(int status, byte[] response) {
        // Like the other region reads: only status 0 with an exact-size response is stored.
        if (status == 0 && response != null && response.length == region.size) {
            config.testStamp = com.evrivo.developmentkit.ByteUtils.copy(response);
        }
        next.onStatus(status);
    }
}
