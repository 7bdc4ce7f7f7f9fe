package com.evrivo.developmentkit;

import java.io.Serializable;

public final class TlvRecord implements Serializable {
    public final int tag;
    public final byte[] value;

    /**
     * Keeps the given array as is, so later changes to it show here.
     */
    public TlvRecord(int tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }
}
