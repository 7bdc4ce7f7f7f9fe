package com.brivono.fs.trframework;

/**
 * The key-hash record: the nonce (uint32, little-endian) the device's key hash is taken over.
 * The layout is this project's choice: the files do not give it.
 */
public final class KeyHashCommand extends GattAdvCmd {
    public Integer nonce;

    public KeyHashCommand() {
        super(4);
    }

    @Override
    public final void execute() {
        nonce = (int) com.evrivo.developmentkit.ByteUtils.readUInt32(0, 0, payload);
    }
}
