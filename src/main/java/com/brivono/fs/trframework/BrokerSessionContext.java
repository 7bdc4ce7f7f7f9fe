package com.brivono.fs.trframework;

import java.util.ArrayList;
import java.util.List;

/**
 * The state one broker session keeps between commands: the command in flight, the keys and nonces
 * the session codec (AppHelper.decodeSessionMessage / AppHelper.encodeSessionMessage) works with, and the values read from the start reply.
 */
public final class BrokerSessionContext {
    // the command whose reply is awaited
    public PacketBuilder header;
    public byte identifierByte;
    public byte[] identifier;
    public byte[] sessionKey;
    public int mode;
    public byte[] nonce;
    public int counter;
    public byte[] keyNonce;
    public byte[] combinedKey;
    public byte[] tetheringKey;
    // the key of the start reply; set as `key`, read by the tethering session as baseKey
    public byte[] baseKey;
    public boolean active;
    public byte[] commandPayload;
    public byte[] rtcCookie;
    public long rtcCookieTime;
    public byte[] rawKey;
    public boolean dualMode;
    // command index of the backread command (ReadActivitySingle)
    public int readCommand = 16;
    public int protocolVersion;
    public long id;
    public List payloads = new ArrayList<>();
    public int keyMode;
    public int state;
}
