package com.brivono.fs.trframework;

/**
 * One record of an advertisement: commandId is its payload length, payload the bytes after its
 * type byte, and sent is set once execute() has read them.
 */
public abstract class GattAdvCmd {
    public boolean sent;

    public int commandId;

    public byte[] payload;

    public GattAdvCmd(int commandId) {
        this.commandId = commandId;
    }

    public abstract void execute();
}
