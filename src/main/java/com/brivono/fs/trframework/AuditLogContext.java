package com.brivono.fs.trframework;

/**
 * What an audit log read needs when its session ends: the request, the context of the device it
 * ran on and the delegate that gets the response.
 */
public final class AuditLogContext {
    public final DKReadAuditLogRequest request;
    public final TRResponseContext responseContext;
    public final TRFramework.DKReadAuditLogCompleteDelegate delegate;

    public AuditLogContext(DKReadAuditLogRequest request, TRResponseContext responseContext, TRFramework.DKReadAuditLogCompleteDelegate delegate) {
        this.request = request;
        this.responseContext = responseContext;
        this.delegate = delegate;
    }
}
