package com.brivono.fs.trframework;

import java.util.ArrayList;

public class DKReadAuditLogResponse {
    public final DKReadAuditLogRequest request;
    public final TRDevice device;
    public final TRError error;
    public final TRBrokerConfig brokerConfig;
    public final ArrayList<TRLogEntry> logEntries;
    public final DKTracking tracking;
    public final ArrayList<Object> extraEntries;

    public DKReadAuditLogResponse(DKReadAuditLogRequest request, TRDevice device, TRError error, TRBrokerConfig brokerConfig,
            ArrayList<TRLogEntry> logEntries, DKTracking tracking, ArrayList<Object> extraEntries) {
        this.request = request;
        this.device = device;
        this.error = error;
        this.brokerConfig = brokerConfig;
        this.logEntries = logEntries;
        this.tracking = tracking;
        this.extraEntries = extraEntries;
    }
}
