package com.evrivo.developmentkit;

import java.util.ArrayList;
import java.util.List;

/**
 * State of a block transfer with a {@link ReaderDevice reader device}.
 *
 */
public final class TransferState {
    /**
     * The block sequence,
     */
    public byte sequence;
    /**
     * Number of blocks to be sent.
     */
    public int blockCount;

    /**
     * Value when a transfer has finished.
     */
    public boolean finished = false;

    /**
     * Packets sent to the reader that wait for an Ack.
     */
    public List pending = new ArrayList<>();
    /**
     * Sequence of the previous packet that is waiting for Ack.
     */
    public byte previousSequence;
    /**
     * The previous block waiting for ack.
     */
    public byte[] lastBlock;
    /**
     * The block we're sending.
     */
    public byte[] currentBlock;
    /**
     * All sent blocks.
     */
    public byte[] sentBlocks;
    /**
     * Number of retries to send the last packet if the ACK was lost.
     */
    public int retries = 0;
    /**
     * All blocks this device is waiting for.
     */
    public byte[] bufferedBlocks;
    /**
     * Sent blocks collection.
     */
    public ArrayList<Byte> sentList;
    /**
     * Received blocks collection.
     */
    public ArrayList<Byte> bufferedList;
    /**
     * Sequence offset.
     */
    public byte offset;
    /**
     * Part offset,
     */
    public byte part;
    /**
     * Block offset.
     */
    public byte index;
    /**
     * The next block number.
     */
    public int nextIndex;
    /**
     * Device associated with this state.
     */
    public ReaderDevice device;
    public String name;
    /**
     * Determine if the transfer is active or not.
     */
    public boolean active;
    /**
     * The transfer type.
     */
    public byte type;
    /**
     * The initial timeout of an ACK.
     */
    public int initialTimeout;
    /**
     * The retry timeout if this packet failed.
     */
    public int retryTimeout;

    /**
     * The int argument is not read. This always resets with type 1, then raises the timeouts to
     * 5000/2000 ms over the 3000/1000 set by reset.
     */
    public TransferState(int type) {
        reset((byte) 1);
        initialTimeout = 5000;
        retryTimeout = 2000;
    }

    public TransferState() {
        reset((byte) 0);
    }

    /**
     * Returns the next sequence number to send.
     *
     * @return The computed sequence byte.
     */
    public final byte computeNextSequence() {
        // Sequence is 2*(part-1) + 2 + offset + 2*(index-1), cut to a byte. Example: part 1, index
        // 3, offset 0 gives 6.
        byte read = (byte) (((part - 1) * 2) + 2 + offset + ((index - 1) * 2));
        // While blocks remain after this one, nextIndex is the unflagged value plus 1 and bit 7 is
        // set on the return. On the last block nextIndex equals the value, e.g. blockCount 3,
        // index 3 gives 6.
        if (blockCount - index >= 1) {
            nextIndex = read + 1;
            read = Util.setBit(read, 7);
        } else {
            nextIndex = read;
        }
        return read;
    }

    /**
     * Resets the transfer by clearing all buffered and sent blocks.
     */
    public final void reset(byte type) {
        sentList = new ArrayList<>();
        bufferedList = new ArrayList<>();
        currentBlock = new byte[16];
        bufferedBlocks = new byte[16];
        offset = 0;
        part = 1;
        index = 1;
        nextIndex = 0;
        finished = false;
        previousSequence = -1;
        lastBlock = null;
        sequence = 0;
        active = false;
        this.type = type;
        initialTimeout = 3000;
        retryTimeout = 1000;
    }

    /**
     * Appends a list of 16byte block to the current buffer.
     *
     * @param blocks A list of bytes to append.
     */
    public final void appendBlocks(byte[] blocks) {
        if (blocks != null && blocks.length != 0) {
            for (byte b : blocks) {
                bufferedList.add(b);
            }
            // Counts only whole 16-byte blocks, so 40 bytes give 2 and the last 8 bytes are not
            // counted. Appending also restarts from block 1.
            blockCount = bufferedList.size() / 16;
            index = 1;
        }
    }

    /**
     * Returns all sent blocks so far.
     *
     * @return The blocks byte array.
     */
    public final byte[] getSentBytes() {
        // The list holds boxed Bytes, so each element is unboxed one at a time.
        Object[] objects = sentList.toArray();
        byte[] output = new byte[objects.length];

        for (int i = 0; i < objects.length; i++) {
            output[i] = (byte) objects[i];
        }
        return output;
    }

    /**
     * Returns all blocks to be sent.
     *
     * @return An array of bytes.
     */
    public final byte[] getBufferedBytes() {
        Object[] objects = bufferedList.toArray();
        byte[] output = new byte[objects.length];

        for (int i = 0; i < objects.length; i++) {
            output[i] = (byte) objects[i];
        }
        return output;
    }

    /**
     * Returns the current buffered block to be sent to the reader.
     *
     * @return An array of 16 bytes representing the block.
     */
    public final byte[] getCurrentBlock() {
        byte[] bytes = new byte[16];
        // index is 1-based: index 1 covers bytes 0 to 15. At least index*16 bytes must be
        // buffered, or get throws IndexOutOfBoundsException.
        int startIndex = (index - 1) * 16;
        for (int i = startIndex, j = 0; i < startIndex + 16; i++, j++) {
            bytes[j] = (Byte) bufferedList.get(i);
        }
        return bytes;
    }

}
