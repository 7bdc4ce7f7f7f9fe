package com.brivono.fs.trframework;

/**
 * A record whose payload subclasses parse as data, with a code taken from it.
 */
public abstract class BrokerFrame extends GattAdvCmd {
    public int code;

    public byte[] data;

    public BrokerFrame(int length) {
        super(length);
    }

    @Override
    public final void execute() {
        data = payload;
        parse();
    }

    public abstract void parse();
}
