package com.brivono.fs.trframework;

/**
 * The request a session runs for, and how long the whole operation may take.
 */
public final class OperationContext {
    public final DKOperationRequest request;
    public final long timeout;

    public OperationContext(DKOperationRequest request, long timeout) {
        this.request = request;
        this.timeout = timeout;
    }
}
