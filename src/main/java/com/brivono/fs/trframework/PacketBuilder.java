package com.brivono.fs.trframework;

// Builds a command packet in a buffer that grows as data is added.
public final class PacketBuilder {
    public byte[] buffer;
    public int size; // number of bytes used in the buffer
    public int type;
    public int baseType;
    public int replyType;
    public int sequence;

    /**
     * The packet starts with one byte, the command's code. sequence and baseType both take that
     * same code.
     */
    public PacketBuilder(int command, int replyCommand) {

        buffer = new byte[1024]; // Initialize buffer with capacity of 1024 bytes
        size = 0;

        this.type = TRHelpers.commandCode(command);
        baseType = this.type;
        replyType = TRHelpers.commandCode(replyCommand);
        sequence = baseType;
        writeByte(this.sequence);
        TRHelpers.commandName(command);
        TRHelpers.commandName(replyCommand);
        int level = LogSettings.level;
    }

    /**
     * The first byte is type's number. baseType and replyType both take replyType's number, and
     * sequence is stored as given.
     */
    public PacketBuilder(NextGenProtocol.TypeMsg type, NextGenProtocol.TypeMsg replyType, int sequence) {
        buffer = new byte[1024];
        size = 0;

        this.type = type.getNumber();
        baseType = replyType.getNumber();
        this.replyType = baseType;
        this.sequence = sequence;
        writeByte(this.type);
        int level = LogSettings.level;
    }

    /**
     * buffer is replaced by the result of ByteUtils.copy and size becomes its length. If that result is
     * null or empty, size, type, sequence and replyType stay 0.
     */
    public PacketBuilder(byte[] bytes) {
        buffer = new byte[1024]; // Initialize buffer with capacity of 1024 bytes
        size = 0;

        com.evrivo.developmentkit.CommonUtils.toHex(bytes);
        int level = LogSettings.level;

        byte[] output = com.evrivo.developmentkit.ByteUtils.copy(bytes);
        buffer = output;
        if (buffer != null && buffer.length > 0) {
            // The first byte is signed, so 0xC0 gives -64. type, sequence and replyType all take
            // this value.
            type = buffer[0];
            sequence = type;
            replyType = sequence;
            size = buffer.length;
        }

        // A packet of type 64 expects a reply of type 66 rather than its own type.
        if (type == 64) {
            replyType = 66;
        }
    }

    /**
     * Capacity is checked before each write, and size moves past the bytes just written.
     */
    public final void writeByte(int value) {
        ensureCapacity(1);
        com.evrivo.developmentkit.ByteUtils.writeUInt8(buffer, size, value);
        size += 1;
    }

    public final void writeShort(int value, int byteOrder) {
        ensureCapacity(2);
        com.evrivo.developmentkit.ByteUtils.writeUInt16(byteOrder, buffer, size, value);
        size += 2;
    }

    /**
     * bytes must not be null.
     */
    public final void writeBytes(byte[] bytes) {
        ensureCapacity(bytes.length);
        System.arraycopy(bytes, 0, buffer, size, bytes.length);
        size += bytes.length;
    }

    /**
     * Returns an empty array, never null, when that call throws or yields null.
     */
    public final byte[] toByteArray() {
        byte[] bytes;
        try {
            bytes = com.evrivo.developmentkit.ByteUtils.subArray(0, size, buffer);
        } catch (Exception e) {
            int level = LogSettings.level;
            bytes = null;
        }

        if (bytes == null) {
            return new byte[0]; // Return an empty byte array if the copy fails
        }
        return bytes;
    }

    // Ensure buffer has enough capacity to add new data
    public final void ensureCapacity(int newSize) {
        // The buffer is doubled until the new bytes fit. With size 1020 and 10 more bytes needed,
        // 1024 grows to 2048; 3000 more bytes grow it to 4096.
        while (size + newSize > buffer.length) {
            // If capacity exceeded, double the buffer size
            byte[] newBuffer = new byte[buffer.length * 2]; // Double the buffer size
            System.arraycopy(buffer, 0, newBuffer, 0, size); // Copy existing data
            buffer = newBuffer; // Assign the new buffer
        }
    }
}
