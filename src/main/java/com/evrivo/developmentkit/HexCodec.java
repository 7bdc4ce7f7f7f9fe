package com.evrivo.developmentkit;

/**
 * Text form of the stored key records. The readers decode it with Util.hexToBytes and need the
 * original byte count back, so the text is hex.
 */
public final class HexCodec {
    private HexCodec() {
    }

    public static String encode(byte[] data) {
        return Util.toHex(data);
    }
}
