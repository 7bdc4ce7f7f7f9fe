/*
 * Base for typed commands holding a payload and completion flag; subclasses implement execute.
 */
package com.brivono.fs.trframework;

public abstract class BufferedCommand {
    public final int type;

    public byte[] payload;

    public boolean completed;

    public BufferedCommand(int type) {
        this.type = type;
    }

    public abstract void execute();
}
