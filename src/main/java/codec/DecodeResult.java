package codec;

/**
 * A broker reply after the session codec (AppHelper.decodeSessionMessage) has checked and decoded it: a status code and the
 * plain reply bytes.
 */
public final class DecodeResult {
    public final int error;
    public final byte[] data;

    public DecodeResult(int error, byte[] data) {
        this.error = error;
        this.data = data;
    }
}
