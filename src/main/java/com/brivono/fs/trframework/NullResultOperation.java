package com.brivono.fs.trframework;

public final class NullResultOperation extends ErrorTask {
    @Override
    public final TRError perform() {
        // Calling perform always ends in a NullPointerException and never returns a result.
        throw null;
    }

    protected NullResultOperation() {
        super(null);
    }
}
