/*
 * Holds a byte array as a CryptoSource. The array is kept by reference, not copied.
 */
package crypto.keys;

public final class ByteSource implements CryptoSource {
    public final byte[] data;

    public ByteSource(byte[] data) {
        this.data = data;
    }
}
