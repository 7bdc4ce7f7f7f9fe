package com.brivono.fs.trframework;

public final class NullErrorOperation extends BaseOperation {
    @Override
    public final TRError execute() {
        // Calling execute always ends in a NullPointerException and never returns a result.
        throw null;
    }

    protected NullErrorOperation() {
        super(null);
    }
}
