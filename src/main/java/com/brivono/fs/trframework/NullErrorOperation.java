package com.brivono.fs.trframework;

public final class NullErrorOperation extends ErrorTask {
    @Override
    public final TRError perform() {
        // Calling perform always ends in a NullPointerException and never returns a result.
        throw null;
    }

    protected NullErrorOperation() {
        super(null);
    }
}
