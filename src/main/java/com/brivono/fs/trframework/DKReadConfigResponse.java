package com.brivono.fs.trframework;

public class DKReadConfigResponse {
    public final DKOperationRequest request;
    public final TRBrokerConfig brokerConfig;
    public final TRError error;

    public DKReadConfigResponse(DKOperationRequest request, TRBrokerConfig brokerConfig, TRError error) {
        this.request = request;
        this.brokerConfig = brokerConfig;
        this.error = error;
    }

    public TRBrokerConfig getBrokerConfig() {
        return this.brokerConfig;
    }

    public TRError getError() {
        return this.error;
    }
}
