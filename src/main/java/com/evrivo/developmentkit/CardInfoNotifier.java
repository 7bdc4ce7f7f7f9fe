package com.evrivo.developmentkit;

import java.util.ArrayList;

/**
 * Passes the card named in an incoming store command (33) to the comm listeners as data in: kind 0
 * carries the site code (flags 0x83), kind 1 the slot (flags 0x85), each after the 14-byte name.
 */
public final class CardInfoNotifier implements Runnable {
    public final String cardName;
    public final String code;
    public final int kind;

    public CardInfoNotifier(String cardName, String code, int kind) {
        this.cardName = cardName;
        this.code = code;
        this.kind = kind;
    }

    @Override
    public final void run() {
        byte flags = (byte) (kind == 0 ? 0x83 : 0x85);
        byte[] name = java.util.Arrays.copyOf(cardName.getBytes(java.nio.charset.StandardCharsets.US_ASCII), 14);
        byte[] data = Util.concat(name, Util.hexToBytes(code));
        for (StidBleCommListener listener : new ArrayList<>(AppStorage.bleCommListeners)) {
            listener.onBleCommDataIn(flags, data);
        }
    }
}
