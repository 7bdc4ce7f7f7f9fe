/*
 * Pairs an input stream and an output stream as a CryptoSource, together with an integer offset.
 */
package crypto.keys;

import java.io.InputStream;
import java.io.OutputStream;

public final class StreamPair implements CryptoSource {
    public final InputStream input;
    /**
     * Stays -1 when the two-argument constructor is used.
     */
    public int offset = -1;
    public final OutputStream output;

    public StreamPair(InputStream input, OutputStream output, int offset) {
        this.input = input;
        this.offset = offset;
        this.output = output;
    }

    public StreamPair(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
    }
}
